/*
 * Gives event screens two helpers. getTimeString turns an event's start timestamp and optional
 * time text into a short clock label. getNewInvites queries the events content provider for new
 * invitations, built from the user's new subscriptions, favourite places, starred events and the
 * stored time invitations were last seen.
 */
package selrolor.kultur.events;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Date;

import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.datatables.PlaceEvents;
import selrolor.kultur.invitations.InvitationHelper;

public class EventHelper {

	/**
	 * Snaps a copy of start to local midnight of its day. A start that differs from that midnight
	 * has a real clock time and becomes "kl HH:mm", e.g. 19:30 gives "kl 19:30". A start exactly
	 * at midnight falls back to time when it is non-empty; otherwise "" is returned, never null.
	 */
	public static String getTimeString(long start, String time)	{
		boolean validStartTime = false;
		Time aDay = new Time();
		aDay.set(start);
		int aJulianDay = Time.getJulianDay(aDay.toMillis(false), aDay.gmtoff);
		aDay.setJulianDay(aJulianDay);
		
		String timeString;
		
		if (start != aDay.toMillis(false)){
			validStartTime = true;
			timeString = null;
		} else {
			timeString = time;
		}
			
			if (validStartTime || (timeString != null && !timeString.equals(""))) {
				if (validStartTime) {
					SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
					Date date = new Date();
					date.setTime(start);
					timeString = "kl " + timeFormat.format(date);
			}
			} else 
				timeString = "";
				
				
		return timeString;
	}
	
	public static Cursor getNewInvites(Context context) {
		String[] projection = new String[] {"_id", "event_title", "event_time_modified"};
		
		Time today = new Time();
		today.setToNow();
		int tdy = Time.getJulianDay(today.toMillis(false), today.gmtoff);
		today.setJulianDay(tdy);
		long todayMilis = today.toMillis(false);
		
		String TSInvitesLastSeen = KeyStore.getValue("TS_INVITATIONS_LAST_SEEN", "", context);
		// The stored value is in seconds; appending three zeros turns it into milliseconds to
		// match event_time_modified, e.g. "12" becomes "12000".
		String TSInvitesLastSeenInMillis = TSInvitesLastSeen + "000";
		
		//Matcher, der både skal inkludere events der er favoritter eller starred
		String favSort = "(" 
								+ "event_cat_id" 
								+ " in " 
								+ InvitationHelper.getNewSubscriptions(context)
								+ " OR " 
								+ "place_favorite" 
								+ " = 1" 
								+ " OR " 
								+ "event_starred"
								+ " = 1" 
								+ ")";
		
		String modifiedSort = "";
		
		if (TSInvitesLastSeen != "" )
			modifiedSort = " AND " + "event_time_modified" + " > " + TSInvitesLastSeenInMillis;
		
		String catSort = "(" + "event_cat_id" 
							+ " in " 
							+ InvitationHelper.getNewSubscriptions(context)
							+ ")";

		
		String timeSort = "(" + "event_time_start" + " >= " 
							+ todayMilis 
							+ " OR " 
							+ "event_time_end" 
							+ " > " 
							+ todayMilis 
							+ ")";
		
		String readSort = "read_or_unread == 0";
		
		// AND binds tighter than OR in SQL, so this reads as (subscribed category AND current AND
		// unread) OR (favourite, starred or subscribed, modified since last seen, current AND
		// unread). The modified filter limits only the second branch; current means starting today
		// or later, or ending after today's midnight.
		String sortString = catSort + " AND " + timeSort + " AND " + readSort 
				+ " OR " + favSort + modifiedSort + " AND " + timeSort + " AND " + readSort;

		return context.getContentResolver().query(
				new PlaceEvents().getContentUri(), 
				projection, 
				sortString, 
				null, 
				null);
	}
}
