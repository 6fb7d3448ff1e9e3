/*
 * Builds a list of upcoming events grouped under time headers (today, this week, this month, then
 * single months) for either the user's starred events or one place's events. A constructor picks
 * the mode in state, computes boundary times with constructCutoffTimes, queries the provider and
 * hands the cursor to constructMixedList. That method flattens the cursor into one list of
 * HeaderItem and EventItem objects. getView renders each entry as a header or an event section of
 * the same row layout, and removeAndRedraw repeats query and grouping with the stored parameters.
 */
package selrolor.kultur.events;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import selrolor.kultur.datatables.PlaceEvents;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.places.PlacesActivity;
import selrolor.kultur.ui.DateView;
import selrolor.kultur.ui.VerticalTextView;
import selrolor.kultur.visitgentofte.R;

public class EventCompressAdapter extends BaseAdapter{
	Context mContext;
	LayoutInflater inflater;
	Location lastKnown;
	long cat;
	long subCat;
	int range,price;
	/**
	 * Display-ordered mix of HeaderItem and EventItem objects that getCount, getItem and getItemId
	 * all read.
	 */
	ArrayList<Object> events= new ArrayList<Object>();
	String age;
	/**
	 * The constructors set this to STATE_MYLIST or STATE_PLACEEVENTS; removeAndRedraw picks its
	 * query from it, and getView picks row backgrounds from it.
	 */
	public int state=-1;
	long placeId;
	public static final int STATE_MYLIST=1;
	public static final int STATE_PLACEEVENTS=2;
	/**
	 * Ascending boundaries: index 0 is tomorrow, 1 a Monday week start, 2 next month's start, and
	 * 3 onward the last millisecond of each following month.
	 */
	ArrayList<Long> cutoffs;
	boolean exclusionActive=false;
	boolean exclusionWorship=false;



	/**
	 * constructMixedList reads columns by position, so entries 0 to 6 and 9 must keep this order.
	 */
	String[] columns=new String[]{
			"_id",
			"event_event_id",
			"event_time_start",
			"event_time_string",
			"event_title",
			"event_price",
			"event_price_text",
			"event_starred",
			"event_starrings",
			"event_cat_id","place_latitude",
			"place_longitude",
			"place_sin_lat_rad",
			"place_sin_lon_rad",
			"place_cos_lat_rad",
			"place_cos_lon_rad",
			"event_type",
			"event_parent_place_id"};
	String filterString;

	/**
	 * One event row; tableId is the provider _id that getItemId reports.
	 */
	private class EventItem{
		long tableId;
		long eventId;
		String title;
		long start;
		int price;
		String priceText;
		String timeString;
		String category;
	}


	private class HeaderItem{
		String headerText;
		HeaderItem(String headline){
			headerText=headline;
		}
	}

	public EventCompressAdapter(Context context,String filter,long cat,long subCat,String age,int range,int price,boolean exclude_active,boolean childcompress){
		mContext=context;
		inflater=LayoutInflater.from(mContext);
		lastKnown=PlacesActivity.getBestLastKnown(context);
		constructCutoffTimes();
		state=STATE_MYLIST;
		// Besides querying, this call stores every filter argument in fields and resets events,
		// which removeAndRedraw relies on.
		Cursor i=getMyListEventCursor(filter,cat,subCat, age, range, price, exclude_active, childcompress);
		constructMixedList(i);
	}
	


	public EventCompressAdapter(Context context,long placeId){
		mContext=context;
		inflater=LayoutInflater.from(mContext);
		lastKnown=PlacesActivity.getBestLastKnown(context);
		constructCutoffTimes();
		this.placeId=placeId;
		state=STATE_PLACEEVENTS;
		Cursor i=getPlaceEventCursor(context,placeId);
		constructMixedList(i);
	}



	/**
	 * Only this place's events that start after the present instant, ordered by start time as
	 * constructMixedList needs.
	 */
	private Cursor getPlaceEventCursor(Context contex,long placeid) {
		Time time=new Time();
		time.setToNow();

		return contex.getContentResolver().query(new PlaceEvents().getContentUri(), 
				columns, 
				"event_parent_place_id = ? AND event_time_start > ?" , 
				new String[]{placeid+"",time.toMillis(true)+""},
				"event_time_start");
	}



