/*
 * Fills a list with events that fall in one date window and match the chosen filters, drawing rows
 * from a content provider. loadCursor turns the filter arguments into one SQL selection, picks the
 * PlaceEventsExpanded or PlaceEvents table, tells the listener whether any rows came back and
 * hands the cursor to the adapter. newView and bindView both fill a row through setData, which
 * reads columns by fixed positions that must stay in step with the projection order in loadCursor.
 * The cursor field keeps the last query so setLoadedCursor can attach it again.
 */
package selrolor.kultur.events;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import selrolor.kultur.datatables.PlaceEvents;
import selrolor.kultur.datatables.PlaceEventsExpanded;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.places.PlacesActivity;
import selrolor.kultur.ui.DateView;
import selrolor.kultur.visitgentofte.R;

public class EventWeekAdapter extends CursorAdapter {

	/**
	 * Column positions into the projection built in loadCursor; position 5 holds event_cat_id or
	 * cat_id depending on which projection was used.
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
	Location lastKnown;
	Context mContext;
	String provider;
	Cursor cursor;
	NoEventsInWeekListener noEventsListener;
	/**
	 * read_or_unread is the eighteenth projected column, so its position is 17.
	 */
	int unreadIndex = 17;

	public EventWeekAdapter(Context c) {
		super(c, null);
		mContext = c;
		// The location is read once, here, and is used later only by the distance filter.
		lastKnown = PlacesActivity.getBestLastKnown(mContext);
	}
	
