package hk.gov.solvalia.ogcms.rm.mnot;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.crypto.CryptoUtils;
import app.rest.RestException;
import hk.gov.solvalia.httputils.DateUtils;
import hk.gov.solvalia.httputils.HttpUtils;
import http.Logger;
import hk.gov.solvalia.httputils.Response;
import hk.gov.solvalia.httputils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for signed JSON calls to the OGCMS REST API, plus unsigned fetches of external
 * content. Failed calls surface as RestException, with a status that may be HTTP, a server
 * "code", or -1.
 */
public class RestClient {
	public static final String	REG_URL_PREFIX_F	= "/api/devices/f/";
	public static final String	REG_URL_PREFIX_A	= "/api/devices/a/";
	public static final String	REG_URL_PREFIX_G	= "/api/devices/g/";
	public static final String	MSG_URL_PREFIX	= "/api/messages/";
	public static final String	CAT_URL_PREFIX	= "/api/categories/";
	
	/**
	 * Compared against the trimmed server message so that a 401 for this exact reason keeps its
	 * status instead of becoming -1.
	 */
	private static final String DEVICE_REMOVED = "device ID not found";
	
	/*
	 * Log the exception thrown by the REST call
	 * 
	 * @param e - Exception encountered
	 * 
	 */
	private static void logServerException(Logger mLogger, Exception e) {
		// Exceptions not listed here are not logged.
		if (e instanceof IOException) {
			mLogger.log(Log.ERROR, RestClient.class, "There was an IO Stream related error", (Throwable)e);
		} else if (e instanceof SignatureException) {
			mLogger.log(Log.ERROR, RestClient.class, "There was an signature related error", (Throwable)e);
		} else if (e instanceof NoSuchAlgorithmException) {
			mLogger.log(Log.ERROR, RestClient.class, "There was an algorithm related error", (Throwable)e);
		} else if (e instanceof InvalidKeyException) {
			mLogger.log(Log.ERROR, RestClient.class, "There was an invalid key related error", (Throwable)e);
		}
	}
	
	/**
	 * Make a POST RESTFUL call to a URL
	 * @param context
	 * @param url
	 * @param jsonObject - json input
	 * @return json object
	 * @throws RestException
	 */
	@SuppressWarnings("deprecation")
	public static JSONObject postServer(Logger mLogger, 
			Context context, 
			String url, 
			String keyid,
			JSONObject jsonObject,
			PrivateKey privateKey)
					throws RestException {
		mLogger.debug(RestClient.class, "postServer: " + url);
		mLogger.debug(RestClient.class, "postServer: " + jsonObject.toString());
		
		Response response = null;
		String errorMessage = "Failed in restful call";
		
		// Construct the header based on OGCMS Specification
		Map<String, List<String>> headers = new HashMap<String, List<String>> ();
		// Computed once because the same string goes into the Date header and the signed data; two
		// separate calls could differ.
		String dateHeaderKey = genDateHeader();
		List<String> dateHeaderKeyList = new ArrayList<String>();
		dateHeaderKeyList.add(dateHeaderKey);
		headers.put("Date", dateHeaderKeyList);
		
	    try {
	    	// Both keyid and key are needed to sign; otherwise the request is sent with only the
	    	// Date header.
	    	if (!TextUtils.isEmpty(keyid) && privateKey != null) {
		    	// Authorization.
		    	String signature = genSignature(mLogger, privateKey, "POST", dateHeaderKey, jsonObject);
		    	List<String> authKeyList = new ArrayList<String>();
		    	// Authorization value is "keyid:signature", with the signature in Base64.
		    	authKeyList.add(keyid + ":" + signature);
		    	headers.put("Authorization", authKeyList);
	    	}
	    	
	    	// Uses fresh default connection params.
	    	response = HttpUtils.postData(context,
			 		 url,
			 		 new HttpUtils.ConnectionParams(),
			 		 headers,
			 		 jsonObject.toString(),
			 		 mLogger);
	    	
		 	mLogger.debug(RestClient.class, "response = " + response);
		 	JSONObject result = null;
			if(response != null) {
				mLogger.debug(RestClient.class, "Status = " + response.status);
				// A 503 body is not read; the first Retry-After value becomes the exception
				// message and the status stays 503.
				if (response.status == 503 && response.headerFields != null) {
					// waiting to be retry
					List<String> values = response.headerFields.get("Retry-After");
					if (values!=null && values.size()>0) {
						String retryAfterValue = values.get(0);
						mLogger.debug(RestClient.class, "Retry-After: " + retryAfterValue);
						errorMessage = retryAfterValue;
					}
				} else {
					String strResult = StreamUtils.convertStreamToString(response.content, mLogger);
		    		mLogger.debug(RestClient.class, "Result of converstion: [" + strResult + "]");
		    		
		    		// The body is parsed even on 200, so a non-JSON success body ends in the
		    		// JSONException path and a -1 error.
		    		result = new JSONObject(strResult);
		    		// On error, a "code" in the body replaces the HTTP status, so the thrown
		    		// status may not be an HTTP code.
		    		if (response.status != 200) {
		                if (!result.isNull("code")) {
		                	//error code
		                	response.status = result.getInt("code");
		                }
		                if (!result.isNull("message")) {
		    	    		errorMessage = result.getString("message");
		                }
	    			}
				}
				
				return result;
		    } 
	    } catch (JSONException e) {
			// Forces a non-200 status so the finally block throws even when HTTP returned 200.
			response.status = -1;//set it to -1 as because there is http return code 200, have to overwrite it
			mLogger.log(Log.ERROR, RestClient.class, "There was a JSON related error", e);
		} catch (IOException | SignatureException | NoSuchAlgorithmException | InvalidKeyException e) {
			// log the exception thrown
			logServerException(mLogger, e);
		} finally {
			if (response != null) {
				// Release happens before the status check; status is still read from the released
				// response afterwards.
				response.release();
				
				// If still not success code, then throw the exception
				// The normal http status code is 200.
				if (response.status != 200) {
					// A 401 is reported as -1 unless the message is exactly DEVICE_REMOVED. An
					// empty message also keeps 401.
					if (response.status == 401 && 
							!TextUtils.isEmpty(errorMessage) &&
							!DEVICE_REMOVED.equals(errorMessage.trim())) {
						/* 401 for any reason other than a removed device
						 * is mapped to -1 for client side alert issue
						 */
						response.status = -1;
					}
					// Throwing from finally discards the pending "return result", so callers get
					// either a 200 result or an exception.
					throw new RestException(errorMessage, response.status);
				}
			}
		}
		
		// Reached when there was no response, or when an IO or signing error was only logged.
		return null;
	}
	
