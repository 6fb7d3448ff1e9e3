/*
 * Robolectric tests of the places screen, which each reach it through the front page's places
 * tile, wait for its background tasks with settle, and then compare the list adapter, the map
 * overlay, the local content provider or the started intents with the server's data fetched
 * through post. The helpers read list rows as NearbyPlaceItem objects and skip every other row
 * kind by turning it into null. They also unfold cluster pins into place ids.
 * CultureApplication.timeElapsed, CultureApplication.placesMapBounds and CultureActivity.timeStart
 * are static and outlive a test, so tests that rely on them set them first, and the bounds test
 * puts its value back in a finally block.
 */
package selrolor.kultur.places;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.maps.MapView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import selrolor.kultur.AppTest;
import selrolor.kultur.datatables.Events;
import selrolor.kultur.datatables.Places;
import selrolor.kultur.events.EventInfoActivity;
import selrolor.kultur.main.CultureActivity;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.main.LoginFacebookActivity;
import selrolor.kultur.roskilde.R;

public class PlacesTest extends AppTest {

    /** The front page's "all places" shows the server's places in the nearby list, as pins and in the top list. */
    @Test
    public void placesScreenShowsTheServersPlaces() throws Exception {
        // Id-to-title map from the server's "all" answer. The list and the pins must equal it
        // exactly, so a missing, extra or renamed place fails the test.
        Map<Long, String> server = serverPlaces();
        // Position 0 of the front page's category list leads to a screen that lists every place
        // the server has. Other tests open 6 for museums and 8 for public art.
        PlacesActivity places = openPlaces(firstRun().get(), 0).get();
        ListView list = places.findViewById(R.id.places_listview);

        assertEquals(server, rows(list));
        assertEquals(server.keySet(), pins(places));

        places.findViewById(R.id.places_panel_top_places).performClick();
        assertEquals(server, rows(list));
        // Starting at 1 compares each row with the one before it. Non-increasing scores down the
        // list mean the top list is sorted best first.
        for (int i = 1; i < list.getCount(); i++) {
            assertTrue(item(list, i - 1).score >= item(list, i).score);
        }
        // The best place's row, scrolled away and used again for the lowest, shows the lowest's stars.
        int lowest = list.getCount() - 1;
        // The inner getView builds the best place's row, and passing it as convertView makes the
        // adapter refill it for the lowest place. A star drawable left over from the best place
        // would then differ from the freshly built row.
        View recycled = list.getAdapter().getView(lowest, list.getAdapter().getView(0, null, list), list);
        View fresh = list.getAdapter().getView(lowest, null, list);
        // Drawable instances differ between two views, so the test compares the resource id each
        // drawable was created from.
        for (int star : new int[] {R.id.place_star2, R.id.place_star3, R.id.place_star4, R.id.place_star5}) {
            assertEquals(shadowOf(((ImageView) fresh.findViewById(star)).getDrawable()).getCreatedFromResId(),
                    shadowOf(((ImageView) recycled.findViewById(star)).getDrawable()).getCreatedFromResId());
        }
    }