	public void loadCursor(String string, long cat, long subCat, String age, int range, int price, long start, long end, NoEventsInWeekListener listener, boolean excludegroup, boolean excludeWorship){
		noEventsListener = listener;
		// The order of these names fixes every column index used in setData; for example, position
		// 16 is event_starred.
		String[] projection = new String[] { "_id", "event_title", "event_time_start", "event_time_end", "event_event_id", "event_cat_id", "event_price", "event_time_string", "event_price_text" ,"place_latitude", "place_longitude", "place_sin_lat_rad", "place_sin_lon_rad", "place_cos_lat_rad", "place_cos_lon_rad", "event_type", "event_starred","read_or_unread", };
		if(CultureApplication.NOT_FROM_KULTUNAUT&&cat!=-1){
			// Only column 5 changes, to cat_id, so all the other indexes still line up.
			projection = new String[] { "_id", "event_title", "event_time_start", "event_time_end", "event_event_id", "cat_id", "event_price", "event_time_string", "event_price_text" ,"place_latitude", "place_longitude", "place_sin_lat_rad", "place_sin_lon_rad", "place_cos_lat_rad", "place_cos_lon_rad", "event_type", "event_starred","read_or_unread", };
		}
		String sortOrder = "event_time_start";
		// Keeps events that overlap the window. With start 100 and end 200, an event from 50 to
		// 150 passes: its end of 150 is at least 100, and its start of 50 is below 200.
		String sortString = "(event_time_start>="+start+" OR event_time_end>="+start+") AND (event_time_start<"+end +" OR event_time_end < "+end+")";
		String subSq = null;
		String distSq = null;
		String priceSq = null;
		String ageSq = null;
		String[] args = null;
		// Category, distance, price and age filters apply only when there is no search text.
		if(string==null||string.equals("")){
			// A subcategory takes precedence over the category, and -1 means that level is not
			// set.
			if(subCat!=-1)
				subSq = "event_cat_id"+" = "+subCat;
			else if(cat!=-1){
				if(CultureApplication.NOT_FROM_KULTUNAUT)
					subSq = "cat_id"+" = "+cat;
				else
					subSq = "event_cat_id"+" in " + EventsActivity.getSubCatsGroupString(mContext, cat);
			}
			if(range!=-1)
				distSq = EventTopListAdapter.buildDistanceQuery(lastKnown.getLatitude(), lastKnown.getLongitude())+" >= " + EventsActivity.getDistanceVariable(range);
			if(price!=-1)
				priceSq = "event_price"+" <= " + price;
			// age holds one or two space-separated types, and each one becomes a "like ?"
			// placeholder that the same split fills later as a bound argument.
			if(age!=null){
				String[] types = age.split(" ");
				if(types.length==2)
					ageSq = "event_type"+" like ? OR "+"event_type"+" like ? ";
				else
					ageSq = "event_type"+" like ? ";
			}
		}
		// With no category chosen, the exclusion lists set subSq, and this happens with or without
		// search text.
		if(cat==-1){
			if(excludegroup)
				subSq = "event_cat_id"+" NOT in " + EventsActivity.getExludedGroupString(mContext);
			// When both exclusions are requested, the two NOT IN clauses are joined with AND.
			if(excludegroup&&excludeWorship){
				subSq = subSq+" AND ";
				subSq = subSq+"event_cat_id"+" NOT in " + EventsActivity.getExludedWorshipString(mContext);
			}
			else if(!excludegroup&&excludeWorship)
				subSq = "event_cat_id"+" NOT in " + EventsActivity.getExludedWorshipString(mContext);
		}
		// A search matches only the title plus any exclusion or category clause; the age, distance
		// and price filters are not applied.
		if(string!=null&&!string.equals("")){
			// The search text is passed as a bound argument, not spliced into the SQL
			String[] searchArgs = new String[] { "%"+string+"%" };
			if(CultureApplication.NOT_FROM_KULTUNAUT)
				cursor = mContext.getContentResolver().query((new PlaceEventsExpanded()).getContentUri(), projection, sortString + " AND " + "event_title" + " like ?"+(subSq==null?"":" AND ("+subSq+")"), searchArgs, "event_time_start");
			else
				cursor = mContext.getContentResolver().query((new PlaceEvents()).getContentUri(), projection, sortString + " AND " + "event_title" + " like ?"+(subSq==null?"":" AND ("+subSq+")"), searchArgs, "event_time_start");
		}else{
			if(age!=null)
				args = age.split("\\s");
			// Each clause is wrapped in parentheses, so the OR inside the age clause cannot escape
			// the AND chain.
			if(CultureApplication.NOT_FROM_KULTUNAUT&&cat!=-1)
				cursor = mContext.getContentResolver().query((new PlaceEventsExpanded()).getContentUri(), projection, sortString+(subSq==null?"":" AND ("+subSq+")")+(ageSq==null?"":" AND ("+ageSq+")")+(distSq==null?"":" AND ("+distSq+")")+(priceSq==null?"":" AND ("+priceSq+")"), args, sortOrder);
			else
				cursor = mContext.getContentResolver().query((new PlaceEvents()).getContentUri(), projection, sortString+(subSq==null?"":" AND ("+subSq+")")+(ageSq==null?"":" AND ("+ageSq+")")+(distSq==null?"":" AND ("+distSq+")")+(priceSq==null?"":" AND ("+priceSq+")"), args, sortOrder);
				
		}
		Log.i("DEBUG_EVENTS", "eventCursor: "+cursor.getCount());
		// Passes true when the cursor has at least one row.
		noEventsListener.noEventsThisWeek(cursor.getCount()>0);
		
		// changeCursor also closes the cursor the adapter held before.
		this.changeCursor(cursor);
		
	}
	/**
	 * Reattaches the cursor from the last loadCursor call; before any load it is null.
	 */
	public void setLoadedCursor(){
		this.changeCursor(cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View v = factory.inflate(R.layout.event_week_item, parent,
				false);
		setData(v, cursor);
		return v;
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		setData(v, cursor);
	}

	private void setData(View v, Cursor cursor) {

		String title = cursor.getString(titleIndex);
		long timeStart = cursor.getLong(startIndex);
		boolean unread = false;
		// A read_or_unread value of 0 marks the event as unread.
		if(cursor.getInt(unreadIndex)==0)
			unread = true;
		String timeText = cursor.getString(timeIndex);
		timeText = EventHelper.getTimeString(timeStart,timeText);
		int price = cursor.getInt(priceIndex);
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setTimeInMillis(timeStart);
		TextView nameView = (TextView) v.findViewById(R.id.event_title);
		DateView dateView = (DateView) v.findViewById(R.id.event_dateview);
		TextView timeView = (TextView) v.findViewById(R.id.event_time_text);
		TextView priceView = (TextView) v.findViewById(R.id.event_price_text);
		TextView catView = (TextView) v.findViewById(R.id.event_cat_text);
		ImageView star = (ImageView) v.findViewById(R.id.starred_symbol);
		ImageView priceImg = (ImageView) v.findViewById(R.id.event_price_image);
		if(dateView!=null)
		dateView.setText(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_WEEK), mContext);
		if(nameView!=null)
			nameView.setText(title);
		
		// Only visibility is changed here; priceView still receives its text below.
		if(CultureApplication.NO_PRICE_FOR_EVENTS){

			priceView.setVisibility(View.GONE);
			priceImg.setVisibility(View.GONE);
		}
		
		if(unread)
			nameView.setTextColor(mContext.getResources().getColor(R.drawable.invitation_unread_text_color));
		else
			nameView.setTextColor(mContext.getResources().getColor(R.drawable.invitation_read_text_color));
		
		if(timeView!=null)
			timeView.setText(timeText);
		if(priceView!=null)
		{
			// A price of 125 shows "125 kr". A price of -1 shows the stored text, or "?" when that
			// text is empty. Zero and other values show the gratis string.
			if(price>0)
				priceView.setText(price+" kr");
			else if(price==-1){
				String priceText = cursor.getString(priceTextIndex);
				if(priceText!=null&&!priceText.equals("")){
					priceView.setText(priceText);
				}else
					priceView.setText("?");
			}else
				priceView.setText(R.string.gratis);
		}
		if(catView!=null)
			catView.setText(EventsActivity.getEventCategory(mContext, cursor.getInt(catIndex)));
    	// The star stays hidden when event_starred is null or 0.
    	boolean starred = false;
    	if(!cursor.isNull(16))
    	if(cursor.getInt(16)!=0)
    		starred = true;
		if(starred)
			star.setVisibility(View.VISIBLE);
		else
			star.setVisibility(View.GONE);
		

	}

	private static String getString(int key) {
		return null;
	}
}
