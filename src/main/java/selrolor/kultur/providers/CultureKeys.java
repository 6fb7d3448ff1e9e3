/*
 * Holds string keys for stored settings and help flags, and builds three help dialogs with Danish
 * text. Each dialog has an OK button that only dismisses it and a "Vis ikke igen" button that
 * stores "1" under that dialog's help key through KeyStore.putValue before dismissing. Reading the
 * flag to skip a dialog is left to callers. The dialogs are returned without being shown, so
 * callers must call show() themselves.
 */
package selrolor.kultur.providers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.BaseColumns;

public class CultureKeys implements BaseColumns {

	/**
	 * The three HELP_ keys are the ones the dialogs below set to "1" when the negative button is
	 * pressed.
	 */
	public static final String HELP_CALENDAR = "HELP_CAL";
	public static final String HELP_ALL_SPOTS = "HELP_ALL_SPOTS";
	public static final String HELP_MY_SPOTS = "HELP_MY_SPOTS";
	
	public static final String USER_ID = "culture_user_id";
	public static final String USERNAME = "culture_username";
	public static final String PASSWORD = "culture_password";
	
	public static final String SYNC_HOUR = "sync_hour";
	public static final String SYNC_MINUTE = "sync_minute";
	public static final String FIRST_SETUP_DONE = "0";
	public static final String DO_NOT_NOTIFY = "DO_NOT_NOTIFY";
	
	/**
	 * Stored entries are found by these exact string values, so editing a value loses access to
	 * whatever was saved under the old one.
	 */
	public static final String EVENTS_LAST_UPDATED = "events_last_udpated";
	public static final String ALL_LAST_UPDATED = "all_last_updated";
	public static final String PLACES_LAST_UPDATED = "places_last_udpated";
	
	
	
	
	/**
	 * Builds the all-spots help dialog; the context is copied into a final local so the anonymous
	 * listener can use it when storing the flag.
	 */
	public static Dialog helpAllSpots(Context context) {
		
		final Context c = context;
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            //Yes button clicked
		        	dialog.dismiss();
		            break;
		
		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		        	KeyStore.putValue(HELP_ALL_SPOTS, "1", c);
		        	dialog.dismiss();
		            break;
		        }
		    }
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Her kan du se alle brugeres SPOTS, der er lagt ind via SPOT ON.\n\n" +
				"Du kan se dem på kortet, eller du kan se hvilke SPOTs, der er i nærheden af dig " +
				"via listeoversigten.")
		.setPositiveButton("OK", dialogClickListener)
		.setNegativeButton("Vis ikke igen", dialogClickListener);
		return builder.create();		
	}
	
	
	
	
	/**
	 * Same structure as helpAllSpots, but the negative button sets HELP_MY_SPOTS.
	 */
	public static Dialog helpMySpots(Context context) {
		
		final Context c = context;
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            //Yes button clicked
		        	dialog.dismiss();
		            break;
		
		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		        	KeyStore.putValue(HELP_MY_SPOTS, "1", c);
		        	dialog.dismiss();
		            break;
		        }
		    }
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Vis dine favoristeder i Roskilde Kommune \u00d0 og inspirer andre.\n\n" +
				"Tag et billede med din smartphone / tablet af et skønt grønt sted eller " +
				"kunsten i bybilledet, og upload dem til Roskilde LIVE.")
		.setPositiveButton("OK", dialogClickListener)
		.setNegativeButton("Vis ikke igen", dialogClickListener);
		return builder.create();		
	}
	
	
	
	
	/**
	 * Same structure again, with the negative button setting HELP_CALENDAR; other button codes
	 * fall through the switch untouched, and none is set on this builder.
	 */
	public static Dialog helpCalendar(Context context) {
		
		final Context c = context;
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            //Yes button clicked
		        	dialog.dismiss();
		            break;
		
		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		        	KeyStore.putValue(HELP_CALENDAR, "1", c);
		        	dialog.dismiss();
		            break;
		        }
		    }
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Ved at bruge sorteringsknappen øverst i højre hjørne kan du sortere events " +
				"efter kategori, underkategori, pris, afstand eller tekst.\n\n" +
				"Tryk på telefonens tilbageknap eller sortingsknappen når kriterierne er valgt for at gemme sorterings-kassen igen.")
		.setPositiveButton("OK", dialogClickListener)
		.setNegativeButton("Vis ikke igen", dialogClickListener);
		return builder.create();		
	}
}
