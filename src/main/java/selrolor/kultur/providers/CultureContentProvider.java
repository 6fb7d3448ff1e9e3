/*
 * Exposes a local SQLite database of event categories, place categories, places, events, a key
 * store, spots and spot images through Android content URIs, plus a joined view of events with
 * their places that can only be queried. Each call maps its URI to a small integer code with the
 * shared static UriMatcher and picks the table for that code. It runs the SQL through the
 * DatabaseHelper set in onCreate, then tells the ContentResolver that the URI changed so observing
 * cursors reload. The nested DatabaseHelper owns the schema: it builds every table and the view on
 * first open and migrates older files up to DATABASE_VERSION.
 */
package selrolor.kultur.providers;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

@SuppressLint("NewApi")
public class CultureContentProvider extends ContentProvider{
	private static final String TAG = "CultureContentProvider";

	// DATABASE STUFF:
	public static final String DATABASE_NAME = "culture.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new numbers on
	 * the next open, and onUpgrade's blocks are keyed to these values.
	 */
	private static final int DATABASE_VERSION = 4;
	/**
	 * Table names are used only inside this class; callers reach the tables through content URIs
	 * whose last path segment may differ, e.g. the events table is events_table but its URI path
	 * is events.
	 */
	private static final String EVENT_CAT_TABLE_NAME = "event_categories";
	private static final String PLACE_CAT_TABLE_NAME = "place_categories";
	private static final String EVENTS_TABLE_NAME = "events_table";
	private static final String PLACES_TABLE_NAME = "places_table";
	private static final String KEYSTORE_TABLE_NAME = "keystore_table";
	private static final String SPOTS_TABLE_NAME = "spots_table";
	private static final String SPOT_IMAGES_TABLE_NAME = "spot_images_table";
	
	/**
	 * Name of the SQL view that joins events to places; query is the only method with a case for
	 * it.
	 */
	private static final String PLACE_EVENTS_VIEW_NAME = "place_events_view";
	/**
	 * Set in onCreate; SQLiteOpenHelper opens or creates the file on the first getReadableDatabase
	 * or getWritableDatabase call and reuses the open database afterwards.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * A compile-time constant, so the contract classes can build their CONTENT_URI from it without
	 * first initialising this class, which the static block below depends on.
	 */
	public static final String AUTHORITY = "selrolor.kultur.providers.CultureContentProvider";
	/**
	 * Built with NO_MATCH so any URI not registered below maps to UriMatcher.NO_MATCH (-1).
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Match codes returned by sUriMatcher; they only need to differ from each other and from
	 * NO_MATCH.
	 */
	private static final int EVENT_CATEGORIES = 1;
	private static final int PLACE_CATEGORIES = 2;
	private static final int PLACES = 3;
	private static final int EVENTS = 4;
	private static final int KEYSTORE = 5;
	private static final int PLACE_EVENTS = 6;
	private static final int SPOTS = 7;
	private static final int SPOT_IMAGES = 8;
	
	/**
	 * Initializes our UriMatcher, allowing us to respond to these URIs.
	 */
	static {
		sUriMatcher.addURI(AUTHORITY, EventCategories.CONTENT_URI.getLastPathSegment(), EVENT_CATEGORIES);
		sUriMatcher.addURI(AUTHORITY, PlaceCategories.CONTENT_URI.getLastPathSegment(), PLACE_CATEGORIES);
		sUriMatcher.addURI(AUTHORITY, Places.CONTENT_URI.getLastPathSegment(), PLACES);
		sUriMatcher.addURI(AUTHORITY, KeyStore.CONTENT_URI.getLastPathSegment(), KEYSTORE);
		sUriMatcher.addURI(AUTHORITY, Events.CONTENT_URI.getLastPathSegment(), EVENTS);
		sUriMatcher.addURI(AUTHORITY, PlaceEvents.CONTENT_URI.getLastPathSegment(), PLACE_EVENTS);
		sUriMatcher.addURI(AUTHORITY, Spots.CONTENT_URI.getLastPathSegment(), SPOTS);
		sUriMatcher.addURI(AUTHORITY, SpotImages.CONTENT_URI.getLastPathSegment(), SPOT_IMAGES);
	}
	
