/*
 * Builds a fixed list of 52 consecutive Monday-based weeks, starting at the current week, and
 * shows each one in a list row as a week number with a month label. The constructor walks one
 * Calendar forward week by week, asking getMonthString for each label and storing week number,
 * adjusted year and label in a WeekObject. getView draws rows through a ViewHolder and colours
 * only the row at markedPosition differently; setMark moves that mark and redraws. WeekObject
 * turns its week and year back into start and end milliseconds for callers that query events.
 */
package selrolor.kultur.events;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.visitgentofte.R;

public class WeekAdapter extends BaseAdapter {
	/**
	 * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which still fits in an int; it is used wherever
	 * the code steps by raw milliseconds instead of by calendar days.
	 */
	static int milliInAWeek = 60 * 60 * 24 * 7 * 1000; 
	private static final String TAG = "WeekAdapter";
	/**
	 * Starts as the current week, built in the constructor, and is replaced by the marked item in
	 * setMark.
	 */
	WeekObject activeWeek = null; 
	private Context mContext;
	WeekObject[] weeks;
	/**
	 * Fixed number of rows; weeks is sized from it and getCount returns that size.
	 */
	int count = 52;
	/**
	 * Index of the row drawn with the selected colours; 0, the current week, until setMark is
	 * called.
	 */
	int markedPosition = 0;
	int selectedMonthColor, selectedNumberColor, otherMonthColor, otherNumberColor;
	LayoutInflater inflater;
	public WeekAdapter(Context c, LayoutInflater inflater){
		this.inflater = inflater;
		mContext = c;
		selectedMonthColor = c.getResources().getColor(R.drawable.week_selected_month_color);
		selectedNumberColor = c.getResources().getColor(R.drawable.week_selected_number_color);
		otherMonthColor = c.getResources().getColor(R.drawable.week_month_color);
		otherNumberColor = c.getResources().getColor(R.drawable.week_number_color);
		Calendar calendar = Calendar.getInstance();
		int weeknumber = calendar.get(Calendar.WEEK_OF_YEAR);
		int year = calendar.get(Calendar.YEAR);
		// Week 1 can begin in December, so its year is the following one, or the later set would
		// place it a year too early.
		if(weeknumber == 1 && calendar.get(Calendar.MONTH) == Calendar.DECEMBER) year += 1;
		// Clearing leaves only week, year and the Monday first day to drive the date, so it
		// resolves to the first day of that week.
		calendar.clear();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.set(Calendar.WEEK_OF_YEAR, weeknumber);
		calendar.set(Calendar.YEAR, year);
		weeks = new WeekObject[count];
		String month = getMonthString(calendar, mContext);
		// Holds the same values weeks[0] gets below, but is a separate object.
		activeWeek = new WeekObject(calendar.get(Calendar.WEEK_OF_YEAR), calendar.get(Calendar.YEAR), month);
		for(int i = 0; i <count; i++){
			
			// getMonthString moves the calendar while it works but puts it back, so the step at
			// the end of this iteration still starts from this week's start.
			month = getMonthString(calendar, mContext);
			
			//Fix for weeknumber 52,1 - to make up for the year switch
			year = calendar.get(Calendar.YEAR);
			// Week 1 starting in December belongs to the next year.
			if(calendar.get(Calendar.WEEK_OF_YEAR) == 1 && calendar.get(Calendar.MONTH) == Calendar.DECEMBER)year += 1;
			
			weeks[i] = new WeekObject(calendar.get(Calendar.WEEK_OF_YEAR), year, month);
			
			// Adding seven calendar days keeps the time of day; the week 43 branch adds raw
			// milliseconds with one extra hour, so that if that week is an hour longer the next
			// start lands at the same clock time again.
			if(weeks[i].week != 43){
				calendar.add(Calendar.DATE, 7);
			}
			else {
				//Week 43 is treated as the week where daylight saving time ends, so it is one hour longer
				calendar.setTimeInMillis(calendar.getTimeInMillis() + milliInAWeek + (1*60*60*1000));
			}
		}
		
	}
	/**
	 * Labels the week that starts at calendar's time: the start month, then, if the week's last
	 * millisecond falls in another month, a dash, that month and a two-digit year, otherwise a
	 * space and the four-digit year. A week whose Monday is in January and whose Sunday is in
	 * February gives the January label, "-", the February label and the year's last two digits.
	 * The calendar is restored before returning.
	 */
	public static String getMonthString(Calendar calendar, Context mContext){
		
		String monthString = "";
		int startMonth = calendar.get(Calendar.MONTH);
		switch(calendar.get(Calendar.MONTH)){
		case 0:
			monthString += mContext.getString(R.string.jan);
			break;
		case 1:
			monthString += mContext.getString(R.string.feb);
			break;
		case 2:
			monthString += mContext.getString(R.string.mar);
			break;
		case 3:
			monthString += mContext.getString(R.string.apr);
			break;
		case 4:
			monthString += mContext.getString(R.string.maj);
			break;
		case 5:
			monthString += mContext.getString(R.string.jun);
			break;
		case 6:
			monthString += mContext.getString(R.string.jul);
			break;
		case 7:
			monthString += mContext.getString(R.string.aug);
			break;
		case 8:
			monthString += mContext.getString(R.string.sep);
			break;
		case 9:
			monthString += mContext.getString(R.string.oct);
			break;
		case 10:
			monthString += mContext.getString(R.string.nov);
			break;
		case 11:
			monthString += mContext.getString(R.string.dec);
			break;
		}
		// Saved so the calendar can be put back at the end; the caller keeps using the same
		// object.
		long itsTime = calendar.getTimeInMillis();
		// Moves to the last millisecond of the week, one hour later for week 43 to match the step
		// the constructor uses.
		if(calendar.get(Calendar.WEEK_OF_YEAR) != 43){
			calendar.setTimeInMillis(calendar.getTimeInMillis() + milliInAWeek - 1);
		}else{
			calendar.setTimeInMillis(calendar.getTimeInMillis() + milliInAWeek + (1*60*60*1000) - 1);
		}
		if(calendar.get(Calendar.MONTH) != startMonth){
			switch(calendar.get(Calendar.MONTH)){
			case 0:
				monthString += "-"+mContext.getString(R.string.jan);
				break;
			case 1:
				monthString += "-"+mContext.getString(R.string.feb);
				break;
			case 2:
				monthString += "-"+mContext.getString(R.string.mar);
				break;
			case 3:
				monthString += "-"+mContext.getString(R.string.apr);
				break;
			case 4:
				monthString += "-"+mContext.getString(R.string.maj);
				break;
			case 5:
				monthString += "-"+mContext.getString(R.string.jun);
				break;
			case 6:
				monthString += "-"+mContext.getString(R.string.jul);
				break;
			case 7:
				monthString += "-"+mContext.getString(R.string.aug);
				break;
			case 8:
				monthString += "-"+mContext.getString(R.string.sep);
				break;
			case 9:
				monthString += "-"+mContext.getString(R.string.oct);
				break;
			case 10:
				monthString += "-"+mContext.getString(R.string.nov);
				break;
			case 11:
				monthString += "-"+mContext.getString(R.string.dec);
				break;
			}
			// The year is taken from the week's end, so a week that crosses from December into
			// January shows the new year.
			String year = ""+calendar.get(Calendar.YEAR);
			monthString += " " + year.substring(2);
		}
		else{
			monthString += " "+calendar.get(Calendar.YEAR);
		}
		// Without this, the constructor's loop would step forward from the week's end instead of
		// its start.
		calendar.setTimeInMillis(itsTime);
		return monthString;
	}
	/**
	 * Returns only the lower-case name of calendar's month, with no year, and leaves the calendar
	 * untouched.
	 */
	public static String getMonthStringLowerCase(Calendar calendar, Context mContext){
		
		String monthString = "";
		switch(calendar.get(Calendar.MONTH)){
		case 0:
			monthString += mContext.getString(R.string.lower_jan);
			break;
		case 1:
			monthString += mContext.getString(R.string.lower_feb);
			break;
		case 2:
			monthString += mContext.getString(R.string.lower_mar);
			break;
		case 3:
			monthString += mContext.getString(R.string.lower_apr);
			break;
		case 4:
			monthString += mContext.getString(R.string.lower_maj);
			break;
		case 5:
			monthString += mContext.getString(R.string.lower_jun);
			break;
		case 6:
			monthString += mContext.getString(R.string.lower_jul);
			break;
		case 7:
			monthString += mContext.getString(R.string.lower_aug);
			break;
		case 8:
			monthString += mContext.getString(R.string.lower_sep);
			break;
		case 9:
			monthString += mContext.getString(R.string.lower_oct);
			break;
		case 10:
			monthString += mContext.getString(R.string.lower_nov);
			break;
		case 11:
			monthString += mContext.getString(R.string.lower_dec);
			break;
		}
		return monthString;
	}
	
