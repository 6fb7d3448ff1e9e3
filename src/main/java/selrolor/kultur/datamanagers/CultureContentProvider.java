/*
 * Serves the app's SQLite tables through Android's ContentProvider interface. Each call is routed
 * by comparing its URI for equality with the content URI of each DataTable in
 * DataTableArray.tables, and the first match wins. Subclasses call setTableAuthorities from a
 * static block so those URIs carry their authority before matching. One DatabaseHelper, made in
 * onCreate, builds the tables and upgrades older schemas. Writes notify the resolver and query
 * registers its URI on the cursor.
 */
package selrolor.kultur.datamanagers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import selrolor.kultur.datatables.ArticleModel;
import selrolor.kultur.datatables.DataTable;
import selrolor.kultur.datatables.DataTableArray;
import selrolor.kultur.datatables.EventCategories;
import selrolor.kultur.datatables.Events;
import selrolor.kultur.datatables.PlaceEvents;
import selrolor.kultur.datatables.Places;

public abstract class CultureContentProvider extends ContentProvider {

    /**
     * Read by the DatabaseHelper constructor, so a change only affects helpers created afterwards.
     */
    public static String DATABASE_NAME = "culture.db";
    public static String AUTHORITY = null;
    private static final String TAG = "CultureContentProvider";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion, so
     * each new schema step needs its own check there.
     */
    private static final int DATABASE_VERSION = 9;
    private DatabaseHelper dbHelper;


    // Points the content URI of every table at the given authority
    public static void setTableAuthorities(String authority) {
        // Changes the shared table objects in place, so it affects every caller of
        // DataTableArray.tables.
        for (DataTable table : DataTableArray.tables) {
            table.setAuthority(authority);
        }
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // An unknown URI deletes nothing and returns 0, but the change notification is still sent.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        for (DataTable table : DataTableArray.tables) {
            if (uri.equals(table.getContentUri())) {
                count = db.delete(table.getTableName(), where, whereArgs);
                break;
            }
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Matching is exact: a URI with a row id appended, as insert returns, equals no table URI
        // and throws here.
        for (DataTable table : DataTableArray.tables) {
            if (uri.equals(table.getContentUri())) {
                return table.getContentType();
            }
        }
        throw new IllegalArgumentException("Unknown URI 2" + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        // Copies the caller's values before inserting, and turns null into an empty set.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        long rowId = -1;
        Uri cultureUri = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for (DataTable table : DataTableArray.tables) {
            if (uri.equals(table.getContentUri())) {
                rowId = db.insert(table.getTableName(), null, values);
                cultureUri = ContentUris.withAppendedId(table.getContentUri(), rowId);
                break;
            }
        }
        // rowId stays -1 both when no table matches and when SQLiteDatabase.insert reports
        // failure, so either case throws.
        if (rowId == -1)
            throw new SQLException("Insertion error: " + uri);
        // Notifies on the new row's URI, for example the table URI plus /42 for row id 42.
        getContext().getContentResolver().notifyChange(cultureUri, null);
        return cultureUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int numInserted = 0;
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();

        for (DataTable table : DataTableArray.tables) {
            if (uri.equals(table.getContentUri())) {
                // If any row fails, the exception skips setTransactionSuccessful, so
                // endTransaction rolls everything back; with three rows and a failing second, none
                // is kept.
                sqlDB.beginTransaction();
                try {
                    for (ContentValues cv : values) {
                        long newID = sqlDB.insertOrThrow(table.getTableName(), null, cv);
                        if (newID <= 0) {
                            throw new SQLException("Failed to insert row into " + uri);
                        }
                    }
                    sqlDB.setTransactionSuccessful();
                    getContext().getContentResolver().notifyChange(uri, null);
                    // Counts all rows only after the transaction succeeded; an unmatched URI
                    // returns 0.
                    numInserted = values.length;
                } finally {
                    sqlDB.endTransaction();
                }
                break;
            }
        }
        return numInserted;
    }

    @Override
    public boolean onCreate() {
        // The database itself is opened or created lazily on the first get...Database call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        for (DataTable table : DataTableArray.tables) {
            if (uri.equals(table.getContentUri())) {
                c = db.query(table.getTableName(), projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            }
        }
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        for (DataTable table : DataTableArray.tables) {
            if (uri.equals(table.getContentUri())) {
                count = db.update(table.getTableName(), values, where, whereArgs);
                break;
            }
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only for a new database, creating each table in list order; onUpgrade is
            // skipped then.
            for (DataTable table : DataTableArray.tables) {
                db.execSQL(table.getTableCreate());
            }
        }

        // Applies each schema step the existing database is missing
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The checks are independent, so upgrading from 3 runs this block and then the steps
            // for 5 through 9, while upgrading from 7 runs only the steps for 8 and 9.
            if (oldVersion == 3) {
                // Errors here are only logged; later steps are not guarded and stop the upgrade.
                try {
                    db.execSQL("ALTER TABLE " + new Events().getTableName() + " ADD COLUMN event_is_new INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + new Events().getTableName() + " ADD COLUMN event_organizer_link TEXT");
                    db.execSQL("ALTER TABLE " + new Events().getTableName() + " ADD COLUMN event_more_link TEXT");
                    // The view is rebuilt from its current create statement after Events gains
                    // columns.
                    db.execSQL("DROP VIEW " + new PlaceEvents().getTableName());
                    db.execSQL(new PlaceEvents().getTableCreate());
                    Log.i("", "database updated");
                } catch (Exception e) {
                    Log.e("", "", e);
                }
            }
            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE " + new Events().getTableName() + " ADD COLUMN event_is_promoted INTEGER DEFAULT 0");
                db.execSQL("DROP VIEW " + new PlaceEvents().getTableName());
                db.execSQL(new PlaceEvents().getTableCreate());
            }
            if (oldVersion < 6) {
                db.execSQL("ALTER TABLE " + new Places().getTableName() + " ADD COLUMN place_email TEXT");
                Log.i("", "database updated");
            }
            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE " + new Places().getTableName() + " ADD COLUMN place_access_visible INTEGER");
                db.execSQL("ALTER TABLE " + new Places().getTableName() + " ADD COLUMN place_access_image TEXT");
                db.execSQL("ALTER TABLE " + new Places().getTableName() + " ADD COLUMN place_access_title TEXT");
                db.execSQL("ALTER TABLE " + new Places().getTableName() + " ADD COLUMN place_access_text TEXT");
                Log.i("", "database updated");
            }
            if (oldVersion < 8) {
                db.execSQL("ALTER TABLE " + new EventCategories().getTableName() + " ADD COLUMN time_subscribed INTEGER");
            }
            if (oldVersion < 9) {
                db.execSQL(new ArticleModel().getTableCreate());
            }
        }
    }
}
