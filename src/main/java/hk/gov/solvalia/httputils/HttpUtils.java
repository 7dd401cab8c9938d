package hk.gov.solvalia.httputils;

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
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import http.Logger;

/**
 * A special, simple helper to allow minimal calls to retrieve content via HTTP.
 */
public class HttpUtils {
	public static final String CONNECTION = "Connection";
	public static final String KEEP_ALIVE = "Keep-Alive";
	public static final String ACCEPT_JSON = "application/json";
	public static final String JSON = "json";
	public static final String CONTENT_TYPE = "Content-Type";

	public static final String HEADER_AUTH = "Authorization";
	public static final String HEADER_RETRY_AFTER = "Retry-After";
	public static final String HEADER_DATE = "Date";

	public static final String BODY_FORMAT = "format";

	public static final String HTTP_AGENT = "http.agent";

	/**
	 * Create HttpURLConnection from url with extra settings from context & connParams
	 * @param context will be used if url is https and an connection params is needed
	 * @param url string of a resource URL
	 * @param connParams contain connection-related parameters like timeout, truststore
	 * @return HttpURLConnection with applied paramters, null if wrong/invalid url or other errors
	 */
	private static HttpURLConnection createConnection(Context context,
			String url, ConnectionParams connParams, Logger logger){
		HttpURLConnection con = null;
		if(!TextUtils.isEmpty(url)){
            try{
            	URL newUrl = new URL(url);
            	con = (HttpURLConnection) newUrl.openConnection();

				setConnectionParams(con, connParams);
				if(context != null && url.startsWith("https:")){
					if(connParams != null &&
							connParams.keystoreResId > 0 &&
							!TextUtils.isEmpty(connParams.keystoreType) &&
							!TextUtils.isEmpty(connParams.keystorePassword) &&
							!TextUtils.isEmpty(connParams.sslProtocol)){

						bindTruststoreToConnection(
								(HttpsURLConnection)con, context, connParams);
					}
				}
			}
			catch(Exception e){
				if(logger != null){
					logger.log(Log.WARN, HttpUtils.class, "createConnection: ", e);
				}

				con = null;
			}
		}
		return con;
	}

	/**
	 * Create and add SSLSocketFactory to HttpsURLConnection
	 * 
	 * @param con instance of HttpsURLConnection for SSL properties binding
	 * @param context is used to retrieve resource files
	 * @param connParams contain connection-related parameters like timeout, truststore
	 * @throws Exception in case cannot find resource for keystoreResId
	 */
	private static void bindTruststoreToConnection(
			HttpsURLConnection con, Context context, ConnectionParams connParams) 
					throws Exception{
		InputStream in = null;
		try {
			in = context.getResources().openRawResource(connParams.keystoreResId);
			KeyStore localTrustStore = KeyStore.getInstance(connParams.keystoreType);
			localTrustStore.load(in,connParams.keystorePassword.toCharArray());

	        X509HostnameVerifier hostnameVerifier = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
	        TrustManagerFactory tmf = TrustManagerFactory.
	   	         getInstance(TrustManagerFactory.getDefaultAlgorithm());
	   	     tmf.init(localTrustStore);
	   	     SSLContext tlsContext = SSLContext.getInstance("TLSv1.2");
			 tlsContext.init(null, tmf.getTrustManagers(), null);
	   	 
			 con.setSSLSocketFactory(tlsContext.getSocketFactory());
			if(connParams.allowAllHost){
				con.setHostnameVerifier(hostnameVerifier);
			}
			Log.d("TAG", "TEST");
		} catch (Exception e) {
			
			throw e;
		} finally{
			StreamUtils.closeInputStream(in);
		}

	}

	private static void setConnectionParams(HttpURLConnection con, ConnectionParams connParams){
		if(connParams == null){
			connParams = new ConnectionParams();
		}
		
    	con.setConnectTimeout(connParams.connTimeoutMilis);
    	con.setReadTimeout(connParams.socketTimeoutMilis);
		con.setRequestProperty("http.connection.stalecheck", Boolean.TRUE.toString());
		con.setRequestProperty("http.protocol.expect-continue", Boolean.FALSE.toString());
		con.setRequestProperty("Content-Type", "application/json");
	}