	/**
	 * Make a PUT RESTFUL call to a URL
	 * @param context
	 * @param url
	 * @param jsonObject - json input
	 * @return http status - the status code in default 200
	 * @throws RestException
	 */
	public static int putServer(Logger mLogger,
								Context context,
								String url,
								String keyid,
								JSONObject jsonObject,
								PrivateKey privateKey) 
									throws RestException {
		return putServer(mLogger, 
						new HttpUtils.ConnectionParams(), 
						context, 
						url, 
						keyid, 
						jsonObject, 
						privateKey);
	}
	
	@SuppressWarnings("deprecation")
	public static int putServer(Logger mLogger,
								HttpUtils.ConnectionParams connectionParams,
								Context context,
								String url,
								String keyid,
								JSONObject jsonObject,
								PrivateKey privateKey)
									throws RestException {
		mLogger.debug(RestClient.class, "putServer: " + url);
		mLogger.debug(RestClient.class, "putServer: " + jsonObject.toString());
		
		Response response = null;
		// Stays -1 when no response object was obtained; an IO or signing failure before the call
		// returns -1 without throwing.
		int responseCode = -1;
		String errorMessage = "Failed in restful call";
		
		// Construct the header based on OGCMS Specification
		Map<String, List<String>> headers = new HashMap<String, List<String>> ();
		String dateHeaderKey = genDateHeader();

		List<String> dateHeaderKeyList = new ArrayList<String>();
		dateHeaderKeyList.add(dateHeaderKey);
		headers.put("Date", dateHeaderKeyList);
		
	    try {
	    	if (!TextUtils.isEmpty(keyid) && privateKey != null) {
		    	// Authorization.
		    	String signature = genSignature(mLogger, privateKey, "PUT", dateHeaderKey, jsonObject);
		    	List<String> authKeyList = new ArrayList<String>();
		    	authKeyList.add(keyid + ":" + signature);
		    	headers.put("Authorization", authKeyList);
	    	}
	    	
	    	response = HttpUtils.putData(context,
			 		 url,
			 		 connectionParams,
			 		 headers,
			 		 jsonObject.toString(),
			 		 mLogger);
	    	
		 	mLogger.debug(RestClient.class, "response = " + response);
		 	
			if(response != null) {
				mLogger.debug(RestClient.class, "Status = " + response.status);
				if (response.status == 503 && response.headerFields != null) {
					// waiting to be retry
					List<String> values = response.headerFields.get("Retry-After");
					if (values!=null && values.size()>0) {
						String retryAfterValue = values.get(0);
						mLogger.debug(RestClient.class, "Retry-After: " + retryAfterValue);
						errorMessage = retryAfterValue;
					}
				} else {
					String strResult = StreamUtils.convertStreamToString(response.content, mLogger);
		    		mLogger.debug(RestClient.class, "Result of converstion: [" + strResult + "]");

		    		// A 200 body is read but never parsed, so its content does not affect the
		    		// result.
		    		if (response.status != 200) {
		    			JSONObject result = new JSONObject(strResult);
		                if (!result.isNull("code")) {
		                	//error code
		                	response.status = result.getInt("code");
		                }
		                
		                if (!result.isNull("message")) {
		    	    		errorMessage = result.getString("message");
		                }
		    		}else{
		    			// With a 200 response, the first X-MNOT-Reactivated value of "1" turns the
		    			// result into -100, which is returned, not thrown.
		    			List<String> values = response.headerFields.get("X-MNOT-Reactivated");
		    			if (values != null && values.size() > 0 &&
		    					"1".equals(values.get(0))) {
		    				// -100 marks a reactivated account
		    				response.status = -100;
		    			}
		    		}
				}
		    } 
	    } catch (JSONException e) {
    		// Only the non-200 path parses JSON, so this marks an unparseable error body.
    		response.status = -1;//set it to -1 as because there is http return code 200, have to overwrite it
			mLogger.log(Log.ERROR, RestClient.class, "There was a JSON related error", e);
		} catch (IOException | SignatureException | NoSuchAlgorithmException | InvalidKeyException e) {
			// log the exception thrown
			logServerException(mLogger, e);
		} finally {
			if (response != null) {
				// Captured before the 401 rewrite. That rewrite only feeds the exception, since
				// any status other than 200 or -100 throws.
				responseCode = response.status;
				response.release();
				
				// If still not success code, then throw the exception
				// The normal http status code is 200.
				if (response.status != 200 && response.status != -100) {
					if (response.status == 401 && 
							!TextUtils.isEmpty(errorMessage) &&
							!DEVICE_REMOVED.equals(errorMessage.trim())) {
						/* 401 for any reason other than a removed device
						 * is mapped to -1 for client side alert issue
						 */
						response.status = -1;
					}
					throw new RestException(errorMessage, response.status);
				}
			}
		}
		
		// -1 if there was no response
		return responseCode;
	}
	
