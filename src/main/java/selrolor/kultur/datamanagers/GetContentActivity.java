/*
 * Shows a progress screen that downloads the full catalogue in one JSON POST and stores its event
 * categories, place categories, places, events and spots through ContentManager. onCreate either
 * starts retrieval at once or, for two package names, first runs a keystore-preserving database
 * rebuild and starts only if a username was recovered. FirstContentTask calls postRequest off the
 * UI thread, and postRequest feeds the load bar through the shared progress fields. On success a
 * random daily sync time is stored and the activity finishes with RESULT_OK. On failure the login
 * and retry buttons appear, and a successful login restarts the download.
 */
package selrolor.kultur.datamanagers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import selrolor.kultur.datatables.DataTable;
import selrolor.kultur.datatables.DataTableArray;
import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.gcm.RegisterCloudIdIntentService;
import selrolor.kultur.main.CultureActivity;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.main.LoginActivity;
import selrolor.kultur.main.LoginFacebookActivity;
import selrolor.kultur.ui.LoadBar;
import selrolor.kultur.visitgentofte.R;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "ParserError", "ParserError" })
public class GetContentActivity extends CultureActivity {
	
	public static final int GET_ALL = 999;
	
	public static final int GET_PLACE_CATEGORIES = 1;
	public static final int GET_PLACES = 2;
	public static final int GET_EVENT_CATEGORIES = 3;
	public static final int GET_EVENTS = 4;
	public static final int GET_SPOTS = 5;
	private static final int STATE_CONTENT = 22;
	private static final int STATE_DONE = 33;

	private static final int STATE_PROFILE = 11;
	
	private int activityState = STATE_PROFILE;
	// Request code for the login screen; onActivityResult restarts the download only for this code
	// combined with RESULT_OK.
	private int LOGIN_INTENT = 1233221;
	
	private HttpClient hClient;
	private HttpPost hPost;
	
	private JSONObject reqAction;

	ContentResolver resolver;
	Context mContext;
	
	ImageView cdialog_spinner;
	
	LoadBar loader;
	Button continueButton;
	Button cancelButton;
	TextView progressText;
	TextView headline;
	
	// Copied from JSONTask once, when the activity instance is created; postRequest posts every
	// request to this address.
	String urlString = JSONTask.urlString;
	
	// Bytes read so far and the server's Content-Length for the current response. Both are written
	// on the background thread in postRequest and read by the load bar updater on the UI thread;
	// Content-Length is -1 when the server sends none.
	long progressLength;
	long totalResponseLength;
	
	// Switches the screen from the error state to the loading state and starts a new
	// FirstContentTask. It is called from onCreate, from the cancel (retry) button and after a
	// successful login, so each call launches another download.
	public void setupContentRetrieval() {		
		continueButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		
		loader.setVisibility(View.VISIBLE);
		// The spinner is shown and animated only when this flag is set; the load bar is shown
		// either way.
		if(CultureApplication.NOT_FROM_KULTUNAUT) {
				cdialog_spinner.setVisibility(View.VISIBLE);
				RotateAnimation rotate= null;
				// Turns from 360 to 0 degrees about the image centre, so the spinner spins
				// counter-clockwise at constant speed, one turn every 800 ms, without end.
				rotate = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				if(rotate!=null)	{	
				          rotate.setInterpolator(new LinearInterpolator());
				         
				          rotate.setRepeatCount(Animation.INFINITE);
				          rotate.setDuration(800);
				          cdialog_spinner.startAnimation(rotate);				    
				}          
		}
		// Step 1 of 6; FirstContentTask publishes steps 2 to 6 as it works through the response.
		progressText.setText("Opretter forbindelse (1 / 6)");
		FirstContentTask fetchAll = new FirstContentTask();
		fetchAll.execute();
	}
	
