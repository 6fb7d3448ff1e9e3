/*
 * Describes a read-only SQLite view, VIEW_PlaceEventsExpandedView, with the same event and place
 * columns as PlaceEvents plus cat_id and event_id from the EventCategoryIds table. The static
 * AUTHORITY, set through setAuthority, is shared by all instances and used by getContentUri, while
 * getContentType reads CultureContentProvider.AUTHORITY. getTableCreate returns the CREATE VIEW
 * statement without running it.
 */
package selrolor.kultur.datatables;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import selrolor.kultur.datamanagers.CultureContentProvider;

/**
 * View joining every event with its place and its category ids.
 */
public class PlaceEventsExpanded extends DataTable {


	/**
	 * Used for the URI path, the MIME subtype suffix and, prefixed with VIEW_, the view name.
	 */
	public static final String identifier = "PlaceEventsExpandedView";
	/**
	 * Null until setAuthority is called, and shared across all instances because it is static.
	 */
	public static String AUTHORITY = null;

	public Uri getContentUri() {
		return Uri.parse("content://" + AUTHORITY + "/" + identifier);
	}

	/**
	 * Changes the authority for every PlaceEventsExpanded instance at once.
	 */
	public void setAuthority(String authority) {
		PlaceEventsExpanded.AUTHORITY = authority;
	}

	public String getTableName() {
		return "VIEW_" + identifier;
	}

	/**
	 * The authority in the MIME type comes from CultureContentProvider, not from the value set by
	 * setAuthority.
	 */
	public String getContentType() {
		return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
				+ CultureContentProvider.AUTHORITY + "." + identifier;
	}

	/**
	 * Has no IF NOT EXISTS clause, so the statement must run where this view does not yet exist.
	 */
	@Override
	public String getTableCreate() {
		Log.i("DEBUG", "create placeEvents");
		Events eventsTable = new Events();
		Places placesTable = new Places();
		// Each of the three instances is only asked for its table name when the SQL is built.
		EventCategoryIds eventCategoryIdsTable = new EventCategoryIds();

		// Two inner joins follow: events to places on event_parent_place_id = place_place_id, then
		// EventCategoryIds on event_id = event_event_id. An event therefore appears once for each
		// matching category row. An event with two category rows gives two view rows with the same
		// _id and different cat_id, so _id is not unique in this view. An event with no category
		// row, or no place, does not appear at all. Event columns are literal names and must match
		// the Events table; only the event _ID is selected, as _id.
		final String sqlExec = "CREATE VIEW "
				+ getTableName()
				+ " AS SELECT "
				+ eventsTable.getTableName()
				+ "."
				+ BaseColumns._ID
				+ " AS _id, "
				+ eventsTable.getTableName()
				+ "."
				+ "event_event_id"
				+ ","
				+ eventsTable.getTableName()
				+ "."
				+ "event_cat_id"
				+ ", "
				+ eventsTable.getTableName()
				+ "."
				+ "event_parent_place_id"
				+ ","
				+ eventsTable.getTableName()
				+ "."
				+ "event_price"
				+ ","
				+ eventsTable.getTableName()
				+ "."
				+ "event_price_text"
				+ ","
				+ eventsTable.getTableName()
				+ "."
				+ "event_image_link"
				+ ","
				+ eventsTable.getTableName()
				+ "."
				+ "ticket_link"
				+ ","
				+ eventsTable.getTableName()
				+ "."
				+ "event_title"
				+ ","
				+ eventsTable.getTableName()
				+ "."
				+ "event_text"
				+ ","
				+ eventsTable.getTableName()
				+ "."
				+ "event_time_string"
				+ ","
				+ eventsTable.getTableName()
				+ "."
				+ "event_time_created"
				+ ","
				+ eventsTable.getTableName()
				+ "."
				+ "event_time_modified"
				+ ","
				+ eventsTable.getTableName()
				+ "."
				+ "event_time_start"
				+ ","
				+ eventsTable.getTableName()
				+ "."
				+ "event_time_end"
				+ " ,"
				+ eventsTable.getTableName()
				+ "."
				+ "event_starrings"
				+ ","
				+ eventsTable.getTableName()
				+ "."
				+ "event_starred"
				+ ","
				+ eventsTable.getTableName()
				+ "."
				+ "event_type"
				+ ","
				+ eventsTable.getTableName()
				+ "."
				+ "event_type_id"
				+ ", "
				+ eventsTable.getTableName()
				+ "."
				+ "event_is_new"
				+ ", "
				+ eventsTable.getTableName()
				+ "."
				+ "event_organizer_link"
				+ ", "
				+ eventsTable.getTableName()
				+ "."
				+ "event_more_link"
				+ ", "
				+ eventsTable.getTableName()
				+ "."
				+ "read_or_unread"
				+ ", "
				+ eventsTable.getTableName()
				+ "."
				+ "event_is_promoted"
				+ ", "
				+ placesTable.getTableName()
				+ "."
				+ Places.CATEGORY_ID
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.PLACE_ID
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.IMAGE_URL
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.TEL
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.TEXT
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.LATITUDE
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.LONGITUDE
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.LINK
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.STREET
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.CITY
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.POSTCODE
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.TIME_CREATED
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.TIME_MODIFIED
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.TITLE
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.FAVORITE
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.SIN_LAT_RAD
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.SIN_LON_RAD
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.COS_LAT_RAD
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.COS_LON_RAD
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.RATINGS_1STAR
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.RATINGS_2STAR
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.RATINGS_3STAR
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.RATINGS_4STAR
				+ ","
				+ placesTable.getTableName()
				+ "."
				+ Places.RATINGS_5STAR
				+ ","
				+ eventCategoryIdsTable.getTableName()
				+ "."
				+ "cat_id"
				+ ","
				+ eventCategoryIdsTable.getTableName()
				+ "."
				+ "event_id"
				+ " FROM "
				+ eventsTable.getTableName()
				+ " JOIN "
				+ placesTable.getTableName()
				+ " ON "
				+ eventsTable.getTableName()
				+ "."
				+ "event_parent_place_id"
				+ " = "
				+ placesTable.getTableName()
				+ "."
				+ Places.PLACE_ID
				+ " JOIN "
				+ eventCategoryIdsTable.getTableName()
				+ " ON "
				+ eventCategoryIdsTable.getTableName()
				+ "."
				+ "event_id"
				+ " = "
				+ eventsTable.getTableName()
				+ "."
				+ "event_event_id" + ";";

		return sqlExec;
	}

}