    /** With a location fix the nearby list runs nearest first under distance headers, without the own position. */
    @Test
    public void nearbyListWithALocationFix() throws Exception {
        // The fix sits at Gimle's coordinates, so Gimle is the nearest place and lands in row 1,
        // right below the first distance header in row 0.
        gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(55.6412, 12.0786)); // at Gimle
        PlacesActivity places = openPlaces(firstRun().get(), 0).get();
        ListView list = places.findViewById(R.id.places_listview);
        assertEquals(serverPlaces(), rows(list));
        // The header text is in_range, then " 50 ", then meters, so the first distance band is 50
        // meters.
        assertEquals(places.getString(R.string.in_range) + " 50 " + places.getString(R.string.meters),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.nearby_cutoff)).getText().toString());
        assertEquals("Gimle", item(list, 1).title);
        // Header rows give null and are skipped, so distances are compared across band boundaries.
        // Because last starts at 0, the first place only needs a distance of at least 0.
        int last = 0;
        for (int i = 1; i < list.getCount(); i++) {
            if (item(list, i) != null) {
                assertTrue(item(list, i).distance >= last);
                last = item(list, i).distance;
            }
        }
    }

    /** With a fix, a category without places and a search without hits list none and pin only the own position. */
    @Test
    public void emptyResultsWithALocationFix() throws Exception {
        gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(55.6412, 12.0786));
        Activity front = firstRun().get();
        // Category position 8 has no places, so the list is empty.
        PlacesActivity art = openPlaces(front, 8).get(); // "Offentlig kunst" has no places
        assertEquals(Map.of(), rows(art.findViewById(R.id.places_listview)));
        // Id -1 marks the own-position pin. It is the only pin left when the filter matches
        // nothing but a fix exists.
        assertEquals(Set.of(-1L), pins(art));

        PlacesActivity places = openPlaces(front, 0).get();
        search(places, "Tivoli");
        ListView list = places.findViewById(R.id.places_listview);
        // Search filtering does not finish within setText, so the empty list and lone own-position
        // pin are waited for through runUntil instead of asserted at once.
        runUntil(() -> rows(list).isEmpty() && pins(places).equals(Set.of(-1L)));
    }

    /** Without a fix, a category without places and a search without hits leave the map without pins. */
    @Test
    public void emptyResultsWithoutALocationFix() throws Exception {
        Activity front = firstRun().get();
        // With no fix and no places, the map has no overlay at all, not even an empty one.
        assertEquals(List.of(), openPlaces(front, 8).get().mapView.getOverlays()); // "Offentlig kunst"
        PlacesActivity places = openPlaces(front, 0).get();
        search(places, "Tivoli");
        runUntil(() -> places.mapView.getOverlays().isEmpty());
    }

    /** A first fix after the start adds the own position: the list measures from it, the map's button goes there, and "unpin all" keeps it apart from the one pin that holds all places. */
    @Test
    public void lateFirstFixAddsTheOwnPosition() throws Exception {
        ShadowLocationManager gps = gps();
        // No last known location is set, so the screen starts without an own position.
        PlacesActivity places = openPlaces(firstRun().get(), 0).get();
        ListView list = places.findViewById(R.id.places_listview);
        // simulateLocation hands the fix to the registered location listeners. Idling the main
        // looper then runs the UI updates that the fix posts.
        gps.simulateLocation(fix(55.68, 12.57));
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < list.getCount(); i++) {
            // The fix is about 30 km from the places, and the 25 000 m threshold leaves a margin.
            // Null rows are headers.
            assertTrue(item(list, i) == null || item(list, i).distance > 25_000); // some 30 km off
        }
        // Switches to the map panel, where the own-position button and the unpin menu item are
        // used.
        places.findViewById(R.id.places_panel_map).performClick();
        shadowOf(getMainLooper()).idle();
        places.myLocationButton.performClick();
        assertCentredOn(places.mapView, 55.68, 12.57);
        // Unpinning regroups the pins in the background, so settle waits for that before the
        // overlay is counted.
        shadowOf(places).clickMenuItem(R.id.places_menu_unpin);
        settle();
        // Two pins remain: the own position at index 0 with id -1, and one cluster at index 1 that
        // holds every server place.
        assertEquals(2, places.placesOverlay.size());
        assertEquals(-1, places.placesOverlay.getItem(0).id);
        assertEquals(serverPlaces().size(), places.placesOverlay.getItem(1).clusteredPlaces.size());
    }

    /** A cluster pin's popup lists its places; one picked is pinned apart, and its popup opens its screen. */
    @Test
    public void pinPopupOpensThePlaceScreen() throws Exception {
        PlacesActivity places = openPlaces(firstRun().get(), 0).get();
        places.findViewById(R.id.places_panel_map).performClick();
        shadowOf(getMainLooper()).idle();

        // At the opening zoom all places share one cluster pin
        assertEquals(1, places.placesOverlay.size());
        // The tap lands on the single cluster pin, which opens its popup with the member list.
        tap(places.mapView, places.placesOverlay.getItem(0));
        ListView members = places.mapView.findViewById(R.id.place_list);
        assertEquals(serverPlaces().size(), members.getCount());

        // Byparken comes first by title, so it also leads the places array
        int row = rowOf(members, "Byparken");
        // Clicks the row with its own position and id, the same way a real list click passes them.
        members.performItemClick(null, row, members.getItemIdAtPosition(row));
        TextView title = places.mapView.findViewById(R.id.place_title);
        // The popup switches from the member list to the single place asynchronously. The test
        // waits until the title shows Byparken, the list is GONE and the popup is VISIBLE.
        runUntil(() -> "Byparken".contentEquals(title.getText()) && members.getVisibility() == View.GONE
                && places.mapPopup.getVisibility() == View.VISIBLE);
        places.mapPopup.performClick();

        Activity info = next(places);
        // 103 is Byparken's server id, and it reaches the place screen as the place_id extra.
        assertEquals(103, info.getIntent().getLongExtra("place_id", -1));
        assertText(info, R.id.place_header_text, "Byparken");
        assertText(info, R.id.place_desc_text_body, "Stor park ved Domkirken med udsigt over Roskilde Fjord.");
        assertText(info, R.id.place_info_place_city, "4000 Roskilde");
        // For this place both the phone view and the accessibility button are hidden. Gimle shows
        // them in other tests.
        assertEquals(View.GONE, info.findViewById(R.id.place_info_place_phone).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.place_info_access_button).getVisibility());
    }

    /** The front page's category, the search text and clearing it again choose the places listed and pinned. */
    @Test
    public void categoryAndSearchFilterThePlaces() throws Exception {
        Activity front = firstRun().get();
        PlacesActivity museums = openPlaces(front, 6).get(); // "Museer"
        ListView list = museums.findViewById(R.id.places_listview);
        // Only places 106 and 107 belong to the museum category.
        Set<Long> expected = new HashSet<>(Arrays.asList(106L, 107L));
        assertEquals(expected, rows(list).keySet());
        assertEquals(expected, pins(museums));

        int count = serverPlaces().size();
        PlacesActivity places = openPlaces(front, 0).get();
        ListView all = places.findViewById(R.id.places_listview);
        search(places, "bibliotek");
        // The lower-case query finds only place 102, whose title in another test is "Roskilde
        // Bibliotek".
        runUntil(() -> rows(all).keySet().equals(Set.of(102L)) && pins(places).equals(Set.of(102L)));
        search(places, "");
        // Clearing the text brings back the full count, both in the list and on the map.
        runUntil(() -> rows(all).size() == count && pins(places).size() == count);
    }

    /** A logged-in user's favourite and rating go to the server; its answers update the place and show. */
    @Test
    public void favouriteAndRatingComeBackFromTheServer() throws Exception {
        // The sign-up result is passed to logIn. The same name and password later read the user's
        // own view of the server data.
        logIn("Ditte", "hemmelig", signUp("Ditte", "hemmelig"));
        PlacesActivity places = openPlaces(firstRun().get(), 0).get();
        Activity info = openPlace(places, "Gimle");
        assertText(info, R.id.place_info_place_phone, "Tlf. 46 37 19 82");
        // Toasts are reset so that runUntil waits for the toast from the favourite answer, not for
        // an older one.
        ShadowToast.reset();

        info.findViewById(R.id.favorite_place_container).performClick();
        runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Gimle " + info.getString(R.string.is_favorit), ShadowToast.getTextOfLatestToast());
        ImageView heart = info.findViewById(R.id.place_favorite_heart);
        assertEquals(R.drawable.heart_red_medium, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // The server's answer is also written to the local places table, where the favourite flag
        // becomes 1.
        assertEquals(1, placeColumn(101, "place_favorite"));

        ShadowToast.reset();
        info.findViewById(R.id.place_star4).performClick();
        // Tapping a star opens a confirmation dialog, and its positive button sends the four-star
        // rating.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Gimle " + info.getString(R.string.has_got) + " 4 " + info.getString(R.string.star_rating),
                ShadowToast.getTextOfLatestToast());
        // The stored four-star count after this rating is 7. The server keeps the same number at
        // index 3 of its ratings array, which is zero-based from one star.
        assertEquals(7, placeColumn(101, "place_ratings_four_star"));

        // The server keeps both for this user
        JSONObject gimle = serverPlace(101, "Ditte", "hemmelig");
        assertTrue(gimle.getBoolean("favorite"));
        assertEquals(7, gimle.getJSONArray("ratings").getInt(3));

        // and the favourites filter now lists just that place
        places.findViewById(R.id.places_settings_button).performClick();
        shadowOf(getMainLooper()).idle();
        ((Spinner) places.findViewById(R.id.places_spinner_fav)).setSelection(1);
        ListView list = places.findViewById(R.id.places_listview);
        runUntil(() -> rows(list).keySet().equals(Set.of(101L)));
    }

    /** The place's image opens full size, and its accessibility button opens the access page. */
    @Test
    public void imageAndAccessibilityOpenTheirScreens() throws Exception {
        Activity info = openPlace(openPlaces(firstRun().get(), 0).get(), "Gimle");
        info.findViewById(R.id.place_head_image).performClick();
        Activity image = next(info);
        assertText(image, R.id.place_header_text, "Gimle");
        // Only the end of the URL is checked, so the server's base address does not matter.
        assertTrue(image.getIntent().getStringExtra("imageUrl").endsWith("/img/place_101.png"));

        info.findViewById(R.id.place_info_access_button).performClick();
        Activity access = next(info);
        assertText(access, R.id.place_header_text, "Gimle");
        assertText(access, R.id.access_title, "Kørestolsvenligt");
        assertText(access, R.id.access_text, "Niveaufri adgang og handicaptoilet i stueetagen.");
    }

    /** Logged out, rating or favouriting a place opens the login instead. */
    @Test
    public void loggedOutRatingOpensTheLogin() throws Exception {
        // Clearing the user data logs the user out before the place screen opens.
        CultureApplication.clearUserData(app);
        Activity info = openPlace(openPlaces(firstRun().get(), 0).get(), "Gimle");
        // Each button must start the login activity for a result instead of acting on the place.
        for (int button : new int[]{R.id.place_star5, R.id.favorite_place_container}) {
            info.findViewById(button).performClick();
            IntentForResult login = shadowOf(info).getNextStartedActivityForResult();
            assertEquals(LoginFacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        }
        // No alert dialog may exist, so the rating confirmation never opened.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The place screen's events button lists the place's upcoming events; a row opens the event. */
    @Test
    public void eventsButtonListsThePlacesEvents() throws Exception {
        Activity info = openPlace(openPlaces(firstRun().get(), 0).get(), "Roskilde Bibliotek");
        // The expected list holds the server's events at place 102 that start after now, ordered
        // by start time.
        JSONArray events = post(new JSONObject().put("action", "all")).getJSONObject("events").getJSONArray("events");
        List<JSONObject> mine = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            if (e.getLong("placeid") == 102 && e.getLong("timestamp_start") > System.currentTimeMillis()) {
                mine.add(e);
            }
        }
        mine.sort((a, b) -> Long.compare(a.optLong("timestamp_start"), b.optLong("timestamp_start")));
        // The label is the arrangmenter_s_ format filled in with the number of upcoming events.
        assertText(info, R.id.place_info_events_label, info.getString(R.string.arrangmenter_s_, mine.size()));

        info.findViewById(R.id.place_info_events_button).performClick();
        Activity list = next(info);
        assertEquals(102, list.getIntent().getLongExtra("placeId", -1));
        assertText(list, R.id.place_header_text, "Roskilde Bibliotek");
        ListView rows = list.findViewById(R.id.places_listview);
        List<String> titles = new ArrayList<>();
        int first = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows with a negative id are not events and are left out. first keeps the position of
            // the first event row.
            if (rows.getItemIdAtPosition(i) >= 0) {
                View row = rows.getAdapter().getView(i, null, rows);
                titles.add(((TextView) row.findViewById(R.id.event_title)).getText().toString());
                first = first < 0 ? i : first;
            }
        }
        List<String> expected = new ArrayList<>();
        for (JSONObject e : mine) {
            expected.add(e.getString("title"));
        }
        assertEquals(expected, titles);

        // The row id is the local events table's _id, which travels as the tableId extra. Querying
        // that _id maps it back to the server's event id.
        long tableId = rows.getItemIdAtPosition(first);
        rows.performItemClick(null, first, tableId);
        Intent event = shadowOf(list).getNextStartedActivity();
        assertEquals(EventInfoActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(tableId, event.getLongExtra("tableId", -1));
        Cursor c = app.getContentResolver().query(new Events().getContentUri(), new String[]{"event_event_id"},
                "_id = ?", new String[]{tableId + ""}, null);
        assertTrue(c.moveToFirst());
        // The first event row must be the earliest upcoming event.
        assertEquals(mine.get(0).getLong("id"), c.getLong(0));
        c.close();
    }

    /** With configured map bounds the map opens at a zoom whose spans cover them (latitude span first). */
    @Test
    public void mapOpensCoveringTheConfiguredBounds() throws Exception {
        // The bounds span 0.04° of latitude and 0.02° of longitude. MapView reports spans in
        // microdegrees, so these are 40 000 and 20 000.
        CultureApplication.placesMapBounds = new LatLngBounds(new LatLng(55.62, 12.07), new LatLng(55.66, 12.09));
        try {
            MapView map = openPlaces(firstRun().get(), 0).get().mapView;
            assertTrue("latitude span " + map.getLatitudeSpan(), map.getLatitudeSpan() >= 40000);
            assertTrue("longitude span " + map.getLongitudeSpan(), map.getLongitudeSpan() >= 20000);
        } finally {
            // Restored so that later tests open the map at its default view.
            CultureApplication.placesMapBounds = null;
        }
    }

    /** Time on the places screen counts once toward the rate-the-app prompt, as on its siblings. */
    @Test
    public void placesTimeCountsOnceTowardTheRatePrompt() throws Exception {
        // Starts from zero, because the static count may hold time from an earlier test.
        CultureApplication.timeElapsed = 0;
        Activity front = firstRun().get();
        // The app's timer reads the host clock: moving its start back stands for time on screen
        CultureActivity.timeStart -= 30_000;
        // before already includes whatever the front page counted for its moved-back 30 s.
        long before = CultureApplication.timeElapsed;
        long opened = System.currentTimeMillis();

        ActivityController<PlacesActivity> places = openPlaces(front, 0);
        // Moves the start back another 60 s while the places screen is in front, and the pause
        // then adds the counted time.
        CultureActivity.timeStart -= 60_000;
        places.pause();

        long counted = CultureApplication.timeElapsed - before;
        // The upper bound is the 60 s plus the real whole seconds since opening. A count of at
        // least 60 s shows the time was counted, and anything above the bound means the same
        // interval was counted twice.
        long onPlaces = 60 + (System.currentTimeMillis() - opened) / 1000;
        assertTrue(counted + " s counted for " + onPlaces + " s", counted >= 60 && counted <= onPlaces);
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the places screen through the front page's places list at the given position. */
    private static ActivityController<PlacesActivity> openPlaces(Activity front, int position) {
        // The tile is found by the steder_capital text, and its grandparent is the head item that
        // holds the image and the category list.
        View tile = find(front.getWindow().getDecorView(), front.getString(R.string.steder_capital));
        View headItem = (View) tile.getParent().getParent();
        // The head image is clicked before the item click on that head item's category list.
        headItem.findViewById(R.id.fp_head_image).performClick();
        AdapterView<?> cats = headItem.findViewById(R.id.fp_head_item_container);
        cats.performItemClick(null, position, cats.getItemIdAtPosition(position));
        // The front page only records the intent. Building PlacesActivity from it and calling
        // setup runs the screen through its start-up lifecycle.
        Intent started = shadowOf(front).getNextStartedActivity();
        ActivityController<PlacesActivity> places = Robolectric.buildActivity(PlacesActivity.class, started).setup();
        settle();
        return places;
    }

    /** Waits until the background tasks started so far have shown their results. */
    private static void settle() {
        // execute() runs tasks one after another, so this empty task finishes only after every
        // task queued before it. Its FINISHED status is set on the main thread after their results
        // have been posted there.
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute();
        runUntil(() -> last.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Types text into the search field that the settings button opens. */
    private static void search(PlacesActivity places, String text) {
        // The settings button toggles the sorting container, so it is clicked only when the
        // container is hidden. Clicking again would hide the search field.
        if (places.findViewById(R.id.places_sorting_container).getVisibility() != View.VISIBLE) {
            places.findViewById(R.id.places_settings_button).performClick();
        }
        ((EditText) places.findViewById(R.id.places_search_field)).setText(text);
    }

    /** Opens a place from the nearby list. */
    private Activity openPlace(PlacesActivity places, String title) {
        ListView list = places.findViewById(R.id.places_listview);
        // rowOf throws an AssertionError when no row has that title.
        int row = rowOf(list, title);
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        return next(places);
    }

    private static int rowOf(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            // Null rows are headers and have no title.
            if (item(list, i) != null && title.equals(item(list, i).title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static NearbyPlaceItem item(ListView list, int i) {
        Object o = list.getAdapter().getItem(i);
        // Any adapter item that is not a NearbyPlaceItem, such as a distance header, becomes null.
        return o instanceof NearbyPlaceItem ? (NearbyPlaceItem) o : null;
    }

    /** The places (id to title) that a places list shows. */
    private static Map<Long, String> rows(ListView list) {
        // The map is keyed by id, so a place listed twice counts once.
        Map<Long, String> out = new HashMap<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item(list, i) != null) {
                out.put(item(list, i).id, item(list, i).title);
            }
        }
        return out;
    }

    /** The place ids on the map's pins, clusters unfolded. */
    private static Set<Long> pins(PlacesActivity places) {
        Set<Long> ids = new HashSet<>();
        // Expects the places overlay to be the first overlay. With no overlays this call throws.
        PlacesItemizedOverlay overlay = (PlacesItemizedOverlay) places.mapView.getOverlays().get(0);
        for (int i = 0; i < overlay.size(); i++) {
            NearbyPlaceItem pin = overlay.getItem(i);
            // A cluster adds its members' ids, and a single pin adds its own id, which is -1 for
            // the own position.
            if (pin.isCluster()) {
                for (NearbyPlaceItem p : pin.clusteredPlaces) {
                    ids.add(p.id);
                }
            } else {
                ids.add(pin.id);
            }
        }
        return ids;
    }

    private static void tap(MapView map, NearbyPlaceItem pin) {
        // Converts the pin's geographic point to screen pixels in the map's current projection.
        Point p = map.getProjection().toPixels(pin.getPoint(), null);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same spot, 10 px above the pin's anchor point, make
        // one tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 10, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 10, 0));
    }

    private static void assertText(Activity screen, int id, String text) {
        assertEquals(text, ((TextView) screen.findViewById(id)).getText().toString());
    }

    /**
     * Reads one integer column of place placeId from the local content provider. It fails if no
     * row exists.
     */
    private int placeColumn(long placeId, String column) {
        Cursor c = app.getContentResolver().query(new Places().getContentUri(), new String[]{column},
                "place_place_id = ?", new String[]{placeId + ""}, null);
        assertTrue(c.moveToFirst());
        int value = c.getInt(0);
        c.close();
        return value;
    }

    private Map<Long, String> serverPlaces() throws Exception {
        JSONArray places = post(new JSONObject().put("action", "all")).getJSONObject("places").getJSONArray("places");
        Map<Long, String> out = new HashMap<>();
        for (int i = 0; i < places.length(); i++) {
            out.put(places.getJSONObject(i).getLong("id"), places.getJSONObject(i).getString("title"));
        }
        return out;
    }

    private JSONObject serverPlace(long id, String user, String password) throws Exception {
        // Sends the credentials so the answer carries that user's favorite and ratings for each
        // place.
        JSONArray places = post(new JSONObject().put("action", "all").put("username", user).put("password", password))
                .getJSONObject("places").getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            if (places.getJSONObject(i).getLong("id") == id) {
                return places.getJSONObject(i);
            }
        }
        throw new AssertionError("no place " + id);
    }
}
