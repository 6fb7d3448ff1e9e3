/*
 * Shows a loading view that downloads all content from the server in one JSON POST and stores it
 * through ContentManager. tryFetch stores the callback, waits two seconds, fades the view in and
 * calls fetch, which starts a FirstContentTask. That task's background step calls postRequest and
 * then parses each JSON section in turn, publishing a progress text between sections, while
 * postRequest pushes byte-count progress to the LoadBar through the source activity's UI thread.
 * When the task finishes it stores sync settings and passes a result code to the
 * GetContentRunnable, whose execute fades the view out before calling runTask. The back key
 * cancels the task and reports a cancel the same way.
 */
package selrolor.kultur.datamanagers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.HttpsURLConnection;

import selrolor.kultur.datatables.DataTable;
import selrolor.kultur.datatables.DataTableArray;
import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.ui.LoadBar;
import selrolor.kultur.visitgentofte.R;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>Class to handle the 'Get Content' view.
 * </p>
 */
public class GetContentView extends LinearLayout {
	
	Context mContext;
	LoadBar loader;
	TextView progressText;
	/**
	 * Both counters are written by postRequest on the background thread and read by the updater
	 * runnable on the UI thread.
	 */
	long progressLength, totalResponseLength;
	ContentResolver resolver;
	ImageView cdialog_spinner;
	/**
	 * Set by tryFetch; postRequest, the migration step and GetContentRunnable.execute all
	 * dereference it, so tryFetch must run before fetch.
	 */
	Activity srcActivity;
	GetContentRunnable runnable;
	/**
	 * Kept so onKeyDown can cancel the running task.
	 */
	private FirstContentTask fetchTask;
    private HttpClient hClient;
    private HttpPost hPost;
    private JSONObject reqAction;
    
	/**
	 * Copied from JSONTask.urlString when the view is constructed, so a later change to that field
	 * does not affect this instance.
	 */
	String urlString = JSONTask.urlString;
	
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	
    public GetContentView(Context context) {
        super(context);
        init(context);
    }
 
    public GetContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
 
    @SuppressLint("NewApi")
	public GetContentView(Context context, AttributeSet attrs, int arg) {
    	super(context, attrs, arg);
    	init(context);
    }
    
    /** Inflate view */
    private void init(Context context) {
    	
    	mContext = context;
        // The layout is inflated into this LinearLayout, so the findViewById calls below search
        // its children; the view then stays hidden until tryFetchInternal shows it.
        View.inflate(context, R.layout.content_view, this);
        cdialog_spinner = (ImageView)findViewById(R.id.cdialog_spinner);
        loader = (LoadBar) findViewById(R.id.cdialog_loader);
        progressText = (TextView) findViewById(R.id.cdialog_progress_text);
        resolver = context.getContentResolver();
        setVisibility(View.GONE);
    }
    
