/*
 * Builds the invitations list. It holds events from subscribed categories or favorite places that
 * start today or later, narrowed by a title filter or by distance and price, and optionally joined
 * by starred events. constructCutoffTimes fills time boundaries first. constructMixedList then
 * queries PlaceEvents in start order and puts a HeaderItem label (today, this week, this month,
 * later months) before the first event of each bucket. getView binds both kinds of item to one row
 * layout by toggling its header and item roots, and removeAndRedraw repeats the query with the
 * saved filters.
 */
package selrolor.kultur.invitations;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.text.format.Time;
import android.util.Log;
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
import selrolor.kultur.events.EventTopListAdapter;
import selrolor.kultur.events.EventsActivity;
import selrolor.kultur.main.CalendarHelper;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.main.features.CultureFeature;
import selrolor.kultur.main.features.FeatureActions;
import selrolor.kultur.places.PlacesActivity;
import selrolor.kultur.ui.DateView;
import selrolor.kultur.ui.VerticalTextView;
import selrolor.kultur.visitgentofte.R;

/**
 * This adapter holds event objects. This adapter is somewhat unique in the way it holds
 * entity data, because it will construct a list with headers which are retrieved from
 * events and some hardcoded text.
 * <p/>
 * Example list produced by this adapter :
 * events {
 * HeaderObject{text -> "Today"}
 * EventObject{date-> "Monday", title -> "Corndance"}
 * EventObject{date-> "Monday", title -> "Corndance2"}
 * ... more events from today
 * HeaderObject{text -> "This week"}
 * EventObject{date-> "Tuesday", title -> "Otterobics"}
 * ... remaining events of the week
 * "This month"
 * "December"
 * }
 */
public class InvitationsAdapter extends BaseAdapter {
    /**
     * Holds HeaderItem and EventItem objects in display order. Positions in getCount, getItem and
     * getView all index into this list.
     */
    ArrayList<Object> events = new ArrayList<Object>();
    /**
     * Static, so every instance shares the context set by the most recent constructor. Both
     * constructMixedList and getView read it.
     */
    static Context mContext;
    LayoutInflater inflater;
    /**
     * Number of event rows from the last query, with headers not counted; 0 when the query returns
     * nothing.
     */
    int eventsCount = 0;
    Location lastKnown;
    Cursor myListCursor;
    /**
     * Bucket boundaries in milliseconds, in this order: end of today, end of this week, start of
     * next month, then twelve month ends.
     */
    ArrayList<Long> cutoffs;
    String filterString;
    String provider;
    /**
     * The last filters passed in, saved so removeAndRedraw can rebuild with them. A value of -1
     * disables the range or price filter.
     */
    int price, range;

