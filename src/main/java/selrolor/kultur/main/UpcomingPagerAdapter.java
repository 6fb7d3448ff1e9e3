/*
 * Builds a ViewPager of today's remaining events. The constructor queries the events provider once
 * for events starting between now and the start of tomorrow, skipping excluded categories, ordered
 * by start time. Each row becomes an UpcomingItem whose top line combines a date or time with the
 * category title. When no rows match, a single placeholder item with tableId -1 is added and
 * isEmpty is set. instantiateItem turns an item into a clickable page, and items are never
 * reloaded after construction.
 */
package selrolor.kultur.main;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import selrolor.kultur.datatables.EventCategories;
import selrolor.kultur.datatables.Events;
import selrolor.kultur.events.EventInfoActivity;
import selrolor.kultur.events.EventsActivity;
import selrolor.kultur.visitgentofte.R;

public class UpcomingPagerAdapter extends PagerAdapter {

	Context mContext;
	ArrayList<UpcomingItem> items = new ArrayList<UpcomingItem>();
	/**
	 * True only when the placeholder is the sole item.
	 */
	boolean isEmpty = false;

	public UpcomingPagerAdapter(Context context) {		
		mContext = context;
		long todayMillis = System.currentTimeMillis();
		Time today = new Time();
		today.setToNow();
		// gmtoff is the local zone's offset, so the Julian day is the local calendar day.
		int julianDay = Time.getJulianDay(todayMillis, today.gmtoff);
		Time tomorrow = new Time();
		julianDay++;
		// setJulianDay puts tomorrow at the start of the next local day, which becomes the
		// inclusive upper bound of the query.
		tomorrow.setJulianDay(julianDay);

		String catSort = "event_cat_id"
				+ " NOT in " + EventsActivity.getExludedGroupString(mContext);

		ContentResolver resolver = mContext.getContentResolver();
		Events eventsTable = new Events();		
		Cursor upcomingCursor = resolver.query(eventsTable.getContentUri(),
				new String[]{		
						"event_title", "event_time_start", "event_time_string", "event_cat_id", "event_event_id", BaseColumns._ID
				},
				"event_time_start"
				+ " >= "
				+ today.toMillis(false)
				+ " AND "
				+ "event_time_start"
				+ " <= "
				+ tomorrow.toMillis(false) +
				" AND (" + catSort + ") "
				, null, "event_time_start");

		items = new ArrayList<UpcomingItem>();
		
		if (upcomingCursor.moveToFirst()) {
			do {
				// Column indexes follow the projection above: 0 title, 1 start, 2 time string, 3
				// category id, 5 row _ID.
				String catString = getCategoryString(upcomingCursor.getLong(3));
								
				UpcomingItem item = new UpcomingItem();

				long startMillis = upcomingCursor.getLong(1);
				boolean noTime = false;
				
				// Find out if event is all day long. If all day long the event is typically only scheduled for midnight.
				Time info = new Time();
				info.set(startMillis);
				long infoMillis = info.toMillis(false);
				int startJulianDay = Time.getJulianDay(infoMillis, info.gmtoff);
				// Moves info to midnight of the event's own day. An event at 00:00 equals that
				// value and counts as all-day, while one at 19:30 does not.
				info.setJulianDay(startJulianDay);
				if (startMillis==info.toMillis(false)){
					noTime = true;
				}
				
				// If a time String exists, show it in all-day-long events
				String time_string = null;
				if (noTime){
					time_string = upcomingCursor.getString(2);					
				}
				// All-day events with no time string show only the date, for example "date |
				// category". With a time string they show "date, " + string + " | category". Timed
				// events show "date, kl. HH:mm | category".
				if (noTime && (time_string==null || time_string.equals(""))){
						SimpleDateFormat df = new SimpleDateFormat("E dd MMM");
						Date startDate = new Date();
						startDate.setTime(startMillis);
						String startDateString = df.format(startDate);
						item.topLine = startDateString + " | " + catString;
				} else if (noTime){						
						SimpleDateFormat df = new SimpleDateFormat("E dd MMM, ");
						Date startDate = new Date();
						startDate.setTime(startMillis);
						String startDateString = df.format(startDate);												
						item.topLine = startDateString + upcomingCursor.getString(2) + " | " + catString;						
				} else {
					SimpleDateFormat df1 = new SimpleDateFormat("E dd MMM");
					SimpleDateFormat df2 = new SimpleDateFormat("HH:mm");
					Date startDate = new Date();
					startDate.setTime(startMillis);
					String date = df1.format(startDate);
					String time = df2.format(startDate);
					String startDateString = date + ", kl. " + time;
					item.topLine = startDateString + " | " + catString;
				}
				item.eventTitle = upcomingCursor.getString(0);
				// The provider's _ID, not event_event_id, is what EventInfoActivity later receives
				// as "tableId".
				item.tableId = upcomingCursor.getLong(5);
				items.add(item);
			} while (upcomingCursor.moveToNext());
		}		
		upcomingCursor.close();
		
		if (items.size()==0){
			UpcomingItem item = new UpcomingItem();
			item.topLine = context.getString(R.string.dagens_program_indeholder_ikke_flere_events_) + "\n";
			item.eventTitle = context.getString(R.string.se_med_igen_i_morgen_);
			item.tableId = -1;
			items.add(item);
			isEmpty = true;
		} else {
			isEmpty = false;
		}
		
	}

