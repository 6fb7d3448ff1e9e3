/*
 * Holds the process-wide configuration and user state as public static fields that screens read
 * and write, with mostly empty, false or zero defaults meant to be overwritten. onCreate records
 * the version code and the telephony device id. setLocale forces Danish resources, and
 * clearUserData, isLoggedIn and loginDialog manage login state kept both here and in KeyStore.
 * registerCloudId sends a push token to the web service through JSONTask and retries through
 * RegisterCloudIdIntentService, counting attempts in tries. The Log helpers format messages with
 * String.format under one tag, and debug and verbose output is gated by DEBUGGING.
 */
package selrolor.kultur.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import selrolor.kultur.datamanagers.JSONCallBackListener;
import selrolor.kultur.datamanagers.JSONTask;
import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.gcm.RegisterCloudIdIntentService;
import selrolor.kultur.main.features.CultureFeature;
import selrolor.kultur.main.features.FrontPageShowViewPager;
import selrolor.kultur.spots.SpotCategory;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CultureApplication extends Application {
    public static final String LOG_TAG = "GCE";
    public static String WEBSERVICE_URL = "replace";
    public static String GEOCODE_URL = "http://maps.googleapis.com/maps/api/geocode/json"; //Adresse for en position
    
    public static String ORGANISER_URL_PREFIX = "replace"; //Organisør info side
    public static String MORE_URL_PREFIX = "http://www.kultunaut.dk/perl/arrmore/type-nynaut?ArrNr="; //Mere info link
    
    public static String FLURRY_KEY = "replace";
    public static String FACEBOOK_APP_ID = null;
    
	public static int[] PLACE_CAT_STRINGS;
	public static int[] PLACE_CAT_IMAGES;
	public static int[] EVENT_CAT_STRINGS;
	public static int[] EVENT_CAT_IMAGES;
	public static SpotCategory[] SPOT_CATEGORIES;

	public static double PLACE_LATITUDE = 0.0;
	public static double PLACE_LONGITUDE = 0.0;
	public static int PLACE_ZOOM = 17;
	/**
	 * Seconds of summed foreground time kept by CultureActivity. 0 also means "not loaded yet",
	 * and -1 means the rating prompt was answered.
	 */
	public static long timeElapsed = 0;
	public static boolean MIXIN_MYLIST_TO_INVITES = false;
	public static boolean SHOW_SPLASH = true;
    public static boolean LOOP_ICON = false;
	public static boolean HIDE_READ_MORE_IN_EVENTS = false;
    /**
     * Empty arrays rather than null, so loops over the exclusions run zero times without a null
     * check.
     */
    public static int[] EXCLUDED_CATEGORIES = new int[0];
    public static int[] EXCLUDED_WORSHIP = new int[0];
    public static Class NOTIFICATION_START_CLASS = FrontPageNewActivity.class;
	public static String username = "";
	public static String password = "";
	public static String deviceId = "";
	public static String appVersion = "";
	public static String facebookAccessToken = "";
	public static String sessionKey = "";
	public static LatLngBounds placesMapBounds;
	public static LatLngBounds spotMapBounds;
    public static String APP_CACHE = "UniversalImageLoader/Cache";
	public static String FONT = null;
	public static String BOLD_FONT = null;
	public static int[] MUNICIPALITY_STRINGS = null;
	public static int[] MUNICIPALITY_IMAGES = null;

    public static CustomCategory[] CUSTOM_CATEGORIES = null;
    public static boolean SPOT_NO_CATEGORIES = false;
    public static boolean OPEN_EVENTS_FRONT_PAGE_STARTUP = false;

    public static int[] AGE_STRINGS = new int[0];
    public static int[] AGE_IMAGES = new int[0];

	public static HashMap<Integer, String> injectedCategoryActions = new HashMap<>();
	public static List<CultureFeature> platformFeatures = new ArrayList<>();

    public static boolean LIGHT_DESIGN = false;
    public static boolean DARK_BG = false;
    public static boolean NEW_EVENT_INFO_DESIGN = false;
    public static boolean NOT_FROM_KULTUNAUT = false;
    public static boolean NO_PRICE_FOR_EVENTS = false;
    public static boolean FACEBOOK_LOGIN = false;
    public static boolean PROFILE_BANNER = false;
    public static boolean LONG_EVENTS = false;
    public static boolean HVIDOVRE_SORT_PROMOTED = false;
    public static boolean MOVIES_EXCLUDED_DEFAULT = false;

    //Push notification stuff
    public static boolean PUSH_MODULE = false;
    public static String	PUSH_KEY = "YOUR_GCM_SENDER_ID";
    /**
     * Retry counter for cloud id registration. It is an instance field, so it lives as long as
     * this Application object and resets only in registerCloudId.
     */
    int tries=0;


    public static boolean DEBUGGING = false; //enables debug and verbose logging
	
	@Override
	public void onCreate() {
		super.onCreate();
        //Get the version of the app
        try{
        	PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        	// The version code is stored as text, so code 12 becomes "12". Any lookup failure
        	// leaves "unknown" instead.
        	appVersion = String.valueOf(pInfo.versionCode);
        }catch (Exception e) {
			appVersion = "unknown";
		}
        
        TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
	    // getDeviceId can return null, for example on devices without telephony, and that replaces
	    // the empty-string default.
	    deviceId = tm.getDeviceId();

        new FrontPageShowViewPager();
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	/**
	 * Sets Danish as the JVM default and in the activity's resources, so later string lookups use
	 * Danish resources whatever the device language. Text already loaded is not refreshed.
	 */
	public static void setLocale(Activity a) {
    	//Set locale to danish
    	Locale danish = new Locale("da");
    	Locale.setDefault(danish);
    	Configuration config = new Configuration();
    	config.locale = danish;
    	a.getBaseContext().getResources().updateConfiguration(config, a.getBaseContext().getResources().getDisplayMetrics());
    }

	/**
	 * Clears both the in-memory fields and the persisted KeyStore entries. Afterwards isLoggedIn
	 * returns false, because username is empty.
	 */
	public static void clearUserData(Context c) {
		username = "";
		password = "";
		facebookAccessToken = "";
		sessionKey = "";

		KeyStore.putValue("culture_facebook_access_token", "", c);
		KeyStore.putValue("culture_session_key", "", c);
		KeyStore.putValue("culture_username", "", c);
		KeyStore.putValue("culture_password", "", c);
		KeyStore.putValue("culture_user_id", "", c);
		KeyStore.putValue("culture_facebook_user_id", "", c);
	}
	
	/**
	 * Example: username "u1" with an empty password and an empty session key gives false. Adding
	 * either a password or a session key gives true, and an empty username is always false. The
	 * password and key are masked as "***" in the logs.
	 */
	public static boolean isLoggedIn() {
		//mangler at tjekke sessionkey tidsstempel hvis det bliver nødvendigt at implementere det
		Log.i("DEBUG", "username: " + username);
		Log.i("DEBUG", "password: " + (password.equals("") ? "" : "***"));
		Log.i("DEBUG", "sessionskey: " + (sessionKey.equals("") ? "" : "***"));

		if (username.equals("")) {
			Log.i("DEBUG", "NO USERNAME");
			return false;
		} else if (sessionKey.equals("") && password.equals("")) {
			//No sessionkey and no password
			return false;
		} else {
			//We got a username and a sessionkey and/or password
			return true;
		}
	}
	
	public static void loginDialog(Activity a) {
		Intent i;
		if (FACEBOOK_LOGIN) {
			i = new Intent(a, LoginFacebookActivity.class);
		} else {
			i = new Intent(a, LoginActivity.class);
		}
		// The login screen's result comes back to a's onActivityResult with request code
		// LOGIN_INTENT, which is 1.
		a.startActivityForResult(i, LOGIN_INTENT);
	}

    static final int LOGIN_INTENT = 1;

    /**
     * With a token, this sends one push registration request. With null, it schedules another run
     * of RegisterCloudIdIntentService after 10 seconds while tries is 10 or less. Once tries
     * passes 10 it resets tries to 0 and schedules nothing. new Handler() binds to the calling
     * thread's Looper, so the null path needs a thread that has one, such as the main thread.
     */
    public void registerCloudId(final String regId) {
        if (regId != null) {

            JSONTask registerCloudTask = new JSONTask(new JSONCallBackListener() {

                @Override
                public void parseResult(JSONObject result, int processId, Object parsedResult) {
                }

                @Override
                public JSONObject getRequestObject(int processId) {
                    JSONObject request = new JSONObject();
                    String pushActive = KeyStore.getValue("PUSH_ACTIVE", null, CultureApplication.this);
                    Boolean register = false;
					// register is true only when KeyStore yields null for PUSH_ACTIVE; any stored
					// value sends false.
					if (pushActive == null) register = true;
                    System.out.println("pushActive: " + pushActive);
                    try {
                        request.put("push_device_token", regId);
                        request.put("action", "push");
                        request.put("register", register);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONTask.putStandardValues(request);
                    Log.i("CA", request.toString());
                    return request;

                }

                @Override
                public Context getContext() {

                    return CultureApplication.this;

                }


                @Override
                public Object parseResultInBackground(JSONObject result, int processId) {

                    // A null result counts one try and starts the registration service again right
                    // away, with no delay.
                    if (result == null) {

                        tries++;

                        Intent cloudId = new Intent(CultureApplication.this, RegisterCloudIdIntentService.class);

                        CultureApplication.this.startService(cloudId);

                    }

                    // optBoolean gives false when "success" is missing, so CLOUD_ID is stored only
                    // on an explicit true.
                    if (result != null && result.optBoolean("success")) {

                        KeyStore.putValue("CLOUD_ID", regId, CultureApplication.this);

                    }

                    return null;

                }

            }, false, 0);

            registerCloudTask.execute();

        } else {

            if (tries > 10) {

                tries = 0;

            } else {

                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {

                    public void run() {

                        tries++;

                        Intent cloudId = new Intent(CultureApplication.this, RegisterCloudIdIntentService.class);

                        CultureApplication.this.startService(cloudId);

                    }

                }, 10000);

            }

        }

    }
    
    public String getFlurryKey() {
    	return FLURRY_KEY;
    }

    /**
     * message is a String.format pattern, so a literal percent sign must be written as %%, and a
     * mismatched argument throws.
     */
    public static void LogError(String message, Object... args){
        Log.e(LOG_TAG, String.format(message, args));
    }


    public static void LogError(Throwable e, String message, Object... args){
        Log.e(LOG_TAG, String.format(message, args), e);
    }

    /**
     * Logs the throwable with the fixed message "Exception".
     */
    public static void LogError(Throwable e){
        LogError(e, "Exception");
    }

    /**
     * The lower-case instance methods below only forward to the static methods of the same name.
     */
    public void logError(Throwable e){
        LogError(e);
    }

    public void logError(String message, Object... args){
        LogError(message, args);
    }


    public void logError(Throwable e, String message, Object... args){
        LogError(e, message, args);
    }

    public static void LogWarn(String message, Object... args){
        Log.w(LOG_TAG, String.format(message, args));
    }

    public void logWarn(String message, Object... args){
        LogWarn(message, args);
    }

    public static void LogInfo(String message, Object... args){
        Log.i(LOG_TAG, String.format(message, args));
    }

    public void logInfo(String message, Object... args){
        LogInfo(message, args);
    }

    public static void LogDebug(String message, Object... args){
        // Formatting happens only inside the check, so when DEBUGGING is false, debug and verbose
        // calls format nothing.
        if(DEBUGGING){
            Log.d(LOG_TAG, String.format(message, args));
        }
    }

    public void logDebug(String message, Object... args){
        LogDebug(message, args);
    }

    public static void LogVerbose(String message, Object... args){
        if(DEBUGGING){
            Log.v(LOG_TAG, String.format(message, args));
        }
    }

    public void logVerbose(String message, Object... args){
        LogVerbose(message, args);
    }

}