    /** Stores the callback and starts the fetch after a short delay */
	public void tryFetch(Activity source, boolean justFetch, int REQUEST_CODE, GetContentRunnable onDoneRunnable) {

		// Set up activity and request codes
		srcActivity = source;
		runnable = onDoneRunnable;
		// onDoneRunnable must be non-null; the request code is kept on it so runTask can report it
		// later.
		runnable.requestCode = REQUEST_CODE;
		
		// Start after a delay
		Handler handler = new Handler();
		// new Handler() binds to the calling thread's Looper, so tryFetch must be called on a
		// thread that has one, normally the UI thread; the fetch starts 2000 ms later.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				tryFetchInternal(justFetch);
			}
		}, 2000);
	}
	
	/** Continuation of fetch */
	private void tryFetchInternal(boolean justFetch) {

		// Set up data
		boolean mustFetch = justFetch;
		// The view becomes visible first, then fades in over 400 ms; the fill flags keep the
		// animation's end state after it finishes.
		setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(srcActivity, R.anim.color_fade_in);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		animation.setFillBefore(true);
		animation.setDuration(400);
		startAnimation(animation);

		// If not just fetching, do the special hack for the Roskilde and Slagelse apps
		if (!mustFetch) {
			// A true result means the database was recreated and saved credentials were written
			// back; the full fetch runs either way.
			roskildeSpecialBackupAvailable();
			fetch();
		}

		// Fetch if required
		else {
			fetch();
		}
	}
	
	public class FirstContentTask extends AsyncTask<Void, String, Boolean> {

		/**
		 * Assigned by fetch before execute; onPostExecute sets its responseCode and runs it.
		 */
		GetContentRunnable onDoneRunnable;
		Object data;

		@Override
		protected void onProgressUpdate(String... progress) {
			// Each published string replaces the previous one, so only the last in a batch stays
			// on screen.
			for(String s : progress) {
				progressText.setText(s);
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			try {
				
				// Set up all global request
				JSONObject jGlobalSyncRequest = new JSONObject();
				jGlobalSyncRequest.put("action", "all"); // ask API for All data.
				// The request time is stored as all_last_updated once every section is parsed.
				String requestTime = System.currentTimeMillis() + "";
				
				// Attach stored credentials, if any
				String username = KeyStore.getValue("culture_username", "", mContext);
				String password = KeyStore.getValue("culture_password", "", mContext);
				// Credentials are added only when both stored values are non-empty; otherwise the
				// request carries only the action and deviceId.
				if(!username.equals("") && !password.equals("")) {
					// Attach credentials
					jGlobalSyncRequest.put("username", username);
					jGlobalSyncRequest.put("password", password);
				}
				
				jGlobalSyncRequest.put("deviceId", CultureApplication.deviceId);
				
				// Publish progress and do POST
				publishProgress(mContext.getString(R.string.henter_data_2_6_));
				// Runs on the background thread; the network read and all parsing below stay off
				// the UI thread.
				JSONObject resultObject = postRequest(jGlobalSyncRequest);
				
				// If null, the request failed
				if(resultObject == null) {
					Log.i("JSON", "NULL RESULT");
					return false;
				} else {
					Log.i("JSON", resultObject.toString());
				}
					
				// Read event categories first
				publishProgress(mContext.getString(R.string.putting_kategorier_3_6_));
				// getJSONObject and getJSONArray throw if a key is missing, which lands in the
				// catch and returns false; sections parsed before that point remain stored.
				JSONObject allEventCategories = resultObject.getJSONObject("eventCategories");
				JSONArray eventCategories = allEventCategories.getJSONArray("categories");
				ContentManager.parseEventCategories(eventCategories, resolver, true);
				
				// Also the place categories
				JSONObject allPlaceCategories = resultObject.getJSONObject("placeCategories");
				JSONArray placeCategories = allPlaceCategories.getJSONArray("categories");
				ContentManager.parsePlaceCategories(placeCategories, resolver, true);
				
				// Also the places
				publishProgress(mContext.getString(R.string.putting_steder_4_6_));
				JSONObject allPlaces = resultObject.getJSONObject("places");
				JSONArray places = allPlaces.getJSONArray("places");
				ContentManager.parsePlaces(places, resolver, true);
				
				// Now insert the events
				publishProgress(mContext.getString(R.string.putting_events_5_6_));
				JSONObject allEvents = resultObject.getJSONObject("events");
				JSONArray events = allEvents.getJSONArray("events");
				ContentManager.parseEvents(events, resolver, true);
				
				publishProgress(mContext.getString(R.string.putting_spots_6_6_));
				Log.v("Events", "Number of events: " + events.length());
				JSONObject allSpots = resultObject.getJSONObject("spots");
				JSONArray spots = allSpots.getJSONArray("spots");
				ContentManager.parseSpots(spots, resolver, true);
				// Written only after all five sections parse, so a failure part-way keeps the
				// previous timestamp.
				KeyStore.putValue("all_last_updated", requestTime, mContext);
				
				publishProgress(mContext.getString(R.string.alt_hentet));
				if(CultureApplication.MOVIES_EXCLUDED_DEFAULT) {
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
				Random ran = new Random();
				Toast.makeText(mContext, R.string.indhold_hentet_velkommen_til_kultur, Toast.LENGTH_SHORT).show();
				// The success toast is shown first, then the values that drive the next sync are
				// stored before SyncManager reads them.
				KeyStore.putValue("0", 1+"", mContext);
				// Put hour to run down and now minute
				Random r = new Random();
				int earliestSyncHour = 9;
				// nextInt(12) yields 0 to 11, so the hour falls between 9 and 20; for example a
				// draw of 5 gives hour 14. The minute below is 0 to 59.
				int syncHour = r.nextInt(12) + earliestSyncHour;
				KeyStore.putValue("sync_hour", syncHour + "", mContext);
				KeyStore.putValue("sync_minute", ran.nextInt(60) + "", mContext);
				
				// Called after sync_hour and sync_minute are stored above.
				SyncManager.setupNextUpdate(mContext);
				onDoneRunnable.responseCode = Activity.RESULT_OK;
				onDoneRunnable.execute(GetContentView.this);
			
			} else {
				// On failure the loader stays visible with its animation removed and an error
				// text, and the callback gets RESULT_CANCELED.
				loader.setVisibility(View.VISIBLE);
				loader.setAnimation(null);
				progressText.setText(R.string.kunne_ikke_hente_data);
				onDoneRunnable.responseCode = Activity.RESULT_CANCELED;
				onDoneRunnable.execute(GetContentView.this);
			}
		}
	}

	/**
	 *  Method to fetching all data.
	 * 	Connects to the server and provides the progress to the loading view.
	 */
	public void fetch() {
		
		// Set up view
		if(CultureApplication.NOT_FROM_KULTUNAUT) {
			cdialog_spinner.setVisibility(View.VISIBLE);
			// The constant 1 is Animation.RELATIVE_TO_SELF, so the spinner pivots on its own
			// centre and turns from 360 down to 0 degrees every 800 ms, repeating until the view
			// is hidden.
			RotateAnimation anim = new RotateAnimation(360, 0, 1, 0.5f, 1, 0.5f);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setDuration(800);
			cdialog_spinner.startAnimation(anim);
		}
		// Shown before the task's first progress update replaces it.
		progressText.setText("Opretter forbindelse (1 / 6)");
		
		// Fetch all data
		FirstContentTask fetchAll = new FirstContentTask();
		fetchAll.onDoneRunnable = runnable;
		fetchTask = fetchAll;
		// AsyncTask.execute must be called on the UI thread; a new task object is built on each
		// call because an AsyncTask can be executed only once.
		fetchAll.execute();
	}
	
	/**
	 *  Posts a JSONObject to the server.
	 *  
	 *  @param jPayload - the JSONObject to post.
	 */
	private synchronized JSONObject postRequest(JSONObject jPayload) {

		// Null is returned on any failure: malformed URL, I/O error, non-200 status or unparsable
		// body.
		JSONObject jResult = null;
		URL url = null;

		try {
			url = new URL(urlString);

		} catch (MalformedURLException e) {
			// After this catch url stays null, so the getProtocol call below throws inside the
			// outer try and the method returns null.
			Log.e("", "", e);
		}

		HttpURLConnection connection = null;
		try {
			DataOutputStream wr;

			// Both branches end with the same HttpURLConnection reference; the https branch only
			// casts to the subclass.
			if (url.getProtocol().toLowerCase().equals("https")) {
				HttpsURLConnection httpsConnection = (HttpsURLConnection) url
						.openConnection();
				connection = httpsConnection;
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}

			String jString = jPayload.toString();

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");

			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Opening the output stream with doOutput set sends the JSON body as UTF-8 bytes; the
			// finally closes the stream even if write fails.
			wr = new DataOutputStream(connection.getOutputStream());
			try {
				wr.write(jString.getBytes("UTF-8"));
				wr.flush();
			} finally {
				wr.close();
			}
			
			// getResponseCode completes the request; any status other than 200 skips reading and
			// leaves jResult null.
			int status = connection.getResponseCode();
			
			// If we get 200 OK:
			if (status == 200) {
				// getContentLength returns -1 when the server sends no length, and that value is
				// passed to the LoadBar as the total.
				totalResponseLength = connection.getContentLength();
				progressLength = 0;
				final Runnable updater = new Runnable() {
					@Override
					public void run() {
						loader.setProgress(progressLength, totalResponseLength);
					}
				};
				InputStream is = connection.getInputStream();				
				ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
				
				int count = 0;
				int request;

				try {
					// The body is read one byte at a time; count starts at 0, so the UI updater is
					// posted after bytes 1, 301, 601 and so on. For a 900-byte body the last
					// posted progress is 601 of 900.
					while ((request = is.read()) != -1) {
						responseBuffer.write(request);
						progressLength++;
						if(count % 300 == 0) {
							srcActivity.runOnUiThread(updater);
							count++;
						} else count++;
					}
				} finally {
					is.close();
				}

				// Bytes are decoded only after the whole body is read, so multibyte UTF-8
				// characters are never split across reads.
				String resultString = new String(responseBuffer.toByteArray(),
						"UTF-8");

				jResult = new JSONObject(resultString);
			}

		} catch (Exception e) {
			Log.e("JsonTask", "Http fejl", e);
			jResult = null;
			e.printStackTrace();
		} finally {
			// The finally disconnects whether the request succeeded, failed or returned early with
			// a non-200 status.
			if (connection != null) connection.disconnect();
		}
		return jResult;
	}
    
    /*
     *  For the Roskilde and Slagelse apps: if the migration hack has not run, the stored
     *  user data is read from the old content provider, the database is recreated and
     *  the user data is written back.
     */
	private boolean roskildeSpecialBackupAvailable() {
		// Only two package names run the migration; every other package returns false without
		// touching the database.
		if(srcActivity.getPackageName().equals("selrolor.kultur.roskilde")) {
			// Check that the hack has run
			boolean hasTried = true;
			try {
				String ident = KeyStore.getValue("roskilde_hack_complete", "0", srcActivity);
				if(ident != null) hasTried = true;
			} catch (Exception e) {
				hasTried = false;
			}
			// Has not tried
			if(!hasTried) {
				// Get all keystore objects first
				String tempUsername = null;
				String tempPassword = null;
				String tempUserId = null;
				String tempSyncHour = null;
				String tempSyncMin = null;
				// The stored user values are read from the older provider's keystore rows before
				// the database file is deleted, because deletion removes them.
				Cursor c = srcActivity.getContentResolver().query(Uri.parse("content://selrolor.kultur.providers.CultureContentProvider/keystore"), null, null, null, null);
				if(c.moveToFirst()) {
					do {
						String key = c.getString(c.getColumnIndex("keystore_key"));
						String obj = c.getString(c.getColumnIndex("keystore_object"));
						if(key.equals("culture_username")) tempUsername = obj;
						if(key.equals("culture_password")) tempPassword = obj;
						if(key.equals("sync_hour")) tempSyncHour = obj;
						if(key.equals("sync_minute")) tempSyncMin = obj;
						if(key.equals("culture_user_id")) tempUserId = obj;
					} while(c.moveToNext());
				}
				c.close();
				// Now remove data
				srcActivity.getDatabasePath("Culture.db").delete(); // Wipe db
				SQLiteDatabase db = new CultureContentProvider.DatabaseHelper(srcActivity).getWritableDatabase();
				String TABLE_EVENTS = "TABLE_Events";
				String TABLE_PLACES = "TABLE_Places";
				String TABLE_SPOTS = "TABLE_Spots";
				String TABLE_EVENT_CATEGORIES = "TABLE_EventCategories";
				String TABLE_PLACE_EVENTS = "TABLE_Events";
				String TABLE_PLACE_CATEGORIES = "TABLE_PlaceCategories";
				String VIEW_PLACE_EVENTS = "VIEW_PlaceEventsView";
				String TABLE_SPOT_IMAGES = "TABLE_SpotImages";
				String TABLE_KEYSTORE = "TABLE_Keystore";
				// Each DROP uses IF EXISTS, so dropping a name that the fresh database lacks, or
				// that an earlier line already dropped, does nothing.
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLACES);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_SPOTS);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT_CATEGORIES);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLACE_EVENTS);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLACE_CATEGORIES);
				db.execSQL("DROP VIEW IF EXISTS " + VIEW_PLACE_EVENTS);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_SPOT_IMAGES);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_KEYSTORE);
				// Every table in DataTableArray.tables is recreated from its own create statement,
				// so the schema comes from those definitions.
				for(DataTable dt : DataTableArray.tables) {
					db.execSQL(dt.getTableCreate());
				}
				db.close();
				// Now re-write the keystore
				if(!(tempUsername == null) && !tempUsername.equals("")) {
					KeyStore.putValue("sync_hour", tempSyncHour, srcActivity);
					KeyStore.putValue("sync_minute", tempSyncMin, srcActivity);
					KeyStore.putValue("culture_username", tempUsername, srcActivity);
					KeyStore.putValue("culture_password", tempPassword, srcActivity);
					KeyStore.putValue("culture_user_id", tempUserId, srcActivity);
					KeyStore.putValue("roskilde_hack_complete", "true", srcActivity);
					// Apply new userData to application
					CultureApplication.username = tempUsername;
					CultureApplication.password = tempPassword;
					// Besides the stored keys, the in-memory username and password are updated and
					// appVersion is cleared.
					CultureApplication.appVersion = "";
					return true;
				}
				// Reached when no username was found: the database has already been rebuilt, but
				// no values are restored.
				return false;
			} else {
				return false;
			}
		} else if(srcActivity.getPackageName().equals("selrolor.kultur.slagelse")) {
			// Check that the hack has run
			boolean hasTried = true;
			try {
				String ident = KeyStore.getValue("roskilde_hack_complete", "0", srcActivity);
				if(ident != null) hasTried = true;
			} catch (Exception e) {
				hasTried = false;
			}
			// Has not tried
			if(!hasTried) {
				// Get all keystore objects first
				String tempUsername = null;
				String tempPassword = null;
				String tempUserId = null;
				String tempSyncHour = null;
				String tempSyncMin = null;
				// The rows are read from this package's own provider path, with the same key and
				// column names as the first branch.
				Cursor c = srcActivity.getContentResolver().query(Uri.parse("content://selrolor.kultur.providers.SlagelseContentProvider/keystore"), null, null, null, null);
				if(c.moveToFirst()) {
					do {
						String key = c.getString(c.getColumnIndex("keystore_key"));
						String obj = c.getString(c.getColumnIndex("keystore_object"));
						if(key.equals("culture_username")) tempUsername = obj;
						if(key.equals("culture_password")) tempPassword = obj;
						if(key.equals("sync_hour")) tempSyncHour = obj;
						if(key.equals("sync_minute")) tempSyncMin = obj;
						if(key.equals("culture_user_id")) tempUserId = obj;
					} while(c.moveToNext());
				}
				c.close();
				// Now remove data
				srcActivity.getDatabasePath("Culture.db").delete(); // Wipe db
				SQLiteDatabase db = new CultureContentProvider.DatabaseHelper(srcActivity).getWritableDatabase();
				String TABLE_EVENTS = "TABLE_Events";
				String TABLE_PLACES = "TABLE_Places";
				String TABLE_SPOTS = "TABLE_Spots";
				String TABLE_EVENT_CATEGORIES = "TABLE_EventCategories";
				String TABLE_PLACE_EVENTS = "TABLE_Events";
				String TABLE_PLACE_CATEGORIES = "TABLE_PlaceCategories";
				String VIEW_PLACE_EVENTS = "VIEW_PlaceEventsView";
				String TABLE_SPOT_IMAGES = "TABLE_SpotImages";
				String TABLE_KEYSTORE = "TABLE_Keystore";
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLACES);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_SPOTS);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT_CATEGORIES);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLACE_EVENTS);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLACE_CATEGORIES);
				db.execSQL("DROP VIEW IF EXISTS " + VIEW_PLACE_EVENTS);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_SPOT_IMAGES);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_KEYSTORE);
				for(DataTable dt : DataTableArray.tables) {
					db.execSQL(dt.getTableCreate());
				}
				db.close();
				// Now re-write the keystore
				if(!(tempUsername == null) && !tempUsername.equals("")) {
					KeyStore.putValue("sync_hour", tempSyncHour, srcActivity);
					KeyStore.putValue("sync_minute", tempSyncMin, srcActivity);
					KeyStore.putValue("culture_username", tempUsername, srcActivity);
					KeyStore.putValue("culture_password", tempPassword, srcActivity);
					KeyStore.putValue("culture_user_id", tempUserId, srcActivity);
					KeyStore.putValue("roskilde_hack_complete", "true", srcActivity);
					// Apply new userData to application
					CultureApplication.username = tempUsername;
					CultureApplication.password = tempPassword;
					CultureApplication.appVersion = "";
					return true;
				}
				return false;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
    
	/**
	 *  Abstract callback run when the content task is done, holding the request and response codes.
	 *
	 */
	public static abstract class GetContentRunnable {
		/**
		 * The source activity is stored here, but execute uses the view's srcActivity for its
		 * animation.
		 */
		Activity activity;
		public int requestCode;
		/**
		 * Set by onPostExecute or onKeyDown before execute runs, and passed unchanged to runTask.
		 */
		public int responseCode;
		public GetContentRunnable(Activity src) {
			activity = src;
		}
		
	    final void execute(final GetContentView contentView) {
	    	Animation animation = AnimationUtils.loadAnimation(contentView.srcActivity, R.anim.color_fade);
			animation.setFillBefore(true);
			animation.setFillAfter(true);
			// The fade-out starts after 800 ms and lasts 400 ms, so runTask, posted 1200 ms later,
			// runs once the fade has ended.
			animation.setStartOffset(800);
			animation.setDuration(400);
			contentView.startAnimation(animation);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					runTask(requestCode, responseCode);
				}
			}, 1200);
	    }
	    public abstract void runTask(int requestCode, int responseCode);
	}
    
	// Catch backbutton to go to underlying view, not homescreen
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        if (keyCode==KeyEvent.KEYCODE_BACK) {
            // cancel(true) may interrupt the background thread mid-download; the callback is then
            // run with RESULT_CANCELED without waiting for the task.
            if(this.fetchTask != null) {
                this.fetchTask.cancel(true);
            }
            if(this.runnable != null) {
                this.runnable.responseCode = Activity.RESULT_CANCELED;
                this.runnable.execute(this);
            }
            return true;
        }
        return(super.onKeyDown(keyCode, msg));
    }
}
