/*
 * Converts date strings to and from Date values, all read in GMT: an ISO-like pattern with
 * milliseconds, a 14-digit compact form and the HTTP date form. Two helpers compute an 08:00 GMT
 * day boundary and a 16:00 split. SimpleDateFormat instances are mutable, so isoToCompact and
 * parseCompactDate lock the class and reset the shared parsers' zone first, while HTTP parsing
 * works on a fresh clone.
 */
package http;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateUtils
{

    private static final SimpleDateFormat httpDateFormat;
    private static final SimpleDateFormat isoFormat;
    private static final SimpleDateFormat compactFormat;
    private static final TimeZone gmtZone;
    private static final SimpleDateFormat compactParseFormat;


    static 
    {
        httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ", Locale.US);
        isoFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS'Z'", Locale.US);
        compactFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        gmtZone = TimeZone.getTimeZone("GMT");
        compactParseFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    }


    public static TimeZone getTimeZone()
    {
        return gmtZone;
    }

    /**
     * Returns the ISO-like date format, set to GMT.
     */
    public static SimpleDateFormat getIsoFormat()
    {
        SimpleDateFormat format = isoFormat;
        format.setTimeZone(gmtZone);
        return format;
    }

    /**
     * Returns the timestamp of the next 08:00 GMT after now (<i>System.currentTimeMillis()</i>).
     */

    public static long nextDayBoundaryMillis()
    {
        long now = System.currentTimeMillis();
        // Shifts back 8 hours, counts whole days, adds one and shifts forward again. For now = 1
        // day + 10 h: (34 h - 8 h) / 24 h = 1, so the result is 2 × 24 h + 8 h = 56 h. Exactly at
        // 08:00 it returns the following day's 08:00.
        return (((int) ((now - 28800000L) / 86400000L) + 1) * 86400000L + 28800000L);
    }

    public static synchronized int getCycleIndex(Calendar calendar)
    {
                /**
                 * Hours from 16:00 on give 7, earlier hours give 8; the calendar is moved to 16:00:00.
                 */
        int hour = (calendar.get(Calendar.HOUR_OF_DAY) / 16) * 1;
        // The calendar passed in is changed in place; its date fields are untouched.
        calendar.set(Calendar.HOUR_OF_DAY, 16);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        if (hour == 1)
            return 7;
        else
            return 8;
    }

    /**
     * Returns a copy of the HTTP date format, set to GMT, so threads never share one.
     */
    public static SimpleDateFormat getHttpDateFormat()
    {
        SimpleDateFormat format = (SimpleDateFormat) DateUtils.httpDateFormat.clone();
        format.setTimeZone(gmtZone);
        return format;
    }

    public static synchronized void  resetTimeZone()
    {
        // The instance handed out by getIsoFormat may have its zone changed, so each synchronized
        // parse starts here to read its input as GMT.
        compactParseFormat.setTimeZone(gmtZone);
        isoFormat.setTimeZone(gmtZone);
    }

    public static synchronized String isoToCompact(String dateI)
    {
        String res = null;
        resetTimeZone();
        if (!TextUtils.isEmpty(dateI))
            try
            {
                // Any exception leaves res null; milliseconds are parsed but dropped by
                // formatCompact.
                Date d = isoFormat.parse(dateI);
                res = formatCompact(d);
            }
            catch (Exception ex) { }
        return res;
    }

    private static synchronized String formatCompact(Date date)
    {
        Calendar cal = Calendar.getInstance(getTimeZone());
        cal.setTime(date);

        return String.format(Locale.US, "%04d%02d%02d%02d%02d%02d",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND));
    }

    public static synchronized Date parseCompactDate(String dateS)
    {
        Date result = null;
        resetTimeZone();
        if (!TextUtils.isEmpty(dateS))
            try
            { result = compactParseFormat.parse(dateS); }
            catch (ParseException ex) { result = null; }
        return result;
    }

    public static Date parseHttpDate(String date)
    {
        Date parsed = null;
        // The pattern ends after the seconds and a space, and parse(String) need not consume all
        // the text, so a trailing zone name is left unread and the copy's GMT zone sets the
        // offset.
        if (!TextUtils.isEmpty(date))
            try
            {
                // Read in GMT. Returns null on empty or unparseable input.
                parsed = getHttpDateFormat().parse(date);
            }
            catch (ParseException localParseException)
            {
            }
        return parsed;
    }

}
