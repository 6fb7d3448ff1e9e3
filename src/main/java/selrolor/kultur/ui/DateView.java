/*
 * Draws a bold two-digit day of the month with a short weekday name in smaller grey text beneath
 * it. Sizing follows the layout's android:textSize, as in DateFullView, but the weekday is half
 * the main size. setText stores the day and resolves the weekday name, then invalidates so onDraw
 * repaints. The static Paint is shared, so onDraw sets every property before each draw.
 */
package selrolor.kultur.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.visitgentofte.R;

public class DateView extends View {
	/**
	 * Shared by every DateView and created by the first constructor.
	 */
	static Paint mPaint;
		float textSize = 15;
	float weekDayTextSize = 15;
	/**
	 * Until setText runs, the view draws "00" and an empty weekday.
	 */
	int day = 0;
	String weekDay = "";

	public int textColor;

	public DateView(Context context, AttributeSet attrs) {
		super(context,attrs);
		textColor = Color.parseColor("#000000");

		String xmlProvidedSize = attrs.getAttributeValue( "http://schemas.android.com/apk/res/android", "textSize");
		final float scale =context.getResources().getDisplayMetrics().density;
		// Example: "40sp" at density 1.5 gives 4.0 × 1.5 = 6.0 pixels, and the weekday size 3.0.
		textSize= (getTextSize(xmlProvidedSize)/10f)*scale;
		weekDayTextSize = (float)(textSize*0.5);
		if (mPaint==null){
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setTextSize(textSize);
		}
		if (CultureApplication.LIGHT_DESIGN)
			textColor = Color.parseColor("#000000");

	}

	public static float convertPixelsToDp(float px, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return px / (metrics.densityDpi / 160f);
	}

	/**
	 * Concatenates all digit runs; an attribute without digits makes Float.parseFloat throw.
	 */
	float getTextSize(String textAttr){
		StringBuffer sBuffer = new StringBuffer();
		// The numeric data of the original string is obtained by the matches (the regular expression)
		Pattern p = Pattern.compile("[0-9]+");
		Matcher m = p.matcher(textAttr);
		while(m.find()) {
			sBuffer.append(m.group());
		}
		return Float.parseFloat(sBuffer.toString());
	}

	/**
	 * weekDayEnum uses 1 for Sunday through 7 for Saturday, the same numbering as
	 * java.util.Calendar's day constants.
	 */
	public void setText(int monthDay,int weekDayEnum, Context con){
		weekDay = getWeekDay(weekDayEnum,con);
		day = monthDay;
		invalidate();
	}

	public void setWhiteText(){
		textColor = Color.parseColor("#FFFFFF");
		invalidate();
	}		
	/**
	 * Any number outside 1 to 7 yields an empty string, so no weekday text is drawn.
	 */
	private String getWeekDay(int dayEnum, Context con) {
		String weekDayName;
		switch (dayEnum) {
		case 1:
			weekDayName = con.getString(R.string.sun);
			break;
		case 2:
			weekDayName = con.getString(R.string.mon);
			break;
		case 3:
			weekDayName = con.getString(R.string.tue);
			break;
		case 4:
			weekDayName = con.getString(R.string.wed);
			break;
		case 5:
			weekDayName = con.getString(R.string.thu);
			break;
		case 6:
			weekDayName = con.getString(R.string.fri);
			break;
		case 7:
			weekDayName = con.getString(R.string.sat);
			break;
		default:
			weekDayName = "";
		}
		return weekDayName;
	}

	
	public void onDraw(Canvas canvas) {
		Log.i("PAINT","tSize: " + textSize + " weektSize: " + weekDayTextSize);
		Log.i("PAINT","day: " + weekDay + " monthDay: " + day);
	
		int usableHeight  = this.getHeight();
		
		mPaint.setColor(textColor);
		mPaint.setTextSize(textSize);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		// The baseline at textSize keeps the bold day near the top edge.
		canvas.drawText(getPaddedDay(day), 0, textSize, mPaint);	
		Rect bounds = new Rect();
		// Measures the unpadded day, so day 5 measures "5" rather than the drawn "05"; only
		// bounds.bottom is used below.
		mPaint.getTextBounds(day+"", 0, (day+"").length(), bounds);

		mPaint.setColor(Color.parseColor("#ACACAC"));
		mPaint.setTextSize(weekDayTextSize);
		mPaint.setTypeface(Typeface.DEFAULT);
		// Example: textSize 60, weekDayTextSize 30 and bounds.bottom 0 put the weekday baseline at
		// 90.
		canvas.drawText(weekDay + "", 0,bounds.bottom + textSize + weekDayTextSize, mPaint);	
	}

	/**
	 * Single digits get a leading zero: 3 gives "03".
	 */
	private String getPaddedDay(int dayInt){
		return (dayInt>9?dayInt+"":"0"+dayInt);
	}	
}