	/**
	 * Restarts the content retrieval after a successful login.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and non-OK results are ignored, so the error screen with its buttons
		// stays shown.
		if(requestCode == LOGIN_INTENT) {
			if(resultCode == Activity.RESULT_OK) {
				setupContentRetrieval();
				PopupManager.helpMessage("HELP_AUTOLOGIN_USER", this, false);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see selrolor.kultur.main.CultureActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.get_content_dialog);
		resolver = getContentResolver();
		
		progressText = (TextView) findViewById(R.id.cdialog_progress_text);
		headline = (TextView) findViewById(R.id.cdialog_headline);
		loader = (LoadBar) findViewById(R.id.cdialog_loader);
		cdialog_spinner = (ImageView) findViewById(R.id.cdialog_spinner); 
		continueButton = (Button) findViewById(R.id.cdialog_continue_button);
		cancelButton = (Button) findViewById(R.id.cdialog_cancel_button);
		
		// Continue opens a login screen for a result, chosen by FACEBOOK_LOGIN; the answer comes
		// back through onActivityResult with LOGIN_INTENT.
		continueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(CultureApplication.FACEBOOK_LOGIN)
				{
					Intent login = new Intent(GetContentActivity.this, LoginFacebookActivity.class);
					startActivityForResult(login, LOGIN_INTENT);
				}
				else
				{
					Intent login = new Intent(GetContentActivity.this, LoginActivity.class);
					startActivityForResult(login, LOGIN_INTENT);
				}
			}
		});
		
		// Cancel acts as retry: it starts the download again with whatever credentials are already
		// stored, without logging in.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setupContentRetrieval();
			}
		});
		
		// With justFetch set, the download starts at once. Without it, the download starts only if
		// the rebuild reports a recovered username; otherwise nothing starts here, and retrieval
		// begins only from the continue or cancel button.
		boolean justFetch = getIntent().getBooleanExtra("justFetch", false);
		boolean readyForDisplay;
		if(!justFetch) {
			readyForDisplay = roskildeSpecialBackupAvailable();
		}
		else {
			readyForDisplay = true;
		}
		
		if(readyForDisplay) {
			headline.setText(R.string.synkroniserer_kultur_platform);
			
			setupContentRetrieval();
		}
	}
	
	/**
	 * Copies login and sync settings out of the old keystore provider, recreates the database
	 * and stores the copied settings again.
	 * @return true if a username was recovered and content should be fetched
	 */
	private boolean roskildeSpecialBackupAvailable() {
		// Starts true, and only an exception from KeyStore.getValue turns it false. A null or any
		// other returned value keeps it true, so the rebuild below runs only when reading the
		// marker key throws.
		boolean alreadyTried = true;
		if(this.getPackageName().equals("selrolor.kultur.roskilde")) {
			//CHECK IF WE HAVE TRIED FIXING THIS BEFORE
			try{
				String retrieved = KeyStore.getValue("roskilde_hack_complete", "0", this);
				if (retrieved != null) {
					alreadyTried = true;
				}
			} catch(Exception e) {
				alreadyTried = false;
			}
			//TRY FIXING THIS
			if(!alreadyTried) {
				String tempUsername = null;
				String tempPassword = null;
				String tempUserId = null;
				String tempSyncHour = null;
				String tempSyncMin = null;
				
				// Reads every row of the old provider's keystore table. When a key appears more
				// than once, the last row wins, and keys other than the five listed are dropped.
				Cursor c = getContentResolver().query(Uri.parse("content://selrolor.kultur.providers.CultureContentProvider/keystore"), null, null, null, null);
				if(c.moveToFirst())
				{
					do {
						int keyColumn = c.getColumnIndex("keystore_key");
						int valueColumn = c.getColumnIndex("keystore_object");
						
						String key = c.getString(keyColumn);
						String value = c.getString(valueColumn);
						
						if(key.equals("culture_username")) {
							tempUsername = value;
						}
						if(key.equals("culture_password")) {
							tempPassword = value;
						}
						if(key.equals("sync_hour")) {
							tempSyncHour = value;
						}
						if(key.equals("sync_minute")) {
							tempSyncMin = value;
						}
						if(key.equals("culture_user_id")) {
							tempUserId = value;
						}
					}  while(c.moveToNext());
				}
				c.close();
				// Deletes the database file, then opens a fresh one through the helper. Dropping
				// the tables afterwards removes anything the helper created, so each table is
				// rebuilt from its DataTable definition.
				File dbFile = this.getDatabasePath("Culture.db");
				dbFile.delete();
				CultureContentProvider.DatabaseHelper helper = new CultureContentProvider.DatabaseHelper(this);
				SQLiteDatabase sql = helper.getWritableDatabase();		
				String t;
				t = "TABLE_Events"; 
				sql.execSQL("DROP TABLE IF EXISTS "+t);
				t = "TABLE_Places";
				sql.execSQL("DROP TABLE IF EXISTS "+t);
				t = "TABLE_Spots";
				sql.execSQL("DROP TABLE IF EXISTS "+t);
				t = "TABLE_EventCategories";
				sql.execSQL("DROP TABLE IF EXISTS "+t);
				t = "TABLE_Events"; 
				sql.execSQL("DROP TABLE IF EXISTS "+t);
				t = "TABLE_PlaceCategories";
				sql.execSQL("DROP TABLE IF EXISTS "+t);
				t = "VIEW_PlaceEventsView";
				sql.execSQL("DROP VIEW IF EXISTS "+t);
				t = "TABLE_SpotImages";
				sql.execSQL("DROP TABLE IF EXISTS "+t);
				t = "TABLE_Keystore";
				sql.execSQL("DROP TABLE IF EXISTS "+t);
				
				// Recreates every table listed in DataTableArray on the freshly opened database
				// before it is closed.
				for(DataTable table : DataTableArray.tables) {
					sql.execSQL(table.getTableCreate());
				}
				
				sql.close();
				
				// Settings are written back only when a non-empty username was found; otherwise
				// they are gone with the old database and the method returns false. The marker key
				// is written only on this path.
				if(tempUsername!=null&&!tempUsername.equals("")) {
					KeyStore.putValue("sync_hour", tempSyncHour, this);
					KeyStore.putValue("sync_minute", tempSyncMin, this);
					KeyStore.putValue("culture_username", tempUsername, this);
					KeyStore.putValue("culture_password", tempPassword, this);
					KeyStore.putValue("culture_user_id", tempUserId, this);
					KeyStore.putValue("roskilde_hack_complete", "true", this);
					CultureApplication.username = tempUsername;
					CultureApplication.password = tempPassword;
					CultureApplication.appVersion = "";
					return true;
				}
				else {
					return false;
				}
			}
		}
		else if(this.getPackageName().equals("selrolor.kultur.slagelse")) {
			//CHECK IF WE HAVE TRIED FIXING THIS BEFORE
			try{
				String retrieved = KeyStore.getValue("roskilde_hack_complete", "0", this);
				if (retrieved != null) {
					alreadyTried = true;
				}
			} catch(Exception e) {
				alreadyTried = false;
			}
			
			//TRY FIXING THIS
			if(!alreadyTried) {
				String tempUsername = null;
				String tempPassword = null;
				String tempUserId = null;
				String tempSyncHour = null;
				String tempSyncMin = null;
				
				// Same rebuild as the branch above, but it reads the keystore rows from a
				// different provider authority while writing the same marker key.
				Cursor c = getContentResolver().query(Uri.parse("content://selrolor.kultur.providers.SlagelseContentProvider/keystore"), null, null, null, null);
				if(c.moveToFirst())
				{
					do {
						int keyColumn = c.getColumnIndex("keystore_key");
						int valueColumn = c.getColumnIndex("keystore_object");
						
						String key = c.getString(keyColumn);
						String value = c.getString(valueColumn);
						
						if(key.equals("culture_username")) {
							tempUsername = value;
						}
						if(key.equals("culture_password")) {
							tempPassword = value;
						}
						if(key.equals("sync_hour")) {
							tempSyncHour = value;
						}
						if(key.equals("sync_minute")) {
							tempSyncMin = value;
						}
						if(key.equals("culture_user_id")) {
							tempUserId = value;
						}
					}  while(c.moveToNext());
				}
				c.close();
				File dbFile = this.getDatabasePath("Culture.db");
				dbFile.delete();
				CultureContentProvider.DatabaseHelper helper = new CultureContentProvider.DatabaseHelper(this);
				SQLiteDatabase sql = helper.getWritableDatabase();		
				String t;
				t = "TABLE_Events"; 
				sql.execSQL("DROP TABLE IF EXISTS "+t);
				t = "TABLE_Places";
				sql.execSQL("DROP TABLE IF EXISTS "+t);
				t = "TABLE_Spots";
				sql.execSQL("DROP TABLE IF EXISTS "+t);
				t = "TABLE_EventCategories";
				sql.execSQL("DROP TABLE IF EXISTS "+t);
				t = "TABLE_Events"; 
				sql.execSQL("DROP TABLE IF EXISTS "+t);
				t = "TABLE_PlaceCategories";
				sql.execSQL("DROP TABLE IF EXISTS "+t);
				t = "VIEW_PlaceEventsView";
				sql.execSQL("DROP VIEW IF EXISTS "+t);
				t = "TABLE_SpotImages";
				sql.execSQL("DROP TABLE IF EXISTS "+t);
				t = "TABLE_Keystore";
				sql.execSQL("DROP TABLE IF EXISTS "+t);
				
				for(DataTable table : DataTableArray.tables) {
					sql.execSQL(table.getTableCreate());
				}
				
				sql.close();
				
				if(tempUsername!=null&&!tempUsername.equals("")) {
					KeyStore.putValue("sync_hour", tempSyncHour, this);
					KeyStore.putValue("sync_minute", tempSyncMin, this);
					KeyStore.putValue("culture_username", tempUsername, this);
					KeyStore.putValue("culture_password", tempPassword, this);
					KeyStore.putValue("culture_user_id", tempUserId, this);
					KeyStore.putValue("roskilde_hack_complete", "true", this);
					CultureApplication.username = tempUsername;
					CultureApplication.password = tempPassword;
					CultureApplication.appVersion = "";
					return true;
				}
				else {
					return false;
				}
			}
		}
		// Reached for any other package name, or when the marker check left alreadyTried true, so
		// there is nothing to recover.
		return false;
	}
	
