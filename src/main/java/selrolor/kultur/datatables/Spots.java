/*
 * Describes the SQLite table TABLE_Spots, holding each spot's id, category, title, modification
 * time and position as TEXT latitude and longitude. It also has four DOUBLE columns for sine and
 * cosine of latitude and longitude. getContentUri depends on the static AUTHORITY set through
 * setAuthority, while getContentType reads CultureContentProvider.AUTHORITY.
 */
package selrolor.kultur.datatables;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import selrolor.kultur.datamanagers.CultureContentProvider;

public class Spots extends DataTable{
	public static final String identifier = "Spots";
	/**
	 * Shared by all instances and null until setAuthority is called.
	 */
	public static String AUTHORITY = null;	

	public void setAuthority(String authority) {
		Spots.AUTHORITY = authority;
	}

	public static final String SPOT_ID			= "spot_id";
	public static final String CATEGORY_ID		= "category_spot_id";	
	public static final String TITLE			= "spot_title";
	public static final String MODIFIED			= "spot_modified";
	/**
	 * Latitude and longitude are TEXT here, while the sine and cosine columns are DOUBLE.
	 */
	public static final String LATITUDE			= "spot_lat";
	public static final String LONGITUDE		= "spot_lon";
	public static final String SIN_LAT_RAD		= "spot_sin_lat_rad";
	public static final String SIN_LON_RAD		= "spot_sin_lon_rad";
	public static final String COS_LAT_RAD		= "spot_cos_lat_rad";
	public static final String COS_LON_RAD		= "spot_cos_lon_rad";
	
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
	 * Creates TABLE_Spots with an autoincrement _id; without IF NOT EXISTS, it must run only where
	 * the table is absent.
	 */
	public String getTableCreate(){
		return "CREATE TABLE "+getTableName()+" ("
		+BaseColumns._ID 		+" INTEGER PRIMARY KEY AUTOINCREMENT,"
		+SPOT_ID				+" INTEGER,"
		+CATEGORY_ID 			+ " INTEGER,"
		+TITLE 					+ " TEXT,"
		+MODIFIED	 			+ " INTEGER,"
		+LATITUDE 				+ " TEXT,"
		+LONGITUDE 				+ " TEXT,"
		+SIN_LAT_RAD 			+ " DOUBLE,"
		+SIN_LON_RAD			+ " DOUBLE,"
		+COS_LAT_RAD 			+ " DOUBLE,"
		+COS_LON_RAD 			+ " DOUBLE" + ");";
	}
}
