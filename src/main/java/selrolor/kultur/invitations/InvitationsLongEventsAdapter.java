/*
 * Builds the invitations list of long-running events, grouped under month headers. The constructor
 * calls constructList, which queries the place-events content provider once. Each qualifying row
 * becomes a LongEventItem, and a HeaderItem is inserted whenever the month of the start changes;
 * both go into the events list. The cursor is closed once the list is built, so every value
 * getView needs is copied into the items first. getView then draws either kind of entry from one
 * shared row layout.
 */
package selrolor.kultur.invitations;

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
import selrolor.kultur.events.EventHelper;
import selrolor.kultur.events.EventsActivity;
import selrolor.kultur.events.WeekAdapter;
import selrolor.kultur.main.CalendarHelper;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.main.features.CultureFeature;
import selrolor.kultur.main.features.FeatureActions;
import selrolor.kultur.places.PlacesActivity;
import selrolor.kultur.visitgentofte.R;

public class InvitationsLongEventsAdapter extends BaseAdapter {
	private class HeaderItem {
		String headerText;

		HeaderItem(String head) {
			headerText = head;
		}
	}

	public static class ViewHolder {
		public View headerView;
		public TextView headerTitle;
		
		public View longEventView;
		public TextView date;
		public TextView title;
		public ImageView starred;
		public TextView price;
		public TextView category;
		public ImageView priceImage;
		public TextView time;
		public ImageView isNew;
	}

	Context mContext;
	ArrayList<Object> events = new ArrayList<Object>();
	Cursor cursor;
	/**
	 * Positions in the projection built by constructList. starred, unread, favourite and new sit
	 * at 16 to 19 because columns 9 to 15 are fetched but not read into items. Reordering the
	 * projection means changing these.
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
	int starredIndex = 16;
	int unreadIndex = 17;
	int favoritIndex = 18;
	int isNewIndex = 19;
	Location lastKnown;
	
	/**
	 * Counts event rows only, so it is smaller than getCount by the number of month headers.
	 */
	int eventsCount = 0;
	/**
	 * 86,400,000 ms fits in an int, and adding it to the long start promotes the sum to long.
	 */
	private int DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
	LayoutInflater inflater;

	public InvitationsLongEventsAdapter(Context context) {
		mContext = context;
		lastKnown = PlacesActivity.getBestLastKnown(mContext);
		this.inflater = LayoutInflater.from(context);
		constructList();
	}

