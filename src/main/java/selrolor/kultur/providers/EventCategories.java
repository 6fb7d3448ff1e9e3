/*
 * Contract for the event categories collection: its content URI under the provider's authority,
 * its column names and the directory MIME type the provider's getType returns for it.
 */
package selrolor.kultur.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class EventCategories implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://" + CultureContentProvider.AUTHORITY + "/event_categories");
	
	public static final String CATEGORY_ID = "cat_id";
	public static final String TITLE = "title";
	public static final String SUBSCRIBED = "subscribed";
	public static final String PARENT = "parent";

	public static String getContentType() {
		return "vnd.android.cursor.dir/vnd.selrolor.culture.event_categories";
	}
}
