/*
 * A map overlay item for one place, the user's own position, or a cluster. It carries coordinates,
 * distance, favourite and pin flags, and rating data. setRatings turns five per-star counts into a
 * smoothed average score through calcScore, and the two comparators order items by that score or
 * by distance. getBitmap picks one of the shared static bitmaps per item.
 */
package selrolor.kultur.places;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Comparator;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;

public class NearbyPlaceItem extends OverlayItem {

	public long id;

	public double lat;
	public double lon;

	public String title;

	/**
	 * Distance in metres, as NearbyAdapter reads it when building its range headers.
	 */
	public int distance; // to place

	public boolean favorite = false;

	GeoPoint geoPoint;

	public static Paint mPaint;
	public ArrayList<NearbyPlaceItem> clusteredPlaces = new ArrayList<NearbyPlaceItem>();

	public boolean isMe = false;
	public int[] ratings = null; // null means no ratings available
	/**
	 * Stays -1 until setRatings runs, which places unrated items below any computed score, since
	 * non-negative counts always give a score from 1 to 5.
	 */
	public double score = -1;
	public int totalRatings = 0;

	public boolean pinned;

	// static default bitmap
	static Bitmap defaultBitmap, clusterBitmap, favoriteBitmap, myselfBitmap;

	public static class ScoreComparator implements Comparator<NearbyPlaceItem> {
		@Override
		public int compare(NearbyPlaceItem e1, NearbyPlaceItem e2) {
			// The arguments are swapped so that higher scores sort first.
			return Double.compare(e2.score, e1.score);
		}
	}

	public static class DistanceComparator implements Comparator<NearbyPlaceItem> {
		@Override
		public int compare(NearbyPlaceItem e1, NearbyPlaceItem e2) {
			return e1.distance - e2.distance;
		}
	}

	static final int SORT_DISTANCE = 1;
	static final int SORT_SCORE = 2;
	static int SORT_FACTOR = SORT_DISTANCE;

	/**
	 * Base constructor
	 * @param title
	 * @param id
	 * @param fav
	 * @param lat
	 * @param lon
	 * @param dist
	 * @param isMe
	 * @param pinned
	 */
	public NearbyPlaceItem(String title, long id, boolean fav, double lat, double lon, int dist, boolean isMe, boolean pinned) {
		// GeoPoint takes integer microdegrees, and the cast truncates, so a latitude of 55.7654321
		// becomes 55765432.
		super(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), title, "");

		this.title = title;
		this.id = id;
		this.distance = dist;
		this.lat = lat;
		this.lon = lon;
		this.favorite = fav;
		this.pinned = pinned;

		this.geoPoint = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));

		this.isMe = isMe;
	}

	/**
	 * ratings must hold at least five counts, one per star value from 1 to 5; a null or shorter
	 * array throws.
	 */
	public void setRatings(int[] ratings) {
		this.ratings = ratings;
		score = calcScore(ratings);
		// Counts only the real ratings, without the prior that calcScore adds.
		totalRatings = ratings[0] + ratings[1] + ratings[2] + ratings[3] + ratings[4];
	}

	public void unPin() {
		pinned = false;
	}
	
	public void pin() {
		pinned = true;
	}

	/**
	 * Marker for the pin in the map
	 */
	@Override
	public Drawable getMarker(int arg0) {

		return new BitmapDrawable(defaultBitmap);
	}

	public Bitmap getBitmap() {
		Bitmap bitmap;

		if (isMe) {
			bitmap = myselfBitmap;
		} else {
			// An id of -1 marks a cluster, but the own-position check above takes precedence,
			// matching isCluster.
			if (id == -1) {// indicates cluster
				bitmap = clusterBitmap;
			} else if (favorite) {
				bitmap = favoriteBitmap;
			} else {
				bitmap = defaultBitmap;
			}
		}
		return bitmap;
	}

	public void setMarker(Drawable drawable) {
		// NOT USED
	}

	public boolean isCluster() {
		return (id == -1) && !isMe;
	}

	/*
	 * Bayesian weighting of the ratings.
	 */
	static int[] defaultPrior = { 2, 2, 2, 2, 2 };

	/**
	 * Adds two to every star count, then returns the weighted mean star value. With no ratings the
	 * counts are 2,2,2,2,2, so n is 10 and the weighted sum 2+4+6+8+10 is 30, giving 3.0. Eight
	 * five-star ratings give 70/18, about 3.89.
	 */
	public static double calcScore(int[] ratings) {

		// Add prior to current ratings
		ArrayList<Integer> posterior = new ArrayList<Integer>();
		posterior.add(defaultPrior[0] + ratings[0]);
		posterior.add(defaultPrior[1] + ratings[1]);
		posterior.add(defaultPrior[2] + ratings[2]);
		posterior.add(defaultPrior[3] + ratings[3]);
		posterior.add(defaultPrior[4] + ratings[4]);

		// Get number of ratings
		SumAccumulator totalNumber = new SumAccumulator();
		CollectionUtils.forAllDo(posterior, totalNumber);
		double n = totalNumber.getSum();

		// Each count is multiplied by its star value, so the second sum is the total number of
		// stars given.
		posterior.set(0, posterior.get(0) * 1);
		posterior.set(1, posterior.get(1) * 2);
		posterior.set(2, posterior.get(2) * 3);
		posterior.set(3, posterior.get(3) * 4);
		posterior.set(4, posterior.get(4) * 5);

		// Adjusted sum of ratings
		totalNumber.reset();
		CollectionUtils.forAllDo(posterior, totalNumber);
		double ratingSum = totalNumber.getSum();

		return ratingSum / n;
	}

	private static class SumAccumulator implements Closure {
		private int sum;

		public void execute(Object arg0) {
			sum += (Integer) arg0;
		}

		public int getSum() {
			return sum;
		}

		public void reset() {
			sum = 0;
		}
	}

}
