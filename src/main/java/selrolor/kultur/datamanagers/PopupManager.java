package selrolor.kultur.datamanagers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.visitgentofte.R;

/**
 * Manager for handling help messages and similar insights.
 * 
 */
public class PopupManager {
	/**
	 * Creates a popup window with a help message.
	 * 
	 * @param key
	 *            unique ID of the help message.
	 * @param context
	 *            the context used for the popup.
	 */
	public static void helpMessage(final String key, final Context context,
			boolean canBeDismissed) {
		// don't show message, if the checkbox has been checked.
		if (KeyStore.getValue(key, null, context) != null) {
			return;
		}

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.dismiss();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					KeyStore.putValue(key, "1", context);
					dialog.dismiss();
					break;
				}
			}
		};

		AlertDialog.Builder builder;

		int message = R.string.message_stump;

		if (key.equals("HELP_EXTERNAL_LINK")) {
			message = R.string.help_external_link;
		}

		// these keys never show a popup
		if (key.equals("HELP_ALL_SPOTS") || key.equals("HELP_STEDER")
				|| key.equals("HELP_INVITES")
				|| key.equals("HELP_FIRST_ENTRY") || key.equals("HELP_CAL")
				|| key.equals("HELP_ALL_SPOTS") || key.equals("HELP_MY_SPOTS")
				|| key.equals("HELP_AUTOLOGIN")
				|| key.equals("HELP_AUTOLOGIN_USER")) {
			return;
		}

		builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
				.setPositiveButton(R.string.ok, dialogClickListener);
		if (canBeDismissed) {
			builder.setNegativeButton(R.string.vis_ikke_igen,
					dialogClickListener);
		}
		builder.create().show();
	}

	/** As each help message is only shown once, this resets all of them. */
	public static void resetAllHelpMessages(Context context) {
		KeyStore.putValue("HELP_ALL_SPOTS", null, context);
		KeyStore.putValue("HELP_MY_SPOTS", null, context);
		KeyStore.putValue("HELP_TOPIC_SPOTS", null, context);
		KeyStore.putValue("HELP_FUTURE_SPOTS", null, context);
		KeyStore.putValue("HELP_SLAGELSE_SPOTS", null, context);
		KeyStore.putValue("HELP_FIRST_ENTRY", null, context);
		KeyStore.putValue("FLING_ICON", null, context);
		KeyStore.putValue("HELP_STEDER", null, context);
		KeyStore.putValue("HELP_CAL", null, context);
		KeyStore.putValue("HELP_INVITES", null, context);

		KeyStore.putValue("HELP_EXTERNAL_LINK", null, context);
	}

}