	/**
	 * Make a GET RESTFUL call to a URL
	 * @param context
	 * @param url
	 * @param keyid
	 * @param privateKey
	 * @return map of the results, or null
	 * @throws RestException
	 */
	public static HashMap<String, String> getServer(Logger mLogger,
						Context context, 
						String url, 
						String keyid,
						PrivateKey privateKey)
								throws RestException {
		return getServer(mLogger, new HttpUtils.ConnectionParams(), context, url, keyid, privateKey);
	}
	
	/**
	 * Make a GET RESTFUL call to a URL
	 * @param context
	 * @param url
	 * @param keyid
	 * @param privateKey
	 * @return map of the results, or null
	 * @throws RestException
	 */
	public static HashMap<String, String> getServer(Logger mLogger,
						HttpUtils.ConnectionParams connectionParams,
						Context context, 
						String url, 
						String keyid,
						PrivateKey privateKey)
								throws RestException {
		mLogger.debug(RestClient.class, "getServer");
		
		HashMap<String, String> hmReturn = null;
		Response response = null;
		String errorMessage = "Failed in restful call";
		
		// Construct the header based on OGCMS Specification
		Map<String, List<String>> headers = new HashMap<String, List<String>> ();
		String dateHeaderKey = genDateHeader();

		List<String> dateHeaderKeyList = new ArrayList<String>();
		dateHeaderKeyList.add(dateHeaderKey);
		headers.put("Date", dateHeaderKeyList);
	    try {
	    	if (!TextUtils.isEmpty(keyid) && privateKey != null) {
		    	// Authorization.
		    	String signature = genSignature(mLogger, privateKey, "GET", dateHeaderKey, null);
		    	List<String> authKeyList = new ArrayList<String>();
		    	authKeyList.add(keyid + ":" + signature);
		    	headers.put("Authorization", authKeyList);
	    	}
	    	
	    	mLogger.debug(RestClient.class, "Get " + url);
			response = HttpUtils.getResponse(context, 
													url, 
													connectionParams, 
													headers,
													mLogger);
			
			mLogger.debug(RestClient.class, "response = " + response);
			
			if(response != null) {
				mLogger.debug(RestClient.class, "Status = " + response.status);
				// 404 leaves the result null; the finally block then throws with the default
				// message and status 404.
				if (response.status == 404) {
					// device account has been removed by the server.
				} else if (response.status == 304 && response.headerFields != null) {
					// 304 succeeds with an empty "results" entry, plus the reactivation header
					// value if present.
					hmReturn = new HashMap<String, String> ();
					
					// check to handle body empty when reactivated
					List<String> values = response.headerFields.get("X-MNOT-Reactivated");
	    			if (values != null && values.size() > 0) {
	    				hmReturn.put("X-MNOT-Reactivated", values.get(0));
	    				mLogger.debug(RestClient.class, "Retry-After: " + "Failed in restful call");
	    			}
	    			
	    			hmReturn.put("results", "");
				} else if (response.status == 503 && response.headerFields != null) {
					// waiting to be retry
					List<String> values = response.headerFields.get("Retry-After");
					if (values!=null && values.size()>0) {
						errorMessage = values.get(0);
						mLogger.debug(RestClient.class, "Retry-After: " + errorMessage);
					}
				} else {
					// Keys are "results" for the raw body and, when sent, "X-MNOT-Reactivated" for
					// the header's first value.
					hmReturn = new HashMap<String, String> ();
					if (response.content != null) {
						String strResult = StreamUtils.convertStreamToString(response.content, mLogger);
			    		mLogger.debug(RestClient.class, "Result of converstion: [" + strResult + "]");
			    		
			    		List<String> values = response.headerFields.get("X-MNOT-Reactivated");
		    			if (values != null && values.size() > 0) {
		    				hmReturn.put("X-MNOT-Reactivated", values.get(0));
		    			}
		    			
		    			hmReturn.put("results", strResult);
		    			
		    			// The raw body was stored before this parse, but a parse failure still
		    			// sets -1 and throws, so the map is not returned.
		    			JSONObject result = new JSONObject(strResult);
			    		if (response.status != 200) {
			                if (!result.isNull("code")) {
			                	//error code
			                	response.status = result.getInt("code");
			                }
			                if (!result.isNull("message")) {
			    	    		errorMessage = result.getString("message");
			                }
		    			}
					} else {
						// A missing body is treated as an error even on 200.
						response.status = -1;//set it to -1 included mal content
	                }
				}
		    }
	    } catch (JSONException e) {
	    	if (response != null) {
	    		response.status = -1;//set it to -1 as because there is http return code 200, have to overwrite it
	    	}
			mLogger.log(Log.ERROR, RestClient.class, "There was a JSON related error", e);
		} catch (IOException | SignatureException | NoSuchAlgorithmException | InvalidKeyException e) {
			// log the exception thrown
			logServerException(mLogger, e);
			if (response != null) {
				// a body that failed to be read is no result, whatever the status said
				response.status = -1;
			}
		} finally {
			if (response != null) {
				response.release();
				
				// If still not success code, then throw the exception
				// The normal http status code is 200 or 304.
				if (response.status != 200 && response.status != 304) {
					// Same 401 rule as POST and PUT; 200 and 304 are the only statuses that return
					// a map.
					if (response.status == 401 && 
							!TextUtils.isEmpty(errorMessage) &&
							!DEVICE_REMOVED.equals(errorMessage.trim())) {
						/* 401 for any reason other than a removed device
						 * is mapped to -1 for client side alert issue
						 */
						response.status = -1;
					}
					throw new RestException(errorMessage, response.status);
				}
			}
		}
	    
	    // Null after a 404 only if no exception was thrown; also null when an IO or signing error
	    // occurred before any response.
	    return hmReturn;
	}
	
