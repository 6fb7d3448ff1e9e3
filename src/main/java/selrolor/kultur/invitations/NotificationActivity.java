/*
 * Lets the user choose when invitation notifications come, stored as a code string under the
 * "DO_NOT_NOTIFY" key in KeyStore. onCreate reads the stored code, default "0", and checks the
 * matching radio button. The OK button writes the code of the checked button back and closes with
 * RESULT_OK. Code 0 means every day, 1 none, and 2 to 8 Monday to Sunday.
 */
package selrolor.kultur.invitations;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.main.CultureActivity;
import selrolor.kultur.visitgentofte.R;

public class NotificationActivity extends CultureActivity {
	Context mContext;
	/**
	 * Must run after setContentView, since it looks the buttons up in the inflated dialog layout.
	 */
	private void findViews() {
		okButton = (Button) findViewById(R.id.ok_button);
		notificationRadiogroup = (RadioGroup) findViewById(R.id.notification_radiogroup);
		notifyEveryDay = (RadioButton) findViewById(R.id.notify_every_day);
		notifyNot = (RadioButton) findViewById(R.id.notify_not);
		notifyMonday = (RadioButton) findViewById(R.id.notify_monday);
		notifyTuesday = (RadioButton) findViewById(R.id.notify_tuesday);
		notifyWednesday = (RadioButton) findViewById(R.id.notify_wednesday);
		notifyThursday = (RadioButton) findViewById(R.id.notify_thursday);
		notifyFriday = (RadioButton) findViewById(R.id.notify_friday);
		notifySaturday = (RadioButton) findViewById(R.id.notify_saturday);
		notifySunday = (RadioButton) findViewById(R.id.notify_sunday);
	}
	
	private Button okButton;
	private RadioGroup notificationRadiogroup;
	private RadioButton notifyEveryDay;
	private RadioButton notifyNot;
	
	private RadioButton notifyMonday;
	private RadioButton notifyTuesday;
	private RadioButton notifyWednesday;
	private RadioButton notifyThursday;
	private RadioButton notifyFriday;
	private RadioButton notifySaturday;
	private RadioButton notifySunday;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.dialog_notifications);
		
		findViews();
		// The stored value must be a decimal integer string or parseInt throws; a number outside 0
		// to 8 matches no case and leaves the group as the layout sets it.
		int selPos = Integer.parseInt(KeyStore.getValue("DO_NOT_NOTIFY", "0", this));
		// Kept as a field because inside the click listener this refers to the listener, not the
		// activity.
		mContext = this;
		switch (selPos) {
			case 0:
				notifyEveryDay.setChecked(true);
				break;
			case 1:
				notifyNot.setChecked(true);
				break;
			case 2:
				notifyMonday.setChecked(true);
				break;
			case 3:
				notifyTuesday.setChecked(true);
				break;
			case 4:
				notifyWednesday.setChecked(true);
				break;
			case 5:
				notifyThursday.setChecked(true);
				break;
			case 6:
				notifyFriday.setChecked(true);
				break;
			case 7:
				notifySaturday.setChecked(true);
				break;
			case 8:
				notifySunday.setChecked(true);
				break;
		}
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no button checked the id is -1, nothing is written, and the activity still
				// finishes with RESULT_OK.
				int checkRadio = notificationRadiogroup.getCheckedRadioButtonId();
				if (checkRadio == R.id.notify_every_day) {
					KeyStore.putValue("DO_NOT_NOTIFY", "0", mContext);
				} else if (checkRadio == R.id.notify_not) {
					KeyStore.putValue("DO_NOT_NOTIFY", "1", mContext);
				} else if (checkRadio == R.id.notify_monday) {
					KeyStore.putValue("DO_NOT_NOTIFY", "2", mContext);
				} else if (checkRadio == R.id.notify_tuesday) {
					KeyStore.putValue("DO_NOT_NOTIFY", "3", mContext);
				} else if (checkRadio == R.id.notify_wednesday) {
					KeyStore.putValue("DO_NOT_NOTIFY", "4", mContext);
				} else if (checkRadio == R.id.notify_thursday) {
					KeyStore.putValue("DO_NOT_NOTIFY", "5", mContext);
				} else if (checkRadio == R.id.notify_friday) {
					KeyStore.putValue("DO_NOT_NOTIFY", "6", mContext);
				} else if (checkRadio == R.id.notify_saturday) {
					KeyStore.putValue("DO_NOT_NOTIFY", "7", mContext);
				} else if (checkRadio == R.id.notify_sunday) {
					KeyStore.putValue("DO_NOT_NOTIFY", "8", mContext);
				}
				setResult(RESULT_OK);
				finish();
			}
			
		});
	}
}
