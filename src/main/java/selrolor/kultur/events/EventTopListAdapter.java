/*
 * Backs a ranked list of starred events, most starrings first. loadCursor turns the screen's
 * filters into a SQL selection, queries the events content provider and keeps the result in the
 * cursor field. setLoadedCursor must be called afterwards to hand that cursor to the
 * CursorAdapter, which then fills each row through setData. The static helpers build a distance
 * expression from the place's stored sine and cosine columns, so a range filter runs inside the
 * query.
 */
package selrolor.kultur.events;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import selrolor.kultur.datatables.PlaceEvents;
import selrolor.kultur.datatables.PlaceEventsExpanded;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.places.PlacesActivity;
import selrolor.kultur.visitgentofte.R;

public class EventTopListAdapter extends CursorAdapter {
	Context mContext;
	Location lastKnown;
	Cursor cursor;
	
	/**
	 * Fixed positions into the projection built in loadCursor. Reordering the projection, or
	 * inserting columns before place_longitude, shifts these so that setData reads the wrong
	 * columns.
	 */
	int idIndex = 0;
	int titleIndex = 1;
	int startIndex = 2;
	int endIndex = 3;
	int eventIdIndex = 4;
	int catIndex = 5;
	int priceIndex = 6;
	int timeIndex = 7;
	int priceTextIndex = 8;
	int starredIndex = 9;
	int starAmountIndex = 10;
	int latIndex = 11;
	int lonIndex = 12;
	
	public EventTopListAdapter(Context context) {
		super(context, null);	
		mContext = context;
		// Captured once; range filters use this fix until a new adapter is made.
		lastKnown = PlacesActivity.getBestLastKnown(mContext);
	}
	
	public void setLoadedCursor() {
		// Swaps in the cursor from the last loadCursor call; changeCursor also closes the previous
		// cursor.
		changeCursor(cursor);
	}

	public boolean loadCursor (final String filterString,
								final String age,
						   		final long cat,
						   		final long subCat,
							   	final int range,
							   	final int price,
						   		final boolean exclusionActive,
						   		final boolean exclusionWorship)	{

			String catSort = null;
			String rangeSort = null;
			String priceSort = null;
			String ageSort = null;
			
			// Category, range, price and age filters apply only when filterString is null. Any
			// non-null filterString, even an empty one, skips them all.
			if (filterString == null) {
				if (subCat != -1)
					catSort = "event_cat_id" + " = " + subCat;
				else if (cat != -1) {

					// With this flag set, the category is matched on cat_id directly and
					// PlaceEventsExpanded is queried. Otherwise cat expands to the id list of its
					// subcategories.
					if (CultureApplication.NOT_FROM_KULTUNAUT) {
						Log.i("DEBUG", "LOLSLLS1");
						catSort = "cat_id" + " = " + cat;
					}
					else {
						catSort = "event_cat_id" + " in " + EventsActivity.getSubCatsGroupString(mContext, cat);						
					}

				}
	
				if (range != -1) {
					// Keeps places whose cosine of angular distance is at least the threshold,
					// since a larger cosine means a closer place.
					rangeSort = buildDistanceQuery(lastKnown.getLatitude(), lastKnown.getLongitude()) + " >= " + EventsActivity.getDistanceVariable(range);
				}
				
				if (price != -1)
					priceSort = "event_price" + " <= " + price;
				
				if (age != null)
					ageSort = "event_type" + " like ?";
			}
			
			// With no main category, the exclusion flags replace any category filter, so a subCat
			// filter set above is dropped when an exclusion is on. With both flags set, two NOT in
			// lists are chained with AND.
			if (cat == -1) {

			Log.i("DEBUG", "LOLSLLS3");
			if (exclusionActive)
				catSort = "event_cat_id" + " NOT in " + EventsActivity.getExludedGroupString(mContext);
			if (exclusionActive && exclusionWorship)
				catSort += " AND " + "event_cat_id" + " NOT in " + EventsActivity.getExludedWorshipString(mContext);
			else if (!exclusionActive && exclusionWorship)
				catSort = "event_cat_id" + " NOT in " + EventsActivity.getExludedWorshipString(mContext);
			}

			String[] projection = new String[] {"_id",
				"event_title",
				"event_time_start",
				"event_time_end",
				"event_event_id",
				"event_cat_id",
				"event_price",
				"event_time_string",
				"event_price_text",
				"event_starred", 
				"event_starrings",
				"place_latitude",
				"place_longitude",
				"place_sin_lat_rad",
				"place_sin_lon_rad",
				"place_cos_lat_rad",
				"place_cos_lon_rad",
				"event_type"};

		String sortBy = "event_starrings" + " DESC";
		
		Time today = new Time();
		today.setToNow();
		int tdy = Time.getJulianDay(today.toMillis(false), today.gmtoff);
		today.setJulianDay(tdy);
		// Local midnight at the start of today, so events that began earlier today are still
		// listed.
		long todayMilis = today.toMillis(false);
		
		String timeSort = "event_time_start" + ">= " + todayMilis;
		String minStarsSort = " AND " + "event_starrings" + " > 0 ";
		
		// The first else below pairs with the inner flag check and the last else pairs with this
		// outer if, so null or empty text goes to the filter branch.
		if (filterString != null && !filterString.equals("")) 
			
			if (CultureApplication.NOT_FROM_KULTUNAUT) {
				Log.i("DEBUG", "LOLSLLS2");
				// Matches the text anywhere in the title through a bound LIKE argument, e.g.
				// "jazz" becomes "%jazz%". Only the category filter is combined with it.
				cursor = mContext.getContentResolver().query(
						new PlaceEventsExpanded().getContentUri(), 
						projection, 
						timeSort + minStarsSort + " AND " + "event_title" + " like ?"
						+ (catSort == null ? "" : " AND (" + catSort + ")"),
						new String[] {"%" + filterString + "%"}, 
						sortBy);
			}
			else {
			cursor = mContext.getContentResolver().query(
					new PlaceEvents().getContentUri(), 
					projection, 
					timeSort + minStarsSort + " AND " + "event_title" + " like ?"						
					+ (catSort == null ? "" : " AND (" + catSort + ")"),
					new String[] {"%" + filterString + "%"},
					sortBy);
			}
		else {
			Uri contentUri;
			if (CultureApplication.NOT_FROM_KULTUNAUT) {
				contentUri = new PlaceEventsExpanded().getContentUri();
			}
			else {
				contentUri = new PlaceEvents().getContentUri();
			}
			// The only placeholder in this selection is the one in ageSort
			String[] selectionArgs = ageSort == null ? null : new String[] {"%" + age + "%"};
			cursor = mContext.getContentResolver().query(
					contentUri, 
					projection, 

					timeSort + minStarsSort
					+ (catSort == null ? "" : " AND (" + catSort + ")")
					+ (ageSort == null ? "" : " AND (" + ageSort + ")") 
					+ (rangeSort == null ? "" : " AND (" + rangeSort + ")") 
					+ (priceSort == null ? "" : " AND (" + priceSort + ")"), 
					selectionArgs, 
					sortBy);
			}

		// Returns true whether or not any rows were found.
		return true;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		setData(view, cursor);
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.score_event_item_row, parent, false);
		