	private void constructList() {
		String[] projection = new String[] { "_id", "event_title",
				"event_time_start", "event_time_end",
				"event_event_id", "event_cat_id", "event_price",
				"event_time_string", "event_price_text",
				"place_latitude", "place_longitude",
				"place_sin_lat_rad", "place_sin_lon_rad", 
				"place_cos_lat_rad", "place_cos_lon_rad",  "event_type",
				"event_starred", "read_or_unread", "place_favorite",
				"event_is_new"
				 };
		// This branch lists the same columns in the same order, so the fixed indices fit either
		// projection.
		if (CultureApplication.NOT_FROM_KULTUNAUT) {
			projection =  new String[] {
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
					"read_or_unread",
					"place_favorite",
					"event_is_new"
			};
		}
		
		Time time = new Time();
		time.setToNow();
		int julianDay = Time.getJulianDay(time.toMillis(false), time.gmtoff);
		time.setJulianDay(julianDay);
		time.toMillis(false);
		
		// The selection is an optional "event_cat_id IS NOT NULL AND " prefix, then the bracketed
		// subscription-or-favourite test, then an optional " OR event_starred == 1". SQL binds AND
		// before OR, so with both options on, a starred event passes even when its category is
		// null. The IN list text from InvitationHelper.getSubscriptions is pasted into the SQL
		// directly.
		String notificationSort = "(event_cat_id in "
				+ InvitationHelper.getSubscriptions(mContext) + " OR place_favorite = 1)";
		String mylistSort = "";
		if (CultureApplication.MIXIN_MYLIST_TO_INVITES) {
			mylistSort = " OR event_starred == 1";
		}
		String notKultunaut = "";
		if (CultureApplication.NOT_FROM_KULTUNAUT) {
			notKultunaut = "event_cat_id IS NOT NULL" + " AND ";
		}
		// Ordered by event_time_start, which the month headers below rely on to appear once per
		// month.
		cursor = mContext.getContentResolver().query(
				new PlaceEvents().getContentUri(), projection,
				notKultunaut + notificationSort + mylistSort, null, "event_time_start");
		int latMonth = -1;
		
		while (cursor.moveToNext()) {
			LongEventItem item = new LongEventItem();		
			item.id = cursor.getLong(idIndex);
			item.title = cursor.getString(titleIndex);
			item.start = cursor.getLong(startIndex);
			item.end = cursor.getLong(endIndex);
			item.timeString = cursor.getString(timeIndex);
			item.eventId = cursor.getInt(eventIdIndex);
			item.category = cursor.getInt(catIndex);
			item.price = cursor.getInt(priceIndex);
			item.priceText = cursor.getString(priceTextIndex);
			// A read_or_unread of 0 means unread. starred and fromPlaceFavorite treat null as
			// false and any nonzero value as true, while isNew needs exactly 1.
			item.unread = cursor.getInt(unreadIndex) == 0;
			item.starred = cursor.isNull(starredIndex) ? false : cursor.getInt(starredIndex) == 0 ? false : true;
			item.isNew = cursor.getInt(isNewIndex) == 1;
			item.fromPlaceFavorite = cursor.isNull(favoritIndex) ? false : cursor.getInt(favoritIndex) == 0 ? false : true;
		

			// Only events ending more than a full day after they start are kept; one ending
			// exactly 24 h later is dropped. Rows arrive ordered by start, and a header is added
			// whenever the month or year differs from that of the previous kept event.
			if ((item.start + DAY_IN_MILLIS) < item.end) {
				Calendar cl = Calendar.getInstance();
				cl.setTimeInMillis(item.start);
				// One key per month, year * 12 + month index, so December of one year (11) and
				// January of the next (0) get adjacent, different keys. latMonth starts at -1,
				// which no key equals, so the first kept event always gets a header.
				int month = cl.get(Calendar.YEAR) * 12 + cl.get(Calendar.MONTH);
				if (month != latMonth) {
					String monthName = CalendarHelper.getMonthString(mContext,
							item.start)
							+ " " + cl.get(Calendar.YEAR);
					events.add(new HeaderItem(monthName));
				}
				latMonth = month;
				events.add(item);
				eventsCount++;
			}
		}
		cursor.close();
	}

