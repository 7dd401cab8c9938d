package hk.gov.solvalia.httputils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class to help on getting date in different formats
 */
public class DateUtils {

	private static final long MILLISECS_TIMEZONE = 28800000;

     public static final long MILLISECS_PER_DAY = 86400000;
     public static final String PATTERN_RFC1123_NO_TIMEZONE = "EEE, dd MMM yyyy HH:mm:ss ";
     public static final String PATTERN_NUMERIC = "yyyyMMddHHmmss";
     public static final String ISO_8601_DATE_FORMAT = "yyyyMMdd'T'HHmmss'.'SSS'Z'";
     public static final String API_DATE_FORMAT = "yyyyMMddHHmmss";
     private static final SimpleDateFormat ISO8601_DATEFORMAT = new SimpleDateFormat(ISO_8601_DATE_FORMAT, Locale.US);
     private static final SimpleDateFormat RFC1123_DATEFORMAT = new SimpleDateFormat(PATTERN_RFC1123_NO_TIMEZONE, Locale.US);
     public static final String TIMEZONE_GMT = "GMT";
     private static final SimpleDateFormat NUMERIC_DATEFORMAT = new SimpleDateFormat(PATTERN_NUMERIC, Locale.US);
     private static final TimeZone GMT_TIMEZONE = TimeZone.getTimeZone(TIMEZONE_GMT);
     private static final SimpleDateFormat API_SIMPLEDATEFORMAT = new SimpleDateFormat(API_DATE_FORMAT, Locale.US);
     
     public static final int MAX_PURGE_PERIOD = 7;
     
     public static SimpleDateFormat getISO8601DateFormat(){
          DateUtils.ISO8601_DATEFORMAT.setTimeZone(GMT_TIMEZONE);
          return DateUtils.ISO8601_DATEFORMAT;
     }
     
     public static SimpleDateFormat getRFC1123DateFormat(){
          DateUtils.RFC1123_DATEFORMAT.setTimeZone(GMT_TIMEZONE);
          return DateUtils.RFC1123_DATEFORMAT;
     }
     
     public static TimeZone getGMTTimeZone(){
          return DateUtils.GMT_TIMEZONE;
     }
     
     /**
      * convert date object to ISO 8601 format string
      * @param input
      * @return ISO8601 format date
      */
     public static synchronized String dateToIso8601(final Date input){
          String ret = null;
          if(input != null){
               ret = getISO8601DateFormat().format(input);
          }
          return ret;
     }
     
     /**
      * String in RFC1123 to convert to java date object
      * @param input
      * @return Date, or null if the input cannot be parsed
      */
     public static Date rfc1123ToDate(final String input){
          Date ret = null;
          try{
               if(!TextUtils.isEmpty(input)){
                    ret = getRFC1123DateFormat().parse(input);
               }
          }
          catch(ParseException e){
               ret = null;
          }
          return ret;
     }
     
     /**
      * Sets the common date formats to GMT
      */
     public static synchronized void initCommonDateFormat(){
          API_SIMPLEDATEFORMAT.setTimeZone(GMT_TIMEZONE);
          ISO8601_DATEFORMAT.setTimeZone(GMT_TIMEZONE);
     }
     
     /**
      * Provide a simple method to convert ISO8601 String
      * to "yyyyMMddHHmmss" format for API purpose
      * @param datetimeISO8601
      * @return in format "yyyyMMddHHmmss"
      */
     public static synchronized String iso8601ToApiDateString(String datetimeISO8601){
          initCommonDateFormat();
          String ret = null;
          if(!TextUtils.isEmpty(datetimeISO8601)){
               try
               {               
                    ret = replaceAPISDF(ISO8601_DATEFORMAT.parse(datetimeISO8601));
               }
               catch(Exception e){
                    ret = null;
               }
          }
          
          return ret;
     }
     
     /**
      * String in numeric format yyyyMMddHHmmss to convert to java date object
      * @param input
      * @return Date, or null if the input cannot be parsed
      */
     public static Date numericToDate(final String input){
          Date ret = null;
          try{
               if(!TextUtils.isEmpty(input)){
                    ret = NUMERIC_DATEFORMAT.parse(input); 
               }
          }
          catch(ParseException e){
               ret = null;
          }
          return ret;
     } 
     
     /**
      * determine the number of days needed for purge
      * the cutoff time is at 16:00
      * @param datetime
      * @return the number of days should be invoke for purge
      */
     public static synchronized int getPurgeDays(Calendar datetime) {
          int beyondCutoffTime = 0;
          
          if (datetime.get(Calendar.HOUR_OF_DAY) >= 16) {
               beyondCutoffTime = 1;
          }
          // set the time to cutoff time, i.e. 16:00
          datetime.set(Calendar.HOUR_OF_DAY, 16);
          datetime.set(Calendar.MINUTE, 00);
          datetime.set(Calendar.SECOND, 00);
          return (beyondCutoffTime > 0) ? (MAX_PURGE_PERIOD) : (MAX_PURGE_PERIOD + 1);
     }
     
     public static long getNextDayInMiliseconds(){     
         // System.currentTimeMillis() is default in UTC
         // convert to UTC+8 
         return MILLISECS_TIMEZONE + ((int)((System.currentTimeMillis() - MILLISECS_TIMEZONE) / MILLISECS_PER_DAY) + 1) * MILLISECS_PER_DAY;
     }
     
     /** Replacement for formatting with API_SIMPLEDATEFORMAT.
      * Provide a simple method to convert Date obj
      * to "yyyyMMddHHmmss" format for API purpose
      * in the GMT time zone
      * @param value Date obj
      * @return String in format of "yyyyMMddHHmmss"
      */
     private static synchronized String replaceAPISDF(Date value){
    	 Calendar mCalendar = Calendar.getInstance(getGMTTimeZone());

    	 mCalendar.setTime(value);

    	 return String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", 
    	          mCalendar.get(Calendar.YEAR),
    	          mCalendar.get(Calendar.MONTH) + 1,
    	          mCalendar.get(Calendar.DATE),
    	          mCalendar.get(Calendar.HOUR_OF_DAY),
    	          mCalendar.get(Calendar.MINUTE),
    	          mCalendar.get(Calendar.SECOND));

    	}
     
		/**
		 * Parses an API style date string
		 * @param datetime in API style string
		 * @return Date New obj of the date
		 */
		public static synchronized Date apiDateStringToDateObject(String datetime){
			initCommonDateFormat();
			Date d = null;
			if (!TextUtils.isEmpty(datetime)) {
				try {
					d = API_SIMPLEDATEFORMAT.parse(datetime);
					
				} catch (ParseException e) {
					d = null;
				}
			}
			return d;
		}

}
