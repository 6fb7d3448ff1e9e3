/*
 * Finds the first week, from a given list position onwards, that has at least one event matching
 * the current filters, by counting matching rows through a ContentResolver query for each week in
 * turn. returnWeekWithNextEvent walks the WeekObject array and asks getEventsCount, or
 * getEventsCountMyList when only starred events count, for each week's time window; for the
 * current week the window starts at the present moment instead. If no week matches, it counts once
 * more from now with no upper bound, to tell "events later than the list" apart from "no events at
 * all".
 */
package selrolor.kultur.events;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.util.Log;

import java.util.Calendar;

import selrolor.kultur.datatables.PlaceEvents;
import selrolor.kultur.datatables.PlaceEventsExpanded;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.places.PlacesActivity;

public class WeekEventAnalyser {
	private static final String TAG = "WeekEventAnalyser";
	
	/**
	 * Returns the index of the first week at or after startPosition with a match; -1 when none of
	 * the listed weeks matches but a matching event starts at some point after now; -2 when
	 * nothing matches from now on. A startPosition at or past weeks.length skips the loop and goes
	 * straight to the fallback count.
	 */
	public static int returnWeekWithNextEvent(String searchString, long catID, long subCatID, String genreString, int range, int price, int startPosition, WeekAdapter.WeekObject[] weeks, Context mContext, boolean myList) {	
		Log.i("DEBUG", "MYLIST: "+myList);
		Location lastKnown = PlacesActivity.getBestLastKnown(mContext);
		int count = 0;
		boolean eventFound = false;
		int returnPos = startPosition;
		// Only the week number is compared, not the year, when deciding which entry is the current
		// week.
		int thisWeek = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
		
		while(returnPos < weeks.length && !eventFound){
			if(thisWeek == weeks[returnPos].week){
				//If it is this week we have to copy the start, so we don't fetch events before now
				int todayInt = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
				int secondsToday = Calendar.getInstance().get(Calendar.SECOND);
				int minutesToday = Calendar.getInstance().get(Calendar.MINUTE);
				int hoursToday = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				
				//The millicount since start of this week (weeks start on Monday, so Sunday is day 6)
				long howFarIntoThisWeek = (((todayInt+5)%7)*24*60*60*1000) + (hoursToday*60*60*1000) + (minutesToday*60*1000) + (secondsToday*1000);
				
				//The real startdate for fetching items
				long startToday = weeks[returnPos].getStart() + howFarIntoThisWeek;
				// Only the start moves to now; the end is still the week's end from getEnd.
				if(myList)count = getEventsCountMyList(searchString, catID, subCatID, genreString, range, price, startToday, weeks[returnPos].getEnd(), lastKnown, mContext);
				else count = getEventsCount(searchString, catID, subCatID, genreString, range, price, startToday, weeks[returnPos].getEnd(), lastKnown, mContext);
			}else {
				if(myList)count = getEventsCountMyList(searchString, catID, subCatID, genreString, range, price, weeks[returnPos].getStart(), weeks[returnPos].getEnd(), lastKnown, mContext);
				else count = getEventsCount(searchString, catID, subCatID, genreString, range, price, weeks[returnPos].getStart(), weeks[returnPos].getEnd(), lastKnown, mContext);
			}
			// The loop stops at the first week with a count above zero and leaves returnPos
			// pointing at it.
			if(count > 0){
				eventFound = true;
			}
			if(eventFound == false){
				returnPos++;
			}
		}
		if(!eventFound){
			// Long.MAX_VALUE as the end takes away the upper bound, so this counts every matching
			// event starting from now.
			if(myList)count = getEventsCountMyList(searchString, catID, subCatID, genreString, range, price, System.currentTimeMillis(), Long.MAX_VALUE, lastKnown, mContext);
			else count = getEventsCount(searchString, catID, subCatID, genreString, range, price, System.currentTimeMillis(), Long.MAX_VALUE, lastKnown, mContext);
			if(count == 0){
				returnPos = -2;
			}else{
				returnPos = -1;	
			}	
		}
		return returnPos;
	}
	
	
	/**
	 * Counts matching events whose start lies in [start, end], restricted to starred events. A
	 * cat, subCat, range or price of -1 means that filter is not applied. The other filters are
	 * built only when filterString is null; a non-empty filterString searches titles instead, and
	 * an empty one leaves only the time window and the starred condition.
	 */
	private static int getEventsCountMyList(String filterString, long cat, long subCat, String age, int range, int price, long start, long end, Location lastKnown, Context mContext){
		String[] eventSelection = {
				"_id",
				"event_time_start",
				"event_time_end",
				"event_event_id",
				"event_cat_id",
				"event_price",
				"event_time_string",
				"place_latitude",
				"place_longitude",
				"place_sin_lat_rad",
				"place_sin_lon_rad",
				"place_cos_lat_rad",
				"place_cos_lon_rad",
				"event_type"
		};
		String orderBy = "event_time_start";
		
		// Both ends are inclusive, and only the event's start time is checked, so an event running
		// into the window from earlier is not counted.
		String weekQuery = "event_time_start" + ">= " + start + " AND " + "event_time_start" + " <= " + end;
		
		String catQuery = null;
		String distanceQuery = null;
		String priceQuery = null;
		String ageQuery = null;
		String mylistQuery = "event_starred" + " == 1";
		
		if(filterString == null){
			// A sub-category takes precedence; the main category is used only when subCat is -1.
			if( subCat != -1 ){
				catQuery = "event_cat_id" + " = " + subCat;
			}else if(cat != -1){
				if(CultureApplication.NOT_FROM_KULTUNAUT){
					catQuery = "event_cat_id" + " = " + cat;
				}else{
					// Here the category becomes an "in" list of the category's group, as built by
					// EventsActivity.getSubCatsGroupString.
					catQuery = "event_cat_id" + " in " + EventsActivity.getSubCatsGroupString(mContext, cat);

				}
			}
			
			if(range != -1){
				// Reads the latitude and longitude from lastKnown, so lastKnown must not be null
				// whenever range is not -1.
				distanceQuery = EventTopListAdapter.buildDistanceQuery(lastKnown.getLatitude(), lastKnown.getLongitude()) + " >= " +  EventsActivity.getDistanceVariable(range);
			}	
			
			if(price != -1){
				priceQuery = "event_price" + " <= "+price;
			}
			
			if(age != null){
					//Quotes are doubled so the text stays inside the SQL literal
					ageQuery = "event_type" + " like '%" + age.replace("'", "''") + "%'";
			}
			
		}
		int entriesCount = 0;
		
		Cursor cursor;
		
		
		// A title search uses the title alone; category, distance, price and age are never
		// combined with it.
		if(filterString != null && !filterString.equals("")){
			if (CultureApplication.NOT_FROM_KULTUNAUT) {
				cursor = mContext.getContentResolver().query(new PlaceEventsExpanded().getContentUri(), eventSelection, 
						weekQuery + " AND " + "event_title" + " like '%" + filterString.replace("'", "''") + "%'" + " AND " + mylistQuery, null, orderBy);
			}
			else {
				cursor = mContext.getContentResolver().query(new PlaceEvents().getContentUri(), eventSelection, 
						weekQuery + " AND " + "event_title" + " like '%" + filterString.replace("'", "''") + "%'" + " AND " + mylistQuery, null, orderBy);
			}
		}else{
			// Each filter that was built is added in parentheses with AND; those left null add
			// nothing.
			cursor = mContext.getContentResolver().query(new PlaceEvents().getContentUri(), eventSelection, weekQuery +
					(catQuery==null?"":" AND ("+catQuery+")")+(ageQuery==null?"":" AND ("+ageQuery+")") + (distanceQuery==null?"":" AND ("+ distanceQuery +")") + (priceQuery==null?"":" AND ("+ priceQuery +")")
					+ " AND " + mylistQuery, 
					null, orderBy);
		}
					
		// Only the row count is used; none of the selected columns are read, and the cursor is
		// closed before returning.
		entriesCount = cursor.getCount();
		cursor.close();
		return entriesCount;
		
	}
	