	public boolean isEmpty() {
		return isEmpty;
	}
	
	/**
	 * Looks up one category title by id. An unknown id falls back to the "uncategorised" string,
	 * and the cursor is closed on both paths.
	 */
	private String getCategoryString(long catId) {
		// get the Category title
		ContentResolver resolver = mContext.getContentResolver();

		Cursor catCursor = resolver.query(
				new EventCategories().getContentUri(), new String[] {
						"cat_id", "title" },
				"cat_id" + " = ?",
				new String[] { catId + "" }, null);

		String categoryTitle;

		if (catCursor.moveToFirst()) {
			categoryTitle = catCursor.getString(1);
			catCursor.close();
		} else {
			categoryTitle = mContext.getString(R.string.ukategoriseret);
			catCursor.close();
		}
		return categoryTitle;
	}

	@Override
	public int getCount() {
		Log.i ("UpcomingPagerAdapter", "count: " + items.size());
		return items.size();
	}

    @Override
    public Object instantiateItem(View collection, final int position) {
    	
    	// position is final and captured by the click listener, so each page keeps opening its own
    	// item.
    	final View eventView = View.inflate(mContext, R.layout.upcoming_item, null);
    			
		TextView topLine = (TextView) eventView.findViewById(R.id.upcoming_top_line);
		topLine.setText(items.get(position).topLine);

		TextView title = (TextView) eventView.findViewById(R.id.upcoming_title);
		title.setText(items.get(position).eventTitle);		

		eventView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				// The placeholder's -1 id shows a toast instead of opening an event.
				if (items.get(position).tableId==-1){					
					Toast.makeText(mContext, R.string.con_click_no_more_events, Toast.LENGTH_SHORT).show();
					return;
				}	
				Intent eventInfo = new Intent(mContext, EventInfoActivity.class);
				eventInfo.putExtra("tableId", items.get(position).tableId);
				mContext.startActivity(eventInfo);				
			}
		});

        ((ViewPager) collection).addView(eventView, 0);
        ((ViewPager) collection).setBackgroundColor(Color.parseColor("#00000000"));

        // The page view itself is the key object, which is why isViewFromObject compares by
        // identity.
        return eventView;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);

    }

    @Override
    public void finishUpdate(View container) {
    	
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        // Nothing is saved, so pages come back only from items built in the constructor.
        return null;
    }

    @Override
    public void startUpdate(View container) {
       
    }
    
	/**
	 * Holds the display text and provider row id for one page.
	 */
	private class UpcomingItem {
		String topLine;
		String eventTitle;
		long tableId;	
		boolean isEmpty = false;
		
	}

}
