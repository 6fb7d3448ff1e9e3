/*
 * Shows events that start between now and the midnight that ends today, ordered by start time. The
 * constructor does all the work up front: it builds a selection from the same kinds of filters as
 * the top list, copies the cursor into UpcomingItem objects, closes it and reorders the list.
 * Changing the filters therefore needs a new adapter. getView binds each item to a recycled row
 * through a ViewHolder and shows the start time only on the first item of each time slot.
 */
package selrolor.kultur.events;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.location.Location;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import selrolor.kultur.datatables.PlaceEvents;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.places.PlacesActivity;
import selrolor.kultur.visitgentofte.R;

public class EventUpcomingAdapter extends BaseAdapter {
	Context mContext;
	LayoutInflater inflater;
	ArrayList<UpcomingItem> items = new ArrayList<UpcomingItem>();
	Location lastKnown;
	/**
	 * Holds the moment of construction, not midnight; the reordering and getView compare item
	 * start times against it.
	 */
	Time today;
	int greyColor;
	
	public EventUpcomingAdapter(Context context,
						   		final String filterString,
						   		final long cat,
						   		final long subCat,
								final String age,
							   	final int range,
							   	final int price,
						   		final boolean exclusionActive,
						   		final boolean exclusionWorship) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		lastKnown = PlacesActivity.getBestLastKnown(mContext);
		today = new Time();
		today.setToNow();
		int tdy = Time.getJulianDay(System.currentTimeMillis(), today.gmtoff);
		today.setToNow();
		Time tomorrow = new Time();
		// Adding one to today's Julian day and setting it on tomorrow gives the local midnight
		// that begins the next day, which is the inclusive upper bound of the query.
		tdy += 1;
		tomorrow.setJulianDay(tdy);
		// The lower bound is the time of construction, so events that started earlier today are
		// left out.
		String timeSort = "event_time_start" + " >= " + today.toMillis(false)
			+ " AND " + "event_time_start" + " <= " + tomorrow.toMillis(false);

		
		
			String catSort = null;
			String rangeSort = null;
			String priceSort = null;
			String ageSort = null;
			
			// As in the top list, a non-null filterString skips the category, range, price and age
			// filters, and a non-empty one adds a title match.
			if (filterString == null) {
				if (subCat != -1)
					catSort = "event_cat_id" + " = " + subCat;
				else if (cat != -1) {
					if (CultureApplication.NOT_FROM_KULTUNAUT)
						catSort = "event_cat_id" + " = " + cat;
					else
						catSort = "event_cat_id" + " in " + EventsActivity.getSubCatsGroupString(mContext, cat);						
				}

	
				if (range != -1)
					rangeSort = EventTopListAdapter.buildDistanceQuery(lastKnown.getLatitude(), lastKnown.getLongitude()) + " >= " + EventsActivity.getDistanceVariable(range);
				
				if (price != -1)
					priceSort = "event_price" + " <= " + price;
				
				if (age != null)
					ageSort = "event_type" + " like ?";

			
			}

			// Without a main category, the exclusion flags override any category filter; with both
			// set, the two NOT in lists are joined by AND.
			if (cat == -1) {
			if (exclusionActive)
				catSort = "event_cat_id" + " NOT in " + EventsActivity.getExludedGroupString(mContext);
			if (exclusionActive && exclusionWorship)
				catSort += " AND " + "event_cat_id" + " NOT in " + EventsActivity.getExludedWorshipString(mContext);
			else if (!exclusionActive && exclusionWorship)
				catSort = "event_cat_id" + " NOT in " + EventsActivity.getExludedWorshipString(mContext);
			}			
		
		

		String[] projection = new String[] {"_id",
				
				"event_event_id",
				"event_time_start", 
				"event_time_string", 
				"event_title",
				"event_text", 
				"event_price",
				"event_price_text",
				"event_starred",
				"event_starrings",
				"event_cat_id",
				"place_title",
				"place_latitude",
				"place_longitude",
				"place_sin_lat_rad",
				"place_sin_lon_rad",
				"place_cos_lat_rad",
				"place_cos_lon_rad",
				"event_type",
				"read_or_unread"};
		
		Cursor cursor;
		
		// Both queries read PlaceEvents sorted by event_time_start ascending, which the showTime
		// logic below relies on.
		if (filterString != null && !filterString.equals("")) 
			cursor = mContext.getContentResolver().query(
					new PlaceEvents().getContentUri(), 
					projection, 
					timeSort + " AND " + "event_title" + " like ?"
						+ (catSort == null ? "" : " AND (" + catSort + ")"), 
					new String[] {"%" + filterString + "%"}, 
					"event_time_start");
		else
			cursor = mContext.getContentResolver().query(
					new PlaceEvents().getContentUri(), 
					projection, 
					timeSort 
					+ (catSort == null ? "" : " AND (" + catSort + ")")
					+ (ageSort == null ? "" : " AND (" + ageSort + ")")
					+ (rangeSort == null ? "" : " AND (" + rangeSort + ")") 
					+ (priceSort == null ? "" : " AND (" + priceSort + ")"), 
					ageSort == null ? null : new String[] {"%" + age + "%"}, 
					"event_time_start");
		