	/**
	 * Deletes matching rows from the table picked by the URI and returns the count from
	 * SQLiteDatabase.delete; a null selection removes every row of that table. PLACE_EVENTS has no
	 * case, so deleting through the view URI throws like an unknown URI.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case EVENT_CATEGORIES:
			count = db.delete(EVENT_CAT_TABLE_NAME, selection, selectionArgs);
			break;
		case PLACE_CATEGORIES:
			count = db.delete(PLACE_CAT_TABLE_NAME, selection, selectionArgs);
			break;
		case PLACES:
			count = db.delete(PLACES_TABLE_NAME, selection, selectionArgs);
			break;
		case KEYSTORE:
			count = db.delete(KEYSTORE_TABLE_NAME, selection, selectionArgs);
			break;
		case EVENTS:
			count = db.delete(EVENTS_TABLE_NAME, selection, selectionArgs);
			break;
			
		case SPOTS:
			count = db.delete(SPOTS_TABLE_NAME, selection, selectionArgs);
			break;
		case SPOT_IMAGES:
			count = db.delete(SPOT_IMAGES_TABLE_NAME, selection, selectionArgs);
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies on the collection URI even when count is 0, so observers re-query after every
		// successful call.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Returns the directory MIME type supplied by the contract class for the matched code; all
	 * eight codes, including the view, have one. Unmatched URIs throw from the outer check, so the
	 * inner default is reached only if a code is registered without a case here.
	 */
	@Override
	public String getType(Uri uri) {
		
		if (sUriMatcher.match(uri) != UriMatcher.NO_MATCH) {
			String contentType = null;
			switch (sUriMatcher.match(uri)) {
			case EVENT_CATEGORIES:
				contentType = EventCategories.getContentType();
				break;
			case PLACE_CATEGORIES:
				contentType = PlaceCategories.getContentType();
				break;
			case PLACES:
				contentType = Places.getContentType();
				break;
			case EVENTS:
				contentType = Events.getContentType();
				break;
			case KEYSTORE:
				contentType = KeyStore.getContentType();
				break;
			case PLACE_EVENTS:
				contentType = PlaceEvents.getContentType();
				break;
			case SPOTS:
				contentType = Spots.getContentType();
				break;
			case SPOT_IMAGES:
				contentType = SpotImages.getContentType();
				break;
			default:
				throw new IllegalArgumentException("Unknown URI 2" + uri);
			}
			return contentType;
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (sUriMatcher.match(uri) != UriMatcher.NO_MATCH) {
			ContentValues values;
			// Null values are replaced by an empty ContentValues so db.insert always receives a
			// non-null map.
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}
			long rowId;
			Uri cultureUri = null;
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			Log.i(TAG, "match constant: " + sUriMatcher.match(uri));
			
			switch (sUriMatcher.match(uri)) {
			case EVENT_CATEGORIES:
				rowId = db.insert(EVENT_CAT_TABLE_NAME, null, values);
				cultureUri = ContentUris.withAppendedId(EventCategories.CONTENT_URI, rowId);
				break;
			case PLACE_CATEGORIES:
				rowId = db.insert(PLACE_CAT_TABLE_NAME, null, values);
				cultureUri = ContentUris.withAppendedId(PlaceCategories.CONTENT_URI, rowId);
				break;
			case PLACES:
				rowId = db.insert(PLACES_TABLE_NAME, null, values);
				cultureUri = ContentUris.withAppendedId(Places.CONTENT_URI, rowId);
				break;
			case EVENTS:
				rowId = db.insert(EVENTS_TABLE_NAME, null, values);
				cultureUri = ContentUris.withAppendedId(Events.CONTENT_URI, rowId);
				break;
			case KEYSTORE:
				rowId = db.insert(KEYSTORE_TABLE_NAME, null, values);
				cultureUri = ContentUris.withAppendedId(KeyStore.CONTENT_URI, rowId);
				break;
			case SPOTS:
				rowId = db.insert(SPOTS_TABLE_NAME, null, values);
				cultureUri = ContentUris.withAppendedId(Spots.CONTENT_URI, rowId);
				break;
			case SPOT_IMAGES:
				rowId = db.insert(SPOT_IMAGES_TABLE_NAME, null, values);
				cultureUri = ContentUris.withAppendedId(SpotImages.CONTENT_URI, rowId);
				break;
			default:
				// PLACE_EVENTS passes the outer check but lands here, so an insert into the view
				// throws SQLException rather than IllegalArgumentException.
				throw new SQLException("No match - Failed to insert row into " + uri);
			}

			// db.insert reports failure by returning -1 instead of throwing; this turns that into
			// an exception so callers never receive a URI ending in -1.
			if (rowId == -1) {
				throw new SQLException("Insertion error: " + uri);
			}
			getContext().getContentResolver().notifyChange(cultureUri, null);
			return cultureUri;
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Inserts every ContentValues in one transaction: endTransaction in the finally block commits
	 * only if setTransactionSuccessful was reached, so one failed row rolls back every row already
	 * inserted in this call. An empty array inserts nothing, still notifies and returns 0;
	 * otherwise the result is values.length, e.g. 3 for three rows.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
		int uriMatch = sUriMatcher.match(uri);
		long newID = -1;
		sqlDB.beginTransaction();
		try {
			for (ContentValues cv : values) {
				switch (uriMatch) {
				case EVENT_CATEGORIES:
					newID = sqlDB.insertOrThrow(EVENT_CAT_TABLE_NAME, null, cv);
					break;
				case PLACE_CATEGORIES:
					newID = sqlDB.insertOrThrow(PLACE_CAT_TABLE_NAME, null, cv);
					break;
				case PLACES:
					newID = sqlDB.insertOrThrow(PLACES_TABLE_NAME, null, cv);
					break;
				case EVENTS:
					newID = sqlDB.insertOrThrow(EVENTS_TABLE_NAME, null, cv);
					break;
				case KEYSTORE:
					newID = sqlDB.insertOrThrow(KEYSTORE_TABLE_NAME, null, cv);
					break;
				case SPOTS:
					newID = sqlDB.insertOrThrow(SPOTS_TABLE_NAME, null, cv);
					break;
				case SPOT_IMAGES:
					newID = sqlDB.insertOrThrow(SPOT_IMAGES_TABLE_NAME, null, cv);
					break;
				}
				// No case assigns newID for an unmatched URI or PLACE_EVENTS, so it stays -1 and
				// the first row throws here; insertOrThrow already throws on its own failures.
				if (newID <= 0) {
					throw new SQLException("Failed to insert row into " + uri);
				}
			}
			sqlDB.setTransactionSuccessful();
			getContext().getContentResolver().notifyChange(uri, null);
			return values.length;
		} finally {
			sqlDB.endTransaction();
		}
	}
	
	/**
	 * Only builds the helper; the database file is not opened here, so a schema or upgrade error
	 * surfaces on the first query or write rather than at provider start.
	 */
	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Queries the matched table or view and returns a cursor registered to watch the request URI.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		switch (sUriMatcher.match(uri)) {
		case EVENT_CATEGORIES:
			c = db.query(EVENT_CAT_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case PLACE_CATEGORIES:
			c = db.query(PLACE_CAT_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case PLACES:
			c = db.query(PLACES_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case EVENTS:
			// A null projection already returns every column; an explicit one gets the two
			// timestamp columns appended, so the cursor carries them even when the caller did not
			// ask for them.
			if (projection != null) {
				projection = append(projection, Events.TIME_DELETED);
				projection = append(projection, Events.TIME_MODIFIED);
			}
			// Hide deleted events unless they were modified after deletion
			String where1 = (selection != null ? "(" + selection + ") AND " : "") +
			"(" + Events.TIME_DELETED + " IS NULL OR " + Events.TIME_DELETED + " < " + Events.TIME_MODIFIED + ")";
			// With selection "event_cat_id = ?" the where clause becomes "(event_cat_id = ?) AND
			// (event_time_deleted IS NULL OR event_time_deleted < event_time_modified)"; the
			// parentheses stop an OR inside the caller's selection from bypassing the filter. A
			// row with a deletion time but a NULL modification time compares as NULL and stays
			// hidden.
			c = db.query(EVENTS_TABLE_NAME, projection, where1, selectionArgs, null, null, sortOrder);
			break;
		case KEYSTORE:
			c = db.query(KEYSTORE_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case PLACE_EVENTS:
			// The view query adds no deletion filter, so events with a deletion time still appear
			// through it.
			c = db.query(PLACE_EVENTS_VIEW_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case SPOTS:
			c = db.query(SPOTS_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case SPOT_IMAGES:
			c = db.query(SPOT_IMAGES_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		}
		
		// Ties the cursor to the request URI, so a notifyChange on it from insert, update, delete
		// or bulkInsert makes observers reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}
	
	/**
	 * Returns a new array one longer than arr with element last, e.g. {"a","b"} plus "c" gives
	 * {"a","b","c"}; arr is not changed and must not be null.
	 */
	static String[] append(String[] arr, String element) {
		String[] arrNew = new String[arr.length + 1];
		for (int i = 0; i < arr.length; i++) {
			arrNew[i] = arr[i];
		}
		arrNew[arr.length] = element;
		return arrNew;
	}

	/**
	 * Updates rows of the matched table with values and returns how many changed; a null selection
	 * applies to every row. As in delete, the view URI has no case and throws.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case EVENT_CATEGORIES:
			count = db.update(EVENT_CAT_TABLE_NAME, values, selection, selectionArgs);
			break;
		case PLACE_CATEGORIES:
			count = db.update(PLACE_CAT_TABLE_NAME, values, selection, selectionArgs);
			break;
		case PLACES:
			count = db.update(PLACES_TABLE_NAME, values, selection, selectionArgs);
			break;
		case EVENTS:
			count = db.update(EVENTS_TABLE_NAME, values, selection, selectionArgs);
			break;
		case KEYSTORE:
			count = db.update(KEYSTORE_TABLE_NAME, values, selection, selectionArgs);
			break;
			
		case SPOTS:
			count = db.update(SPOTS_TABLE_NAME, values, selection, selectionArgs);
			break;
		case SPOT_IMAGES:
			count = db.update(SPOT_IMAGES_TABLE_NAME, values, selection, selectionArgs);
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	
	
	
	
	
	// OPEN HELPER CLASS
	public static class DatabaseHelper extends SQLiteOpenHelper {
		
		/**
		 * Binds the helper to the culture.db file at DATABASE_VERSION with the default cursor
		 * factory; nothing is opened until a database is requested.
		 */
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		
		/**
		 * Schema strings are instance fields built at construction; onCreate and onUpgrade reuse
		 * them, so new and migrated databases get the same definitions. COLLATE NOCASE on titles
		 * makes comparisons and ORDER BY on them ignore ASCII case.
		 */
		String tableCreateEventCategories = "CREATE TABLE " + EVENT_CAT_TABLE_NAME + " (" + EventCategories._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + EventCategories.CATEGORY_ID + " INTEGER," + EventCategories.TITLE + " TEXT COLLATE NOCASE," +  EventCategories.SUBSCRIBED + " INTEGER," + EventCategories.PARENT + " INTEGER " +  ");";
		String tableCreatePlaceCategories = "CREATE TABLE " + PLACE_CAT_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,cat_id INTEGER,tag TEXT COLLATE NOCASE" + ");";
		String tableCreateKeyStore = "CREATE TABLE " + KEYSTORE_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,keystore_key INTEGER,keystore_object TEXT" + ");";
		String tableCreatePlaces = "CREATE TABLE " + PLACES_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,place_cat_id INTEGER,place_place_id INTEGER,place_image_url TEXT,place_tel TEXT,place_text TEXT,place_latitude TEXT,place_longitude TEXT,place_link_url TEXT,place_street TEXT,place_city TEXT,place_postcode INTEGER,place_time_created INTEGER,place_time_modified INTEGER,place_time_deleted INTEGER,place_title TEXT COLLATE NOCASE,place_favorite INTEGER,place_ratings_one_star INTEGER,place_ratings_two_star INTEGER,place_ratings_three_star INTEGER,place_ratings_four_star INTEGER,place_ratings_five_star INTEGER,place_sin_lat_rad DOUBLE,place_sin_lon_rad DOUBLE,place_cos_lat_rad DOUBLE,place_cos_lon_rad DOUBLE" + ");";
		String tableCreateEvents = "CREATE TABLE " + EVENTS_TABLE_NAME + " (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + Events.EVENT_ID + " INTEGER," + Events.CATEGORY_ID + " INTEGER," + Events.PLACE_ID + " INTEGER," + Events.PRICE + " REAL," + Events.PRICE_TEXT + " TEXT," + Events.TICKET_LINK + " TEXT," + Events.TITLE + " TEXT COLLATE NOCASE," + Events.TEXT + " TEXT," + Events.TIME + " TEXT," + Events.TIME_CREATED + " INTEGER," + Events.TIME_MODIFIED + " INTEGER," + Events.TIME_DELETED + " INTEGER," + Events.START_TIME + " INTEGER," + Events.END_TIME + " INTEGER," + Events.STARS_AMOUNT + " INTEGER," + Events.STARRED + " INTEGER," + Events.ORGANIZER_ID + " INTEGER," + Events.ORGANIZER_TITLE + " TEXT," + Events.TYPE + " TEXT," + Events.TYPE_ID + " INTEGER, " + Events.READ_STATUS + " INTEGER " + ");";
		
		/**
		 * The view inner-joins each event to the place whose place_place_id equals its
		 * event_parent_place_id, so events with no matching place row are left out and an event
		 * matching two place rows appears twice. Only the events _id is exposed as _id, and
		 * organizer id and title are not carried into the view.
		 */
		String viewCreatePlaceEvents = "CREATE VIEW " + PLACE_EVENTS_VIEW_NAME + " AS SELECT " +
		
		EVENTS_TABLE_NAME + "." + Events._ID + " AS " + Events._ID + ", " +
		EVENTS_TABLE_NAME + "." + Events.EVENT_ID + "," +
		EVENTS_TABLE_NAME + "." + Events.CATEGORY_ID + ", " +
		EVENTS_TABLE_NAME + "." + Events.PLACE_ID + "," +
		EVENTS_TABLE_NAME + "." + Events.PRICE + "," +
		EVENTS_TABLE_NAME + "." + Events.PRICE_TEXT + "," +
		EVENTS_TABLE_NAME + "." + Events.TITLE + "," +
		EVENTS_TABLE_NAME + "." + Events.TEXT + "," +
		EVENTS_TABLE_NAME + "." + Events.TICKET_LINK + "," +
		EVENTS_TABLE_NAME + "." + Events.TIME + "," +
		EVENTS_TABLE_NAME + "." + Events.TIME_CREATED + "," +
		EVENTS_TABLE_NAME + "." + Events.TIME_MODIFIED + "," +
		EVENTS_TABLE_NAME + "." + Events.TIME_DELETED + "," +
		EVENTS_TABLE_NAME + "." + Events.START_TIME + "," +
		EVENTS_TABLE_NAME + "." + Events.END_TIME +
		" ," + EVENTS_TABLE_NAME + "." + Events.STARS_AMOUNT + "," +
		EVENTS_TABLE_NAME + "." + Events.STARRED + "," +
		EVENTS_TABLE_NAME + "." + Events.TYPE + "," +
		EVENTS_TABLE_NAME + "." + Events.TYPE_ID + ", " +
		EVENTS_TABLE_NAME + "." + Events.READ_STATUS + ", " +

		PLACES_TABLE_NAME + ".place_cat_id," +
		PLACES_TABLE_NAME + ".place_place_id," +
		PLACES_TABLE_NAME + ".place_image_url," +
		PLACES_TABLE_NAME + ".place_tel," +
		PLACES_TABLE_NAME + ".place_text," +
		PLACES_TABLE_NAME + ".place_latitude," +
		PLACES_TABLE_NAME + ".place_longitude," +
		PLACES_TABLE_NAME + ".place_link_url," +
		PLACES_TABLE_NAME + ".place_street," +
		PLACES_TABLE_NAME + ".place_city," +
		PLACES_TABLE_NAME + ".place_postcode," +
		PLACES_TABLE_NAME + ".place_time_created," +
		PLACES_TABLE_NAME + ".place_time_modified," +
		PLACES_TABLE_NAME + ".place_time_deleted," +
		PLACES_TABLE_NAME + ".place_title," +
		PLACES_TABLE_NAME + ".place_favorite," +
		PLACES_TABLE_NAME + ".place_sin_lat_rad," +
		PLACES_TABLE_NAME + ".place_sin_lon_rad," +
		PLACES_TABLE_NAME + ".place_cos_lat_rad," +
		PLACES_TABLE_NAME + ".place_cos_lon_rad," +
		PLACES_TABLE_NAME + ".place_ratings_one_star," +
		PLACES_TABLE_NAME + ".place_ratings_two_star," +
		PLACES_TABLE_NAME + ".place_ratings_three_star," +
		PLACES_TABLE_NAME + ".place_ratings_four_star," +
		PLACES_TABLE_NAME + ".place_ratings_five_star " +
		
		"FROM " + EVENTS_TABLE_NAME +
		" JOIN " + PLACES_TABLE_NAME +
		" ON " + EVENTS_TABLE_NAME + "." + Events.PLACE_ID + " = " + PLACES_TABLE_NAME + ".place_place_id;";
		
		String tableCreateSpots = "CREATE TABLE " + SPOTS_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,spot_id INTEGER,category_spot_id INTEGER,spot_title TEXT,spot_modified INTEGER,spot_lat TEXT,spot_lon TEXT,spot_sin_lat_rad DOUBLE,spot_sin_lon_rad DOUBLE,spot_cos_lat_rad DOUBLE,spot_cos_lon_rad DOUBLE" + ");";
		String tableCreateSpotImages = "CREATE TABLE " + SPOT_IMAGES_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,spot_user_id_for_image INTEGER,spot_user_name_for_image TEXT,spot_image_parent_id INTEGER,spot_image_url TEXT" + ");";
		
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the file does not yet exist; the view statement follows the events
			// and places tables it reads from.
			db.execSQL(tableCreateEventCategories);
			db.execSQL(tableCreatePlaceCategories);
			db.execSQL(tableCreateKeyStore);
			db.execSQL(tableCreatePlaces);
			db.execSQL(tableCreateEvents);
			db.execSQL(viewCreatePlaceEvents);
			
			db.execSQL(tableCreateSpots);
			db.execSQL(tableCreateSpotImages);
		}
		
		// When upgrading:
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Blocks are chosen by exact old and new pairs rather than chained: 1 to 4 skips the
			// first two, runs the third (ticket link and both deletion columns) and then the spot
			// tables; 2 to 4 runs the second and last; 3 to 4 runs only the last. The first and
			// third blocks exclude each other by newVersion, so the ticket column is added once.
			if (oldVersion==1 && newVersion==2) {
				// ADD COLUMN here declares no type, which SQLite accepts; existing rows read NULL
				// in the new column.
				db.execSQL("ALTER TABLE " + EVENTS_TABLE_NAME + " ADD COLUMN " + Events.TICKET_LINK);
				// The view is dropped and rebuilt from viewCreatePlaceEvents so its column list
				// matches the current definition.
				db.execSQL("DROP VIEW " + PLACE_EVENTS_VIEW_NAME);
				db.execSQL(viewCreatePlaceEvents);
				Log.i("DB UPDATED", "DB UPDATED FROM 1 TO 2");
			}
			if (oldVersion==2 && newVersion>=3) {
				db.execSQL("ALTER TABLE " + EVENTS_TABLE_NAME + " ADD COLUMN " + Events.TIME_DELETED);
				db.execSQL("ALTER TABLE " + PLACES_TABLE_NAME + " ADD COLUMN place_time_deleted");
				db.execSQL("DROP VIEW " + PLACE_EVENTS_VIEW_NAME);
				db.execSQL(viewCreatePlaceEvents);
				Log.i("DB UPDATED", "DB UPDATED FROM 2 TO 3");
			}
			if (oldVersion == 1 && newVersion >= 3) {
				db.execSQL("ALTER TABLE " + EVENTS_TABLE_NAME + " ADD COLUMN " + Events.TICKET_LINK);
				db.execSQL("ALTER TABLE " + EVENTS_TABLE_NAME + " ADD COLUMN " + Events.TIME_DELETED);
				db.execSQL("ALTER TABLE " + PLACES_TABLE_NAME + " ADD COLUMN place_time_deleted");
				db.execSQL("DROP VIEW " + PLACE_EVENTS_VIEW_NAME);
				db.execSQL(viewCreatePlaceEvents);
				Log.i("DB UPDATED", "DB UPDATED FROM 1 TO 3");
			}
			// Version 4 adds the spot tables, created from the same statements onCreate uses.
			if (oldVersion < 4) {
				db.execSQL(tableCreateSpots);
				db.execSQL(tableCreateSpotImages);
			}
			
		}
	}

}