	/**
	 * Open the content stream of a URL
	 *
	 * @param URL
	 * @return the content stream, null if no connection could be created
	 * @throws IOException
	 */
	private static InputStream getContentAsStream(Context context,  String URL,
			ConnectionParams connParams, Logger logger ) throws IOException {
		HttpURLConnection urlConnection = createConnection(context, URL,
				connParams, logger);
		InputStream in = null;
		if(urlConnection != null){
			in = urlConnection.getInputStream();
		}
		return in;
	}

	/**
	 * Convert stream into String
     *
	 * @param URL
	 * @return The String content.
	 * @throws IOException
	 */
	public static String getContent(Context context, String URL, ConnectionParams connParams,
			Logger logger) throws IOException {
		InputStream in = null;
		try {
			in = getContentAsStream(context, URL, connParams, logger);
			String result = null;
			if(in != null) {
				result = StreamUtils.convertStreamToString(in, logger);
				StreamUtils.closeInputStream(in);
			}

			return result;
		}
		catch(IOException e){
			throw e;
		}
		finally {
			// closes the stream on the error path too; a second close does nothing
			StreamUtils.closeInputStream(in);
		}
	}
	
	/**
	 * Access web resource content from URL & return webs result through Response
	 * 
	 * @param URL
	 * @param headerFields contains Http header fields of method GET
	 * @return Response whenever contain the web Http header fields & content stream from access results
	 * 
	 */
	public static Response getResponse(Context context, String URL, ConnectionParams connParams,
			final Map<String, List<String>> headerFields, Logger logger ) {
		HttpURLConnection urlConnection = null;
		Response res = null;
		try {
			urlConnection = createConnection(context, URL, connParams, logger);
			if(urlConnection == null){
				return null;
			}

			if(headerFields != null){
		    	  Set<String> keys = headerFields.keySet();
		    	  if(keys != null){
		    		  Iterator<String> keyIr = keys.iterator();
		    		  while(keyIr.hasNext() ){
		    			  String key = keyIr.next(); 
		    			  List<String> values = headerFields.get(key);
		    			  Iterator<String> valueIr = values.iterator();
		    			  while(valueIr.hasNext() ){
		    				  String value = valueIr.next();
		    				  if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)){
		    					  urlConnection.addRequestProperty(key, value);
		    				  }
		    			  }
		    		  }
		    	  }
			}
			
