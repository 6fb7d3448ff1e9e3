/*
 * Draws a date as a large day-of-month number, with the month name and year stacked in smaller
 * grey text to its right. The constructor takes the size from the layout's android:textSize
 * attribute, and the secondary size is derived from it. setText turns a millisecond timestamp into
 * the padded day, the localized month name and the year, then calls invalidate so onDraw repaints.
 * The Paint is static and shared, so onDraw sets colour, size and typeface before each piece of
 * text.
 */
package selrolor.kultur.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.visitgentofte.R;

public class DateFullView extends View {
	/**
	 * Shared by every DateFullView and created by the first constructor, which is why onDraw sets
	 * every paint property it relies on.
	 */
	static Paint mPaint;
		float textSize = 15;
	float secondaryTextSize = 15;
	String dayString = "21";
	String monthString = "DECEMBER";
	String yearString = "2012";

	public int textColor;

	public DateFullView(Context context, AttributeSet attrs) {
		super(context,attrs);
		textColor = Color.parseColor("#000000");

		// The raw attribute string, such as "30sp"; getTextSize keeps only its digits.
		String xmlProvidedSize = attrs.getAttributeValue( "http://schemas.android.com/apk/res/android", "textSize");
		final float scale =context.getResources().getDisplayMetrics().density;
		// Example: "30sp" gives 30, divided by ten gives 3.0, and at a density of 2.0 gives 6.0
		// pixels, so the secondary size becomes 2.4.
		textSize= (getTextSize(xmlProvidedSize)/10f)*scale;
		secondaryTextSize = (float)(textSize*0.4);
		// Only the first instance builds the paint; the text size set here is overwritten in
		// onDraw anyway.
		if (mPaint==null){
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setTextSize(textSize);
		}
		if (CultureApplication.LIGHT_DESIGN)
			textColor = Color.parseColor("#000000");
	}

	public void setWhiteText(){
		textColor = Color.parseColor("#FFFFFF");
		invalidate();
	}		

	/**
	 * Divides by densityDpi/160, so 90 px on a 240 dpi screen gives 60 dp.
	 */
	public static float convertPixelsToDp(float px, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return px / (metrics.densityDpi / 160f);
	}

	/**
	 * Joins every run of digits, so "12.5sp" yields "125" and the value 125. A string with no
	 * digits makes Float.parseFloat throw NumberFormatException, so the attribute must contain a
	 * number.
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

	public void setText(long UTCdate, Context con){
		// A new Time uses the default time zone, so the day, month and year reflect local time for
		// the given instant.
		Time time = new Time();
		time.set(UTCdate);
		dayString = getPaddedDay(time.monthDay);
		// Time.month is zero-based, which getMonthString expects.
		monthString = getMonthString(time.month,con);
		yearString = time.year + "";
		invalidate();
	}

	/**
	 * Pads single digits: 7 gives "07", while 12 stays "12".
	 */
	private String getPaddedDay(int dayInt){
		return (dayInt>9?dayInt+"":"0"+dayInt);
	}
	/**
	 * Maps a zero-based month index to its string resource; any index outside 0 to 11 falls to the
	 * fixed placeholder.
	 */
	private String getMonthString(int month, Context con) {
		String monthName;
		switch (month) {
		case 0:
			monthName = con.getString(R.string.january);
			break;
		case 1:
			monthName = con.getString(R.string.february);
			break;
		case 2:
			monthName = con.getString(R.string.marts);
			break;
		case 3:
			monthName = con.getString(R.string.april);
			break;
		case 4:
			monthName = con.getString(R.string.may);
			break;
		case 5:
			monthName = con.getString(R.string.june);
			break;
		case 6:
			monthName = con.getString(R.string.july);
			break;
		case 7:
			monthName = con.getString(R.string.august);
			break;
		case 8:
			monthName = con.getString(R.string.september);
			break;
		case 9:
			monthName = con.getString(R.string.october);
			break;
		case 10:
			monthName = con.getString(R.string.november);
			break;
		case 11:
			monthName = con.getString(R.string.december);
			break;
		default:
			monthName = "EHH..";
		}
		return monthName;
	}

	public void onDraw(Canvas canvas) {
		Log.i("PAINT","tSize: " + textSize + " weektSize: " + secondaryTextSize);
	
		int usableHeight  = this.getHeight();
		
		mPaint.setColor(textColor);
		mPaint.setTextSize(textSize);
		mPaint.setTypeface(Typeface.DEFAULT);
		// The baseline sits at textSize pixels, which keeps the large digits near the top edge.
		canvas.drawText(dayString, 0, textSize, mPaint);	
		Rect bounds = new Rect();
		// Measured with the large size still set; bounds.right positions the month and year, and
		// bounds.height scales their spacing.
		mPaint.getTextBounds(dayString, 0, dayString.length(), bounds);

		mPaint.setColor(Color.parseColor("#ACACAC"));
		mPaint.setTextSize(secondaryTextSize);
		mPaint.setTypeface(Typeface.DEFAULT);
		// Example: a bounds height of 45 gives a textOffset of 10 (45/4.5) and a lineGap of 3
		// (integer 45/12).
		int textOffset = (int) (bounds.height()/4.5);
		int lineGap = (bounds.height()/12);
		canvas.drawText(monthString, bounds.right + textOffset, secondaryTextSize + textOffset, mPaint);	
		// The year baseline lies one secondary line plus lineGap below the month baseline, in the
		// same column.
		canvas.drawText(yearString, bounds.right + textOffset,secondaryTextSize + textOffset + secondaryTextSize + lineGap, mPaint);	
	}
}