    public InvitationsAdapter(final Context context, String filterString, int range, int price) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.lastKnown = PlacesActivity.getBestLastKnown(context);
        // Cutoffs must exist before constructMixedList runs, because it reads them to place
        // headers. lastKnown is set earlier still because the range filter reads it.
        constructCutoffTimes();
        constructMixedList(filterString, range, price);
    }

    private void constructMixedList(String filterString, int range, int price) {
        this.filterString = filterString;
        this.range = range;
        this.price = price;

        events = new ArrayList<Object>();
        Time time = new Time();
        time.setToNow();

        // setJulianDay moves time to local midnight, so todayMillis is the start of today and
        // events from earlier today still pass the pre-filter.
        int todayJulianDay = Time.getJulianDay(time.toMillis(false), time.gmtoff);
        time.setJulianDay(todayJulianDay);

        long todayMillis = time.toMillis(false);

        // Price filter & range filter
        String distanceQuery = null;
        String priceQuery = null;

        // Distance and price apply only when the filter string is null. An empty string skips both
        // of them and the title filter too, leaving only the pre-filter (plus starred events when
        // mixing is on).
        if (filterString == null) {

            // Range filter
            if (range != -1)
                distanceQuery = EventTopListAdapter.buildDistanceQuery(lastKnown.getLatitude(), lastKnown.getLongitude())
                        + " >= " + EventsActivity.getDistanceVariable(range);

            // Price filter
            if (price != -1)
                priceQuery = "event_price <= " + price;

        }

        // Only allow events from subscribed categories or favorite places, starting today or later.
        String preFilter = "(event_cat_id in " + InvitationHelper.getSubscriptions(mContext) + " OR place_favorite = 1) " +
                "AND event_time_start >= " + todayMillis;

        String[] projection = new String[]{
                "_id",
                "event_event_id",
                "event_time_start",
                "event_time_string",
                "event_title",
                "event_price",
                "event_price_text",
                "event_starred",
                "event_starrings",
                "event_cat_id",

                "place_latitude",
                "place_longitude",
                "place_sin_lat_rad",
                "place_sin_lon_rad",
                "place_cos_lat_rad",
                "place_cos_lon_rad",
                "place_favorite",

                "read_or_unread",
                "event_is_new",
                "event_starred"
        };

        String query = "";
        String filterQuery = "";
        if (CultureApplication.MIXIN_MYLIST_TO_INVITES && filterString != null && !filterString.equals("")) {
            // Doubling single quotes keeps the text inside the SQL literal; for example, rock'n
            // becomes like '%rock''n%'.
            filterQuery += "event_title like '%" + filterString.replace("'", "''") + "%'";
            //querying events
            query = "(" + preFilter + " AND " + filterQuery + ") OR event_starred == 1";


            myListCursor = mContext.getContentResolver().query(
                    new PlaceEvents().getContentUri(),
                    projection,
                    query,
                    null,
                    "event_time_start");
        } else if (filterString != null && !filterString.equals("")) {
            filterQuery += "event_title like '%" + filterString.replace("'", "''") + "%'";
            //querying events
            query = preFilter + " AND " + filterQuery;


            myListCursor = mContext.getContentResolver().query(
                    new PlaceEvents().getContentUri(),
                    projection,
                    query,
                    null,
                    "event_time_start");
        } else {
            // The outer parentheses group the pre-filter with distance and price, so the appended
            // OR adds starred events without those filters applying to them.
            StringBuilder queryBuilder = new StringBuilder("(");
            queryBuilder.append(preFilter);

            if (distanceQuery != null) {
                queryBuilder.append(" AND (");
                queryBuilder.append(distanceQuery);
                queryBuilder.append(")");
            }

            if (priceQuery != null) {
                queryBuilder.append(" AND (");
                queryBuilder.append(priceQuery);
                queryBuilder.append(")");
            }
            queryBuilder.append(") ");

            if (CultureApplication.MIXIN_MYLIST_TO_INVITES) {
                queryBuilder.append(" OR event_starred == 1");
            }

            query = queryBuilder.toString();
            myListCursor = mContext.getContentResolver().query(
                    new PlaceEvents().getContentUri(),
                    projection,
                    query,
                    null,
                    "event_time_start");
        }

        Log.i("DEBUG", "myListCursor: " + myListCursor.getCount());
        eventsCount = myListCursor.getCount();

        // Column indexes follow the projection order. Index 16 is place_favorite, 17 is
        // read_or_unread, 18 is event_is_new, and 19 is the second event_starred entry. A NULL in
        // 16 or 19 reads as false, and read_or_unread 0 means unread.
        final EventItem[] myEvents = new EventItem[myListCursor.getCount()];
        if (myListCursor.moveToFirst()) {
            int eIndex = 0;
            do {
                EventItem ei = new EventItem();
                ei.tableId = myListCursor.getLong(0);
                ei.eventId = myListCursor.getLong(1);
                ei.start = myListCursor.getLong(2);
                ei.timeString = myListCursor.getString(3);
                ei.title = myListCursor.getString(4);
                ei.price = myListCursor.getInt(5);
                ei.priceText = myListCursor.getString(6);
                ei.category = EventsActivity.getEventCategory(mContext, myListCursor.getLong(9));
                ei.unread = myListCursor.getInt(17) == 0;
                ei.isNew = myListCursor.getInt(18) == 1;
                ei.starred = myListCursor.isNull(19) ? false : myListCursor.getInt(19) == 0 ? false : true;
                ei.fromPlaceFavorite = myListCursor.isNull(16) ? false : myListCursor.getInt(16) == 0 ? false : true;
                myEvents[eIndex++] = ei;
            } while (myListCursor.moveToNext());
            myListCursor.close();
        } else {
            myListCursor.close();
            // With no rows the list stays empty, with no headers at all.
            return;
        }

        // Insert the header for the first event.
        int indexOfCutoff = 0;
        int indexOfEvent = 0;
        long currentCutoff = cutoffs.get(indexOfCutoff);
        // Advance past every cutoff the first event starts at or after. Rows are ordered by
        // event_time_start, so later events only move forward. Past starred events stay in bucket
        // 0, "today".
        while (currentCutoff != Long.MAX_VALUE && myEvents[indexOfEvent].start >= currentCutoff) {
            indexOfCutoff++;
            currentCutoff = indexOfCutoff > cutoffs.size() - 1 ? Long.MAX_VALUE : cutoffs.get(indexOfCutoff);
        }
        // Running off the end of the cutoffs yields Long.MAX_VALUE for events past the last month
        // end. The first header then uses after_this_month, while headers added for that bucket in
        // the loop below use in_future.
        if (currentCutoff == Long.MAX_VALUE) {
            events.add(new HeaderItem(mContext.getString(R.string.after_this_month)));
        } else {
            // The first event(s) fall into an included category
            switch (indexOfCutoff) {
                // Index 0 means before the end of today, 1 before the end of this week, and 2
                // before the start of next month. An index n of 3 or more is the month ending at
                // cutoffs[n]. Example: on 10 March, an event on 20 April passes cutoffs 0, 1 and 2
                // but not cutoffs[3], the last millisecond of April, so it gets index 3 and
                // April's label.
                case 0:
                    events.add(new HeaderItem(mContext.getString(R.string.today)));
                    break;

                case 1:
                    events.add(new HeaderItem(mContext.getString(R.string.this_week)));
                    break;

                case 2:
                    events.add(new HeaderItem(mContext.getString(R.string.this_month)));
                    break;

                default: {
                    // The label is built from cutoffs[n], a time inside the month the bucket
                    // covers.
                    events.add(new HeaderItem(CalendarHelper.getMonthString(mContext, cutoffs.get(indexOfCutoff))));
                    break;
                }
            }
        }

        // currentCutoff already lies past the first event, so that event is added with no second
        // header.
        for (int i = 0; i < myEvents.length; i++) {
            // We have reached a cutoff, insert a header
            if (myEvents[i].start >= currentCutoff) {

                // One event may skip several buckets at once. Empty buckets get no header; only
                // the bucket the event lands in does.
                while (currentCutoff != Long.MAX_VALUE && myEvents[i].start >= currentCutoff) {
                    indexOfCutoff++;
                    currentCutoff = indexOfCutoff > cutoffs.size() - 1 ? Long.MAX_VALUE : cutoffs.get(indexOfCutoff);
                }
                if (currentCutoff == Long.MAX_VALUE) {
                    events.add(new HeaderItem(mContext.getString(R.string.in_future)));
                } else {
                    switch (indexOfCutoff) {
                        case 0:
                            events.add(new HeaderItem(mContext.getString(R.string.today)));
                            break;

                        case 1:
                            events.add(new HeaderItem(mContext.getString(R.string.this_week)));
                            break;

                        case 2:
                            events.add(new HeaderItem(mContext.getString(R.string.this_month)));
                            break;

                        default: {
                            // Subtracting 1 ms still gives a time inside the bucket's month,
                            // matching the first-header case.
                            events.add(new HeaderItem(CalendarHelper.getMonthString(mContext, cutoffs.get(indexOfCutoff) - 1)));
                            break;
                        }
                    }
                }
                events.add(myEvents[i]);
                // This event falls into the current category, no header wanted
            } else {
                events.add(myEvents[i]);
            }
        }
    }

    /**
     * Re-runs the query with the saved filter, range and price, then tells the list to redraw.
     * Cutoffs are not recomputed, so they stay those from construction.
     */
    public void removeAndRedraw() {
        constructMixedList(filterString, range, price);
        notifyDataSetChanged();
    }

    private void constructCutoffTimes() {
        cutoffs = new ArrayList<Long>();
        Calendar rightNow = Calendar.getInstance();
        int month = rightNow.get(Calendar.MONTH);
        int year = rightNow.get(Calendar.YEAR);

        // The zone and DST offsets are in milliseconds, so dividing by 1000 gives the seconds that
        // Time.getJulianDay expects. Month and year are saved above because clear() resets every
        // field.
        int todayJulianDay = Time.getJulianDay(rightNow.getTimeInMillis(), (rightNow.get(Calendar.ZONE_OFFSET) + rightNow.get(Calendar.DST_OFFSET)) / 1000);
        rightNow.clear();

        Time time = new Time();
        // Tomorrow at local midnight serves as the end-of-today boundary.
        time.setJulianDay(todayJulianDay + 1); // tomorrow
        rightNow.setTimeInMillis(time.toMillis(false));
        cutoffs.add(rightNow.getTimeInMillis()); // End of today
        time.set(rightNow.getTimeInMillis());


        // Stepping back 1 ms to the end of today and then forward seven days lands on the same
        // weekday next week. That week's number is read with Monday as the first day.
        rightNow.setTimeInMillis(rightNow.getTimeInMillis() - 1 + 7 * 24 * 60 * 60 * 1000);
        rightNow.setFirstDayOfWeek(Calendar.MONDAY);
        int weekofMonthNext = rightNow.get(Calendar.WEEK_OF_YEAR);
        int yearWoyNext = rightNow.get(Calendar.YEAR);
        // A December date numbered week 1 belongs to the first week of next year, so the year
        // moves forward to match.
        if (weekofMonthNext == 1 && rightNow.get(Calendar.MONTH) == Calendar.DECEMBER) yearWoyNext++;
        rightNow.clear();

        // On a cleared calendar, setting only week and year resolves to the first day of that week
        // at midnight. With Monday-first weeks this is next Monday, which serves as the end of
        // this week.
        rightNow.set(Calendar.WEEK_OF_YEAR, weekofMonthNext);
        rightNow.set(Calendar.YEAR, yearWoyNext);
        cutoffs.add(rightNow.getTimeInMillis()); // End of this week
        rightNow.clear();
        // Setting only month and year gives day 1 at midnight, the start of next month. December
        // wraps to January of the next year.
        month = (month + 1) % 12;
        rightNow.set(Calendar.MONTH, month);
        if (month == 0) {
            year++;
        }

        rightNow.set(Calendar.YEAR, year);
        cutoffs.add(rightNow.getTimeInMillis()); // End of this month
        rightNow.clear();

        // Each pass steps one month further and stores the start of that month minus 1 ms, which
        // is the last millisecond of the month before it. On 10 March the first value is the end
        // of April and the twelfth is the end of the next March.
        for (int i = 0; i < 12; i++) {
            rightNow.clear();
            month = (month + 1) % 12;
            rightNow.set(Calendar.MONTH, month);
            if (month == 0) {
                year++;
            }
            rightNow.set(Calendar.YEAR, year);
            cutoffs.add(rightNow.getTimeInMillis() - 1);

        }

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
     * Items that are neither kind would give -2.
     */
    @Override
    public long getItemId(int position) {
        // Return the table id of event items, -1 for headers
        return events.get(position) instanceof HeaderItem ? -1 :
                events.get(position) instanceof EventItem ? ((EventItem) events.get(position)).tableId : -2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Object item = getItem(position);

        // Holder implementation. Holds views to avoid lookups
        ViewHolder holder;

        // New rows cache their child views in a ViewHolder stored as the tag. Recycled rows read
        // it back instead of searching again.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.invitation_item_row, null);
            holder = new ViewHolder();

            holder.title = (TextView) convertView.findViewById(R.id.event_title);
            holder.cutoff = (TextView) convertView.findViewById(R.id.time_cutoff);
            holder.date = (DateView) convertView.findViewById(R.id.event_dateview);
            holder.price = (TextView) convertView.findViewById(R.id.event_price_text);
            holder.category = (TextView) convertView.findViewById(R.id.event_cat_text);
            holder.time = (TextView) convertView.findViewById(R.id.event_time_text);
            holder.month = (VerticalTextView) convertView.findViewById(R.id.event_rotated_month);

            holder.root1 = convertView.findViewById(R.id.header_root);
            holder.root2 = convertView.findViewById(R.id.item_root);

            holder.starred = (ImageView) convertView.findViewById(R.id.starred_symbol);
            holder.isNew = (ImageView) convertView.findViewById(R.id.new_event_banner);

            convertView.setTag(holder);
            // Lets an app-specific feature customize the new holder
            CultureFeature.run(FeatureActions.ADAPTER_INVITATIONS_GET_VIEW_FOUND_VIEWS, holder);
            Log.v("Claudiu", "Holder title: " + holder.title);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (item != null) {
            if (CultureApplication.NO_PRICE_FOR_EVENTS) {
                // The flag is checked on every bind and nothing makes these views visible again,
                // so the price stays hidden for the adapter's whole life.
                holder.price.setVisibility(View.GONE);
                ((ImageView) convertView.findViewById(R.id.event_price_image)).setVisibility(View.GONE);
            }

            // Only show price etc. if item is an event.
            if (item instanceof EventItem) {
                // Show the item, not the header

                holder.root1.setVisibility(View.GONE);
                // Both roots are set on each bind, because a recycled row may last have shown a
                // header.
                holder.root2.setVisibility(View.VISIBLE);

                EventItem nItem = (EventItem) item;

                // FILL FIELDS ---
                holder.title.setText(nItem.title);

                Log.i("UNREAD", "read " + nItem.unread);
                if (nItem.unread)
                    holder.title.setTextColor(mContext.getResources().getColor(R.drawable.invitation_unread_text_color));
                else
                    holder.title.setTextColor(mContext.getResources().getColor(R.drawable.invitation_read_text_color));

                // Show the new event banner if new
                if (nItem.unread && nItem.isNew)
                    holder.isNew.setVisibility(View.VISIBLE);
                else
                    holder.isNew.setVisibility(View.GONE);

                /* Starred, from a favorite place, or else subscribed. */
                if (nItem.starred) {
                    // The marker is shown for every event and only its image changes. Starred wins
                    // over favorite place, and the subscribed icon is the fallback.
                    holder.starred.setVisibility(View.VISIBLE);
                    holder.starred.setImageResource(R.drawable.mylist_mark);
                } else if (nItem.fromPlaceFavorite) {
                    holder.starred.setVisibility(View.VISIBLE);
                    holder.starred.setImageResource(R.drawable.icon_invitation_placefav);
                } else {
                    holder.starred.setVisibility(View.VISIBLE);
                    holder.starred.setImageResource(R.drawable.icon_subscribed);
                }

                Calendar cal = Calendar.getInstance();
                cal.setFirstDayOfWeek(Calendar.MONDAY);
                cal.setTimeInMillis(nItem.start);
                // Calendar.MONTH runs from 0 to 11, the same range getMonthString maps.
                holder.month.setText(getMonthString(cal.get(Calendar.MONTH), mContext));
                holder.date.setText(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), mContext);
                // Example: a price of 150 shows "150 kr". A price of -1 shows the price text, or
                // "?" if that is null or empty. A price of 0 or any other negative shows the
                // gratis string.
                if (nItem.price > 0) {
                    holder.price.setText(nItem.price + " kr");
                } else if (nItem.price == -1) {
                    String tempString = nItem.priceText;
                    if (tempString != null && !tempString.equals("")) {
                        holder.price.setText(tempString);
                    } else {
                        holder.price.setText("?");
                    }
                } else {
                    holder.price.setText(R.string.gratis);
                }
                String timeText = EventHelper.getTimeString(nItem.start, nItem.timeString);
                holder.time.setText(timeText);
                holder.category.setText(nItem.category);
            }
            // Header
            else {
                holder.root1.setVisibility(View.VISIBLE);
                holder.root2.setVisibility(View.GONE);
                HeaderItem hItem = (HeaderItem) item;
                holder.cutoff.setText(hItem.headerText);
                // Headers also hide the new-event banner, which a recycled event row may have left
                // visible.
                holder.isNew.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Maps Calendar.MONTH values 0 to 11 to short month names from resources. Any other value
     * gives an empty string.
     */
    public static CharSequence getMonthString(int monthEnum, Context con) {
        String formatted;
        switch (monthEnum) {
            case 0:
                formatted = con.getString(R.string.jan);
                break;
            case 1:
                formatted = con.getString(R.string.feb);
                break;
            case 2:
                formatted = con.getString(R.string.mar);
                break;
            case 3:
                formatted = con.getString(R.string.apr);
                break;
            case 4:
                formatted = con.getString(R.string.maj);
                break;
            case 5:
                formatted = con.getString(R.string.jun);
                break;
            case 6:
                formatted = con.getString(R.string.jul);
                break;
            case 7:
                formatted = con.getString(R.string.aug);
                break;
            case 8:
                formatted = con.getString(R.string.sep);
                break;
            case 9:
                formatted = con.getString(R.string.oct);
                break;
            case 10:
                formatted = con.getString(R.string.nov);
                break;
            case 11:
                formatted = con.getString(R.string.dec);
                break;
            default:
                formatted = "";
                break;
        }
        return formatted;
    }

    /**
     * Same mapping as getMonthString, but to full month names.
     */
    public static CharSequence getMonthStringLong(int monthEnum, Context con) {
        String formatted;
        switch (monthEnum) {
            case 0:
                formatted = con.getString(R.string.january);
                break;
            case 1:
                formatted = con.getString(R.string.february);
                break;
            case 2:
                formatted = con.getString(R.string.marts);
                break;
            case 3:
                formatted = con.getString(R.string.april);
                break;
            case 4:
                formatted = con.getString(R.string.may);
                break;
            case 5:
                formatted = con.getString(R.string.june);
                break;
            case 6:
                formatted = con.getString(R.string.july);
                break;
            case 7:
                formatted = con.getString(R.string.august);
                break;
            case 8:
                formatted = con.getString(R.string.september);
                break;
            case 9:
                formatted = con.getString(R.string.october);
                break;
            case 10:
                formatted = con.getString(R.string.november);
                break;
            case 11:
                formatted = con.getString(R.string.december);
                break;
            default:
                formatted = "";
                break;
        }
        return formatted;
    }

    // Holds the views of a row. Public so that features can customize it.
    public static class ViewHolder {
        /**
         * root1 wraps the header part of the row and root2 the event part. Exactly one of them is
         * visible after each bind.
         */
        public View root1;
        public TextView price;
        public TextView title;
        public TextView time;
        public TextView category;
        public DateView date;
        public VerticalTextView month;
        public TextView cutoff;
        public View root2;
        public ImageView starred;
        public ImageView isNew;
    }

    /**
     * Dummy item that holds header text
     */
    private class HeaderItem {
        String headerText;

        HeaderItem(String headline) {
            headerText = headline;
        }
    }


    /**
     * One event row copied out of the cursor, so it stays usable after the cursor is closed.
     */
    private class EventItem {
        long tableId;
        long eventId;
        long start;
        int price;
        boolean fromPlaceFavorite;
        String timeString;
        String title;
        String priceText;
        String category;
        /**
         * True when read_or_unread was 0. It selects the title color and, together with isNew,
         * whether the banner shows.
         */
        boolean unread;
        boolean isNew; // For new events, show new event banner
        boolean starred;
    }
}
