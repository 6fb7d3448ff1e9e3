/*
 * Supplies a ViewPager with pages for a few upcoming events, loaded once from the PlaceEvents
 * content provider when the adapter is built. The constructor configures the shared ImageLoader
 * singleton, runs the query and passes the cursor to addItemsFromCursor, which fills the items
 * list that every other method reads by position. instantiateItem inflates one page, starts its
 * spinner and image load through setData, and wires a click that opens EventInfoActivity with the
 * row's table id. setTextData and getTimeString fill the text fields of a separately supplied view
 * for a given position, and isEmpty reports whether the query found no rows.
 */
package selrolor.kultur.frontpage_promotion;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.FileCountLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import selrolor.kultur.datatables.PlaceEvents;
import selrolor.kultur.events.EventInfoActivity;
import selrolor.kultur.invitations.InvitationsAdapter;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.ui.VerticalTextView;
import selrolor.kultur.visitgentofte.R;

public class PromotionalPagerAdapter extends PagerAdapter {
	
	private static final String TAG = "PromotionalPagerAdapter";	
	
	// Items
	ArrayList<UpcomingItem> items = new ArrayList<UpcomingItem>();
	
	
	ImageLoader imageLoader;
	Context mContext;
    DisplayImageOptions options;
    
    /**
     * One Animation instance is shared by the spinner of every page.
     */
    Animation spinAnimation;
    
    /**
     * Set only when a query returns no rows; callers read it through isEmpty().
     */
    boolean isEmpty = false;
	
	
	public PromotionalPagerAdapter(Context context) {

		mContext = context;

        // ImageLoader is a process-wide singleton, so the configuration built below applies to
        // every user of it, not only to this adapter.
        imageLoader = ImageLoader.getInstance();
        // The disk cache lives in the app's own cache directory and is capped below at 40 files,
        // with a 2 MB FIFO memory cache and ten loader threads.
        File cacheDir = StorageUtils.getOwnCacheDirectory(context
                .getApplicationContext(), CultureApplication.APP_CACHE);
        
        // Fetched images are kept on disk, so revisiting a page does not download its image again.
        options = new DisplayImageOptions.Builder()
        .cacheOnDisc()
        .build();

        // Create configuration for ImageLoader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                mContext.getApplicationContext()).threadPoolSize(10)
                .discCacheFileCount(40)
                .memoryCache(
                        new FIFOLimitedMemoryCache(
                                2 * 1024 * 1024))
                .discCache(
                        new FileCountLimitedDiscCache(cacheDir, 40))
                .discCacheFileNameGenerator(
                        new HashCodeFileNameGenerator())
            			.build();

        // Initialize ImageLoader with created configuration.
        imageLoader.init(config);
        
        // Load spinner animation
        spinAnimation = AnimationUtils.loadAnimation(context,R.anim.spin);
		
		// Populate items one time
        Time today = new Time();
        today.setToNow();
        // Today's Julian day in local time, used only to derive the upper bound below.
        int todayJulian = Time.getJulianDay(System.currentTimeMillis(), today.gmtoff);
        
        Time aDayFromNow = new Time();
        aDayFromNow.setJulianDay(todayJulian + 1 + 1000); // upper bound: 1001 days after today
		
		// The index comments give the column order, but addItemsFromCursor looks columns up by
		// name, so reordering this array does not break it.
		final String[] EVENT_PROJECTION = new String[] { 
				"_id", // 0
				"event_title", // 1
				"event_time_start", // 2
				"event_time_end", // 3
				"event_event_id", // 4
				"event_cat_id", // 5
				"event_price", // 6
				"event_time_string", // 7
				"event_price_text", // 8
				"place_latitude", //9
				"place_longitude", //10
				"place_sin_lat_rad", //11
				"place_sin_lon_rad", //12
				"place_cos_lat_rad", //13
				"place_cos_lon_rad", //14
				"place_title", //15
				"event_type", //16
				"event_starred", //17
				"event_image_link", // 18
				"event_is_promoted", // 19
			};
		
		// An application-wide switch chooses between the promoted-only query (at most 5 rows, no
		// upper date bound, no image requirement) and the windowed query with an image fallback.
		if(CultureApplication.HVIDOVRE_SORT_PROMOTED)
		{
			// Show promoted items starting from today
			String sortOrder = "event_time_start LIMIT 5";
			
			// The lower bound is the current moment, because today was set to now rather than to
			// midnight, so events that started earlier today are left out. The millisecond value
			// is concatenated straight into the selection.
			String where1 = "event_time_start>= " +  today.toMillis(true);
			String where2 = "event_is_promoted = 1";
			

			String where = where1 + " AND " + where2;


			final Cursor cursor = mContext.getContentResolver().query(
					new PlaceEvents().getContentUri(), // URI
					EVENT_PROJECTION, // Projection
					where, // Selection
					null, // Selection arguments
					sortOrder); // Sort order
			
			addItemsFromCursor(cursor);
			cursor.close();
		}
		else {
		
			// LIMIT is appended to the sort order, so the provider's ORDER BY clause also caps the
			// result at 11 rows, earliest first.
			String sortOrder = "event_time_start LIMIT 11";
			
			String where1 = "event_time_start>= " +  today.toMillis(true) + 
							" AND event_time_start <= " + aDayFromNow.toMillis(true);
			// The primary filter wants promoted events with a non-empty image link; where2b drops
			// only the promoted condition.
			String where2 = "event_image_link NOT NULL " +
							"AND event_image_link <> '' " +
							"AND event_is_promoted = 1";
			String where2b = "event_image_link NOT NULL " +
							 "AND event_image_link <> ''";
			
	
			String where = where1 + " AND " + where2;
			String whereBackup = where1 + " AND " + where2b;
			
			Cursor cursor = mContext.getContentResolver().query(
					new PlaceEvents().getContentUri(), // URI
					EVENT_PROJECTION, // Projection
					where, // Selection
					null, // Selection arguments
					sortOrder); // Sort order
			
			
			Log.i("DEBUG_IMAGE","Promoted items: " + cursor.getCount());
			
			// No promoted items: fall back to any item with an image
			if(cursor.getCount() == 0)
			{
				// The empty cursor is closed before it is replaced, so only the fallback cursor
				// reaches addItemsFromCursor.
				cursor.close();
				cursor = mContext.getContentResolver().query(
						new PlaceEvents().getContentUri(), // URI
						EVENT_PROJECTION, // Projection
						whereBackup, // Selection
						null, // Selection arguments
						sortOrder); // Sort order
			}
			// If the fallback also has no rows, addItemsFromCursor marks the adapter empty.
			addItemsFromCursor(cursor);
			Log.i("DEBUG_IMAGE","Promoted items: " + cursor.getCount());
			cursor.close();
		}
	}
	
