/*
 * Sends a JSON object as the body of an HTTP POST and hands back the JSON reply, either fully
 * parsed or as a stream. initialize builds one shared Apache HttpClient whose https scheme uses a
 * client keystore and a truststore read from raw resources. It must run before perform or
 * performStream, because performPost reads that static client. Failures of the request or the
 * reply reach the caller as a JSONCallException whose JSONCallError is ConnectionError,
 * InvalidResult or Timeout.
 */
package selrolor.kultur.datamanagers;

import android.content.Context;

import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLPeerUnverifiedException;

import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.visitgentofte.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONCall {

	/**
	 * Kind of failure that callers switch on. NoNetwork is declared but never thrown in this
	 * class.
	 */
	public static enum JSONCallError {
		NoNetwork, ConnectionError, InvalidResult, Timeout
	}

	public static class JSONCallException extends Exception {
		private static final long serialVersionUID = -3904237160265934159L;

		/**
		 * Set once in the constructor and never null when the throwing code in this class builds
		 * the exception.
		 */
		private final JSONCallError error;

		public JSONCallError getError() {
			return error;
		}

		/**
		 * Kept in a field of its own and returned by the getCause override; it stays null when the
		 * one-argument constructor is used.
		 */
		private final Throwable cause;

		@Override
		public Throwable getCause() {
			return cause;
		}

		public JSONCallException(JSONCallError error) {
			this(error, null);
		}

		public JSONCallException(JSONCallError error, Throwable cause) {
			this.error = error;
			this.cause = cause;
		}
	}

	/**
	 * Stays null until initialize runs. Calling performPost before that dereferences null.
	 */
	private static HttpClient DEFAULT_HTTP_CLIENT = null;
	/**
	 * Lets callers such as JSONTask build the client once, lazily, rather than on every call.
	 */
	private static boolean isInitialized = false;
	private static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD";

	/**
	 * Reads the whole reply line by line, joining the lines with newlines, and parses the text as
	 * one JSON object. A body that is not a JSON object becomes InvalidResult, and a read failure
	 * becomes ConnectionError.
	 */
	public static JSONObject perform(Context context, URL url, JSONObject request) throws JSONCallException {
		BufferedReader reader = new BufferedReader(performPost(context, url, request));
		StringBuilder builder = new StringBuilder();
		try {
			for (String line; (line = reader.readLine()) != null;) {
				builder.append(line).append("\n");
			}
			return new JSONObject(builder.toString());
		} catch (JSONException e) {
			throw new JSONCallException(JSONCallError.InvalidResult);
		} catch (IOException e) {
			throw new JSONCallException(JSONCallError.ConnectionError);
		} finally {
			// The reader wraps the response stream, so closing it here also releases the
			// connection. An error while closing is ignored so that it cannot hide the result or
			// the real exception.
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Hands the open response reader to a Gson JsonReader without reading it. The caller owns the
	 * stream and must close it to free the pooled connection.
	 */
	public static JsonReader performStream(Context context, URL url, JSONObject request) throws JSONCallException {
		return new JsonReader(performPost(context, url, request));
	}

	/**
	 * Posts the request as UTF-8 JSON and returns a UTF-8 reader over the body, but only for
	 * status 200. Any other status, or any transport error, is turned into a JSONCallException.
	 */
	private static InputStreamReader performPost(Context context, URL url, JSONObject request) throws JSONCallException {
		try {
			HttpPost post;
			try {
				post = new HttpPost(url.toURI());
			} catch (URISyntaxException e2) {
				throw new JSONCallException(JSONCallError.ConnectionError);
			}
			post.addHeader("Accept", "application/json");
			StringEntity entity = new StringEntity(request.toString(), "UTF-8");
			entity.setContentType("application/json");
			post.setEntity(entity);
			HttpResponse response = DEFAULT_HTTP_CLIENT.execute(post);
			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				return new InputStreamReader(response.getEntity().getContent(), "UTF-8");
			} else {
				// The body of a failed reply is drained so that the connection manager can reuse
				// the connection.
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
				// A status of -1 is reported as a connection problem, while any other non-200
				// code, for example 404 or 500, is treated as a bad result.
				if (status == -1) {
					CultureApplication.LogWarn("Status code: %d", status);
					throw new JSONCallException(JSONCallError.ConnectionError);
				} else {
					CultureApplication.LogWarn("Status code: %d", status);
					CultureApplication.LogWarn("Content-length: %d", response.getEntity().getContentLength());
					throw new JSONCallException(JSONCallError.InvalidResult);
				}
			}
		} catch (ClientProtocolException e) {
			CultureApplication.LogWarn("JSONCall: ClientProtocolException: %s", e);
			throw new JSONCallException(JSONCallError.ConnectionError, e);
		} catch (UnsupportedEncodingException e) {
			// This branch can only be reached if the platform lacks UTF-8, so it is mapped to
			// ConnectionError with a marker cause.
			throw new JSONCallException(JSONCallError.ConnectionError, new RuntimeException("JSONCall: XXX Abnormal error. Search for this"));
		} catch (SocketTimeoutException e) {
			CultureApplication.LogWarn("JSONCall: SocketTimeoutException: %s", e);
			throw new JSONCallException(JSONCallError.Timeout, e);
		} catch (SSLPeerUnverifiedException e) {
			CultureApplication.LogWarn("JSONCall: SSLPeerUnverifiedException: %s", e);
			throw new JSONCallException(JSONCallError.ConnectionError, e);
		} catch (IOException e) {
			CultureApplication.LogWarn("JSONCall: IOException: %s", e);
			throw new JSONCallException(JSONCallError.ConnectionError, e);
		}
	}

	/**
	 * Opens a KeyStore of the given type from the stream. Checked failures are rethrown unchecked,
	 * so a bad resource or a wrong password aborts initialize. The stream is closed in every case.
	 */
	private static KeyStore loadStore(InputStream in, String password, String storeType) {
		try {
			KeyStore result = KeyStore.getInstance(storeType);
			result.load(in, password.toCharArray());
			return result;
		} catch (KeyStoreException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (CertificateException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	private static SSLSocketFactory createSSLSocketFactory(Context context) {
		// Both stores are BKS files packaged as raw resources and opened with the same password
		// constant. The truststore decides which servers are accepted, and the keystore supplies
		// the client's own key.
		KeyStore truststore = loadStore(context.getResources().openRawResource(R.raw.thisted_truststore), KEYSTORE_PASSWORD, "BKS");
		KeyStore keystore = loadStore(context.getResources().openRawResource(R.raw.thisted), KEYSTORE_PASSWORD, "BKS");
		try {
			SSLSocketFactory factory = new SSLSocketFactory(keystore, KEYSTORE_PASSWORD, truststore);
			// The browser-compatible verifier lets a wildcard certificate cover subdomains at any
			// depth.
			factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			return factory;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * Builds the shared client. It uses HTTP/1.1 with UTF-8 content, plain sockets on port 80 and
	 * the custom SSL factory on port 443.
	 */
	public static void initialize(Context context) {
		SSLSocketFactory sf = createSSLSocketFactory(context);
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", sf, 443));
		// A thread-safe connection manager lets one static client serve requests from several
		// AsyncTasks at once.
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
		DEFAULT_HTTP_CLIENT = new DefaultHttpClient(ccm, params);
		// Set only after the client is assigned, so a failure in createSSLSocketFactory leaves the
		// class uninitialized.
		isInitialized = true;
	}
}
