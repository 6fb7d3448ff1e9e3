/*
 * Holds only an empty interface and a constructor that ignores both of its arguments.
 */
package selrolor.kultur.places;

import android.content.Context;
import android.widget.ListView;

public class NearbyPlacesManager {

	public interface PlacesManager {

	}

	public NearbyPlacesManager(Context context, ListView mapList) {

	}
}
