/*
 * Contract for the place categories table in the content provider: its URI, its directory MIME
 * type, and two column names, LABEL stored as "tag" and CATEGORY_ID as "cat_id".
 */
package selrolor.kultur.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class PlaceCategories implements BaseColumns
{
    public static final String LABEL= "tag";
    public static final String CATEGORY_ID= "cat_id";
    public static final Uri CONTENT_URI = Uri.parse( "content://selrolor.kultur.providers.CultureContentProvider/place_categories" );
    
    public static String getContentType()
    {
        return "vnd.android.cursor.dir/vnd.selrolor.culture.place_categories";
    }
}
