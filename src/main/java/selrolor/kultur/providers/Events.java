/*
 * Contract for event rows: the content URI whose last segment, events, the provider registers, the
 * column names used by the events table and the joined place-events view, and the directory MIME
 * type.
 */
package selrolor.kultur.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class Events implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://" + CultureContentProvider.AUTHORITY + "/events");
	public static final String EVENT_ID = "event_event_id";
	public static final String CATEGORY_ID = "event_cat_id";
	/**
	 * Matched against places.place_place_id in the place-events view, not against the places _id.
	 */
	public static final String PLACE_ID = "event_parent_place_id";
	public static final String PRICE = "event_price";
	public static final String PRICE_TEXT = "event_price_text";
	public static final String TICKET_LINK = "event_ticket_link";
	public static final String TITLE = "event_title";
	public static final String TEXT = "event_text";
	public static final String TIME = "event_time_string";
	public static final String TIME_CREATED = "event_time_created";
	public static final String TIME_MODIFIED = "event_time_modified";
	/**
	 * The provider's query hides rows where this is set unless it is smaller than TIME_MODIFIED.
	 */
	public static final String TIME_DELETED = "event_time_deleted";
	public static final String START_TIME = "event_time_start";
	public static final String END_TIME = "event_time_end";
	public static final String STARS_AMOUNT = "event_starrings";
	public static final String STARRED = "event_starred";
	public static final String ORGANIZER_ID = "event_organizer_id";
	public static final String ORGANIZER_TITLE = "event_organizer_title";
	public static final String TYPE = "event_type";
	public static final String TYPE_ID = "event_type_id";
	public static final String READ_STATUS = "read_or_unread";

	
	public static String getContentType() {
		return "vnd.android.cursor.dir/vnd.selrolor.culture.events";
	}
}
