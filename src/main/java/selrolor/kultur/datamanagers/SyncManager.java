package selrolor.kultur.datamanagers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Date;

import selrolor.kultur.datatables.CultureKeys;
import selrolor.kultur.datatables.Events;
import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.datatables.PlaceEvents;
import selrolor.kultur.invitations.InvitationHelper;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.visitgentofte.R;

/**
 * Receiver that keeps one daily sync alarm scheduled and runs the sync when it fires. Its static
 * helpers also post the invitations notification and mark events as read.
 */
public class SyncManager extends BroadcastReceiver {
	/**
	 * Both action strings hold placeholder text until setPermission replaces them. onReceive and
	 * setupNextUpdate compare against these fields, so setPermission must run first.
	 */
	public static String BROADCAST_ACTION_TRIGGER_ALARM = "override this in derived application object";
	public static String BROADCAST_ACTION_RESET_ALARM = "override this in derived application object";

	/**
	 * The first argument becomes the trigger action and the second the reset action.
	 */
	public static void setPermission(String sync, String alarm) {
		BROADCAST_ACTION_TRIGGER_ALARM = sync;
		BROADCAST_ACTION_RESET_ALARM = alarm;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// These are separate ifs, not else-ifs. Boot reschedules because alarms set through
		// AlarmManager do not survive a reboot.
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			setupNextUpdate(context);
		}

		// The sync runs synchronously inside onReceive. The alarm is one-shot (am.set), so the
		// next one has to be scheduled every time it fires.
		if (intent.getAction().equals(BROADCAST_ACTION_TRIGGER_ALARM)) {

			ContentManager cm = new ContentManager(context, true);
			cm.retrieveCultureData();

			setupNextUpdate(context);
		}

