/*
 * Contract for the place events table: its content URI and directory MIME type, with no column
 * names beyond those inherited from BaseColumns.
 */
package selrolor.kultur.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class PlaceEvents implements BaseColumns
{

    public static final Uri CONTENT_URI = Uri.parse( "content://selrolor.kultur.providers.CultureContentProvider/place_events" );
    
    public static String getContentType()
    {
        return "vnd.android.cursor.dir/vnd.selrolor.culture.place_events";
    }
}
