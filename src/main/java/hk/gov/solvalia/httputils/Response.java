/*
 * Carries the outcome of one HTTP request: the caller fills in the status, length, content stream
 * and header map, and setServerDate and setCookie then copy the first Date or Set-Cookie header
 * value out of headerFields, so they must run after that map is set.
 */
package hk.gov.solvalia.httputils;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A class to hold minimal parameters to be returned on HTTP access
 */

public class Response {
	public static final int HTTP_SC_OK = 200;
	public static final int HTTP_SC_NOT_MODIFIED = 304;
	
	public static final String REQUEST_MODIFIED_KEY = "If-Modified-Since";
	public static final String RESPONSE_MODIFIED_KEY = "Last-Modified";
	public static final String RESPONSE_REFERENCE_KEY = "ref";


	public static final String RESPONSE_COOKIE_FIELD_KEY = "Set-Cookie";
	public static final String REQUEST_COOKIE_FIELD_KEY = "Cookie";

	public static final String HTTP_UTF_8 = "UTF-8";
	private static final String RESPONSE_SERVER_DATE_KEY = HttpUtils.HEADER_DATE;
	
	/** Http status code */
	public int status = -1;
	
	/** Http existing content length */
	public int contentLength = -1;

	/** content stream from server */
	public InputStream content = null;
	
	/** Http response header fields */
	public Map<String, List<String>> headerFields = null;

	public String cookie = null;

	public String serverDate = null;

	/**
	 * Closes and drops the stream and clears the header map, so later setServerDate or setCookie
	 * calls leave their fields unchanged.
	 */
	public void release(){
		StreamUtils.closeInputStream(this.content);
		this.content = null;
		this.headerFields = null;
	}
	
	public void setServerDate() {
		if (this.headerFields != null) {
			List<String> serverDate = this.headerFields.get(RESPONSE_SERVER_DATE_KEY);
			// A missing or empty header list leaves serverDate as it was; only the first value is
			// kept.
			if (serverDate != null) {
			    if (serverDate.size() > 0) {
				this.serverDate = serverDate.get(0);
			    }
			}
		}
	}

	public void setCookie() {
		if (this.headerFields != null) {
			List<String> cookie = this.headerFields.get(RESPONSE_COOKIE_FIELD_KEY);
			if (cookie != null) {
				if (cookie.size() > 0) {
					this.cookie = cookie.get(0);
				}
			}
		}
	}
}