	private void addItemsFromCursor(Cursor cursor) {
		// moveToFirst returns false for an empty cursor, and items is then left untouched.
		if(cursor.moveToFirst() == false) {
			isEmpty = true;
		}
		else
		{
			final int INDEX_EVENT_TITLE = cursor.getColumnIndex("event_title");
			final int INDEX_START_TIME = cursor.getColumnIndex("event_time_start");
			final int INDEX_TIME_STRING = cursor.getColumnIndex("event_time_string");
			final int INDEX_TABLE_ID = cursor.getColumnIndex("_id");
			
			final int INDEX_CATEGORY_ID = cursor.getColumnIndex("event_cat_id");
			
			final int INDEX_PRICE = cursor.getColumnIndex("event_price");
			final int INDEX_PRICE_STRING = cursor.getColumnIndex("event_price_text");

			final int INDEX_STARRED = cursor.getColumnIndex("event_starred");

			final int INDEX_PIC_URL = cursor.getColumnIndex("event_image_link");
			
			final int INDEX_PLACE_TITLE = cursor.getColumnIndex("place_title");
			
			do {
				UpcomingItem item = new UpcomingItem();
				
				item.placeTitle = cursor.getString(INDEX_PLACE_TITLE);

				item.title = cursor.getString(INDEX_EVENT_TITLE);
				item.category = cursor.getLong(INDEX_CATEGORY_ID);

				
				item.price = cursor.getInt(INDEX_PRICE);
				item.priceString = cursor.getString(INDEX_PRICE_STRING);
				
				
				item.imgUrl = cursor.getString(INDEX_PIC_URL);


				// A NULL starred column reads as not starred; only the value 1 counts as starred.
				item.starred = cursor.isNull(INDEX_STARRED) ? false : cursor.getInt(INDEX_STARRED) == 1;
				item.startTime = cursor.getLong(INDEX_START_TIME);
				item.timeString = cursor.getString(INDEX_TIME_STRING);
				item.tableId = cursor.getLong(INDEX_TABLE_ID);
				// Rows are appended, so items keeps the cursor's start-time order.
				items.add(item);
			}
			
			while (cursor.moveToNext());
		}
		
	}
	
