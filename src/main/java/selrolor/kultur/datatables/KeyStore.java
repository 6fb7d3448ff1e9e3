package selrolor.kultur.datatables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import selrolor.kultur.datamanagers.CultureContentProvider;

/**
 * String key-value pairs held in a provider table. KEY is declared INTEGER, but SQLite affinity
 * keeps non-numeric keys as text.
 */
public class KeyStore extends DataTable {

    public static String AUTHORITY = null;
    public final static String identifier = "Keystore";

    public final static String KEY = "keystore_key";
    public final static String OBJECT = "keystore_object";

    public KeyStore(){
    }

    @Override
    public Uri getContentUri() {
        return Uri.parse("content://"+AUTHORITY+"/"+identifier);
    }

    @Override
    public void setAuthority(String authority) {
        KeyStore.AUTHORITY = authority;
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
        String tableCreate = "CREATE TABLE " + getTableName() + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                KEY + " INTEGER," +
                OBJECT + " TEXT" +
                ");";

        return tableCreate;
    }

    /**
     * Returns fallBack when no row matches and the first row when several do.
     */
    public static String getValue(String key, String fallBack, Context context) {
        Cursor keyCursor = context.getContentResolver().query(new KeyStore().getContentUri(),
                null, KeyStore.KEY+" = ?",new String[]{key},null);
        String out = fallBack;
        if(keyCursor.moveToFirst()) out = keyCursor.getString(keyCursor.getColumnIndex(KeyStore.OBJECT));
        keyCursor.close();
        return out;
    }

    // A null value removes the key; otherwise the key is updated or inserted
    public static boolean putValue(String key, String value, Context context) {
        ContentValues updateValues = new ContentValues();

        // The "" substitute is never written, because a null value takes the delete branch below.
        updateValues.put(KeyStore.OBJECT, value == null ? "" : value);
        updateValues.put(KeyStore.KEY, key);

        if(value == null) {
        	context.getContentResolver().delete(new KeyStore().getContentUri(),KeyStore.KEY+" = ?",new String[]{key});
        }
        else {
	        // Updating first and inserting only when no row changed keeps one row per key, as long
	        // as every write comes through here.
	        int succesfulUpdate = context.getContentResolver().update(new KeyStore().getContentUri(),updateValues,KeyStore.KEY+" = ?",new String[]{key});

	        if(succesfulUpdate == 0) {
	        	context.getContentResolver().insert(new KeyStore().getContentUri(),updateValues);
	        }
        }
        // Always true, whatever the number of rows affected.
        return true;
    }
}
