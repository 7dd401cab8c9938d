/*
 * Holds shared date formats and derives the app language code from the device locale.
 */
package hk.gov.solvalia.ra005.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtils {
	private static final String FORMAT_SERVER_DATE = "EEE, d MMM yyyy HH:mm:ss z";
	private static final String FORMAT_FORM_DATE = "yyyy-MM-dd HH:mm";
	public static final SimpleDateFormat SDF_SERVER_DATE = new SimpleDateFormat(FORMAT_SERVER_DATE, Locale.US);
	public static final SimpleDateFormat SDF_FORM_DATE = new SimpleDateFormat(FORMAT_FORM_DATE, Locale.US);
	
	/**
	 * Chinese with country CN yields "zh_CN"; any other Chinese locale, such as zh_HK, yields
	 * "zh_TW"; every other language yields "en".
	 */
	public static String getDefaultLang() {
		String lang = Locale.ENGLISH.toString();
		Locale locale = Locale.getDefault();
		if ("zh".equals(locale.getLanguage())) {
			if ("CN".equals(locale.getCountry())) {
				lang = Locale.SIMPLIFIED_CHINESE.toString();
			} else {
				lang = Locale.TRADITIONAL_CHINESE.toString();
			}
		}
		return lang;
	}
}
