/*
 * Describes the SQLite table TABLE_SpotImages, with one row per image tied to a parent spot and
 * carrying five rating counters and creation and modification times. Column names are public
 * constants for queries. getContentUri uses the static AUTHORITY from setAuthority, while
 * getContentType uses CultureContentProvider.AUTHORITY.
 */
package selrolor.kultur.datatables;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import selrolor.kultur.datamanagers.CultureContentProvider;

public class SpotImages extends DataTable{
	
	public static final String identifier = "SpotImages";
	/**
	 * Static, so setAuthority on any instance changes it for all; it stays null until then.
	 */
	public static String AUTHORITY = null;	

	public void setAuthority(String authority) {
		SpotImages.AUTHORITY = authority;
	}
	
	/**
	 * Stored apart from _id, so a row has both the local autoincrement key and this id number.
	 */
	public static final String IMAGE_ID 		= "spot_image_id_number";
	/**
	 * A plain INTEGER column with no foreign-key clause, so the database does not check that the
	 * parent exists.
	 */
	public static final String PARENT_SPOT		= "spot_image_parent_id";
	public static final String URL				= "spot_image_url";
	public static final String TITLE			= "spot_image_title";
	public static final String CATEGORY			= "spot_image_category";
	public static final String RATINGS_1STAR	= "spot_ratings_one_star";
	public static final String RATINGS_2STAR	= "spot_ratings_two_star";
	public static final String RATINGS_3STAR	= "spot_ratings_three_star";
	public static final String RATINGS_4STAR	= "spot_ratings_four_star";
	public static final String RATINGS_5STAR	= "spot_ratings_five_star";
	public static final String USER_ID			= "spot_user_id_for_image";
	public static final String USER_NAME		= "spot_user_name_for_image";
	public static final String TIME_CREATED		= "spot_time_created";
	public static final String TIME_MODIFIED	= "spot_time_modified";
	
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
	 * The statement has no IF NOT EXISTS clause, so it must run only where TABLE_SpotImages is
	 * absent.
	 */
	public String getTableCreate(){
		return "CREATE TABLE "+getTableName()+" ("
		+BaseColumns._ID 		+" INTEGER PRIMARY KEY AUTOINCREMENT,"
		+IMAGE_ID				+ " INTEGER,"
		+USER_ID 				+ " INTEGER,"
		+USER_NAME  			+ " TEXT,"
		+PARENT_SPOT			+ " INTEGER,"
		+URL	 				+ " TEXT,"
		+TITLE 					+ " TEXT,"
		+CATEGORY 				+ " INTEGER,"
		+RATINGS_1STAR 			+ " INTEGER,"
		+RATINGS_2STAR 			+ " INTEGER,"
		+RATINGS_3STAR 			+ " INTEGER,"
		+RATINGS_4STAR 			+ " INTEGER,"
		+RATINGS_5STAR 			+ " INTEGER,"
		+TIME_CREATED 			+ " INTEGER,"
		+TIME_MODIFIED 			+ " INTEGER" + ");";
	}
}