	/**
	 * Generate the signature of the inputs
	 */
	private static String genSignature(Logger mLogger,
							PrivateKey inpPrivateKey, 
							String inpMethod, 
							String inpDateHeaderKey, 
							JSONObject jsonPostParam) 
		throws InvalidKeyException, SignatureException, NoSuchAlgorithmException  {
		String signData;
		
		// Signed text is "METHOD\nDATE\nBODY". GET passes null and signs "METHOD\nDATE\n", keeping
		// the trailing newline. The body here comes from its own toString call, separate from the
		// one used as the request body.
		if (jsonPostParam != null) {
			signData = inpMethod + "\n"             +
					inpDateHeaderKey + "\n"         +                      
					jsonPostParam.toString();
		} else {
			signData = inpMethod + "\n"             +
					inpDateHeaderKey + "\n";
		}
		mLogger.debug(RestClient.class, "SigData = " + signData);
		
		byte[] s = CryptoUtils.sign(inpPrivateKey, signData);
		// NO_WRAP keeps the Base64 on one line so it can sit in a header value.
		String signature = Base64.encodeToString(s, Base64.NO_WRAP);
		
		return signature;
	}
	
	/**
	 * Generate current date with timezone
	 * 
	 * @return formatted dateheader key
	 */
	private static String genDateHeader() {
		// Date header
		Date date = new Date();
		// A literal "GMT" is appended to the formatter output.
		String dateHeaderKey = DateUtils.getRFC1123DateFormat().format(date) + "GMT";

		return dateHeaderKey;
	}
	
