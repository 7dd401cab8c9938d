/*
 * Static helpers for calling a REST server over HTTP: plain GET fetches that return a stream or a
 * string, and POST/PUT requests that send a JSON body. The write methods add a Date header. When
 * both an identifier and a private key are given, they also add an Authorization header of the
 * form "id:signature", where the signature covers the HTTP method, that same date string and the
 * body's JSON text. Non-200 responses have their JSON body read for "code" and "message". The
 * finally block closes the response and throws RestException for any status it does not accept; a
 * 503 response carries its Retry-After value as the exception message.
 */
package app.rest;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.crypto.CryptoUtils;
import hk.gov.solvalia.ogcms.rm.mnot.Constants;
import http.DateUtils;
import http.HttpHelper;
import http.HttpResponse;
import http.Logger;
import http.StreamUtils;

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

public abstract class RestUtils {
    /**
     * Gets the current date as an HTTP date, followed by "GMT".
     * 
     * @return http date
     */
    private static String httpDate() {
        // A new date is taken on every call; the one string is used both as the Date header and
        // inside the signed data, so the server can rebuild the exact signing input.
        final Date date = new Date();
        return DateUtils.getHttpDateFormat().format(date) + "GMT";
    }

    /**
     * Signs the REST request based on the method, date and content. If content is null, the signature is calculated based on method and date alone.
     */
    private static String signRequest(Logger logger, PrivateKey key, final String method, final String date, final JSONObject content) throws InvalidKeyException,
            NoSuchAlgorithmException, SignatureException {
        // SigData format -> HTTP_METHOD\nDATE\nWHOLE_BODY
        final String sigData = (content != null ? (method + "\n" + date + "\n" + content.toString()) : (method + "\n" + date + "\n"));

        // Logs the exact text being signed, which helps compare it with what the server rebuilds.
        logger.debug(RestUtils.class, "SigData = " + sigData);
        // NO_WRAP keeps the Base64 signature on a single line with no trailing newline, so it can
        // sit inside a header value.
        return Base64.encodeToString(CryptoUtils.sign(key, sigData), Base64.NO_WRAP);
    }

    /**
     * Fetch text from a remote server
     */
    public static String fetchText(Logger logger, Context context, String url) {
        return fetchTextWith(logger, DefaultOptions.create(), context, url);
    }

    /**
     * Returns null when no response arrives or when reading the stream throws IOException; any
     * stream that was opened is closed in the finally block either way.
     */
    public static String fetchTextWith(Logger logger, HttpHelper.RequestOptions options, Context context, String url) {
        InputStream in = null;
        String result = null;

        in = openStreamWith(logger, options, context, url);
        if (in != null) {
            try {
                result = StreamUtils.readString(in, logger);
                logger.debug(RestUtils.class, "Result of converstion: [" + result + "]");
            } catch (IOException e) {
                // Do nothing
            } finally {
                StreamUtils.closeQuietly(in);
            }
        }
        return result;
    }

