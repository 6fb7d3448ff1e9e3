/*
 * Base screen from which every subclass inherits three behaviours: a font view factory installed
 * when both custom fonts are set, a Flurry session opened in onStart and closed in onStop, and a
 * usage timer. The timer runs from onResume to onPause through the static start and pause methods.
 * They share timeStart here and the running total CultureApplication.timeElapsed, saved under
 * "time_elapsed" in default preferences. Once the total passes timePopup seconds, resuming any
 * screen shows a rate-the-app dialog whose buttons reset or freeze the total. A pause must follow
 * a start, since it measures from timeStart.
 */
package selrolor.kultur.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;

import com.flurry.android.FlurryAgent;

import selrolor.kultur.ui.StyleViewFactory;
import selrolor.kultur.visitgentofte.R;

public abstract class CultureActivity extends Activity {

    /**
     * Wall-clock milliseconds at the latest resume. Because it is static, all screens share it,
     * and a pause always measures from whichever screen resumed last.
     */
    public static long timeStart;
    /**
     * Threshold in seconds, matched to timeElapsed, which is summed in whole seconds; 420 is seven
     * minutes of foreground use.
     */
    public static long timePopup = 420;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CultureApplication.FONT!=null && CultureApplication.BOLD_FONT!=null) {

            LayoutInflater inflater = getLayoutInflater();
            // The factory is installed only when none is set, because LayoutInflater throws if a
            // factory is set a second time.
            if (inflater.getFactory() == null) {
                inflater.setFactory(StyleViewFactory.getInstance());
            }
        }
    }

    /**
     * The time and the answer are stored in the app's default preferences, one value for every
     * screen. A value of 0 also means "not loaded yet" and is read back from storage. -1 means the
     * prompt was answered, so the > check stays false.
     */
    public static void startTimerInActivity(final Activity activity)    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        if (CultureApplication.timeElapsed == 0) {
            CultureApplication.timeElapsed = sharedPref.getLong("time_elapsed", 0);
        }
        timeStart = System.currentTimeMillis();
        Log.v("DevLog", "Time at start of an activity" + CultureApplication.timeElapsed);
        // Example: a stored total of 430 gives 430 > 420, so the dialog shows on this resume. It
        // shows again on each later resume until one of its buttons sets the total to 0 or -1.
        if (CultureApplication.timeElapsed > timePopup ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
            builder.setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The market URI opens the store listing. If no app can handle it, the
                    // exception is swallowed and the prompt still counts as answered.
                    Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        activity.startActivity(goToMarket);
                    } catch (ActivityNotFoundException ignored){
                    }
                    CultureApplication.timeElapsed = -1;
                    dialog.cancel();
                }
            }).setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Setting 0 restarts the count, so the prompt returns after another 420
                    // seconds of use.
                    CultureApplication.timeElapsed = 0;
                    dialog.cancel();
                }
            }).setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    CultureApplication.timeElapsed = -1;
                    dialog.cancel();
                }
            }).setTitle(String.format(activity.getResources().getString(R.string.rate_title),
                    activity.getResources().getString(R.string.app_name)))
                    .setMessage(activity.getResources().getString(R.string.rate_desc));
            builder.show();

        }
    }

    public static void pauseTimerInActivity(Activity activity)    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
    	SharedPreferences.Editor editor = sharedPref.edit();
        // Once -1 is set, it is never added to, which keeps the prompt from coming back. Otherwise
        // integer division truncates the elapsed time, so a 2,999 ms visit adds 2 seconds.
        if (CultureApplication.timeElapsed != -1) {
            CultureApplication.timeElapsed += (System.currentTimeMillis() - timeStart)/1000;
            Log.v("DevLog", "Time at end of an activity" + CultureApplication.timeElapsed);
        }
        // The total is written on every pause, -1 included, so the answer survives a restart;
        // apply writes asynchronously.
        editor.putLong("time_elapsed", CultureApplication.timeElapsed);
        editor.apply();
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, CultureApplication.FLURRY_KEY);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onResume()    {
        super.onResume();
        startTimerInActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseTimerInActivity(this);
    }
}
