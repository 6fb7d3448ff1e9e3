/*
 * Contract for the places table in the content provider: the URI callers query, its directory MIME
 * type, and the column names of a place row. The columns cover title, text, address, contact,
 * coordinates, favorite flag, timestamps and rating counts. Every column name carries the place_
 * prefix, which keeps it distinct from the Spots names for similar data, such as spot_lat.
 */
package selrolor.kultur.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class Places implements BaseColumns
{

    public static final String TITLE = "place_title";
    public static final String TEXT = "place_text";
    public static final String CATEGORY_ID = "place_cat_id";
    public static final String LATITUDE = "place_latitude";
    public static final String LONGITUDE = "place_longitude";
    /**
     * Besides raw LATITUDE and LONGITUDE, a row has its own columns for the cosine and sine of
     * each coordinate, so these values are stored rather than computed in a query.
     */
    public static final String COS_LAT_RAD = "place_cos_lat_rad";
    public static final String COS_LON_RAD = "place_cos_lon_rad";
    public static final String SIN_LAT_RAD = "place_sin_lat_rad";
    public static final String SIN_LON_RAD = "place_sin_lon_rad";
    public static final String IMAGE_URL = "place_image_url";
    public static final String LINK = "place_link_url";
    public static final String STREET = "place_street";
    public static final String POSTCODE = "place_postcode";
    public static final String CITY = "place_city";
    public static final String TEL = "place_tel";
    public static final String TIME_CREATED = "place_time_created";
    public static final String TIME_DELETED = "place_time_deleted";
    public static final String TIME_MODIFIED = "place_time_modified";
    public static final String FAVORITE = "place_favorite";
    public static final String PLACE_ID = "place_place_id";
    /**
     * Ratings are kept as five separate count columns, one per star level, rather than as a single
     * score.
     */
    public static final String RATINGS_1STAR = "place_ratings_one_star";
    public static final String RATINGS_2STAR = "place_ratings_two_star";
    public static final String RATINGS_3STAR = "place_ratings_three_star";
    public static final String RATINGS_4STAR = "place_ratings_four_star";
    public static final String RATINGS_5STAR = "place_ratings_five_star";

    public static final Uri CONTENT_URI = Uri.parse( "content://selrolor.kultur.providers.CultureContentProvider/places" );
    
    public static String getContentType()
    {
        return "vnd.android.cursor.dir/vnd.selrolor.culture.places";
    }
}