	/**
	 * Same selection rules as getEventsCountMyList, without the starred condition, so every
	 * matching event in the window is counted.
	 */
	private static int getEventsCount(String filterString, long cat, long subCat, String age, int range, int price, long start, long end, Location lastKnown, Context mContext){


		String[] eventSelection = {
				"_id",
				"event_time_start",
				"event_time_end",
				"event_event_id",
				"event_cat_id",
				"event_price",
				"event_time_string",
				"place_latitude",
				"place_longitude",
				"place_sin_lat_rad",
				"place_sin_lon_rad",
				"place_cos_lat_rad",
				"place_cos_lon_rad",
				"event_type"
		};
		
		String orderBy = "event_time_start";
		
		String weekQuery = "event_time_start" + ">= " + start + " AND " + "event_time_start" + " <= " + end;
		
		String catQuery = null;
		String distanceQuery = null;
		String priceQuery = null;
		String ageQuery = null;
		
		if(filterString == null){
			if( subCat != -1){
				catQuery = "event_cat_id" + " = " + subCat;
			}else if(cat != -1){
				if(CultureApplication.NOT_FROM_KULTUNAUT){
					catQuery = "event_cat_id" + " = " + cat;
				}else{
					catQuery = "event_cat_id" + " in " + EventsActivity.getSubCatsGroupString(mContext, cat);
				}
			}
			
			if(range != -1){
				distanceQuery = EventTopListAdapter.buildDistanceQuery(lastKnown.getLatitude(), lastKnown.getLongitude()) + " >= " +  EventsActivity.getDistanceVariable(range);
			}	
			
			if(price != -1){
				priceQuery = "event_price" + " <= "+price;
			}
			
			if(age != null){
					//Quotes are doubled so the text stays inside the SQL literal
					ageQuery = "event_type" + " like '%" + age.replace("'", "''") + "%'";
			}
			
		}
		int entriesCount = 0;
		
		Cursor cursor;
		
		
		if(filterString != null && !filterString.equals("")){
			if (CultureApplication.NOT_FROM_KULTUNAUT) {
				// The expanded table is queried only for a title search with this flag set; the
				// filtered query below always uses PlaceEvents.
				cursor = mContext.getContentResolver().query(new PlaceEventsExpanded().getContentUri(), eventSelection, 
						weekQuery + " AND " + "event_title" + " like '%" + filterString.replace("'", "''") + "%'", null, orderBy);
			}
			else {
				cursor = mContext.getContentResolver().query(new PlaceEvents().getContentUri(), eventSelection, 
						weekQuery + " AND " + "event_title" + " like '%" + filterString.replace("'", "''") + "%'", null, orderBy);
			}
		}else{
			cursor = mContext.getContentResolver().query(new PlaceEvents().getContentUri(), eventSelection, weekQuery +
					(catQuery==null?"":" AND ("+catQuery+")")+(ageQuery==null?"":" AND ("+ageQuery+")") + (distanceQuery==null?"":" AND ("+ distanceQuery +")") + (priceQuery==null?"":" AND ("+ priceQuery +")"), 
					null, orderBy);
		}
					
		entriesCount = cursor.getCount();
		cursor.close();
		return entriesCount;
	}
}
