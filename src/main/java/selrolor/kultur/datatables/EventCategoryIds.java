package selrolor.kultur.datatables;

import android.net.Uri;
import android.util.Log;

/**
 * Join rows linking an event id to a category id, one pair per row.
 */
public class EventCategoryIds extends DataTable {

    public static String AUTHORITY = null;
    public final static String identifier = "EventCategoryIds";

    public final static String EVENT_ID = "event_id";
    public final static String CATEGORY_ID = "cat_id";

    public EventCategoryIds(){
    }

    @Override
    public Uri getContentUri() {
        return Uri.parse("content://"+AUTHORITY+"/"+identifier);
    }

    @Override
    public void setAuthority(String authority) {
        EventCategoryIds.AUTHORITY = authority;
    }

    @Override
    public String getTableName() {
        return "TABLE_" + identifier;
    }

    @Override
    public String getContentType() {
        return "vnd.android.cursor.dir/vnd.selrolor.culture."+identifier;
    }

    @Override
    public String getTableCreate() {
        // This only builds the SQL; the log line appears whether or not the table is then created.
        Log.i("DEBUG","table " + getTableName() + " created");
        String tableCreate = "CREATE TABLE " + getTableName() + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                CATEGORY_ID + " INTEGER," +
                EVENT_ID + " INTEGER " +
                ");";

        return tableCreate;
    }
}
