/*
 * Describes the SQLite table TABLE_Places and exposes its column names as constants, which the
 * place-event views also use to qualify their SELECT lists. getTableCreate returns the CREATE
 * TABLE text, while the content URI depends on the static AUTHORITY set through setAuthority.
 * getContentType reads CultureContentProvider.AUTHORITY instead.
 */
package selrolor.kultur.datatables;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import selrolor.kultur.datamanagers.CultureContentProvider;

public class Places extends DataTable{
	public static final String identifier = "Places";
	/**
	 * Static and null until setAuthority runs, so getContentUri shares one value across all
	 * instances.
	 */
	public static String AUTHORITY = null;	

	public void setAuthority(String authority) {
		Places.AUTHORITY = authority;
	}

	/**
	 * Each column carries a place_ prefix, so joins with the event table produce no clashing
	 * names.
	 */
	public static final String CATEGORY_ID		= "place_cat_id";
	/**
	 * A plain INTEGER with no UNIQUE constraint, so the table accepts duplicate place ids and the
	 * views join on it.
	 */
	public static final String PLACE_ID			= "place_place_id";
	public static final String IMAGE_URL		= "place_image_url";
	public static final String TEL				= "place_tel";
	public static final String EMAIL			= "place_email";
	public static final String TEXT				= "place_text";
	/**
	 * Latitude and longitude are declared TEXT, while the sine and cosine columns below are
	 * DOUBLE.
	 */
	public static final String LATITUDE			= "place_latitude";
	public static final String LONGITUDE		= "place_longitude";
	public static final String LINK				= "place_link_url";
	public static final String STREET			= "place_street";
	public static final String CITY				= "place_city";
	public static final String POSTCODE			= "place_postcode";
	public static final String TIME_CREATED		= "place_time_created";
	public static final String TIME_MODIFIED	= "place_time_modified"; 
	public static final String TITLE			= "place_title"; 
	public static final String FAVORITE			= "place_favorite";

	public static final String RATINGS_1STAR	= "place_ratings_one_star";
	public static final String RATINGS_2STAR	= "place_ratings_two_star";
	public static final String RATINGS_3STAR	= "place_ratings_three_star";
	public static final String RATINGS_4STAR	= "place_ratings_four_star";
	public static final String RATINGS_5STAR	= "place_ratings_five_star";

	/**
	 * The table declares these as DOUBLE columns, and no code in this class computes or fills
	 * them.
	 */
	public static final String SIN_LAT_RAD		= "place_sin_lat_rad";
	public static final String SIN_LON_RAD		= "place_sin_lon_rad";
	public static final String COS_LAT_RAD		= "place_cos_lat_rad";
	public static final String COS_LON_RAD		= "place_cos_lon_rad";

	/**
	 * These four columns exist only in the table; neither place-event view selects them.
	 */
	public static final String ACCESS_VISIBLE   = "place_access_visible";
	public static final String ACCESS_IMAGE   	= "place_access_image";
	public static final String ACCESS_TITLE   	= "place_access_title";
	public static final String ACCESS_TEXT   	= "place_access_text";



	public Uri getContentUri(){
		return Uri.parse("content://" + AUTHORITY + "/" + identifier);
	}

	public String getTableName(){
		return "TABLE_"+identifier;
	}
	
	public String getContentType(){
		return ContentResolver.CURSOR_DIR_BASE_TYPE +"/vnd." + CultureContentProvider.AUTHORITY + "."+identifier;
	}

	/**
	 * The statement lacks IF NOT EXISTS, so it must only run where the table is absent. The title
	 * uses COLLATE NOCASE, so SQLite compares and sorts it ignoring ASCII case. _id
	 * autoincrements, so ids of deleted rows are not reused.
	 */
	public String getTableCreate(){
		return "CREATE TABLE "+getTableName()+" ("
		+BaseColumns._ID 		+" INTEGER PRIMARY KEY AUTOINCREMENT,"
		+CATEGORY_ID			+ " INTEGER,"
		+PLACE_ID 				+ " INTEGER,"
		+IMAGE_URL 				+ " TEXT,"
		+TEL					+ " TEXT,"
		+EMAIL	 				+ " TEXT,"
		+TEXT 					+ " TEXT,"
		+LATITUDE 				+ " TEXT,"
		+LONGITUDE 				+ " TEXT,"
		+LINK 					+ " TEXT,"
		+STREET 				+ " TEXT,"
		+CITY					+ " TEXT,"
		+POSTCODE 				+ " INTEGER,"
		+TIME_CREATED 			+ " INTEGER,"
		+TIME_MODIFIED 			+ " INTEGER,"
		+TITLE 					+ " TEXT COLLATE NOCASE,"
		+FAVORITE 				+ " INTEGER,"
		+RATINGS_1STAR 			+ " INTEGER,"
		+RATINGS_2STAR 			+ " INTEGER,"
		+RATINGS_3STAR 			+ " INTEGER,"
		+RATINGS_4STAR 			+ " INTEGER,"
		+RATINGS_5STAR 			+ " INTEGER,"
		+SIN_LAT_RAD 			+ " DOUBLE,"
		+SIN_LON_RAD			+ " DOUBLE,"
		+COS_LAT_RAD 			+ " DOUBLE,"
		+COS_LON_RAD 			+ " DOUBLE, "
		+ACCESS_VISIBLE			+ " INTEGER," 
		+ACCESS_IMAGE			+ " TEXT, " 
		+ACCESS_TITLE			+ " TEXT, " 
		+ACCESS_TEXT			+ " TEXT " 
		+ ");";

	}
}
