/*
 * Builds and displays one week's event list, read from a content provider. loadCursor runs two
 * queries with the same filters. The first finds events that start inside the week. The second
 * finds long events that span the whole week. The results become one list of header, week-event
 * and long-event items. getView shows one of three sub-views of a single layout for each item. The
 * list ends with the listener being told whether any event was found.
 */
package selrolor.kultur.events;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import selrolor.kultur.datatables.PlaceEvents;
import selrolor.kultur.datatables.PlaceEventsExpanded;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.places.PlacesActivity;
import selrolor.kultur.ui.DateView;
import selrolor.kultur.ui.VerticalTextView;
import selrolor.kultur.visitgentofte.R;

public class LongEventsWeekAdapter extends BaseAdapter{
	
	Context mContext;
	LayoutInflater inflater;
	/**
	 * Column positions follow the projection order; 16 and 17 skip the place columns 9–14 and
	 * event_type at 15, so reordering the projection means updating these.
	 */
	int idIndex = 0;
	int titleIndex = 1;
	int startIndex = 2;
	int endIndex = 3;
	int eventIdIndex = 4;
	int catIndex= 5;
	int priceIndex =6;
	int timeIndex = 7;
	int priceTextIndex = 8;
	int starredIndex = 16;
	int unreadIndex =17;
	
	
	/**
	 * Index the second header receives when added, recorded before empty-section headers are
	 * removed; getItemId uses it as the header id.
	 */
	int longEventsHeaderPos = 0;
		
	/**
	 * When true, both queries are limited to starred events.
	 */
	boolean myList = false;
	
	/**
	 * Mixed list in display order: header, week events, header, long events, with a header dropped
	 * when its section is empty.
	 */
	ArrayList<Object> events = new ArrayList<Object>();
	
	/**
	 * Read once at construction; only the distance filter uses it.
	 */
	Location lastKnown;

	NoEventsInWeekListener noEventsListener;
	
	public LongEventsWeekAdapter(Context context, boolean myList) {
		super();
		mContext = context;
		lastKnown = PlacesActivity.getBestLastKnown(mContext);
		inflater = LayoutInflater.from(context);
		this.myList = myList;
	}

	/**
	 * A value of -1 for cat, subCat, range or price means that filter is not applied, and so does
	 * a null age; a null or empty filterString means browsing rather than title search.
	 */
	public void loadCursor(String filterString, long cat, long subCat,
			String age, int range, int price, long start, long end, NoEventsInWeekListener listener, boolean exclusionActive, boolean exclusionWorship) {
		constructList(filterString, cat, subCat, age, range, price, start, end, listener, exclusionActive, exclusionWorship);
	}