	public boolean isEmpty()
	{
		return isEmpty;
	}
	
	private void setData(View v,UpcomingItem item)
	{
		
		ImageView PromoPic = (ImageView) v.findViewById(R.id.promo_pic);

		View spinner = v.findViewById(R.id.pic_spinner);
		spinner.startAnimation(spinAnimation);
		
		// A null or empty image link shows the bundled placeholder; otherwise ImageLoader fetches
		// the image asynchronously into PromoPic under its global configuration.
		if(TextUtils.isEmpty(item.imgUrl)) {
			PromoPic.setImageDrawable(mContext.getResources().getDrawable(R.drawable.place_default));
		}
		else {			
			imageLoader.displayImage(item.imgUrl, PromoPic);
		}
	}
	
	/**
	 * Returns "kl. HH:mm" when start has a time of day, the supplied time text when start falls
	 * exactly on local midnight, and "" when that text is null or empty. The midnight test
	 * converts start to its local Julian day, resets aDay to the start of that day and compares:
	 * an event at 19:30 differs from its midnight and yields "kl. 19:30", while one stored at
	 * 00:00 matches and falls back to time.
	 */
	public static String getTimeString(long start, String time)
	{
		String timeString = null;
		boolean validStartTime = false;
		
		Time aDay = new Time();
		aDay.set(start);
		
		int julianStartDay = Time.getJulianDay(aDay.toMillis(false), aDay.gmtoff);
		aDay.setJulianDay(julianStartDay);

		if(start != aDay.toMillis(false)) 
		{
			validStartTime = true;
		}
		else // start is at midnight: use the supplied time string
		{
			timeString = time;
		}
		
		if (!validStartTime && (timeString == null || timeString.equals(""))) // No time and no alternative:
			timeString = "";
		else if (validStartTime)
		{
			// SimpleDateFormat uses the device's default time zone, matching the local-time
			// midnight test above.
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
			Date date = new Date();
			date.setTime(start);
			timeString = "kl. " + timeFormat.format(date);
		}
		
		return timeString;
	}
	
	/**
	 * Holds one cursor row; tableId is the provider's _id and is the value a page click passes on.
	 */
	private class UpcomingItem {
		
		public String placeTitle;
		String title;
		long startTime;
		String timeString, priceString;
		Boolean starred;
		String imgUrl = null;
		long tableId;
		long category;
		int price;
		}
	

	@Override
	public int getCount() {
		return items.size();
	}