	/**
	 * Precondition: the cursor is sorted by event_time_start ascending, so the cutoff index s only
	 * moves forward while events are placed.
	 */
	private void constructMixedList(Cursor i) {
		EventItem[] myEvents=new EventItem[i.getCount()];
		if(i.moveToFirst()){
			int y = 0;
			do{
				EventItem item= new EventItem();
				item.tableId=i.getLong(0);
				item.eventId=i.getLong(1);
				item.start=i.getLong(2);
				item.timeString=i.getString(3);
				item.title=i.getString(4);
				item.price=i.getInt(5);
				item.priceText=i.getString(6);
				item.category=EventsActivity.getEventCategory(mContext,i.getLong(9));
				myEvents[y]=item;
				y++;
			} while(i.moveToNext());
		}
		else{
			// An empty cursor leaves events untouched; each caller has already replaced it with a
			// new empty list.
			i.close();
			return;
		}
		i.close();
		int f=0;
		int s=0;
		// Advances s to the first cutoff later than the first event, or sets Long.MAX_VALUE if
		// none is later; e.g. an event two days out passes cutoff 0 and stops at s=1 when it falls
		// before the next week start.
		long cutOff=cutoffs.get(s);
		//Find the first cutoff that is after the first event
		while(myEvents[f].start>=cutOff){
			s++;
			if(s>cutoffs.size()-1){
				cutOff=Long.MAX_VALUE;
				break;
			}
			cutOff=cutoffs.get(s);
		}
		//First item always gets a header
		if(cutOff==Long.MAX_VALUE){
			events.add(new HeaderItem(mContext.getString(R.string.i_fremtiden)));
		}
		else{
			// s picks the header: 0 today, 1 this week, 2 this month, and 3 or more the name of
			// the month containing cutoffs[s].
			switch(s){

			case 0:{//less than one day in the future

				events.add(new HeaderItem(mContext.getString(R.string.i_dag)));break;
			}
			case 1:{//less than one week in the future, but more than one day
				events.add(new HeaderItem(mContext.getString(R.string.i_denne_uge)));break;
			}
			case 2:{//this month
				events.add(new HeaderItem(mContext.getString(R.string.i_denne_m_ned)));break;
			}
			default:
				events.add(new HeaderItem(getMonthString(cutoffs.get(s))));break;
			}
		}




		// Restarts at the first event, which already lies before cutOff, so it lands under the
		// header just added; later events get a new header only when they reach the current
		// cutOff.
		for(;f<myEvents.length;f++){
			//If satisfies current header, add item
			if(!(myEvents[f].start>=cutOff)){
				events.add(myEvents[f]);
				continue;
			}
			//If not satisfies current header, determine where it goes
			while(myEvents[f].start>=cutOff){
				s++;
				if(s>cutoffs.size()-1){
					cutOff=Long.MAX_VALUE;
					break;
				}
				cutOff=cutoffs.get(s);
			}
			//If no header is found, add as largest time header (future)
			if(cutOff==Long.MAX_VALUE){
				// Once cutOff is Long.MAX_VALUE no start can reach it, so every remaining event
				// stays under this header; it uses a different string resource from the
				// first-header case.
				events.add(new HeaderItem(mContext.getString(R.string.efter_denne_m_ned)));
			}
			//Else build header
			else{
				switch(s){
				case 0:{//less than one day in the future
					events.add(new HeaderItem(mContext.getString(R.string.i_dag)));break;
				}
				case 1:{//less than one week in the future, but more than one day
					events.add(new HeaderItem(mContext.getString(R.string.i_denne_uge)));break;
				}
				case 2:{//this month
					events.add(new HeaderItem(mContext.getString(R.string.i_denne_m_ned)));break;
				}
				default:
					// For s of 3 or more, cutoffs[s] is already one millisecond before a month
					// start, so subtracting one more keeps the same month.
					events.add(new HeaderItem(getMonthString(cutoffs.get(s)-1)));break;
				}
			}
			events.add(myEvents[f]);
		}
	}

