/*
 * Holds the result of one request: status, headers and an open body stream; -1 in statusCode or
 * contentLength means the value was never filled. close releases the stream and drops the headers.
 */
package http;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class HttpResponse {

    public int statusCode = -1;
    public InputStream content = null;
    public Map<String, List<String>> headers = null;
    public String cookie = null;
    public String date = null;

    public int contentLength = -1;

    public void close()
    {
        StreamUtils.closeQuietly(content);
        content = null;
        headers = null;
    }

    public void parseCookie() {
        if (headers != null) {
            // Only the first Set-Cookie value is kept; with no headers or no such header, cookie
            // stays as it was.
            List<String> cookies = (List<String>)headers.get("Set-Cookie");
            if (cookies != null && cookies.size() > 0)
                cookie = cookies.get(0);
        }
    }

    public void parseDate() {
        if (headers != null) {
            List<String> dates = (List<String>)headers.get("Date");
            if (dates != null && dates.size() > 0)
                date = dates.get(0);
        }
    }

}