	/**
	 * Get the external content as stream
	 * 
	 * @param mLogger - logger to log
	 * @param urlParam - URL to request
	 * @return content stream, or null
	 */
	public static InputStream getExternalContentAsStream(Logger mLogger, String urlParam) {
		return getExternalContentAsStream(mLogger, new HttpUtils.ConnectionParams(), urlParam);
	}
	
	/**
	 * A null Context is passed through to HttpUtils.
	 */
	public static InputStream getExternalContentAsStream(Logger mLogger, HttpUtils.ConnectionParams conParams, String urlParam) {
		return getExternalContentAsStream(mLogger, conParams, null, urlParam);
	}
	
	/**
	 * Get the external content as stream
	 * 
	 * @param mLogger - logger to log
	 * @param optionalContext - optionally add context for connection
	 * @param urlParam - URL to request
	 * @return content stream, or null
	 */
	public static InputStream getExternalContentAsStream(Logger mLogger, Context optionalContext, String urlParam) {
		return getExternalContentAsStream(mLogger, 
						new HttpUtils.ConnectionParams(), 
						optionalContext, 
						urlParam);
	}
	
	public static InputStream getExternalContentAsStream(Logger mLogger, HttpUtils.ConnectionParams conParams,
			Context optionalContext, String urlParam) {
		mLogger.debug(RestClient.class, "getExternalContent " + urlParam);
		Response response = null;
		
		// No headers and no signature; the content is returned whatever the status, so error
		// bodies come back too.
		response = HttpUtils.getResponse(optionalContext, 
												urlParam, 
												conParams, 
												null,
												mLogger);
		
		if (response != null) {
			mLogger.debug(RestClient.class, "Status:[" + response.status + "]: " + urlParam);
			
			// The caller owns this stream and must close it; the Response is not released here.
			return response.content;
		}
		
		return null;
	}
	
	/**
	 * Get the external content as string
	 * 
	 * @param mLogger - logger to log
	 * @param optionalContext - optionally add context for connection
	 * @param urlParam - URL to request
	 * @return content string, or null
	 */
	public static String getExternalContent(Logger mLogger, Context optionalContext, String urlParam) {
		return getExternalContent(mLogger, new HttpUtils.ConnectionParams(), optionalContext, urlParam);
	}
	
	public static String getExternalContent(Logger mLogger, HttpUtils.ConnectionParams conParams, Context optionalContext, String urlParam) {
		String ret = null;
		InputStream response = null;
		
		response = getExternalContentAsStream(mLogger, conParams, optionalContext, urlParam);
		
		if (response != null) {
			// An IOException while reading yields null, and the stream is closed in every case.
			try {
				ret = StreamUtils.convertStreamToString(response, mLogger);
		    	mLogger.debug(RestClient.class, "Result of converstion: [" + ret + "]");
			}  catch (IOException e) {
			} finally {
				StreamUtils.closeInputStream(response);
			}
		}
		
		return ret;
	}
}
