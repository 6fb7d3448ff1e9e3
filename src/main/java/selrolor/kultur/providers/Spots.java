/*
 * Contract for the spots table: its URI, its directory MIME type, and the column names for a
 * spot's title, id, coordinates with their stored cosine and sine, modification value and
 * category. SPOT_ID is a column separate from the inherited _ID. The category column is named
 * "category_spot_id", not the "place_cat_id" that Places uses.
 */
package selrolor.kultur.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class Spots implements BaseColumns
{
    public static final String TITLE= "spot_title";
    public static final String SPOT_ID= "spot_id";
    public static final String LATITUDE= "spot_lat";
    public static final String LONGITUDE= "spot_lon";
    public static final String COS_LAT_RAD = "spot_cos_lat_rad";
    public static final String COS_LON_RAD = "spot_cos_lon_rad";
    public static final String SIN_LAT_RAD = "spot_sin_lat_rad";
    public static final String SIN_LON_RAD = "spot_sin_lon_rad";
    public static final String MODIFIED= "spot_modified";
    public static final String CATEGORY_ID = "category_spot_id";
    public static final Uri CONTENT_URI = Uri.parse( "content://selrolor.kultur.providers.CultureContentProvider/spots" );
    
    public static String getContentType()
    {
        return "vnd.android.cursor.dir/vnd.selrolor.culture.spots" ;
    }
}
