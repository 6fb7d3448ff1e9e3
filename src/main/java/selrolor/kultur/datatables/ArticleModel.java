package selrolor.kultur.datatables;

import android.net.Uri;
import android.util.Log;

import selrolor.kultur.datamanagers.CultureContentProvider;

public class ArticleModel extends DataTable {

    /**
     * Static and null until setAuthority is called on any instance; before that, the URI contains
     * "null" as its authority.
     */
    public static String AUTHORITY = null;
    public final static String identifier = "Articles";
    public final static String TABLE_NAME = "article_table";
    public final static String ARTICLE_ID = "article_id";
    public final static String TEXT = "article_text";
    public final static String SUMMARY = "article_summary";
    public final static String TITLE ="article_title";

    public final static String tableCreate = "CREATE TABLE " + TABLE_NAME + " (" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ARTICLE_ID + " INTEGER, " +
            TEXT + " TEXT, " +
            SUMMARY + " TEXT, " +
            TITLE + " TEXT" +
            ");";

    public ArticleModel(){
    }

    @Override
    public Uri getContentUri() {
        return Uri.parse("content://"+AUTHORITY+"/"+identifier);
    }

    @Override
    public void setAuthority(String authority) {
        ArticleModel.AUTHORITY = authority;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getContentType() {
        // Built from the provider's AUTHORITY, not from this class's field.
        return "vnd.android.cursor.dir/vnd."+CultureContentProvider.AUTHORITY+"."+identifier;
    }

    @Override
    public String getTableCreate() {
        Log.i("DEBUG","ARTICLEMODEL TABLE CREATE()");
        return tableCreate;
    }
}