	public int getEventsCount() {
		return eventsCount;
	}

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	/**
	 * Headers report -1, events their _id, anything else -2.
	 */
	@Override
	public long getItemId(int position) {
		return events.get(position) instanceof HeaderItem ? -1 : events
				.get(position) instanceof LongEventItem ? ((LongEventItem) events
				.get(position)).id
				: -2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		View v = null;

		ViewHolder holder;
		
		if (convertView == null) {
			v = View.inflate(mContext,
					R.layout.invitations_long_events_row, null);
			holder = new ViewHolder();
			holder.headerView = v.findViewById(R.id.header_view);
			holder.longEventView = v.findViewById(R.id.long_event_view);
			
			holder.headerTitle = (TextView) v.findViewById(R.id.header_title);
			
			holder.date = (TextView) v.findViewById(R.id.long_event_date_text);
			holder.title = (TextView) v.findViewById(R.id.long_event_title);
			holder.price = (TextView) v.findViewById(R.id.long_event_price_text);
			holder.category = (TextView) v.findViewById(R.id.long_event_cat_text);
			holder.time = (TextView) v.findViewById(R.id.long_event_time_text);
			holder.priceImage = (ImageView) v.findViewById(R.id.long_event_price_image);
			holder.starred = (ImageView) v.findViewById(R.id.long_starred_symbol);
			holder.isNew = (ImageView) v.findViewById(R.id.new_event_banner);
			v.setTag(holder);
			// The feature hook receives the holder once, right after its views are found; recycled
			// rows skip it.
			CultureFeature.run(FeatureActions.ADAPTER_INVITATIONS_LONG_EVENTS_GET_VIEW_FOUND_VIEWS, holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}
		if (item != null) {
			if (item instanceof LongEventItem) {
				holder.headerView.setVisibility(View.GONE);
				holder.longEventView.setVisibility(View.VISIBLE);
				String monthString;
				LongEventItem lItem = (LongEventItem) item;

				// Builds "day month year - day month year" from start and end by reusing one
				// Calendar, with lower-case month names from WeekAdapter.
				Calendar cal = Calendar.getInstance();
				cal.setFirstDayOfWeek(Calendar.MONDAY);

				cal.setTimeInMillis(lItem.start);
				holder.title.setText(lItem.title);
				
				/* Set the DATE */
				monthString = WeekAdapter.getMonthStringLowerCase(cal, mContext);
				String date = cal.get(Calendar.DAY_OF_MONTH) + " " + monthString
						+ " " + cal.get(Calendar.YEAR);

				cal.setTimeInMillis(lItem.end);
				monthString = WeekAdapter.getMonthStringLowerCase(cal, mContext);
				String date2 = cal.get(Calendar.DAY_OF_MONTH) + " " + monthString
						+ " " + cal.get(Calendar.YEAR);
				holder.date.setText(date + " - " + date2);
			
				/* Set the TIME */
				String tTxt = EventHelper.getTimeString(lItem.start, lItem.timeString);
				holder.time.setText(tTxt);
				
				// Hides the price view only; its text is still set below.
				if (CultureApplication.NO_PRICE_FOR_EVENTS) {
					holder.price.setVisibility(View.GONE);
					holder.price.setVisibility(View.GONE);
				}
				
				/* Title color by read state */
				if (lItem.unread) {
					holder.title
							.setTextColor(mContext
									.getResources()
									.getColor(
											R.drawable.invitation_unread_text_color));
				} else {
					holder.title
							.setTextColor(mContext
									.getResources()
									.getColor(
											R.drawable.invitation_read_text_color));
				}

				/* Price */
				if (lItem.price > 0) {
					holder.price
							.setText(String.valueOf(lItem.price) + " kr");
				} else if (lItem.price == -1) {
					if (lItem.priceText == null || lItem.priceText.equals("")) {
						holder.price.setText("?");
					} else {

						holder.price.setText(lItem.priceText);
					}
				} else {
					holder.price.setText(R.string.gratis);
				}

				/* Category */
				holder.category
						.setText(EventsActivity.getEventCategory(mContext,
								lItem.category));
				
				// Marker priority: starred first, then an event from a favourite place, else a
				// subscribed category; the marker is visible in every case.
				if (lItem.starred) {
					holder.starred.setVisibility(View.VISIBLE);
					holder.starred.setImageResource(R.drawable.mylist_mark);
				} else if (lItem.fromPlaceFavorite){
					holder.starred.setVisibility(View.VISIBLE);
					holder.starred.setImageResource(R.drawable.icon_invitation_placefav);
				} else {
					holder.starred.setVisibility(View.VISIBLE);
					holder.starred.setImageResource(R.drawable.icon_subscribed);
				}
				// The new banner needs both unread and new; the else branch resets it on recycled
				// rows.
				if ((lItem.unread) && (lItem.isNew)) {
					holder.isNew.setVisibility(View.VISIBLE);
				} else {
					holder.isNew.setVisibility(View.GONE);
				}
			} else {
				// Header row: only the month text is set, and the event part is hidden so a
				// recycled event row does not show through.
				holder.headerView.setVisibility(View.VISIBLE);
				holder.longEventView.setVisibility(View.GONE);
				HeaderItem hItem = (HeaderItem) item;
				holder.headerTitle.setText(hItem.headerText);
			}
		}
		return v;
	}
	/**
	 * One event row's values copied out of the cursor; eventId holds the int column widened to
	 * long.
	 */
	private class LongEventItem {
		long id;
		String title;
		long eventId;
		long start;
		long end;
		boolean unread;
		String time;
		String timeString;
		int category;
		int price;
		String priceText;
		boolean starred;
		boolean fromPlaceFavorite;
		boolean isNew;
	}
	
}