	/**
	 * Selects starred events starting at local midnight today or later, narrowed by whichever
	 * optional clauses are set.
	 */
	private Cursor getMyListEventCursor(String filter,long cat,long subCat,String age,int range,int price,boolean exclude,boolean children){
		this.filterString=filter;
		this.cat=cat;
		this.subCat=subCat;
		this.range=range;
		this.price=price;
		this.age=age;
		exclusionActive=exclude;
		exclusionWorship=children;
		events=new ArrayList<Object>();
		Time time= new Time();
		time.setToNow();
		int jDay=Time.getJulianDay(time.toMillis(false), time.gmtoff);
		time.setJulianDay(jDay);
		long timeStart=time.toMillis(false);

		String selection;
		String catSort=null;
		String rangeSort=null;
		String priceSort=null;
		String ageSort=null;



		// Category, range, price and age clauses are built only without a title filter; with one,
		// only an exclusion clause can join the title match.
		if(filter==null){
			if(subCat!=-1){
				catSort="event_cat_id = "+subCat;
			}
			else if (cat!=-1){
				if(CultureApplication.NOT_FROM_KULTUNAUT){
					catSort="event_cat_id = "+cat;
				}
				else{
					catSort="event_cat_id in "+ EventsActivity.getSubCatsGroupString(mContext, cat);
				}


			}
			// Relies on lastKnown from the constructor; the distance expression is compared
			// against the value getDistanceVariable returns for range.
			if(range!=-1)rangeSort=EventTopListAdapter.buildDistanceQuery(lastKnown.getLatitude(), lastKnown.getLongitude())+" >= "+ EventsActivity.getDistanceVariable(range);
			if(price!=-1)priceSort="event_price <= "+price;
			if(age!=null)ageSort="event_type like ?";
		}
		//Exclusions only apply when no category is chosen
		if(cat==-1){
			if(exclude){
				catSort="event_cat_id NOT in "+EventsActivity.getExludedGroupString(mContext);}
			if(exclude && children){
				catSort+=" AND ";
				catSort+="event_cat_id NOT in "+EventsActivity.getExludedWorshipString(mContext);
			}
			else if(!exclude && children){
				catSort="event_cat_id NOT in "+EventsActivity.getExludedWorshipString(mContext);
			}
		}



		//Only starred events from today on
		selection="event_starred = 1 AND event_time_start >= "+timeStart;
		// Example without a title filter: cat 5 under NOT_FROM_KULTUNAUT with price 100 gives
		// "event_starred = 1 AND event_time_start >= T AND (event_cat_id = 5) AND (event_price <=
		// 100)".
		Cursor c;
		// Title and age texts are bound as LIKE arguments wrapped in %; the title branch binds
		// only the title.
		if(filterString!=null && !filterString.equals(""))
			c=mContext.getContentResolver().query(
					new PlaceEvents().getContentUri(), 
					columns, 
					selection+" AND event_title like ?"+(catSort==null ? "":" AND ("+catSort+")"), 
					new String[]{"%"+filterString+"%"},
					"event_time_start");
		else
			c=mContext.getContentResolver().query(
					new PlaceEvents().getContentUri(), 
					columns, 
					selection+(catSort==null ? "":" AND ("+catSort+")")+(ageSort==null ? "":" AND ("+ageSort+")")+(rangeSort==null ? "":" AND ("+rangeSort+")")+(priceSort==null ? "":" AND ("+priceSort+")"), 
					ageSort==null ? null : new String[]{"%"+age+"%"},
					"event_time_start");
		return c;
	}

	/**
	 * Full name of the month containing the given instant, used for month headers; the int
	 * overload below supplies the short names.
	 */
	private String getMonthString(Long timeCutOff){
		Calendar c=Calendar.getInstance();
		c.setTimeInMillis(timeCutOff);
		String month=null;
		switch (c.get(Calendar.MONTH)){

		case Calendar.JANUARY:{month=mContext.getString(R.string.january);break;}
		case Calendar.FEBRUARY:{month=mContext.getString(R.string.february);break;}

		case Calendar.MARCH:{month=mContext.getString(R.string.marts);break;}
		case Calendar.APRIL:{month=mContext.getString(R.string.april);break;}
		case Calendar.MAY:{month=mContext.getString(R.string.may);break;}
		case Calendar.JUNE:{month=mContext.getString(R.string.june);break;}
		case Calendar.JULY:{month=mContext.getString(R.string.july);break;}
		case Calendar.AUGUST:{month=mContext.getString(R.string.august);break;}

		case Calendar.SEPTEMBER:{month=mContext.getString(R.string.september);break;}
		case Calendar.OCTOBER:{month=mContext.getString(R.string.october);break;}
		case Calendar.NOVEMBER:{month=mContext.getString(R.string.november);break;}
		case Calendar.DECEMBER:{month=mContext.getString(R.string.december);break;}
		}
		return month;
	}

