/*
 * Loads one event row by its local _id from the joined place-and-event table, fills the screen
 * from it, and keeps the server event id, times, texts, place and links in fields that the button
 * listeners read later. When the row has no read-more or organiser link, and the app's flags allow
 * it, a link is built from the event number or from the organiser number stored on the Events row.
 * Starring goes through a JSONTask: getRequestObject asks for the opposite of the current
 * starring, and parseResult writes the server's answer into the local Events rows and tells the
 * caller through setResult. The calendar and share buttons hand the same fields to other apps
 * through intents.
 */
package selrolor.kultur.events;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.util.Calendar;

import selrolor.kultur.datamanagers.JSONCallBackListener;
import selrolor.kultur.datamanagers.JSONTask;
import selrolor.kultur.datatables.Events;
import selrolor.kultur.datatables.PlaceEvents;
import selrolor.kultur.main.CalendarHelper;
import selrolor.kultur.main.CultureActivity;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.main.features.CultureFeature;
import selrolor.kultur.main.features.FeatureActions;
import selrolor.kultur.places.PlaceInfoActivity;
import selrolor.kultur.visitgentofte.R;

/**
 * Shows one event (extra "tableId", the local _id) and lets the user star it, put it in the
 * phone's calendar, share it and follow its links.
 */
public class EventInfoActivity extends CultureActivity implements JSONCallBackListener {
    /**
     * Process id passed to JSONTask for the star request.
     */
    static final int STAR_PROCESS = 1;