		if (cursor.moveToFirst()) {
			// Columns are looked up by name, so the projection order here can change freely,
			// unlike the fixed indices of the top list adapter.
			int idIndex = cursor.getColumnIndex("_id");
			int titleIndex = cursor.getColumnIndex("event_title");
			int textIndex = cursor.getColumnIndex("event_text");
			int startTimeIndex = cursor.getColumnIndex("event_time_start");
			int priceIndex = cursor.getColumnIndex("event_price");
			int priceTextIndex = cursor.getColumnIndex("event_price_text");
			int placeTitleIndex = cursor.getColumnIndex("place_title");
			int eventsReadIndex = cursor.getColumnIndex("read_or_unread");
			System.out.println("Read index: " + eventsReadIndex);
		
			// Start time of the last item that showed its time; starting at zero means the first
			// row always shows its time.
			long indexTime = 0;
			
			do {
				UpcomingItem upcoming = new UpcomingItem();
				
				upcoming.title = cursor.getString(titleIndex);
				upcoming.text = cursor.getString(textIndex);
				upcoming.id = cursor.getLong(idIndex);
				// A read_or_unread value of 0 marks the event as unread, which getView shows with
				// the unread title colour.
				upcoming.unread = cursor.getInt(eventsReadIndex) == 0;
				
				// A price above 0 gives e.g. 50 → "50 kr". A price of -1 means a text price, shown
				// when non-empty and "?" otherwise. Zero and any other value show the gratis
				// string.
				int itemPrice = cursor.getInt(priceIndex);
				if (itemPrice > 0)
					upcoming.price = itemPrice + " kr";
				else if (itemPrice == -1) {
					String itemPriceString = cursor.getString(priceTextIndex);
					if (itemPriceString != null && !itemPriceString.equals(""))
						upcoming.price = itemPriceString;
					else
						upcoming.price = "?";
				} else
					upcoming.price = context.getString(R.string.gratis);
				
				long eventTime = cursor.getLong(startTimeIndex); 
				upcoming.startTime = eventTime;
				
				Log.i("DEBUG", "eventTime: " + eventTime + " indexTime: " + indexTime);
				
				// Only the first event of each start time shows its time
				if (eventTime > indexTime) {
					// Because rows arrive sorted, starts of 18:00, 18:00 and 19:00 give showTime
					// true, false, true.
					indexTime = eventTime;
					upcoming.showTime = true;
				} else if (indexTime == eventTime) upcoming.showTime = false;
				
				upcoming.place = cursor.getString(placeTitleIndex);
				items.add(upcoming);
					
			} while (cursor.moveToNext());
		}

		cursor.close();
		
		// Items at the front whose start equals the stored today time are moved to the end. The
		// loop stops at the first item it checks that has any other start.
		for (int j = 0; j <= items.size()-1; j++) {
			if (items.get(j).startTime == today.toMillis(false)) {
				UpcomingItem removed = items.remove(j);
				items.add(removed);
			} else break;
		}
		
		
		// Cached once for tinting the time arrow in getView.
		greyColor = mContext.getResources().getColor(R.drawable.grey_selection);
		
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the event's database _id, so the list reports that as the item id.
		return items.get(position).id;
	}

@Override
public View getView(int position, View convertView, ViewGroup parent) {
	ViewHolder holder;
	UpcomingItem item = (UpcomingItem) getItem(position);
	
	// Rows are recycled. A new row is inflated and its views are cached in a ViewHolder stored as
	// the tag; a reused row reads that holder back.
	if (convertView == null) {
		convertView = inflater.inflate(R.layout.event_upcoming_item, parent, false);
		holder = new ViewHolder();
		holder.title = (TextView) convertView.findViewById(R.id.event_title);
		holder.place = (TextView) convertView.findViewById(R.id.event_place);
		holder.time = (TextView) convertView.findViewById(R.id.upcoming_event_time);
		holder.price = (TextView) convertView.findViewById(R.id.event_price_text);
		holder.timeArrow = (ImageView) convertView.findViewById(R.id.upcoming_event_timearrow);
		convertView.setTag(holder);
	} else {
		holder = (ViewHolder) convertView.getTag();
	}
	
	if (item != null) {
		
				// Hides the price text and its icon for builds where events carry no price.
				if (CultureApplication.NO_PRICE_FOR_EVENTS) {
					holder.price.setVisibility(View.GONE);
					ImageView appPriceIcon = (ImageView) convertView.findViewById(R.id.event_price_image);
					appPriceIcon.setVisibility(View.GONE);
				}
				
		holder.title.setText(item.title);
		holder.price.setText(item.price);
		holder.place.setText(item.place);
		
		if (item.unread) {
			holder.title.setTextColor(mContext.getResources().getColor(R.drawable.invitation_unread_text_color));
		} else {
			holder.title.setTextColor(mContext.getResources().getColor(R.drawable.invitation_read_text_color));
		}
		
		// A start equal to the stored today time is labelled "Andre" instead of a clock time. Any
		// other start shows as e.g. "19.30".
		if (item.showTime){
			holder.timeArrow.setVisibility(View.VISIBLE);
			holder.timeArrow.setColorFilter(greyColor, PorterDuff.Mode.SRC_IN);
			
			if (item.startTime == today.toMillis(false)) {
				holder.time.setText("Andre");
			}
			else {
				SimpleDateFormat formatter = new SimpleDateFormat("HH.mm");
				Date date = new Date();
				date.setTime(item.startTime);
				
				holder.time.setText(formatter.format(date));
				holder.time.setVisibility(View.VISIBLE);
			}
		} else {
			// Rows that repeat the previous start time hide the arrow and time, so a slot's events
			// appear grouped under one heading.
			holder.timeArrow.setVisibility(View.GONE);
			holder.time.setText("");
			holder.time.setVisibility(View.GONE);
		}
	}
	
	return convertView;
}
	
	private class ViewHolder {
		TextView title;
		TextView price;
		TextView place;
		TextView time;
		
		ImageView timeArrow;
	}
	
	/**
	 * One event row copied out of the cursor, so the cursor can be closed in the constructor.
	 */
	private class UpcomingItem {
		String text;
		long id;
		String price;
		String title;
		String place;
		long startTime;
		boolean showTime = false;
		boolean unread;
	}

}
