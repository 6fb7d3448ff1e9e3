/*
 * Turns a millisecond timestamp into a month name for display. getMonthString reads the month from
 * a Calendar in the device's default time zone and looks up the matching string resource through
 * the given Context.
 */
package selrolor.kultur.main;

import android.content.Context;

import java.util.Calendar;

import selrolor.kultur.visitgentofte.R;

public class CalendarHelper {
    /**
     * The timestamp is in epoch milliseconds, and a null Long fails when it is unboxed for
     * setTimeInMillis. Example: 0 gives the January string in UTC or east of it, but the December
     * string in zones behind UTC, where that instant is still 1969.
     */
    public static String getMonthString(Context mContext, Long timestamp){
        String m = null;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        // Calendar.MONTH is zero-based (JANUARY is 0), so each case maps one index to one
        // resource. The result stays null if the month value matches none of the twelve cases.
        switch(cal.get(Calendar.MONTH)){
            case Calendar.JANUARY:
                m = mContext.getString(R.string.january);
                break;
            case Calendar.FEBRUARY:
                m = mContext.getString(R.string.february);
                break;
            case Calendar.MARCH:
                m = mContext.getString(R.string.marts);
                break;
            case Calendar.APRIL:
                m = mContext.getString(R.string.april);
                break;
            case Calendar.MAY:
                m = mContext.getString(R.string.may);
                break;
            case Calendar.JUNE:
                m = mContext.getString(R.string.june);
                break;
            case Calendar.JULY:
                m = mContext.getString(R.string.july);
                break;
            case Calendar.AUGUST:
                m = mContext.getString(R.string.august);
                break;
            case Calendar.SEPTEMBER:
                m = mContext.getString(R.string.september);
                break;
            case Calendar.OCTOBER:
                m = mContext.getString(R.string.october);
                break;
            case Calendar.NOVEMBER:
                m = mContext.getString(R.string.november);
                break;
            case Calendar.DECEMBER:
                m = mContext.getString(R.string.december);
                break;
        }
        return m;
    }
}