	@Override
	public Object instantiateItem(View container, final int position) {
	    // Each call inflates a fresh page with no recycling, and destroyItem removes it from the
	    // pager again.
	    final View eventView = View.inflate(mContext, R.layout.upcoming_promoted_item, null);
	    
	    setData(eventView,items.get(position));
	    eventView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(items.get(position).tableId == -1L)
				{
					Toast.makeText(mContext, R.string.con_click_no_more_events, Toast.LENGTH_SHORT).show();
				}
				
	            Intent eventInfo = new Intent(mContext,EventInfoActivity.class);
	            // The row's _id goes out as the tableId extra for EventInfoActivity to look up.
	            eventInfo.putExtra("tableId",items.get(position).tableId);
	            mContext.startActivity(eventInfo);
			}
		});
	    

	    ((ViewPager) container).addView(eventView, 0);
	    
	    // The page view itself is the key object, and isViewFromObject matches it by identity.
	    return eventView;
	}

	@Override
	public void destroyItem(View container, int position, Object view) {
	    ((ViewPager) container).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
	    return view == ((View) object);
	}

	@Override
	public void finishUpdate(View container) {}

	@Override
	public void restoreState(Parcelable bundle, ClassLoader classLoader) {}

	@Override
	public Parcelable saveState() {
	    // No pager state is saved, so pages are rebuilt from items after a restore.
	    return null;
	}

	@Override
	public void startUpdate(View container) {}
	
	
	
	public void setTextData(View v, int position)
	{
		// Guards only the empty adapter; otherwise position must lie within items' range.
		if(items.size() == 0)
			return;

		UpcomingItem item = items.get(position);
		String title = item.title;
		long start = item.startTime;
		String timeString = getTimeString(item.startTime,item.timeString);
		int price = item.price;
		
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setTimeInMillis(start);

		
		TextView tv  = (TextView) v.findViewById(R.id.event_title);
		TextView dv  = (TextView) v.findViewById(R.id.event_dateview);
		TextView tiv = (TextView) v.findViewById(R.id.event_time_text);
		TextView prv = (TextView) v.findViewById(R.id.event_price_text);
		TextView catv  = (TextView) v.findViewById(R.id.event_cat_text);
		VerticalTextView vdv = (VerticalTextView) v.findViewById(R.id.event_day_of_week);
		
		
		ImageView starredView = (ImageView) v.findViewById(R.id.starred_symbol);
		
		TextView rotatedMonth = (TextView) v.findViewById(R.id.event_rotated_month);
		
		ImageView money_image = (ImageView) v.findViewById(R.id.event_price_image);
		
		// When the application hides prices, both price views are gone, yet the price text is
		// still set below.
		if(CultureApplication.NO_PRICE_FOR_EVENTS) {
			money_image.setVisibility(View.GONE);
			prv.setVisibility(View.GONE);}
		
		// The day of the month is zero-padded to two digits, e.g. 5 becomes "05".
		String date = "" + cal.get(Calendar.DAY_OF_MONTH);
		if(date.length() < 2) date = "0" + date;
		
		if (dv != null) {
			dv.setText(date);
			int weekDay = cal.get(Calendar.DAY_OF_WEEK);
			vdv.setText(getWeekDay(weekDay));
		}
		if (tv != null)
			tv.setText(title);
		if (tiv != null)
			tiv.setText(timeString);
		// Price codes: a positive value shows as "N kr", -1 means the free-text price (or "?" when
		// that is empty), and 0 or any other negative shows the free label.
		if (prv != null) {
			if (price > 0)
				prv.setText(price + " kr");
			else if (price == -1) {
				String priceText = item.priceString;
				if (priceText == null || priceText.equals(""))
					prv.setText("?");
				else
					prv.setText(priceText);
			} else
				prv.setText(R.string.gratis);
		}
		if(catv != null)
		{
			catv.setText(item.placeTitle);
		}
		
		// The month label is the month name, an apostrophe and the last two digits of a four-digit
		// year, taken as substring(2) of the year string.
		String year =  "" + cal.get(Calendar.YEAR);
		rotatedMonth.setText(InvitationsAdapter.getMonthString(cal.get(Calendar.MONTH), mContext)+" '"+year.substring(2));
		
		// The starred mark is always hidden here, whatever item.starred holds.
		starredView.setVisibility(View.GONE);
	}

	/**
	 * Maps a Calendar.DAY_OF_WEEK value to its short string resource; any other value gives an
	 * empty string.
	 */
	private String getWeekDay(int dayEnum)
	{
		String weekDay = "";
		
		switch(dayEnum)
		{
		case Calendar.MONDAY:
			weekDay = mContext.getResources().getString(R.string.mon);break;
		case Calendar.TUESDAY:
			weekDay = mContext.getResources().getString(R.string.tue);break;
		case Calendar.WEDNESDAY:
			weekDay = mContext.getResources().getString(R.string.wed);break;
		case Calendar.THURSDAY:
			weekDay = mContext.getResources().getString(R.string.thu);break;
		case Calendar.FRIDAY:
			weekDay = mContext.getResources().getString(R.string.fri);break;
		case Calendar.SATURDAY:
			weekDay = mContext.getResources().getString(R.string.sat);break;
		case Calendar.SUNDAY:
			weekDay = mContext.getResources().getString(R.string.sun);break;
		}
		
		return weekDay;
	}
}