		setData(v, cursor);
		
        return v;
	}

	/**
	 * Builds the row's date text. A start with a real clock time gives "E dd MMM, kl. HH:mm". A
	 * midnight start with time text puts that text after the date. Otherwise only the date is
	 * shown. Day and month names follow the default locale.
	 */
	private void setData(View v, Cursor cursor) {
		String title = cursor.getString(this.titleIndex);
		String timeString = cursor.getString(this.timeIndex);
		long start = cursor.getLong(this.startIndex);
		double lat = cursor.getDouble(this.latIndex);
		double lon = cursor.getDouble(this.lonIndex);
		String fullTime;
		
		boolean validStartTime = false;
		Time aDay = new Time();
		aDay.set(start);
		int aJulianDay = Time.getJulianDay(aDay.toMillis(false), aDay.gmtoff);
		aDay.setJulianDay(aJulianDay);
		
		if (start != aDay.toMillis(false))
			validStartTime = true;
			
			if (validStartTime || (timeString != null && !timeString.equals(""))) {
				if (validStartTime) {
					SimpleDateFormat formatter2 = new SimpleDateFormat("E dd MMM");
					SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
					Date date = new Date();
					date.setTime(start);
					fullTime = formatter2.format(date) + ", kl. " + formatter.format(date);
				} else {
					SimpleDateFormat formatter2 = new SimpleDateFormat("E dd MMM, ");
					Date date = new Date();
					date.setTime(start);
					fullTime = formatter2.format(date) + timeString;
				}
			} else {
					SimpleDateFormat formatter2 = new SimpleDateFormat("E dd MMM");
					Date date = new Date();
					date.setTime(start);
					fullTime = formatter2.format(date);
				
			}		
		
		Location poi = new Location("");
		poi.setLatitude(lat);
		poi.setLongitude(lon);
		int votes = cursor.getInt(this.starAmountIndex);
		
		poi.distanceTo(lastKnown);
		
		TextView titleView = (TextView) v.findViewById(R.id.event_title);
		TextView enumView = (TextView) v.findViewById(R.id.event_enum);
		TextView voteView = (TextView) v.findViewById(R.id.event_mylist_count);
		TextView timeView = (TextView) v.findViewById(R.id.event_time);
		
		// The rank is the one-based cursor position, which follows the starrings DESC order.
		if (enumView != null) enumView.setText(cursor.getPosition() + 1 + "");
		if (titleView != null) titleView.setText(title);
		if (voteView != null) voteView.setText(votes + "");
		
		timeView.setText(fullTime);
	}
	
	// Cosine of the angular distance to the given point; convertPartialDistanceToKm turns it into km
	public static String buildDistanceQuery(double latitude, double longitude) {
	    // Expanding cos(lat)cos(placeLat)cos(lon - placeLon) + sin(lat)sin(placeLat) with cos(a-b)
	    // = cos a cos b + sin a sin b leaves only products of these four numbers and stored place
	    // columns. SQLite can then evaluate the expression without trig functions.
	    double coslat = Math.cos(deg2rad(latitude)); 
	    double sinlat = Math.sin(deg2rad(latitude));
	    double coslng = Math.cos(deg2rad(longitude));
	    double sinlng = Math.sin(deg2rad(longitude));
	    
	    	return "(" +
	        coslat + "*" + "place_cos_lat_rad" + "*" +
	        "(" + "place_cos_lon_rad" + "*" + coslng +
	        "+" + "place_sin_lon_rad" + "*" + sinlng + ")" +
	        "+" +
	        sinlat + "*" + "place_sin_lat_rad" + ")";
	}
	
	/**
	 * Takes the angle in radians and multiplies by 6371, the Earth's mean radius in km. For
	 * example, 1.0 gives 0 km and cos(0.01) gives about 63.7 km.
	 */
	public static double convertPartialDistanceToKm(double result) {
		return Math.acos(result) * 6371;
	}
	
	/**
	 * For example, 180 gives π and 90 gives about 1.5708.
	 */
	public static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}
	
}