	/**
	 * Reruns the query and grouping for the current state, then asks the list to rebind; the
	 * my-list path gets a fresh events list inside getMyListEventCursor, and the place path clears
	 * it here.
	 */
	public void removeAndRedraw(){
		if(state==STATE_MYLIST){
			Cursor i=getMyListEventCursor(filterString,cat,subCat, age, range, price, exclusionActive, exclusionWorship);
			constructMixedList(i);
		} 
		if(state==STATE_PLACEEVENTS){
			events=new ArrayList<Object>();
			Cursor i=getPlaceEventCursor(mContext,placeId);
			constructMixedList(i);
		}
		notifyDataSetChanged();
	}

	private void constructCutoffTimes(){
		cutoffs=new ArrayList<Long>();

		Calendar calender = Calendar.getInstance();

		int currentMonth=calender.get(Calendar.MONTH);
		int currentYear=calender.get(Calendar.YEAR);
		// ZONE_OFFSET and DST_OFFSET are in milliseconds while getJulianDay takes seconds, hence the
		// division by 1000.
		int julianDay = Time.getJulianDay(calender.getTimeInMillis(), (calender.get(Calendar.ZONE_OFFSET)+calender.get(Calendar.DST_OFFSET))/1000);
		calender.clear();
		Time time=new Time();

		//Set to tomorrow
		time.setJulianDay(julianDay+1);
		// Cutoff 0 is local midnight at the start of tomorrow.
		calender.setTimeInMillis(time.toMillis(false));
		cutoffs.add(calender.getTimeInMillis());





		//Add change in weeks
		time.set(calender.getTimeInMillis());
		// Seven days is 604,800,000 ms, which still fits in an int; minus one millisecond, this is
		// the last instant of the sixth day after tomorrow.
		calender.setTimeInMillis(calender.getTimeInMillis() -1 + (1000*60*60*24*7));
		//Start of the following week, weeks starting on Monday
		calender.setFirstDayOfWeek(Calendar.MONDAY);
		int week=calender.get(Calendar.WEEK_OF_YEAR);
		int theYear=calender.get(Calendar.YEAR);
		// WEEK_OF_YEAR 1 can fall in late December, e.g. on 30 December, so the year moves forward
		// for the week to resolve in the new year.
		if(week==1 && calender.get(Calendar.MONTH)==Calendar.DECEMBER)theYear++;
		calender.clear();
		// With only week and year set after clear, Calendar resolves to midnight on that week's
		// first day, Monday here.
		calender.set(Calendar.WEEK_OF_YEAR, week);
		calender.set(Calendar.YEAR, theYear);
		cutoffs.add(calender.getTimeInMillis());

		calender.clear();
		//Add coming month
		currentMonth=(currentMonth+1)%12;
		// Cutoff 2 is midnight on the first of next month, wrapping December to January of the
		// following year.
		calender.set(Calendar.MONTH, currentMonth);

		if(currentMonth==0)currentYear++;
		calender.set(Calendar.YEAR, currentYear);
		cutoffs.add(calender.getTimeInMillis());

		calender.clear();

		//Add the following 12 months
		for(int y=0;y<12;y++){
			calender.clear();
			currentMonth=(currentMonth+1)%12;
			calender.set(Calendar.MONTH, currentMonth);
			if(currentMonth==0)currentYear++;
			calender.set(Calendar.YEAR, currentYear);
			cutoffs.add(calender.getTimeInMillis()-1);
		}
	}	

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Headers report -1, events their tableId, and any other object -2.
		return (events.get(position) instanceof HeaderItem) ? -1: 
			events.get(position) instanceof EventItem ? ((EventItem)events.get(position)).tableId : -2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item=getItem(position);
		ViewHolder holder;
		if(convertView==null){
			// Backgrounds are set only at inflation, so a recycled row keeps the colours chosen
			// for state when it was built.
			convertView= View.inflate(mContext, R.layout.mylist_item_row, null);
			holder=new ViewHolder();
			holder.title=(TextView) convertView.findViewById(R.id.event_title);
			holder.cutoff=(TextView) convertView.findViewById(R.id.time_cutoff);
			holder.date=(DateView) convertView.findViewById(R.id.event_dateview);
			holder.price=(TextView) convertView.findViewById(R.id.event_price_text);
			holder.category=(TextView) convertView.findViewById(R.id.event_cat_text);
			holder.time=(TextView) convertView.findViewById(R.id.event_time_text);
			holder.month=(VerticalTextView) convertView.findViewById(R.id.event_rotated_month);
			holder.root1=convertView.findViewById(R.id.header_root);
			holder.root2=convertView.findViewById(R.id.item_root);
			// With NO_PRICE_FOR_EVENTS the price text and its icon are hidden once per inflated
			// row.
			if(CultureApplication.NO_PRICE_FOR_EVENTS){
				holder.price.setVisibility(View.GONE);
				ImageView symbol = (ImageView) convertView.findViewById(R.id.event_price_image);
				symbol.setVisibility(View.GONE);
			}

			if(state==STATE_MYLIST){
				holder.root1.setBackgroundResource(R.drawable.event_theme_darkened);
				holder.root2.setBackgroundResource(R.drawable.bg_clickable_events);
			}
			if(state==STATE_PLACEEVENTS){
				holder.root1.setBackgroundResource(R.drawable.green_places_darkened);
				holder.root2.setBackgroundResource(R.drawable.bg_clickable_grey_gradient);
			}
			
			convertView.setTag(holder);
		}
		else{
			holder=(ViewHolder) convertView.getTag();
		}
		// Each row holds both a header section and an event section; the item's type decides which
		// one is shown.
		if(item!=null){
			if(item instanceof EventItem){
				holder.root1.setVisibility(View.GONE);
				holder.root2.setVisibility(View.VISIBLE);
				EventItem nItem= (EventItem) item;
				holder.title.setText(nItem.title);
				Calendar calendar= Calendar.getInstance();
				calendar.setFirstDayOfWeek(Calendar.MONDAY);
				calendar.setTimeInMillis(nItem.start);
				int month = calendar.get(Calendar.MONTH);
				// Uses the int overload, giving a short month name for the rotated label.
				holder.month.setText(getMonthString(month));
				holder.date.setText(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.DAY_OF_WEEK), mContext);
				//Set price
				if(nItem.price>0){
					holder.price.setText(mContext.getString(R.string.price_kr, nItem.price));
				}
				//A price of -1 means the price text is shown instead
				else if(nItem.price==-1){
					String pricetext=nItem.priceText;
					if(pricetext!=null&& !pricetext.equals("")){
						holder.price.setText(pricetext);
					}
					else{
						holder.price.setText("?");			
					}
				}
				else{
					holder.price.setText(R.string.gratis);
				}
				String timeString=EventHelper.getTimeString(nItem.start, nItem.timeString);
				holder.time.setText(timeString);
				holder.category.setText(nItem.category);
			}
			else{
				holder.root1.setVisibility(View.VISIBLE);
				holder.root2.setVisibility(View.GONE);
				HeaderItem hItem= (HeaderItem) item;
				holder.cutoff.setText(hItem.headerText);
			}

		}
		return convertView;
	}

	/**
	 * Short month names indexed from 0 for January, as Calendar.MONTH returns; other values give
	 * an empty string.
	 */
	private CharSequence getMonthString(int month) {
		String month1="";
		switch (month){
		case 0:month1=mContext.getString(R.string.jan);break;
		case 1: month1=mContext.getString(R.string.feb);break;
		case 2:month1=mContext.getString(R.string.mar);break;
		case 3:month1=mContext.getString(R.string.apr);break;
		case 4:month1=mContext.getString(R.string.maj);break;
		case 5:month1=mContext.getString(R.string.jun);break;
		case 6:month1=mContext.getString(R.string.jul);break;
		case 7:month1=mContext.getString(R.string.aug);break;
		case 8:month1=mContext.getString(R.string.sep);break;
		case 9:month1=mContext.getString(R.string.oct);break;
		case 10:month1=mContext.getString(R.string.nov);break;
		case 11:month1=mContext.getString(R.string.dec);break;
		}
		return month1;
	}
	/**
	 * Caches row views so recycled rows skip findViewById; root1 is the header section and root2
	 * the event section.
	 */
	private class ViewHolder{
		TextView title, cutoff,category,price,time;
		VerticalTextView month;
		DateView date;
		View root1,root2;
	}
}
