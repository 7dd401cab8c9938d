/*
 * Helpers for a captcha exchange: decode reads a reference from a JSON reply, encodeAnswer wraps
 * the captcha answer and the original post data into one JSON body, and
 * formHeaderFieldsWithCookieOnly builds a header map carrying just a cookie. A shared
 * AudioFileStore working in the cache directory is exposed for the captcha audio.
 */
package util;

import storage.AudioFileStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptchaCodec {
	private static final String REQUEST_COOKIE_FIELD_KEY = "Cookie";
	private static final String RESPONSE_REFERENCE_KEY = "ref";
	private static final String POST_DATA_CAPTCHA = "captcha";
	private static final String POST_DATA_POSTDATA = "post-data";
	
	/**
	 * The true flag makes existence checks, reads and purges use the cache directory.
	 */
	public static final AudioFileStore audioStore = new AudioFileStore(Logger.httpLogger, true);
	
	/**
	 * Returns an empty string when the reply is not JSON or lacks the reference key.
	 */
	public static String decode(String json) {
		// Example: {"ref":"PQ5PTS6JVK7V"}
		String ref = "";
		try {
			JSONObject response = new JSONObject(json);
			ref = response.getString(RESPONSE_REFERENCE_KEY);
		} catch (JSONException e) {
			// NVM err - Illegal reference format
		}
		return ref;
	}
	
	/**
	 * Returns null if building the JSON fails, so callers must handle a null body.
	 */
	public static String encodeAnswer(String captchaValue, String postData) {
		String body = null;
		try {
			JSONObject answer = new JSONObject();
			answer.put(POST_DATA_CAPTCHA, captchaValue)
					.put(POST_DATA_POSTDATA, postData);
			body = answer.toString();
		} catch (JSONException e) {
			// NVM err
		}
		// Form post body
		return body;
	}
	
	/**
	 * The map holds a single Cookie entry whose list has exactly the given value.
	 */
	public static Map<String, List<String>> formHeaderFieldsWithCookieOnly(String cookie) {
		Map<String, List<String>> headerFields = new HashMap<String, List<String>>();
		List<String> cookieList = new ArrayList<String>();
		cookieList.add(cookie);
		headerFields.put(REQUEST_COOKIE_FIELD_KEY, cookieList);
		Logger.d("cookie header set");
		return headerFields;
	}
}
