package selrolor.kultur.datatables;

import android.net.Uri;

/**
 * Event categories with their subscription state. TITLE compares case-insensitively.
 */
public class EventCategories extends DataTable {

    public static String AUTHORITY = null;
    public final static String identifier = "EventCategories";

    public final static String CATEGORY_ID = "cat_id";
    public final static String TITLE = "title";
    public final static String SUBSCRIBED = "subscribed";
    public final static String TIME_SUBSCRIBED = "time_subscribed";
    public final static String PARENT = "parent";

    public EventCategories(){
    }

    @Override
    public Uri getContentUri() {
        return Uri.parse("content://"+AUTHORITY+"/"+identifier);
    }

    /**
     * Writes a static field, so calling this on any instance sets the authority for every
     * EventCategories URI.
     */
    @Override
    public void setAuthority(String authority) {
        EventCategories.AUTHORITY = authority;
    }

    @Override
    public String getTableName() {
        return "TABLE_" + identifier;
    }

    @Override
    public String getContentType() {
        // The prefix is fixed text here rather than taken from the provider's AUTHORITY.
        return "vnd.android.cursor.dir/vnd.selrolor.culture."+identifier;
    }

    @Override
    public String getTableCreate() {
        String tableCreate = "CREATE TABLE " + getTableName() + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                CATEGORY_ID + " INTEGER," +
                TITLE + " TEXT COLLATE NOCASE," +
                SUBSCRIBED + " INTEGER," +
                TIME_SUBSCRIBED + " INTEGER," +
                PARENT + " INTEGER " +
                ");";
        return tableCreate;
    }
}