	public int getCount() {
		// Always 52, since weeks is created with count entries and never replaced.
		return weeks.length;
	}

	public Object getItem(int position) {
		return weeks[position];
	}

	public long getItemId(int position) {
		return position;
	}
/**
 * Reuses convertView and its ViewHolder when the list passes one back, so findViewById runs only
 * for newly inflated rows.
 */
public View getView(int position, View convertView, ViewGroup parent) {
		WeekObject item = (WeekObject)getItem(position);
		ViewHolder holder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.cal_week_item, parent, false);
			holder = new ViewHolder();
			holder.weekView = (TextView) convertView.findViewById(R.id.week_item_week);
			holder.monthView = (TextView) convertView.findViewById(R.id.week_item_month);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.weekView.setText(mContext.getResources().getString(R.string.calendarweek)+ " " + item.week);
		
		// Larger week text is used only when this application-wide flag is set.
		if(CultureApplication.NOT_FROM_KULTUNAUT)holder.weekView.setTextSize(20f);
		holder.monthView.setText(item.month);
		
		// Both colours are set on every call, because a recycled row may still carry the colours
		// of a row it showed earlier.
		if(markedPosition == position){
			holder.weekView.setTextColor(selectedNumberColor);
			holder.monthView.setTextColor(selectedMonthColor);
		}
		else{
			holder.weekView.setTextColor(otherNumberColor);
			holder.monthView.setTextColor(otherMonthColor);
		}
		
