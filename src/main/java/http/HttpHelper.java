/*
 * Opens HttpURLConnections and runs GET, POST and PUT requests, returning status, headers and body
 * stream in an HttpResponse. Every request passes through openConnection, which applies
 * RequestOptions timeouts and fixed request properties and returns null on an empty URL or an
 * error; header maps key each name to a list of values. The caller owns the returned content
 * stream and should release it with HttpResponse.close. Failures differ by method: doGet swallows
 * IOException and returns what it filled, doPost and doPut rethrow it unchecked, and fetchString
 * declares it.
 */
package http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class HttpHelper {

    /**
     * Creating the connection does not contact the server; that happens when a stream or response
     * code is asked for, so errors caught here come from URL parsing or configuration and give
     * null.
     */
    private static HttpURLConnection openConnection(Context aContext, String url, RequestOptions options, Logger logger)
    {
        HttpURLConnection connection = null;
        if (!TextUtils.isEmpty(url))
            try
            {
                connection = (HttpURLConnection)new URL(url).openConnection();
                configureConnection(connection, options);
                // Keystore options are only checked here; no custom trust store is installed
                if (aContext != null && url.startsWith("https:") && (options != null) &&
                        (options.keystoreResId > 0) &&
                        !TextUtils.isEmpty(options.keystoreType) &&
                        !TextUtils.isEmpty(options.keystorePassword))
                {
                    TextUtils.isEmpty(options.sslProtocol);
                }
            }
            catch (Exception ex) {
                connection = null;
                if (logger != null)
                    logger.log(Log.WARN, HttpHelper.class, "createConnection: ", ex);
            }
        return connection;
    }

    /**
     * Builds a one-entry map in the shape doGet, doPost and doPut read: the header name keyed to a
     * list of values, here just the given cookie.
     */
    public static Map cookieHeader(String cookieValue)
    {
        Map headers = new HashMap();
        List<String> list = new ArrayList<String>();
        list.add(cookieValue);
        headers.put("Cookie", list);
        return headers;
    }

    public static String fetchString(Context aContext, String url, RequestOptions options, Logger logger) throws java.io.IOException
    {
        String result = null;
        // Returns null when no connection could be opened. getInputStream throws for a failed
        // connection or an HTTP error status such as 404, and that IOException reaches the caller.
        InputStream inStream = openStream(aContext, url, options, logger);
        if (inStream != null) {
            result = StreamUtils.readString(inStream, logger);
            StreamUtils.closeQuietly(inStream);
        }
        return result;
    }

    private static InputStream openStream(Context aContext, String url, RequestOptions options, Logger logger) throws java.io.IOException
    {
        URLConnection connection = openConnection(aContext, url, options, logger);
        return (connection != null ? connection.getInputStream() : null);
    }

    private static void configureConnection(HttpURLConnection connection, RequestOptions options) {
        // A null options object means defaults: 15000 ms to connect and 25000 ms to read.
        // Content-Type is set to JSON on every request, GET included.
        if (options == null)
            options = new RequestOptions();
        connection.setConnectTimeout(options.connectTimeout);
        connection.setReadTimeout(options.readTimeout);
        connection.setRequestProperty("http.connection.stalecheck", Boolean.TRUE.toString());
        connection.setRequestProperty("http.protocol.expect-continue", Boolean.FALSE.toString());
        connection.setRequestProperty("Content-Type", "application/json");
    }



    public static HttpResponse doGet(Context aContext, String url, RequestOptions options, Map headers, Logger logger)
    {
        HttpResponse res = null;
        HttpURLConnection connection = openConnection(aContext, url, options, logger);
        if (connection != null)
        {
            // Each map value must be a List of String, or the cast throws. Entries with an empty
            // name or value are skipped; addRequestProperty appends, so repeated values for one
            // name are all sent.
            if (headers != null)
            {
                Set<String> keys = headers.keySet();
                if (keys != null)
                    for (String key : keys)
                        for (String val : (List<String>)headers.get(key))
                            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val))
                                connection.addRequestProperty(key, val);
            }
            res = new HttpResponse();
            try
            {
                // getResponseCode sends the request. An IOException at any step keeps the fields
                // already set, so a failed connect returns a response with statusCode -1 and null
                // headers.
                res.statusCode = connection.getResponseCode();
                res.headers = connection.getHeaderFields();
                // parseDate reads res.headers, so it must follow the line above.
                res.parseDate();
                res.contentLength = connection.getContentLength();
                // For a status of 400 or above getInputStream throws, so content stays null while
                // status, headers, date and length are kept; a 404 returns statusCode 404 and no
                // body.
                res.content = connection.getInputStream();
            }
            catch (IOException ex)
            { }
        }
        return res;
    }

    public static HttpResponse doPost(Context aContext, String url, RequestOptions options, Map headers, String postData, Logger logger) {
        try {
            HttpResponse res = null;
            // Empty postData returns null without opening a connection.
            if (!TextUtils.isEmpty(postData)) {
                OutputStream out = null;
                BufferedWriter writer = null;
                HttpURLConnection connection = openConnection(aContext, url, options, logger);
                if (connection != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    if (headers != null) {
                        Set<String> keys = headers.keySet();
                        if (keys != null)
                            for (String key : keys)
                                for (String val : (List<String>) headers.get(key))
                                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val))
                                        connection.addRequestProperty(key, val);
                    }
                    // setDoOutput must be true before getOutputStream, and all headers must be
                    // added before it, since opening the output stream starts the request. The
                    // body is written as UTF-8; connect after it has no further effect because the
                    // connection is already open.
                    out = connection.getOutputStream();
                    writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                    writer.write(postData);
                    writer.flush();
                    connection.connect();
                    res = new HttpResponse();
                    res.statusCode = connection.getResponseCode();
                    res.headers = connection.getHeaderFields();
                    // 200 yields the body; any other status yields the error body, which carries
                    // the server's code and message.
                    if (res.statusCode == HttpURLConnection.HTTP_OK)
                        res.content = connection.getInputStream();
                    else
                        res.content = connection.getErrorStream();
                }
                // Closing the writer also closes out; the second close through closeQuietly is
                // then harmless.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (final IOException e) {
                    }
                }
                StreamUtils.closeQuietly(out);
            }
            return res;
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Same steps as doPost, with the PUT method.
     */
    public static HttpResponse doPut(Context aContext, String url, RequestOptions options, Map headers, String postData, Logger logger) {
        try {
            HttpResponse res = null;
            if (!TextUtils.isEmpty(postData)) {
                OutputStream out = null;
                BufferedWriter writer = null;
                HttpURLConnection connection = openConnection(aContext, url, options, logger);
                if (connection != null) {
                    connection.setRequestMethod("PUT");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    if (headers != null) {
                        Set<String> keys = headers.keySet();
                        if (keys != null)
                            for (String key : keys)
                                for (String val : (List<String>) headers.get(key))
                                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val))
                                        connection.addRequestProperty(key, val);
                    }
                    out = connection.getOutputStream();
                    writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                    writer.write(postData);
                    writer.flush();
                    connection.connect();
                    res = new HttpResponse();
                    res.statusCode = connection.getResponseCode();
                    res.headers = connection.getHeaderFields();
                    if (res.statusCode == HttpURLConnection.HTTP_OK)
                        res.content = connection.getInputStream();
                    else
                        res.content = connection.getErrorStream();
                }
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (final IOException e) {
                    }
                }
                StreamUtils.closeQuietly(out);
            }
            return res;
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException and the cast is erased at run time,
        // so the original IOException is thrown unchanged; the RuntimeException return type only
        // lets callers write throw sneakyThrow(ex) so the compiler sees the path end.
        throw (T) thrown;
    }

    /**
     * Timeouts are in milliseconds; when null is passed instead, configureConnection uses a fresh
     * instance with these defaults.
     */
    public static class RequestOptions
    {
        public int connectTimeout = 15000;
        public int readTimeout = 25000;

        public String keystoreType = "BKS";
        public String sslProtocol = "TLSv1.2";
        public int keystoreResId = -1;
        public String keystorePassword = null;

        public boolean trustAll = false;
    }

}