			res = new Response();
			res.status = urlConnection.getResponseCode();
			res.headerFields = urlConnection.getHeaderFields();
			res.setServerDate();
			res.contentLength = urlConnection.getContentLength();
			res.content = urlConnection.getInputStream();


		} catch (IOException e) {
		}
		return res;
	}

	/**
	 * use the connected urlConnection as the basis for stream handling
     *
	 * @param context
	 * @param URL
	 * @param connParams
	 * @param headerFields
	 * @param data
	 * @return
	 * @throws IOException
     */
	public static Response postData(Context context, String URL,
			ConnectionParams connParams, final Map<String, List<String>> headerFields,
			String data, Logger logger) throws IOException {
		if (TextUtils.isEmpty(data)) {
			return null;
		}

		HttpURLConnection urlConnection = null;
		Response res = null;
		OutputStream out = null;
		BufferedWriter writer = null;

		try {
				urlConnection = createConnection(context, URL, connParams, logger);
				if (urlConnection != null) {
					urlConnection.setRequestMethod("POST");
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);

					if (headerFields != null) {
						Set<String> keys = headerFields.keySet();
						if (keys != null) {
							Iterator<String> keyIr = keys.iterator();
							while (keyIr.hasNext()) {
								String key = keyIr.next();
								List<String> values = headerFields.get(key);
								Iterator<String> valueIr = values.iterator();
								while (valueIr.hasNext()) {
									String value = valueIr.next();
									if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
										urlConnection.addRequestProperty(key, value);
									}
								}
							}
						}
					}

					out = urlConnection.getOutputStream();

					writer = new BufferedWriter(
							new OutputStreamWriter(out, "UTF-8"));
					writer.write(data);
					writer.flush();

					urlConnection.connect();

					res = new Response();
					res.status = urlConnection.getResponseCode();
					res.headerFields = urlConnection.getHeaderFields();
					if (res.status == Response.HTTP_SC_OK) {
						res.content = urlConnection.getInputStream();
					}

				}
		} finally {
			if (writer != null) {
				try {
					writer.close();
				}
				catch (IOException e) {
				}
				finally {
					writer = null;
				}
			}

			StreamUtils.closeOutputStream(out);
		}
		return res;
	}

	/**
	 * Send data to the URL with the PUT method
	 *
	 * @param context
	 * @param URL
	 * @param connParams
	 * @param headerFields
	 * @param data
	 * @return
     */
	public static Response putData(Context context, String URL,
			ConnectionParams connParams, final Map<String, List<String>> headerFields,
			String data, Logger logger) throws IOException {

		if (TextUtils.isEmpty(data)) {
			return null;
		}

		HttpURLConnection urlConnection = null;
		Response res = null;
		OutputStream out = null;
		BufferedWriter writer = null;

		try {
			urlConnection = createConnection(context, URL, connParams, logger);
			if (urlConnection != null) {
				urlConnection.setRequestMethod("PUT");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				if (headerFields != null) {
					Set<String> keys = headerFields.keySet();
					if (keys != null) {
						Iterator<String> keyIr = keys.iterator();
						while (keyIr.hasNext()) {
							String key = keyIr.next();
							List<String> values = headerFields.get(key);
							Iterator<String> valueIr = values.iterator();
							while (valueIr.hasNext()) {
								String value = valueIr.next();
								if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
									urlConnection.addRequestProperty(key, value);
								}
							}
						}
					}
				}

				out = urlConnection.getOutputStream();

				writer = new BufferedWriter(
						new OutputStreamWriter(out, "UTF-8"));
				writer.write(data);
				writer.flush();

				urlConnection.connect();

				res = new Response();
				res.status = urlConnection.getResponseCode();
				res.headerFields = urlConnection.getHeaderFields();
				if (res.status == Response.HTTP_SC_OK) {
					res.content = urlConnection.getInputStream();
				}

			}
		} finally {
			if (writer != null) {
				try {
					writer.close();
				}
				catch (IOException e) {
				}
				finally {
					writer = null;
				}
			}

			StreamUtils.closeOutputStream(out);
		}
		return res;
	}

	public static Map<String, List<String>> formHeaderFieldsWithCookieOnly(String cookie){
		Map<String, List<String>> ret = new HashMap<String, List<String>>();
		ArrayList<String> value = new ArrayList<String>();
		value.add(cookie);
		ret.put(Response.REQUEST_COOKIE_FIELD_KEY, value);
		return ret;
	}

	/**
	 * A class to hold connection parameters like timeout, truststores
	 *
	 */
	public static class ConnectionParams {
		public int connTimeoutMilis = 15000;
		public int socketTimeoutMilis = 25000;
		public String keystoreType = "BKS";
		public String sslProtocol = "TLSv1.2";
		public int keystoreResId = -1;
		public String keystorePassword = null;
		public boolean allowAllHost = false;
		
		public ConnectionParams(){
			connTimeoutMilis = 15000;
			socketTimeoutMilis = 25000;
			keystoreType = "BKS";
			sslProtocol = "TLSv1.2";
			keystoreResId = -1;
			keystorePassword = null;
			allowAllHost = false;
		}

		public ConnectionParams(int _connTimeoutMilis, int _socketTimeoutMilis,
				String _keystoreType, String _sslProtocol, int _keystoreResId,
				String _keystorePassword, boolean _allowAllHost){
			connTimeoutMilis = _connTimeoutMilis;
			socketTimeoutMilis = _socketTimeoutMilis;
			keystoreType = _keystoreType;
			sslProtocol = _sslProtocol;
			keystoreResId = _keystoreResId;
			keystorePassword = _keystorePassword;
			allowAllHost = _allowAllHost;
		}
	}
}
