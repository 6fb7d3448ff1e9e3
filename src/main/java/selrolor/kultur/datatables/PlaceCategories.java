package selrolor.kultur.datatables;

import android.net.Uri;

import selrolor.kultur.datamanagers.CultureContentProvider;

/**
 * Place categories: a category id with a text label stored in the "tag" column, compared
 * case-insensitively.
 */
public class PlaceCategories extends DataTable {

    public static String AUTHORITY = null;
    public final static String identifier = "PlaceCategories";

    public final static String CATEGORY_ID = "cat_id";
    public final static String LABEL = "tag";

    public PlaceCategories(){
    }

    @Override
    public Uri getContentUri() {
        return Uri.parse("content://"+AUTHORITY+"/"+identifier);
    }

    @Override
    public void setAuthority(String authority) {
        // Static, so one call sets the authority for every PlaceCategories URI.
        PlaceCategories.AUTHORITY = authority;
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
        String tableCreate = "CREATE TABLE " + getTableName() + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                CATEGORY_ID + " INTEGER," +
                LABEL + " TEXT COLLATE NOCASE" +
                ");";
        return tableCreate;
    }
}
