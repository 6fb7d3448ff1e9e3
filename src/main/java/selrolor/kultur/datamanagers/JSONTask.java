/*
 * Runs one JSON web-service call as an AsyncTask. On the UI thread it can first show a progress
 * dialog. In the background it asks the listener for the request that matches processId,
 * initializes JSONCall if needed, posts to the fixed service URL and lets the listener parse the
 * reply there. Back on the UI thread it gives the reply and the parsed data to the listener.
 * Static helpers add session or login fields to requests, fetch JSON from any URL with
 * HttpURLConnection, upload JPEG bytes and hash passwords to lowercase hex SHA-256.
 */
package selrolor.kultur.datamanagers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import selrolor.kultur.main.CultureApplication;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class JSONTask extends AsyncTask<Void, Void, JSONObject> {

	// URL
	
	public static final String urlString = CultureApplication.WEBSERVICE_URL;
	/**
	 * Taken from the listener at construction. It is used both for the dialog and to initialize
	 * JSONCall.
	 */
	Context mContext;
	/**
	 * Written by doInBackground from parseResultInBackground and passed to parseResult. It stays
	 * null when the call returned nothing.
	 */
	Object data;
	// ProgressDialog
	Dialog progressDialog;
	/**
	 * When null, the dialog shows the default text "Loader...".
	 */
	String loadText = null;
	boolean showDialog = true;
	/**
	 * Passed unchanged to every listener callback so that one listener can tell several calls
	 * apart. It is -1 unless a constructor sets it.
	 */
	int processId = -1;

	// Basales web request objekter
	private HttpClient hClient;
	private HttpPost hPost;

	// Rart action til API'et
	private JSONObject reqAction;

	String android_id;

	JSONCallBackListener mListener;

	public JSONTask(JSONCallBackListener listener) {
		mListener = listener;
		mContext = mListener.getContext();
	}

	public JSONTask(JSONCallBackListener listener, String loadingText) {
		mListener = listener;
		mContext = mListener.getContext();
		loadText = loadingText;
	}

	public JSONTask(JSONCallBackListener listener, String loadingText, int processId) {
		mListener = listener;
		mContext = mListener.getContext();
		loadText = loadingText;
		this.processId = processId;
	}
	
	public JSONTask(JSONCallBackListener listener, boolean showDialog, int processId) {
		mListener = listener;
		mContext = mListener.getContext();
		this.showDialog = showDialog;
		this.processId = processId;
	}

	@Override
	protected void onPreExecute() {
		// The dialog exists only when showDialog is true, and onPostExecute dismisses it under the
		// same condition.
		if (showDialog) {
			if (loadText == null) {
				progressDialog = ProgressDialog.show(mContext, "", "Loader...", true);
			} else {
				progressDialog = ProgressDialog.show(mContext, "", loadText, true);
			}
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
	}

	@Override
	protected JSONObject doInBackground(Void... actions) {
		JSONObject JsonResult = null;
		// The listener builds the request on the background thread, so getRequestObject must not
		// touch views.
		JSONObject request = mListener.getRequestObject(processId);

		// Lazy setup of the shared client. The first task to run pays the cost of loading the
		// keystores.
		if(!JSONCall.isInitialized()) {
			JSONCall.initialize(mContext);
		}
		
		try {
			// Any failure, whether a JSONCallException or a runtime error, is logged and leaves
			// JsonResult null, so the task never throws.
			JsonResult = JSONCall.perform(mContext, new URL(urlString), request);
		} catch (Exception e) {
			Log.e("", "", e);
		}

		if (JsonResult == null) {
			Log.i("JSON", "NULL RESULT");
		} else {
			Log.i("JSON", JsonResult.toString());
			// Background parsing runs only for a non-null reply, so data stays null after a failed
			// call.
			data = mListener.parseResultInBackground(JsonResult, processId);

		}

		return JsonResult;
	}

	/**
	 * When returned, go to mListener for parsing of the result.
	 */
	@Override
	protected void onPostExecute(JSONObject result) {
		try {
			// parseResult is called even when the call failed. In that case both result and data
			// are null, and the listener must handle that.
			mListener.parseResult(result, processId, data);
			if (showDialog) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			Log.e("JSON", "onPostExcecute", e);
		}
	}

	/**
	 * Checks if session key is active, and if so values will be put standard
	 * values and sess key inthe request. Else the values will be standars values
	 * and username/password.
	 */
	public static JSONObject putStandardValues(JSONObject request) {
		try {
			Log.i("DEBUG_SESSION_KEY", "putStandardValues()");
			// An empty session key selects the login fields: username and the SHA-256 hex of the
			// password. A non-empty key adds only session_key. A null key throws, which the catch
			// below turns into a null return.
			if (!"".equals(CultureApplication.sessionKey)) {
				if (CultureApplication.sessionKey == null) {
					throw new NullPointerException();
				}
				Log.i("DEBUG_SESSION_KEY", "session key present");
				request.put("session_key", CultureApplication.sessionKey);
			} else {
				request.put("username", CultureApplication.username);
				request.put("password", SHA256(CultureApplication.password));
			}

			// These device fields are added in both branches.
			request.put("deviceId", CultureApplication.deviceId);
			request.put("appVersion", CultureApplication.appVersion);
			request.put("deviceName", "Android");

		} catch (Exception e) {
			Log.e("JSON", "standard values failed");
			// On any failure the caller gets null instead of a partly filled request, so the
			// result must be checked before it is sent.
			request = null;
		}
		return request;
	}

	/**
	 * Making web request, and returning the data, or null if the web call
	 * does not succeed.
	 */
	private synchronized JSONObject postRequest(JSONObject request) {

		// The request must be non-null. A malformed URL leaves url null, so the dereference below
		// throws and the method returns null.
		Log.i("DEBUG_POST", request.toString());

		URL url = null;

		try {
		    url = new URL(urlString);
		  } catch (MalformedURLException e1) {
			Log.e("", "", e1);
		  }

		try {
			JSONObject result = null;
			
			HttpURLConnection httpConn;
			
			if(url.getProtocol().toLowerCase().equals("https")) {
				// Replaces the default SSL socket factory for every HttpsURLConnection in the
				// process, not just this one.
				installDefaultTrustManager();
				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				httpsConn.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
				httpConn = httpsConn;
				
			} else {
				httpConn = (HttpURLConnection) url.openConnection();
			}
			
			String json = request.toString();
			
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Content-Type", "application/json");
			httpConn.setRequestProperty("Accept", "application/json");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			//write jsonstring
			DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());
			// The JSON text is written as UTF-8 bytes, which matches the UTF-8 decoding of the
			// reply.
			wr.write(json.getBytes("UTF-8"));
			wr.flush();
			wr.close();
			//read response code
			int status = httpConn.getResponseCode();
			// Any status other than 200 returns null without reading the error body.
			if(status == 200) {
				//ok, read data
				InputStream is = httpConn.getInputStream();
				ByteArrayOutputStream b2 = new ByteArrayOutputStream();
				int b;
				// Collects raw bytes until end of stream and decodes them all at once, so
				// multi-byte UTF-8 characters are never split.
				do {
					b = is.read();
					if(b == -1) {
						break;
					} else {
						b2.write(b);
					}
				} while(true);
				String responseString = new String(b2.toByteArray(), "UTF-8");
				result = new JSONObject(responseString);
			}
			return result;
			
		} catch (Exception e) {
			Log.e("JsonTask", "Http fejl", e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Builds a fresh TLS context on each call whose trust manager forwards client and server
	 * checks to the platform default trust manager. It then installs that context globally. If
	 * setup fails, the stack trace is printed and the previous default stays in place.
	 */
	private static void installDefaultTrustManager() {
		// Create a trust manager that validates certificate chains against the platform defaults
		TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[] {};
			}

			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				defaultTrustManager().checkClientTrusted(chain, authType);
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				defaultTrustManager().checkServerTrusted(chain, authType);
			}
		} };

		// Install the trust manager
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustManagers, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up the current default verifier each time a host is checked rather than capturing it
	 * once.
	 */
	private final static HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
	    public boolean verify(String hostname, SSLSession session) {
	        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	    }
	};

	/**
	 * Initializing the factory with a null KeyStore makes it use the platform's default trust
	 * anchors. The first X509TrustManager it offers is returned. Having none, or failing to create
	 * one, is reported as a CertificateException.
	 */
	private static X509TrustManager defaultTrustManager() throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (Exception e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No default trust manager");
	}

	/**
	 * Used for downloading info about specific JSONObject corresponding to the
	 * URL.
	 * 
	 * Static method for using unrelated to activity.
	 * 
	 * @param urlNew
	 *            the corresponding URL
	 * @return the corresponding JSONOBject based on the URL.
	 */
	public static synchronized JSONObject getJSONObject(String urlNew) {
		// Set only after the connection is fully configured, so the finally block disconnects only
		// connections that got that far.
		HttpURLConnection openConn = null;

		URL url = null;

		try {
		    url = new URL(urlNew);
		  } catch (MalformedURLException e1) {
			Log.e("", "", e1);
		  }
		
		try {
			JSONObject result = null;
			
			HttpURLConnection httpConn;
			
			if(url.getProtocol().toLowerCase().equals("https")) {
				installDefaultTrustManager();
				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				httpsConn.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
				httpConn = httpsConn;
				
			} else {
				httpConn = (HttpURLConnection) url.openConnection();
			}
			
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Content-Type", "application/json");
			httpConn.setRequestProperty("Accept", "application/json");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			openConn = httpConn;
			// Opening the output stream commits the POST, but nothing is written, so the request
			// body is empty.
			DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());
			wr.flush();
			wr.close();
			//read response code
			int status = httpConn.getResponseCode();
			if(status == 200) {
				//ok, read data
				InputStream is = httpConn.getInputStream();
				ByteArrayOutputStream b2 = new ByteArrayOutputStream();
				int b;
				do {
					b = is.read();
					if(b == -1) {
						break;
					} else {
						b2.write(b);
					}
				} while(true);
				String responseString = new String(b2.toByteArray(), "UTF-8");
				result = new JSONObject(responseString);
			}
			return result;
			
		} catch (Exception e) {
			Log.e("JsonTask", "Http fejl", e);
			e.printStackTrace();
			return null;
		} finally {
			if (openConn != null) {
				openConn.disconnect();
			}
		}
	}

	/**
	 * Returns the response code of the upload, or null if it failed.
	 */
	public static synchronized String uploadPicture(String url, byte[] data) {
		// Uses a new HttpClient for each upload and shuts its connection manager down in finally.
		// Any status is returned as text, for example "200" or "500". Only an exception gives
		// null.
		HttpClient hClient = null;

		try {
			HttpPost hPost;

			hClient = new DefaultHttpClient();
			hPost = new HttpPost(url);
			hPost.setHeader("Content-type", "image/jpeg");

			ByteArrayEntity bArrEntity = new ByteArrayEntity(data);
			hPost.setEntity(bArrEntity);
			HttpResponse response = hClient.execute(hPost);

			int status = response.getStatusLine().getStatusCode();

			return "" + status;

		} catch (Exception e) {
			Log.e("JsonTask", "Http fejl", e);
			e.printStackTrace();
			return null;
		} finally {
			if (hClient != null) {
				hClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Converts a text to SHA256.
	 */
	public static String SHA256(String text) throws Exception {
		MessageDigest md;
		// Throws if SHA-256 is unavailable. Callers such as putStandardValues catch the exception.
		md = MessageDigest.getInstance("SHA-256");
		// ISO-8859-1 gives one byte per character, so text.length() equals the byte count.
		// Characters outside that charset are encoded as replacement bytes before hashing.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] sha256hash = md.digest();
		// A 32-byte digest becomes 64 lowercase hex characters.
		return convertToHex(sha256hash);
	}

	/**
	 * Converts to hex.
	 */
	private static String convertToHex(byte[] data) {
		// Writes two lowercase hex digits per byte, high nibble first. The do-while runs exactly
		// twice, because two_halfs is 0 and then 1.
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// The shift sign-extends negative bytes, but the mask keeps only the high nibble. For
			// example, byte 0xA5 gives 10, written as 'a', and then the low nibble 5, written as
			// '5'.
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;

			do {
				if ((0 <= halfbyte) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}
}
