package selrolor.kultur.datatables;

import android.net.Uri;
import android.util.Log;

import selrolor.kultur.datamanagers.CultureContentProvider;

/**
 * Main events table. Column names carry an "event_" prefix, except TICKET_LINK and READ_STATUS.
 */
public class Events extends DataTable {

    public static String AUTHORITY = null;
    public final static String identifier = "Events";

    /**
     * Separate from _ID, the local autoincrement row id that setInvitationAsRead matches on.
     */
    public final static String EVENT_ID = "event_event_id";
    public final static String PLACE_ID = "event_parent_place_id";
    public final static String CATEGORY_ID = "event_cat_id";
    public final static String TITLE = "event_title";
    public final static String TEXT = "event_text";
    public final static String PRICE = "event_price";
    public final static String PRICE_TEXT = "event_price_text";
    public final static String IMG_LINK = "event_image_link";
    public final static String ORGANIZER_ID = "event_organizer_id";
    public final static String ORGANIZER_TITLE = "event_organizer_title";
    public final static String MORE_LINK = "event_more_link";
    public final static String ORGANIZER_LINK = "event_organizer_link";
    public final static String TICKET_LINK = "ticket_link";
    public final static String TIME = "event_time_string";
    public final static String TIME_CREATED = "event_time_created";
    public final static String TIME_MODIFIED = "event_time_modified";
    /**
     * Queries compare this column against epoch milliseconds.
     */
    public final static String START_TIME = "event_time_start";
    public final static String END_TIME = "event_time_end";
    public final static String STARS_AMOUNT = "event_starrings";
    public final static String STARRED = "event_starred";
    public final static String TYPE = "event_type";
    /**
     * Integer flags. Queries test IS_NEW = 1 or != 0, and READ_STATUS = 0 for unread.
     */
    public final static String IS_NEW = "event_is_new";
    public final static String IS_PROMOTED = "event_is_promoted";
    public final static String TYPE_ID = "event_type_id";
    public final static String READ_STATUS = "read_or_unread";

    public Events(){
    }

    @Override
    public Uri getContentUri() {
        return Uri.parse("content://"+AUTHORITY+"/"+identifier);
    }

    @Override
    public void setAuthority(String authority) {
        Events.AUTHORITY = authority;
    }

    @Override
    public String getTableName() {
        return "TABLE_" + identifier;
    }

    @Override
    public String getContentType() {
        return "vnd.android.cursor.dir/vnd."+CultureContentProvider.AUTHORITY+"."+identifier;
    }

    @Override
    public String getTableCreate() {
        Log.i("DEBUG","table " + getTableName() + " created");
        // TITLE uses NOCASE, so equality and sorting on it ignore case.
        String tableCreate = "CREATE TABLE " + getTableName() + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                EVENT_ID + " INTEGER," +
                CATEGORY_ID + " INTEGER," +
                PLACE_ID + " INTEGER," +
                PRICE + " REAL," +
                PRICE_TEXT + " TEXT," +
                IMG_LINK + " TEXT," +
                TITLE + " TEXT COLLATE NOCASE," +
                TEXT + " TEXT," +
                TICKET_LINK + " TEXT," +
                TIME + " TEXT," +
                TIME_CREATED + " INTEGER," +
                TIME_MODIFIED + " INTEGER," +
                START_TIME + " INTEGER," +
                END_TIME + " INTEGER," +
                STARS_AMOUNT + " INTEGER," +
                STARRED + " INTEGER," +
                ORGANIZER_ID + " INTEGER," +
                ORGANIZER_TITLE + " TEXT," +
                TYPE + " TEXT," +
                IS_NEW + " INTEGER," +
                IS_PROMOTED + " INTEGER," +
                MORE_LINK + " TEXT," +
                ORGANIZER_LINK + " TEXT," +
                TYPE_ID + " INTEGER, " +
                READ_STATUS + " INTEGER " +
                ");";
        Log.i("EVENTS","table " + getTableName() + " created");

        return tableCreate;
    }
}
