/*
 * Map overlay item for a place that passes its point, title and snippet straight to OverlayItem.
 */
package selrolor.kultur.places;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class PlaceOverlayItem extends OverlayItem {

	public PlaceOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

}