	// Starts RegisterCloudIdIntentService with a plain intent that carries no extras.
	public void tryCloudId() {
		Intent registerCloudIntent = new Intent(this, RegisterCloudIdIntentService.class);
		startService(registerCloudIntent);
	}
	
	/**
	 * Posts the request as JSON and parses the response, updating the load bar while reading.
	 * @param request
	 * @return the parsed response, or null on failure
	 */
	private synchronized JSONObject postRequest(JSONObject request) {
		// If urlString is malformed, url stays null and the getProtocol call below throws; the
		// general catch turns that into a null result.
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			Log.e("", "", e);
		}

		HttpURLConnection httpConn = null;
		JSONObject result = null;
		try {
			// Both branches end with an HttpURLConnection; the https branch only adds the cast to
			// HttpsURLConnection.
			if (url.getProtocol().toLowerCase().equals("https")) {
				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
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
			
			// The body is the request serialized as UTF-8 JSON, and the stream is closed before
			// the response code is read.
			DataOutputStream writer = new DataOutputStream(httpConn.getOutputStream());
			writer.write(json.getBytes("UTF-8"));
			writer.flush();
			writer.close();
			
			int status = 0;
			status = httpConn.getResponseCode();
			// Any status other than 200 leaves result null without reading the body.
			if (status == HttpURLConnection.HTTP_OK) {
				// Reset for each response so the load bar starts from zero for this download.
				totalResponseLength = httpConn.getContentLength();
				progressLength = 0;
				Runnable updater = new Runnable() {
					public void run() {
						loader.setProgress(progressLength, totalResponseLength);
					}
				};
				InputStream inputStream = httpConn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				int b;
				// The updater is posted when the counter, before its increment, is a multiple of
				// 300, which is after bytes 1, 301, 601 and so on. For example, a 1000-byte body
				// posts four updates, at 1, 301, 601 and 901 bytes, so the bar may not show the
				// final count.
				int updateCounter = 0;
				while((b = inputStream.read())!=-1) {
					baos.write(b);
					progressLength++;
					if(updateCounter%300==0) {
						runOnUiThread(updater);
						updateCounter++;
					}
					else {
						updateCounter++;
					}
				}
				inputStream.close();
				// The whole body is buffered before decoding as UTF-8; a body that is not a JSON
				// object throws and yields null.
				String responseString = new String(baos.toByteArray(), "UTF-8");
				result = new JSONObject(responseString);
			}
		} catch (Exception e) {
			Log.e("JsonTask", "Http fejl", e);
			e.printStackTrace();
		} finally {
			// Disconnects whether the request succeeded, failed or returned a non-200 status.
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		return result;
	}
	
	public class FirstContentTask extends AsyncTask <Void, String, Boolean> {		
		
		Object data;
		
		/**
		 * Runs on the UI thread; when several strings arrive in one call, only the last one stays
		 * on screen.
		 */
		@Override
		protected void onProgressUpdate(String... values) {
			for(String value : values) {
				progressText.setText(value);
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				
				JSONObject request = new JSONObject();
				// The single all action returns every section in one response.
				request.put("action", "all");
				// The request time is stored as all_last_updated once every section is parsed.
				String requestTime = System.currentTimeMillis()+"";
				String allUsername = KeyStore.getValue("culture_username", "", mContext);
				String allPassword = KeyStore.getValue("culture_password", "", mContext);
				
				// Credentials are added only when both are stored and non-empty; otherwise the
				// request carries just the action and the device id.
				if(!allUsername.equals("")&&!allPassword.equals("")) {
					request.put("username", allUsername);
					request.put("password", allPassword);
				}
				request.put("deviceId", CultureApplication.deviceId);
				
				publishProgress(mContext.getString(R.string.henter_data_2_6_));
				JSONObject resultObject = postRequest(request);
				// A null result covers a malformed URL, network errors, a non-200 status and an
				// unparsable body, and every one of these leads to the error screen.
				if(resultObject==null) {
					Log.i("JSON", "NULL RESULT");
					return false;
				}
				else {
					Log.i("JSON", resultObject.toString());
				}
				
				/////////////////////////////////////////////////////////////////
				//EVENT CATEGORIES///////////////////////////////////////////////
				publishProgress(mContext.getString(R.string.putting_kategorier_3_6_));
				// Sections are parsed in a fixed order: event categories, place categories,
				// places, events, spots. A missing key throws JSONException and the catch returns
				// false; sections parsed before the failure are not rolled back here, and
				// all_last_updated is not written.
				JSONObject allEventCategories = resultObject.getJSONObject("eventCategories");
				JSONArray eventCategories = allEventCategories.getJSONArray("categories");
				ContentManager.parseEventCategories(eventCategories, resolver, true); // overwrite is true ALL the time!
				//PLACE CATEGORIES//////////////////////////////////////////////////
				JSONObject allPlaceCategories = resultObject.getJSONObject("placeCategories");
				JSONArray placeCategories = allPlaceCategories.getJSONArray("categories");
				ContentManager.parsePlaceCategories(placeCategories, resolver, true); //ALSO OVERWRITE ALL THE TIME!
				//PLACES!///////////////////////////////////////////////////////////
				publishProgress(mContext.getString(R.string.putting_steder_4_6_));
				JSONObject allPlaces = resultObject.getJSONObject("places");
				JSONArray places = allPlaces.getJSONArray("places");
				ContentManager.parsePlaces(places, resolver, true); //ALWAYS OVERWRITE
				////////////////////////////////////////////////////////////////////////////
				//TIME FOR EVENTS!://////////////////////////////////////////////////////
				publishProgress(mContext.getString(R.string.putting_events_5_6_));
				JSONObject allEvents = resultObject.getJSONObject("events");
				JSONArray events = allEvents.getJSONArray("events");
				ContentManager.parseEvents(events, resolver, true);
				////////////////////////////////////////////////////////////////////////////
				//SPOTS!!!////////////////////////////////////////////////////////////////////
				publishProgress(mContext.getString(R.string.putting_spots_6_6_));
				JSONObject allSpots = resultObject.getJSONObject("spots");
				JSONArray spots = allSpots.getJSONArray("spots");
				ContentManager.parseSpots(spots, resolver, true);
				// Written only after all five sections have been parsed, using the time captured
				// before the request was sent.
				KeyStore.putValue("all_last_updated", requestTime, mContext);
				
				publishProgress(mContext.getString(R.string.alt_hentet));
				// The key is written only when the default flag is set and is never cleared here.
				if (CultureApplication.MOVIES_EXCLUDED_DEFAULT) {
					KeyStore.putValue("EXCLUDE_ACTIVE", "yup", mContext);
				}
				return true;
			} catch (Exception e) {
				Log.e("CM", "error", e);
				return false;
			}
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				///set stuff up
				Random minuteRandom = new Random();
				Toast.makeText(mContext, R.string.indhold_hentet_velkommen_til_kultur, Toast.LENGTH_SHORT).show();
				//SET FIRST BOOL
				KeyStore.putValue("0", "1", mContext);
				//SET SYNC HOUR
				Random hourRandom = new Random();
				// For example, nextInt returning 0 gives a sync hour of 9, and returning 11 gives
				// 20; the value is stored as a decimal string.
				int hour = hourRandom.nextInt(12); //random hour between 9 and 20
				int minHour = 9;
				minHour +=hour;
				// The hour and minute are both stored before SyncManager.setupNextUpdate is called
				// below.
				KeyStore.putValue("sync_hour", minHour+"", mContext);
				//SET SYNC MINUTE
				KeyStore.putValue("sync_minute", minuteRandom.nextInt(60)+"", mContext);
				//SETUP FIRST SYNC
				SyncManager.setupNextUpdate(mContext);
				// RESULT_OK tells the caller the download completed, while the back key returns
				// RESULT_CANCELED instead.
				setResult(Activity.RESULT_OK);
				finish();
			}
			else {
				//show a toast and the error state with the login and retry buttons
				
				Toast.makeText(mContext, R.string.no_internet_description, Toast.LENGTH_SHORT).show();
				// Error state: the load bar stays visible with its animation cleared, and both
				// buttons return, continue to log in and cancel to retry.
				loader.setVisibility(View.VISIBLE);
				loader.setAnimation(null);
				progressText.setText(R.string.kunne_ikke_hente_data);
				continueButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
			}
		}
		
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the activity with RESULT_CANCELED and returns true, so the default back
		// handling is not run.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
