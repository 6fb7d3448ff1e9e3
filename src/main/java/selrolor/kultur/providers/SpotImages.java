/*
 * Contract for the spot images table: each row holds an image URL, the id of its parent spot, and
 * the id and name of the user tied to the image, all reached through CONTENT_URI.
 */
package selrolor.kultur.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class SpotImages implements BaseColumns
{
    public static final String URL = "spot_image_url";
    public static final String PARENT_SPOT = "spot_image_parent_id";
    public static final String USER_ID = "spot_user_id_for_image";
    public static final String USER_NAME = "spot_user_name_for_image";
    public static final Uri CONTENT_URI = Uri.parse( "content://selrolor.kultur.providers.CultureContentProvider/spot_images" );
    
    public static String getContentType()
    {
        return "vnd.android.cursor.dir/vnd.selrolor.culture.spot_images";
    }
}
