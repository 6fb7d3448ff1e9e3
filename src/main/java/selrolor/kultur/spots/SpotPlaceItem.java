/*
 * Represents a map marker for a spot, for the user's own position, or for a cluster of spots. A
 * cluster is marked by id -1 and holds its members in clusteredPlaces. Marker images come from
 * static bitmaps shared by all items, so they must be assigned before markers are drawn. Two
 * comparators order items by distance ascending or by score descending. SORT_FACTOR holds which
 * order applies and defaults to distance.
 */
package selrolor.kultur.spots;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Comparator;

public class SpotPlaceItem extends OverlayItem {

	String title;
	long id;
	int distance;
	double lon;
	double lat;
	boolean pinned;
	GeoPoint geoPoint;
	public ArrayList<SpotPlaceItem> clusteredPlaces = new ArrayList<SpotPlaceItem>();
	boolean isMe = false;
	int[] ratings = null;
	double score = -1;
	static Bitmap defaultBitmap;
	static Bitmap myselfBitmap;
	static Bitmap clusterBitmap;
	static Bitmap favoriteBitmap;

	public static Paint mPaint;
	final static int SORT_DISTANCE = 1;
	final static int SORT_SCORE = 2;

	static int SORT_FACTOR = SORT_DISTANCE;

	public SpotPlaceItem(String title, long id, double lat, double lon, int distance, boolean isMe, boolean pinned) {
		// Degrees are scaled to the integer microdegrees GeoPoint expects and truncated, so
		// latitude 55.7512345 becomes 55751234.
		super(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), title, "");
		this.title = title;
		this.id = id;
		this.distance = distance;
		this.lat = lat;
		this.lon = lon;
		this.pinned = pinned;
		geoPoint = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
		this.isMe = isMe;
	}

	public void unPin() {
		pinned = false;
	}

	public void pin() {
		pinned = true;
	}

	@Override
	public Drawable getMarker(int stateBitset) {

		return new BitmapDrawable(defaultBitmap);
	}

	public Bitmap getBitmap() {
		// The isMe check comes first, so a user item with id -1 still gets myselfBitmap. This
		// matches isCluster, which also excludes it.
		return isMe ? myselfBitmap : id == -1 ? clusterBitmap : defaultBitmap;
	}

	@Override
	public void setMarker(Drawable marker) {

	}

	public boolean isCluster() {
		return id == -1 && !isMe;
	}

	static class DistanceComparator implements Comparator<SpotPlaceItem> {
		@Override
		public int compare(SpotPlaceItem item1, SpotPlaceItem item2) {
			return (item1.distance - item2.distance);
		}
	}

	static class ScoreComparator implements Comparator<SpotPlaceItem> {
		@Override
		public int compare(SpotPlaceItem item1, SpotPlaceItem item2) {
			return Double.compare(item2.score, item1.score);
		}
	}
}