		if (intent.getAction().equals(BROADCAST_ACTION_RESET_ALARM)) {
			setupNextUpdate(context);
		}

	}

	/**
	 * Returns -1 after cancelling any pending alarm when no sync time is stored, and 0 once an
	 * alarm is set. Only both values at -1 count as unset. A stored value that is not a number
	 * makes parseInt throw.
	 */
	public static long setupNextUpdate(Context context) {
		
		String hour = KeyStore.getValue(CultureKeys.SYNC_HOUR, "-1", context);
		String minute = KeyStore.getValue(CultureKeys.SYNC_MINUTE, "-1",
				context);
		int mHour = Integer.parseInt(hour);
		int mMinute = Integer.parseInt(minute);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// A fixed request code lets cancel() match the previously scheduled alarm
		if (mHour == -1 && mMinute == -1) {
			// This intent has no extras, but PendingIntent matching ignores extras, so it still
			// matches the alarm created below that carries alarmTime.
			Intent myIntent = new Intent();
			myIntent.setAction(BROADCAST_ACTION_TRIGGER_ALARM);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					0, myIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(pendingIntent);
			return -1;
		}

		// Start of today, then offset by the configured sync hour and minute
		Time now = new Time();
		now.set(System.currentTimeMillis());
		// setJulianDay clears hour, minute and second, leaving local midnight of the current day.
		now.setJulianDay(Time.getJulianDay(now.toMillis(false), now.gmtoff));

		// alarmTime is the same object as now, not a copy, so the set below changes both.
		Time alarmTime = now;
		// For example, 07:30 gives midnight + 25,200,000 + 1,800,000 + 1,000 ms = 07:30:01. The
		// extra second lands just past the minute. Hours up to 23 fit in int arithmetic.
		alarmTime.set(alarmTime.toMillis(false) + mHour * 1000 * 60 * 60
				+ mMinute * 1000 * 60 + 1000);

		Time today_now = new Time();
		today_now.setToNow();
		// A time already reached today, or exactly now, moves to tomorrow, so the alarm is always
		// in the future. Adding a fixed 24 h is one hour off the wall clock across a
		// daylight-saving change.
		if (today_now.toMillis(false) >= alarmTime.toMillis(false)) {
			alarmTime.set(alarmTime.toMillis(false) + 1000 * 60 * 60 * 24);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("E dd MMM HH:mm");
		Date date = new Date();
		date.setTime(alarmTime.toMillis(false));

		Intent myIntent = new Intent();
		myIntent.setAction(BROADCAST_ACTION_TRIGGER_ALARM);
		// Carries the scheduled epoch millis to the receiver.
		myIntent.putExtra("alarmTime", alarmTime.toMillis(false));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				0, myIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Cancelling first replaces any earlier alarm. RTC does not wake the device; the alarm is
		// delivered when the device next wakes.
		am.cancel(pendingIntent);

		am.set(AlarmManager.RTC, alarmTime.toMillis(false), pendingIntent);

		return 0;
	}

	/**
	 * Counts new, unread events in subscribed categories that start at or after today's local
	 * midnight, so events earlier today still count.
	 */
	public static int getNewInvitationsCount(Context context) {
		Time now = new Time();
		now.setToNow();
		int julianDay = Time.getJulianDay(now.toMillis(false), now.gmtoff);
		now.setJulianDay(julianDay);
		long today = now.toMillis(false);
		// The text from getSubscriptions is placed verbatim after IN.
		String catSort = Events.CATEGORY_ID + " in "
				+ InvitationHelper.getSubscriptions(context) + " AND "
				+ Events.START_TIME + " >= " + today + " AND "
				+ Events.IS_NEW + " = 1 AND " + Events.READ_STATUS + " = 0";

		String[] columns = { Events._ID, Events.EVENT_ID, Events.START_TIME,
				Events.TIME, Events.TITLE, Events.PRICE, Events.PRICE_TEXT,
				Events.STARRED, Events.STARS_AMOUNT, Events.CATEGORY_ID,
				Events.IS_NEW, Events.READ_STATUS, Events.TIME_CREATED };

		Cursor myListCursor = context.getContentResolver().query(
				new PlaceEvents().getContentUri(), columns, catSort,
				null, null);

		int count = myListCursor.getCount();
		myListCursor.close();
		return count;
	}

	public static void ToastNewEvents(Context context) {
		String catSort = Events.CATEGORY_ID + " in "
				+ InvitationHelper.getSubscriptions(context) + " AND "
				+ Events.IS_NEW + " != 0";

		Cursor myListCursor = context.getContentResolver().query(
				new PlaceEvents().getContentUri(), null, catSort, null, null);

		int newEvents = myListCursor.getCount();
		myListCursor.close();
	}

	public static void createNotification(Context context) {
		// Notification id 1 is fixed, so each call replaces the previous notification instead of
		// adding another.
		int newStuff = getNewInvitationsCount(context);
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(
				context);

		// Zero uses plain strings because getQuantityString does not pick a "zero" form in most
		// locales.
		if (newStuff == 0) {
			notiBuilder.setTicker(context
					.getString(R.string.notification_ticker_zero));
			notiBuilder.setContentTitle(context
					.getString(R.string.notification_headline_zero));
			notiBuilder.setContentText(context
					.getString(R.string.notification_subline_zero));
		} else {
			// The count is passed twice: once to choose the plural form and once as the format
			// argument.
			notiBuilder.setTicker(context.getResources().getQuantityString(
					R.plurals.notification_ticker, newStuff, newStuff));
			notiBuilder.setContentTitle(context.getResources()
					.getQuantityString(R.plurals.notification_headline, newStuff, newStuff));
			notiBuilder.setContentText(context.getResources()
					.getQuantityString(R.plurals.notification_subline, newStuff, newStuff));
		}

		notiBuilder.setSmallIcon(R.drawable.culture_icon);

		// The cast requires culture_icon to decode as a bitmap drawable. Any other drawable type
		// throws ClassCastException.
		notiBuilder.setLargeIcon(((BitmapDrawable) context.getResources()
				.getDrawable(R.drawable.culture_icon)).getBitmap());
		notiBuilder.setWhen(System.currentTimeMillis());

		Intent myIntent = new Intent(context.getApplicationContext(),
				CultureApplication.NOTIFICATION_START_CLASS);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// A time-based request code makes each PendingIntent distinct. The int cast truncates the
		// millis and may be negative.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				(int) System.currentTimeMillis(), myIntent, 0);
		notiBuilder.setContentIntent(pendingIntent);
		notiBuilder.setAutoCancel(true);
		Notification notification = notiBuilder.getNotification();
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(1, notification);
	}

	/**
	 * Marks every unread event in subscribed categories as read and returns the number of rows
	 * changed. The Boolean is stored as 1, so READ_STATUS = 0 no longer matches those rows.
	 */
	public static int setInvitationsAsRead(Context context) {
		
		String catSort = Events.CATEGORY_ID + " in "
				+ InvitationHelper.getSubscriptions(context) + " AND "
				+ Events.READ_STATUS + " = 0";
		
		ContentValues readStatus = new ContentValues();
		readStatus.put(Events.READ_STATUS, true);
		
		return context.getContentResolver().update(new Events().getContentUri(), readStatus, catSort, null);
	}
	
	/**
	 * Matches on the local row _ID, not on EVENT_ID.
	 */
	public static int setInvitationAsRead(long id, Context context) {
		System.out.println("SET AS READ "+id);
		String catSort = Events._ID + " = " + id;		
		
		ContentValues readStatus = new ContentValues();
		readStatus.put(Events.READ_STATUS,true);
		
		return context.getContentResolver().update(new Events().getContentUri(), readStatus, catSort, null);
	}
}