    /**
     * Opens a connection to url retrieving the content (InputStream).
     * 
     * @param url
     *            Request url
     * @return Input stream to get the content
     */
    public static InputStream openStream(Logger logger, Context context, String url) {
        return openStreamWith(logger, DefaultOptions.create(), context, url);
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    public static InputStream openStreamWith(Logger logger, HttpHelper.RequestOptions options, Context context, String url) {
        logger.debug(RestUtils.class, "getExternalContent " + url);
        HttpResponse response = HttpHelper.doGet(context, url, options, null, logger);

        if (response != null) {
            int statusCode = response.statusCode;
            logger.debug(RestUtils.class, "Status:[" + statusCode + "]: " + url);
            // The body stream is returned whatever the status code is, so error pages come back as
            // content too; the status is only logged.
            return response.content;
        } else
            return null;
    }

    /**
     * Gives a readable message for each of the four checked exceptions the write methods catch;
     * any other exception type returns without logging.
     */
    private static void logError(Logger logger, Exception e) {
        String msg = null;
        if (e instanceof IOException) {
            msg = "There was an IO Stream related error";
        } else if (e instanceof SignatureException) {
            msg = "There was an signature related error";
        } else if (e instanceof NoSuchAlgorithmException) {
            msg = "There was an algorithm related error";
        } else if (e instanceof InvalidKeyException) {
            msg = "There was an invalid key related error";
        } else
            return;
        
        logger.log(Log.ERROR, RestUtils.class, msg, e);
    }

    /**
     * Returns the parsed JSON body on a 200 response. Throws RestException for any other final
     * status. Returns null without throwing when the request was never made or never answered, for
     * example when signing fails or doPost returns null.
     */
    public static JSONObject postServer(Logger logger, Context context, String url, String deviceId, JSONObject body, PrivateKey privateKey) throws RestException {
        HttpResponse response = null;
        int statusCode = -1;
        logger.debug(RestUtils.class, "postServer: " + url);
        logger.debug(RestUtils.class, "postServer: " + body.toString() );
        // This default message is kept when the server supplies no message of its own.
        String errorMessage = "Failed in restful call";
        JSONObject responseBody = null;

        // generating headers
        Map<String, List<String>> headers = new HashMap<String, List<String>>();

        // setting HTTP date
        String requestDate = httpDate();
        List<String> headerVal = new ArrayList<String>();
        headerVal.add(requestDate);
        headers.put("Date", headerVal);

        try {
            // The request is sent unsigned, with only the Date header, when deviceId is empty or
            // no key is given.
            if (!TextUtils.isEmpty(deviceId) && privateKey != null) {
                // setting authorization header
                String requestSig = signRequest(logger, privateKey, "POST", requestDate, body);
                String authHeader = deviceId + ":" + requestSig;
                List<String> authHeaders = new ArrayList<String>();
                authHeaders.add(authHeader);
                headers.put("Authorization", authHeaders);
            }
            // POST always uses RetryOptions, whereas putServer uses the options passed in by its
            // caller.
            response = HttpHelper.doPost(context, url, new RestOptions.RetryOptions(), headers, body.toString(), logger); // POST
            logger.debug(RestUtils.class, "response = " + response);

            if (response != null) {
                statusCode = response.statusCode;
                logger.debug(RestUtils.class, "Status = " + statusCode);
                // A 503 that has headers skips reading the body, and Retry-After becomes the error
                // message. A 503 without headers falls through to the body parsing below.
                if ((statusCode == 503) && (response.headers != null)) {
                    List<String> retryHeaders = response.headers.get("Retry-After");
                    if (retryHeaders != null && retryHeaders.size() > 0) {
                        errorMessage = retryHeaders.get(0);
                        logger.debug(RestUtils.class, "Retry-After: " + errorMessage);
                    }
                } else {
                    // convert input stream to string
                    String result = StreamUtils.readString(response.content, logger);
                    logger.debug(RestUtils.class, "Result of converstion: [" + result + "]");
                    // Even a 200 body must be valid JSON; otherwise JSONException is thrown, which
                    // turns the result into an error with code -1.
                    responseBody = new JSONObject(result);

                    if (response.statusCode != 200) {
                        // A "code" in the body replaces the HTTP status. For example, HTTP 400
                        // with {"code":401} is handled as 401 from here on.
                        if (!responseBody.isNull("code")) {
                            response.statusCode = responseBody.getInt("code");
                        }

                        if (!responseBody.isNull("message")) {
                            errorMessage = responseBody.getString("message");
                        }

                    }
                }
            }
        } catch (JSONException e) {
            // JSON errors can only arise after a response exists, and forcing -1 makes the finally
            // block throw.
            response.statusCode = -1;
            logger.log(Log.ERROR, RestUtils.class, "There was a JSON related error", e);
        } catch (IOException | SignatureException | NoSuchAlgorithmException | InvalidKeyException e) {
            // If this happens before any response exists, nothing is thrown and null is returned.
            // If an IOException hits while reading a 200 body, the method also returns null
            // without throwing.
            logError(logger, e);
        } finally {
            if (response != null) {
                response.close();
                statusCode = response.statusCode;

                if (statusCode != 200) {
                    // A 401 stays 401 only when the message, once trimmed, is exactly "device ID
                    // not found". For example, a 401 with the message "bad signature" is thrown
                    // with code -1.
                    if (statusCode == 401 && !TextUtils.isEmpty(errorMessage) && !"device ID not found".equals(errorMessage.trim())) {
                        response.statusCode = -1;
                    }

                    // Throwing from finally means this exception is what reaches the caller.
                    throw new RestException(errorMessage, response.statusCode);
                }
            }
        }

        return responseBody;
    }

    /**
     * Returns 200 on success, or Constants.REST_REREGISTER_REQ when the server reports
     * reactivation. Returns -1 when no response was received, such as when signing fails or doPut
     * returns null; other statuses throw RestException.
     */
    public static int putServer(Logger logger, HttpHelper.RequestOptions options, Context context, String url, String authHeaderPrefix, JSONObject content, PrivateKey privateKey) throws RestException {
        HttpResponse response = null;
        // stays -1 when no response was received
        int statusCode = -1;
        logger.debug(RestUtils.class, "putServer: " + url);
        logger.debug(RestUtils.class, "putServer: " + content.toString());
        String errorMessage = "Failed in restful call";

        // generating headers
        Map<String, List<String>> headers = new HashMap<String, List<String>>();

        // setting HTTP date
        String requestDate = httpDate();
        List<String> headerVal = new ArrayList<String>();
        headerVal.add(requestDate);
        headers.put("Date", headerVal);

        try {
            if (!TextUtils.isEmpty(authHeaderPrefix) && privateKey != null) {
                // setting authorization header
                String requestSig = signRequest(logger, privateKey, "PUT", requestDate, content);
                String authHeader = authHeaderPrefix + ":" + requestSig;
                List<String> authHeaders = new ArrayList<String>();
                authHeaders.add(authHeader);
                headers.put("Authorization", authHeaders);
            }
            response = HttpHelper.doPut(context, url, options, headers, content.toString(), logger); // PUT
            logger.debug(RestUtils.class, "response = " + response);
            if (response != null) {
                statusCode = response.statusCode;
                logger.debug(RestUtils.class, "Status = " + statusCode);
                if ((statusCode == 503) && (response.headers != null)) {
                    List<String> retryHeaders = response.headers.get("Retry-After");
                    if (retryHeaders != null && retryHeaders.size() > 0) {
                        errorMessage = retryHeaders.get(0);
                        logger.debug(RestUtils.class, "Retry-After: " + errorMessage);
                    }
                } else {
                    // The body is always read and logged, but it is parsed as JSON only when the
                    // status is not 200.
                    String result = StreamUtils.readString(response.content, logger);
                    logger.debug(RestUtils.class, "Result of converstion: [" + result + "]");
                    if (response.statusCode != 200) {
                        // A non-JSON error body raises JSONException, which sets the status to -1
                        // and so leads to a RestException with code -1.
                        JSONObject object = new JSONObject(result);
                        if (!object.isNull("code")) {
                            response.statusCode = object.getInt("code");
                        }
                        if (!object.isNull("message")) {
                            errorMessage = object.getString("message");
                        }
                    } else {
                        // On success, a first header value of exactly "1" replaces 200 with the
                        // reactivation constant.
                        List<String> reactivatedHeaders = response.headers.get("X-MNOT-Reactivated");
                        if (reactivatedHeaders != null && reactivatedHeaders.size() > 0) {
                            if ("1".equals(reactivatedHeaders.get(0))) {
                                response.statusCode = Constants.REST_REREGISTER_REQ;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            response.statusCode = -1;
            logger.log(Log.ERROR, RestUtils.class, "There was a JSON related error", e);
        } catch (IOException | SignatureException | NoSuchAlgorithmException | InvalidKeyException e) {
            logError(logger, e);
        } finally {
            if (response != null) {
                // The value returned below is captured before close, while closedStatus is read
                // after close and drives the throw decision.
                statusCode = response.statusCode;
                response.close();
                int closedStatus = response.statusCode;

                // The reactivation constant counts as success, so it is returned instead of
                // thrown.
                if (closedStatus != 200 && closedStatus != Constants.REST_REREGISTER_REQ) {
                    // The same 401 rule as in postServer applies: any message other than the exact
                    // "device ID not found" turns the code into -1.
                    if (closedStatus == 401 && !TextUtils.isEmpty(errorMessage) && !"device ID not found".equals(errorMessage.trim())) {
                        response.statusCode = -1;
                    }

                    throw new RestException(errorMessage, response.statusCode);
                }
            }
        }

        return statusCode;
    }
}