    /**
     * The server's event number (event_event_id), not the local row id from the intent; it is sent
     * in the request and used to update the local rows.
     */
    long eventId;
    long start, end;
    String title, text, timeString, placeTitle, placeStreet, placeCity;
    String moreLink, organizerLink, ticketLink;
    long placeId;
    /**
     * Current starring. It is read when the star button is clicked and by getRequestObject, and
     * replaced by parseResult, so the label and the next request always follow the last answer.
     */
    boolean starred;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.event_item_info);

        findViewById(R.id.event_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without the extra the id is -1, which matches no row, so the screen closes below.
        long tableId = getIntent().getLongExtra("tableId", -1);
        Cursor c = getContentResolver().query(new PlaceEvents().getContentUri(),
                new String[]{"event_event_id", "event_title", "event_text", "event_time_start",
                        "event_time_end", "event_time_string", "event_price", "event_price_text",
                        "event_image_link", "ticket_link", "event_organizer_link", "event_more_link",
                        "event_starred", "event_cat_id", "place_title", "place_place_id",
                        "place_street", "place_city"},
                "_id = ?", new String[]{tableId + ""}, null);
        // The return is needed because finish() does not stop onCreate; the reads and view setup
        // below assume a row.
        if (!c.moveToFirst()) {
            c.close();
            finish();
            return;
        }
        eventId = c.getLong(0);
        title = c.getString(1);
        text = c.getString(2);
        start = c.getLong(3);
        end = c.getLong(4);
        timeString = c.getString(5);
        int price = c.getInt(6);
        String priceText = c.getString(7);
        String imageUrl = c.getString(8);
        ticketLink = c.getString(9);
        organizerLink = c.getString(10);
        moreLink = c.getString(11);
        starred = c.getInt(12) != 0;
        long catId = c.getLong(13);
        placeTitle = c.getString(14);
        placeId = c.getLong(15);
        placeStreet = c.getString(16);
        placeCity = c.getString(17);
        c.close();

        ((TextView) findViewById(R.id.event_header_text)).setText(EventsActivity.getEventCategory(this, catId));
        ((TextView) findViewById(R.id.event_title)).setText(title);
        ((TextView) findViewById(R.id.event_time_text)).setText(getWhen());
        ((TextView) findViewById(R.id.event_place)).setText(placeTitle);
        ((TextView) findViewById(R.id.event_text)).setText(text == null ? "" : Html.fromHtml(text));

        // Same price rules as the list adapters: -1 means the price text holds the price.
        TextView priceView = (TextView) findViewById(R.id.event_price_text);
        // The flag wins over any price. Otherwise, for example, 120 shows the price_kr text, -1
        // shows the price text or "?" when it is empty, and 0 or any other negative value shows
        // gratis.
        if (CultureApplication.NO_PRICE_FOR_EVENTS) {
            priceView.setVisibility(View.GONE);
        } else if (price > 0) {
            priceView.setText(getString(R.string.price_kr, price));
        } else if (price == -1) {
            priceView.setText(priceText == null || priceText.equals("") ? "?" : priceText);
        } else {
            priceView.setText(R.string.gratis);
        }

        ImageView image = (ImageView) findViewById(R.id.event_image_promo);
        // An empty or null url hides the image instead of leaving an empty frame.
        if (imageUrl != null && !imageUrl.equals("")) {
            Picasso.with(this).load(imageUrl).into(image);
        } else {
            image.setVisibility(View.GONE);
        }

        // Kultunaut events have their more-info page at MORE_URL_PREFIX + the event number, and
        // their organiser page at ORGANISER_URL_PREFIX + the organiser number.
        if ((moreLink == null || moreLink.equals("")) && !CultureApplication.HIDE_READ_MORE_IN_EVENTS
                && !CultureApplication.NOT_FROM_KULTUNAUT) {
            moreLink = CultureApplication.MORE_URL_PREFIX + eventId;
        }
        // Uses the same tableId against the Events table; an organiser number of 0 or less leaves
        // the link empty, so setupLink hides it.
        if ((organizerLink == null || organizerLink.equals("")) && !CultureApplication.NOT_FROM_KULTUNAUT) {
            Cursor o = getContentResolver().query(new Events().getContentUri(),
                    new String[]{"event_organizer_id"}, "_id = ?", new String[]{tableId + ""}, null);
            if (o.moveToFirst() && o.getLong(0) > 0) {
                organizerLink = CultureApplication.ORGANISER_URL_PREFIX + o.getLong(0);
            }
            o.close();
        }
        // These run after the fallback links are built, so a built link still gets a click handler
        // and is not hidden.
        setupLink(R.id.event_more_text, moreLink);
        setupLink(R.id.event_arranger_link, organizerLink);
        setupLink(R.id.event_ticket_button, ticketLink);

        View placeButton = findViewById(R.id.event_place_button);
        placeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EventInfoActivity.this, PlaceInfoActivity.class);
                i.putExtra("place_id", placeId);
                startActivity(i);
            }
        });

        final Button starButton = (Button) findViewById(R.id.event_star_event_button);
        starButton.setText(starred ? R.string.fjern_fra_min_liste : R.string.tilfj_til_min_liste);
        starButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-out users get the login dialog and no request is sent.
                if (!CultureApplication.isLoggedIn()) {
                    CultureApplication.loginDialog(EventInfoActivity.this);
                } else {
                    new JSONTask(EventInfoActivity.this, getString(starred ? R.string.removing_from_list : R.string.adding_to_list), STAR_PROCESS).execute();
                }
            }
        });

        findViewById(R.id.event_calendar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
                i.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
                i.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
                i.putExtra(CalendarContract.Events.TITLE, title);
                // The location is the place title, street and city joined by commas.
                i.putExtra(CalendarContract.Events.EVENT_LOCATION, placeTitle + ", " + placeStreet + ", " + placeCity);
                i.putExtra(CalendarContract.Events.DESCRIPTION, text);
                startActivity(i);
            }
        });

        findViewById(R.id.event_share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, title);
                // moreLink here may be the link built in onCreate; when it is empty, nothing
                // follows the place title.
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.hej_check_den_her_event_ud_fra_kultur) + " "
                        + title + ", " + getWhen() + ", " + placeTitle + (moreLink == null || moreLink.equals("") ? "" : " " + moreLink));
                startActivity(Intent.createChooser(i, getString(R.string.share_via)));
            }
        });

        // Runs after all views are set up, so the hook sees the finished screen.
        CultureFeature.run(FeatureActions.ACTIVITY_EVENT_INFO_ON_CREATE_END, getIntent(),
                findViewById(R.id.event_header_container), (ScrollView) findViewById(R.id.event_info_scroller));
    }

    /** "21. december kl 20:00", with " - 5. januar" added when the event ends on a later day. */
    private String getWhen() {
        // The start date and time come first. The end date is added only when end is after start
        // and falls on another day of the year or in another year. For example, a start and end on
        // the same evening add nothing, and an end equal to or before start adds nothing either.
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(start);
        String when = from.get(Calendar.DAY_OF_MONTH) + ". " + CalendarHelper.getMonthString(this, start)
                + " " + EventHelper.getTimeString(start, timeString);
        Calendar to = Calendar.getInstance();
        to.setTimeInMillis(end);
        if (end > start && (to.get(Calendar.DAY_OF_YEAR) != from.get(Calendar.DAY_OF_YEAR) || to.get(Calendar.YEAR) != from.get(Calendar.YEAR))) {
            when += " - " + to.get(Calendar.DAY_OF_MONTH) + ". " + CalendarHelper.getMonthString(this, end);
        }
        return when.trim();
    }

    /** Opens url in the browser from the view, which is hidden when there is no url. */
    private void setupLink(int viewId, final String url) {
        // Clicking opens the url with ACTION_VIEW, so any app that handles the link can take it.
        View view = findViewById(viewId);
        if (url == null || url.equals("")) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    @Override
    public JSONObject getRequestObject(int process) {
        // Any failure while building the request is logged and returns null.
        JSONObject j = null;
        try {
            j = JSONTask.putStandardValues(new JSONObject());
            j.put("action", "eventFavorite");
            j.put("event_id", eventId);
            // The state wanted, not the current one.
            j.put("favorite", !starred);
        } catch (Exception e) {
            Log.e("JSON", "eventFavorite request", e);
            j = null;
        }
        return j;
    }

    /**
     * The answer is the event as in "all", whose "favorite" is the user's starring; the local rows
     * of the event follow it, so "My list" shows it.
     */
    @Override
    public void parseResult(JSONObject result, int process, Object data) {
        // A null answer or one without "favorite" leaves both the local rows and the button
        // unchanged.
        if (result == null || !result.has("favorite")) {
            Toast.makeText(this, R.string.kunne_ikke_ndre_favorit_status, Toast.LENGTH_SHORT).show();
            return;
        }
        starred = result.optBoolean("favorite");
        ContentValues values = new ContentValues();
        values.put("event_starred", starred);
        values.put("event_starrings", result.optInt("starred_amount"));
        // Updates every Events row with this server event id, so every local copy of the event
        // shows the new starring and starring count.
        getContentResolver().update(new Events().getContentUri(), values, "event_event_id = ?", new String[]{eventId + ""});
        ((Button) findViewById(R.id.event_star_event_button)).setText(starred ? R.string.fjern_fra_min_liste : R.string.tilfj_til_min_liste);
        // A starred event returns RESULT_CANCELED and an unstarred one returns REMOVE_FAV, so a
        // caller showing starred events can drop it.
        setResult(starred ? RESULT_CANCELED : EventsActivity.REMOVE_FAV);
    }

    @Override
    public Object parseResultInBackground(JSONObject result, int process) {
        return null;
    }

    @Override
    public Context getContext() {
        return this;
    }
}