	private void constructList(String filterString, long cat, long subCat,
			String age, int range, int price, long start, long end, NoEventsInWeekListener listener, boolean exclusionActive, boolean exclusionWorship) {
		Cursor events;
		noEventsListener = listener;
		String[] projection = new String[]{
			    "_id",
			    "event_title",
				"event_time_start",
				"event_time_end",
				"event_event_id",
				"event_cat_id",
				"event_price",
				"event_time_string",
				"event_price_text",
				
				"place_latitude",
				"place_longitude",
				"place_sin_lat_rad",
				"place_sin_lon_rad",
				"place_cos_lat_rad",
				"place_cos_lon_rad",
				
				"event_type",
				"event_starred",
				"read_or_unread"
			};
		// the expanded table keeps the category in its own column
		if(CultureApplication.NOT_FROM_KULTUNAUT && cat != -1)
			projection[5] = "cat_id";

		String sortBy = "event_time_start";
		// Keeps events whose start lies inside [start, end], both ends inclusive.
		String timeSort = "event_time_start>= " + start + " AND event_time_start <= " + end;
		String catSort = null;
		String rangeSort = null;
		String priceSort = null;
		String ageSort = null;
		
		// Age, distance, price and subcategory filters apply only when browsing; a title search
		// keeps only the category, exclusion and starred clauses.
		if(filterString == null || filterString.equals("")){
			// A subcategory takes precedence over its parent category.
			if (subCat != -1)
				catSort = "event_cat_id = " + subCat;
			else if(cat != -1){
				// The expanded table stores the parent category directly; otherwise the parent
				// becomes an IN list of its subcategory ids.
				if(CultureApplication.NOT_FROM_KULTUNAUT)
					catSort = "cat_id = " + cat;
				else
					catSort = "event_cat_id in " + EventsActivity.getSubCatsGroupString(mContext, cat);
			}
			
			if(range != -1)
				rangeSort = EventTopListAdapter.buildDistanceQuery(lastKnown.getLatitude(), lastKnown.getLongitude()) + " >= " + EventsActivity.getDistanceVariable(range);
			// Upper price bound, for example price 100 keeps events costing up to 100, and also
			// events priced -1 since -1 <= 100.
			if(price != -1)
				priceSort = "event_price <= " + price;
			if(age != null){
				// A two-word age gets one LIKE placeholder per word, for example "a b" gives two.
				// Any other word count gets a single placeholder. The words are bound through the
				// args split further down, each matched anywhere in event_type, as the tile counts do.
				int len = age.split(" ").length;
				if(len == 2)
					ageSort = "event_type like '%' || ? || '%' OR event_type like '%' || ? || '%' ";
				else
					ageSort = "event_type like '%' || ? || '%' ";
			}
		}
		
		// With no category chosen, the exclusion lists replace any category clause set above.
		if(cat == -1){
			if(exclusionActive)
				catSort = "event_cat_id NOT in " + EventsActivity.getExludedGroupString(mContext);
			// With both exclusions on, the two NOT IN clauses are joined with AND.
			if(exclusionActive && exclusionWorship){
				catSort += " AND ";
				catSort += "event_cat_id NOT in " + EventsActivity.getExludedWorshipString(mContext);
			}
			else if(!exclusionActive && exclusionWorship){
				catSort = "event_cat_id NOT in " + EventsActivity.getExludedWorshipString(mContext);
			}
		}
		
		String starredSort = null;
		if(myList){
			starredSort = "event_starred == 1";
		}
		
		// this is a search request..
		if(filterString != null && !filterString.equals("")){
			if(CultureApplication.NOT_FROM_KULTUNAUT){
				// A search uses the expanded table whenever NOT_FROM_KULTUNAUT is set, while
				// browsing uses it only when a category is given.
				events = mContext.getContentResolver().query(new PlaceEventsExpanded().getContentUri(), projection, timeSort + " AND event_title like ?" +
						(catSort == null ? "" : " AND (" + catSort + ")") + (starredSort == null ? "" : " AND (" + starredSort + ")"), new String[]{"%" + filterString + "%"}, sortBy);
			}
			else{
				events = mContext.getContentResolver().query(new PlaceEvents().getContentUri(), projection, timeSort + " AND event_title like ?" +
						(catSort == null ? "" : " AND (" + catSort + ")") + (starredSort == null ? "" : " AND (" + starredSort + ")"), new String[]{"%" + filterString + "%"}, sortBy);
			}
		}
		else{
			String[] args = null;
			if(age != null){
				// Each whitespace-separated word fills one LIKE placeholder in ageSort.
				args = age.split("\\s");
			}
			
			// The expanded table is chosen under the same condition that swapped column 5 to
			// cat_id, so the projection matches the table.
			if(CultureApplication.NOT_FROM_KULTUNAUT && cat != -1){
				events = mContext.getContentResolver().query(new PlaceEventsExpanded().getContentUri(), projection, timeSort + (catSort == null ? "" : " AND (" + catSort + ")") + 
						(ageSort == null ? "" : " AND (" + ageSort + ")") + (rangeSort == null ? "" : " AND (" + rangeSort + ")") + (priceSort == null ? "" : " AND (" + priceSort + ")") + (starredSort == null ? "" : " AND (" + starredSort + ")"), args, sortBy);
			}
			else{
				events = mContext.getContentResolver().query(new PlaceEvents().getContentUri(), projection, timeSort + (catSort == null ? "" : " AND (" + catSort + ")") + 
						(ageSort == null ? "" : " AND (" + ageSort + ")") + (rangeSort == null ? "" : " AND (" + rangeSort + ")") + (priceSort == null ? "" : " AND (" + priceSort + ")") + (starredSort == null ? "" : " AND (" + starredSort + ")"), args, sortBy);
			}
		}
		
		
		// Added before any rows so that this header sits at index 0, which the removal logic below
		// relies on.
		this.events.add(new HeaderItem(mContext.getString(R.string.go_to_long_events)));
		
		while(events.moveToNext()){
			EventItem item = new EventItem();
			item.id = events.getLong(idIndex);
			item.title = events.getString(titleIndex);
			item.start = events.getLong(startIndex);
			item.end = events.getLong(endIndex);
			item.timeString = events.getString(timeIndex);
			item.eventId = events.getInt(this.eventIdIndex);
			item.category = events.getInt(catIndex);
			item.price = events.getInt(priceIndex);
			item.priceText = events.getString(priceTextIndex);
			// A value of 0 in read_or_unread means the event is unread.
			item.unread =  events.getInt(unreadIndex) == 0 ? true : false;
			// A null starred column counts as not starred.
			item.starred = events.isNull(starredIndex) ? false : events.getInt(starredIndex) != 0;
			this.events.add(item);
		}
		// The count is read before closing the cursor, because the header removal below still
		// needs it.
		int eventsCount = events.getCount();
		events.close();
		
		// Equals the index where the second header lands, for example 3 week events give 4.
		longEventsHeaderPos = this.events.size();
		
		// Long events start at or before the week start and end at or after the week end. An event
		// running from a day before start to a day after end matches; one ending before end does
		// not.
		timeSort = "event_time_end>=" + end + " AND event_time_start <= " + start;
		Cursor longEvents;
		// Same table choice and filter clauses as the first query, with only the time clause
		// changed.
		if(filterString != null && !filterString.equals("")){
			if(CultureApplication.NOT_FROM_KULTUNAUT){
				
				longEvents = mContext.getContentResolver().query(new PlaceEventsExpanded().getContentUri(), projection, timeSort + " AND event_title like ?" +
						(catSort == null ? "" : " AND (" + catSort + ")") + (starredSort == null ? "" : " AND (" + starredSort + ")"), new String[]{"%" + filterString + "%"}, sortBy);
			}
			else{
				longEvents = mContext.getContentResolver().query(new PlaceEvents().getContentUri(), projection, timeSort + " AND event_title like ?" +
						(catSort == null ? "" : " AND (" + catSort + ")") + (starredSort == null ? "" : " AND (" + starredSort + ")"), new String[]{"%" + filterString + "%"}, sortBy);
			}
		}
		else{
			String[] args = null;
			if(age != null){
				args = age.split("\\s");
			}
			
			if(CultureApplication.NOT_FROM_KULTUNAUT && cat != -1){
				longEvents = mContext.getContentResolver().query(new PlaceEventsExpanded().getContentUri(), projection, timeSort + (catSort == null ? "" : " AND (" + catSort + ")") + 
						(ageSort == null ? "" : " AND (" + ageSort + ")") + (rangeSort == null ? "" : " AND (" + rangeSort + ")") + (priceSort == null ? "" : " AND (" + priceSort + ")") + (starredSort == null ? "" : " AND (" + starredSort + ")"), args, sortBy);
			}
			else{
				longEvents = mContext.getContentResolver().query(new PlaceEvents().getContentUri(), projection, timeSort + (catSort == null ? "" : " AND (" + catSort + ")") + 
						(ageSort == null ? "" : " AND (" + ageSort + ")") + (rangeSort == null ? "" : " AND (" + rangeSort + ")") + (priceSort == null ? "" : " AND (" + priceSort + ")") + (starredSort == null ? "" : " AND (" + starredSort + ")"), args, sortBy);
			}
		}
		
		this.events.add(new HeaderItem(mContext.getString(R.string.long_events)));
		while(longEvents.moveToNext()){
			LongEventItem item = new LongEventItem();
			item.id = longEvents.getLong(idIndex);
			item.title = longEvents.getString(titleIndex);
			item.start = longEvents.getLong(startIndex);
			item.end = longEvents.getLong(endIndex);
			item.timeString = longEvents.getString(timeIndex);
			item.eventId = longEvents.getInt(this.eventIdIndex);
			item.category = longEvents.getInt(catIndex);
			item.price = longEvents.getInt(priceIndex);
			item.priceText = longEvents.getString(priceTextIndex);
			item.unread =  longEvents.getInt(unreadIndex) == 0 ? true : false;
			item.starred = longEvents.isNull(starredIndex) ? false : longEvents.getInt(starredIndex) != 0;
			this.events.add(item);
		}
		Log.i("DEBUG", "event size: " + this.events.size());
		// With no long events, the list is [header, events…, header], so index 0 and the last
		// element are the two headers. With no week events, only the first header goes. When both
		// are empty, both headers go and the list becomes empty.
		if(longEvents.getCount() == 0){
			this.events.remove(0);
			this.events.remove(this.events.size()-1);// remove the second headerItem
		}else if(eventsCount == 0){
			this.events.remove(0);
		}
		longEvents.close();
		
		// After the removals above, a header never remains without rows, so true here means at
		// least one query returned an event.
		if(this.events.size() > 0)
			listener.noEventsThisWeek(true);
		else
			listener.noEventsThisWeek(false);

	}
	
	
	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int pos) {
		return events.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// All headers share one id, the negative of longEventsHeaderPos, for example -4 after
		// three week events.
		if(events.get(pos) instanceof HeaderItem)
			return -longEventsHeaderPos;
		
		else if(events.get(pos) instanceof EventItem)
			return ((EventItem) events.get(pos)).id;
		else if(events.get(pos) instanceof LongEventItem)
			return ((LongEventItem) events.get(pos)).id;
		else
			return -2;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent){
		Object item = getItem(position);
		final ViewHolder holder;
		// The layout is inflated once per recycled view, and its sub-view lookups are cached in a
		// ViewHolder stored as the tag.
		if(v == null){
			v = View.inflate(mContext, R.layout.event_week_item_long_events, null);
			holder = new ViewHolder();
			holder.headerView = v.findViewById(R.id.header_view);
			holder.eventView = v.findViewById(R.id.event_view);
			holder.longEventView = v.findViewById(R.id.long_event_view);
			// its an event
			holder.title = (TextView) v.findViewById(R.id.event_title);
			holder.date = (DateView) v.findViewById(R.id.event_dateview);
			holder.price = (TextView) v.findViewById(R.id.event_price_text);
			holder.category = (TextView) v.findViewById(R.id.event_cat_text);
			holder.time = (TextView) v.findViewById(R.id.event_time_text);
			
			holder.priceImage = (ImageView) v.findViewById(R.id.event_price_image);
			holder.starred = (ImageView) v.findViewById(R.id.starred_symbol);
			
			//its a header or a longEvent
			holder.headerTitle = (TextView) v.findViewById(R.id.header_title);
			holder.LEdate = (TextView) v.findViewById(R.id.long_event_date_text);
			holder.LEtitle = (TextView) v.findViewById(R.id.long_event_title);
			holder.LEprice = (TextView) v.findViewById(R.id.long_event_price_text);
			holder.LEcategory = (TextView) v.findViewById(R.id.long_event_cat_text);
			holder.LEtime = (TextView) v.findViewById(R.id.long_event_time_text);
			
			holder.LEpriceImage = (ImageView) v.findViewById(R.id.long_event_price_image);
			holder.LEstarred = (ImageView) v.findViewById(R.id.long_starred_symbol);
			
			v.setTag(holder);
		}else{
			holder = (ViewHolder) v.getTag();
		}
		
		if(item != null){
			
			if(item instanceof EventItem){
				holder.headerView.setVisibility(View.GONE);
				holder.eventView.setVisibility(View.VISIBLE);
				holder.longEventView.setVisibility(View.GONE);
				EventItem nItem = (EventItem) item;
				
				// The Calendar turns the start millis into a day of month and a weekday for the
				// DateView.
				Calendar cal = Calendar.getInstance();
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				cal.setTimeInMillis(nItem.start);
								
				holder.title.setText(nItem.title);
				holder.date.setText(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), mContext);
				String timeString = EventHelper.getTimeString(nItem.start, nItem.timeString);
				holder.time.setText(timeString);
				// Only the visibility is changed here; the price text is still set below.
				if(CultureApplication.NO_PRICE_FOR_EVENTS){
					holder.price.setVisibility(View.GONE);
					holder.price.setVisibility(View.GONE);
				}
				if(nItem.unread)
					holder.title.setTextColor(mContext.getResources().getColor(R.drawable.invitation_unread_text_color));
				else
					holder.title.setTextColor(mContext.getResources().getColor(R.drawable.invitation_read_text_color));
				
				// A positive price is shown in kr. Exactly -1 shows priceText, or "?" when that is
				// empty. Zero and any other value show the free-of-charge string.
				if(nItem.price > 0)
					holder.price.setText(nItem.price + " kr");
				else if(nItem.price == -1){
					if(nItem.priceText == null || nItem.priceText.equals(""))
						holder.price.setText("?");
					else 
						holder.price.setText(nItem.priceText);
				}
				else
					holder.price.setText(R.string.gratis);
					
				holder.category.setText(EventsActivity.getEventCategory(mContext, nItem.category));

				if(nItem.starred)
					holder.starred.setVisibility(View.VISIBLE);
				else
					holder.starred.setVisibility(View.GONE);
			}
			else if(item instanceof LongEventItem){
				holder.headerView.setVisibility(View.GONE);
				holder.eventView.setVisibility(View.GONE);
				holder.longEventView.setVisibility(View.VISIBLE);
				
				LongEventItem lItem = (LongEventItem) item;
				
				Calendar cal = Calendar.getInstance();
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				cal.setTimeInMillis(lItem.start);
								
				holder.LEtitle.setText(lItem.title);
				String month = WeekAdapter.getMonthStringLowerCase(cal, mContext);
				// Built as day, lowercase month name and year; the end date below uses the same
				// format, joined with " - ".
				String startDate = "" + cal.get(Calendar.DAY_OF_MONTH) + " " + month + " " + cal.get(Calendar.YEAR);

				// The same Calendar is reused for the end time, so the month string must be
				// fetched again.
				cal.setTimeInMillis(lItem.end);
				month = WeekAdapter.getMonthStringLowerCase(cal, mContext);
				String endDate = "" + cal.get(Calendar.DAY_OF_MONTH) + " " + month + " " + cal.get(Calendar.YEAR);
				
				holder.LEdate.setText(startDate + " - " + endDate);
				String timeString = EventHelper.getTimeString(lItem.start, lItem.timeString);
				holder.LEtime.setText(timeString);
				
				
				if(CultureApplication.NO_PRICE_FOR_EVENTS){
					holder.LEprice.setVisibility(View.GONE);
					holder.LEprice.setVisibility(View.GONE);
				}
				if(lItem.unread)
					holder.LEtitle.setTextColor(mContext.getResources().getColor(R.drawable.invitation_unread_text_color));
				else
					holder.LEtitle.setTextColor(mContext.getResources().getColor(R.drawable.invitation_read_text_color));
				
				if(lItem.price > 0)
					holder.LEprice.setText(lItem.price + " kr");
				else if(lItem.price == -1){
					if(lItem.priceText == null || lItem.priceText.equals(""))
						holder.LEprice.setText("?");
					else 
						holder.LEprice.setText(lItem.priceText);
				}
				else
					holder.LEprice.setText(R.string.gratis);
					
				// The category id is turned into display text the same way as for week events.
				holder.LEcategory.setText(EventsActivity.getEventCategory(mContext, lItem.category));

				if(lItem.starred)
					holder.LEstarred.setVisibility(View.VISIBLE);
				else
					holder.LEstarred.setVisibility(View.GONE);
			}
			else{
				//it's a header item, only title is set
				holder.headerView.setVisibility(View.VISIBLE);
				// Headers carry only a title, so both event sub-views are hidden.
				holder.eventView.setVisibility(View.GONE);
				holder.longEventView.setVisibility(View.GONE);
				HeaderItem hItem = (HeaderItem) item;
				holder.headerTitle.setText(hItem.headerText);
			}
		}
		return v;
	}
	
	/**
	 * Holds lookups for all three sub-views, since each row contains all of them and only
	 * visibility changes.
	 */
	private class ViewHolder{
		//headerview
		View headerView, eventView, longEventView;
		TextView headerTitle;
		
		//events view
		DateView date;
		VerticalTextView month;
		TextView title;
		TextView price;
		TextView time;
		TextView category;
		ImageView priceImage, starred;
		
		//longEvents view
		TextView LEdate;
		TextView LEtime;
		TextView LEtitle;
		TextView LEprice;
		TextView LEcategory;
		ImageView LEpriceImage, LEstarred;

	}
	
	/**
	 * One row from the week query; its class tells getView and getItemId to use the week-event
	 * sub-view.
	 */
	private class EventItem{
		long id;
		String title, time, timeString;
		long start,end, eventId;
		int category, price;
		boolean starred, unread;
		String priceText;
	}
	
	/**
	 * Same fields as EventItem; it is a separate type so that an instanceof check picks the
	 * long-event sub-view.
	 */
	private class LongEventItem{
		long id;
		String title,time, timeString;
		long start,end, eventId;
		int category, price;
		boolean starred, unread;
		String priceText;
	}
	
	/**
	 * Section title row; its text comes from a string resource.
	 */
	private class HeaderItem{
		String headerText;
		
		HeaderItem(String headline){
			headerText = headline;
		}
	}
	

}