		return convertView;
	}
	/**
	 * One displayed week. Week 1 starting in December has the following year.
	 */
	public class WeekObject {
		String month;
		int week;
		int year;
		WeekObject(int aWeek, int aYear, String aMonth){
			week = aWeek;
			month = aMonth;
			year = aYear;
		}
		
		/**
		 * The time in millis
		 * @return The time in millis this week element starts (c).getTimeInMillis
		 * */
		public long getStart(){
			// Rebuilds the week the same way the constructor does, so the start is the first
			// moment of the Monday-based week for this week and year.
			Calendar calendar = Calendar.getInstance();
			calendar.clear();
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			calendar.set(Calendar.WEEK_OF_YEAR, week);
			calendar.set(Calendar.YEAR, year);
			Date d = calendar.getTime();
			return d.getTime();
		}
		
		/**
		 * The time in millis
		 * @return The time in millis this week element ends (c).getTimeInMillis
		 * */
		public long getEnd(){
			Calendar calendar = Calendar.getInstance();
			calendar.clear();
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			// This is the last millisecond of the week. In week 43 the end is replaced by start
			// plus a week plus one hour, less one millisecond.
			calendar.setTimeInMillis(getStart() + milliInAWeek - 1);		
			// The week is read from the end time, and only if that falls in week 43 is the extra
			// hour added.
			int weeknumber = calendar.get(Calendar.WEEK_OF_YEAR);
			if(weeknumber == 43){
				//Week 43 is treated as the week where daylight saving time ends, so it is one hour longer
				calendar.setTimeInMillis(getStart() + milliInAWeek + (1*60*60 *1000 ) - 1);
				weeknumber = calendar.get(Calendar.WEEK_OF_YEAR);
				calendar.get(Calendar.YEAR);
			}
			Date d = calendar.getTime();
			return d.getTime();
		}
	}
		
	/**
	 * Updating activeWeek here keeps it in step with the highlighted row; notifyDataSetChanged
	 * makes getView recolour the rows.
	 */
	public void setMark(int markPos){
		markedPosition = markPos;
		activeWeek = (WeekObject)getItem(markedPosition);
		notifyDataSetChanged();
	}
	public WeekObject[] getWeekObjects(){
		// This is the adapter's own array, not a copy, so changes to its items show in the list.
		return weeks;
	}
	
	
	/**
	 * Caches the two TextViews of a row in the row's tag.
	 */
	static class ViewHolder{
		TextView weekView;
		TextView monthView;
		
	}
	
}
