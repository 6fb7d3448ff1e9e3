/*
 * Tests the invitations and profile screens for a user who is logged in. Before each test, the
 * user is signed up on the test server, their subscriptions and a favourite place are posted there
 * directly, and they log in, after which a first run downloads the data. Each test opens the
 * invitations screen through the front page tile. It switches tabs by clicking panels and reads
 * titles out of the shared list view's adapter. The settings are checked in two places: the
 * KeyStore values and the labels on the buttons. Activities started for result are built by hand
 * and their results handed back with receiveResult.
 */
package selrolor.kultur.invitations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import selrolor.kultur.AppTest;
import selrolor.kultur.datamanagers.GetContentActivity;
import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.visitgentofte.R;

/** Invitations and profile, logged in against the replacement server. */
public class InvitationsTest extends AppTest {

    /**
     * The same credentials go both to the server requests and to the login.
     */
    private static final String USER = "tove", PASSWORD = "fjord";

    /**
     * Set by the setup method, then reused by every test to open the tile.
     */
    private Activity front;

    /**
     * A user signed up earlier who subscribed to "Rock og pop" (2001) and "Historiske udstillinger"
     * (2011) and keeps Byparken (103) as a favourite place logs in; the first run downloads `all`
     * with those credentials.
     */
    @Before
    public void logInAndDownload() throws Exception {
        // The returned user id is handed to logIn alongside the credentials.
        long id = signUp(USER, PASSWORD);
        // Subscriptions are posted straight to the server, so the app can only learn of them
        // through the download.
        post(asUser("uploadEventCategoriesSubscription").put("ids", new org.json.JSONArray("[2001, 2011]")));
        post(asUser("placeFavorite").put("id", 103).put("favorite", true));

        logIn(USER, PASSWORD, id);
        front = firstRun().get();
    }

    @Test
    public void subscriptionsTravelToTheServerAndBackAndFillTheInvitations() {
        Activity inv = openFromInvitationsTile();

        // Subscribed categories and the favourite place's events; not other categories.
        List<String> listed = listed(inv);
        assertTrue(listed.contains("Koncert: Fjordens Lyd"));
        assertTrue(listed.contains("Roskilde i middelalderen"));
        assertTrue(listed.contains("Naturvandring langs fjorden"));
        assertFalse(listed.contains("Jazz i kælderen"));
        // Long events: only the subscribed event that lasts more than a day.
        inv.findViewById(R.id.btn_long_events).performClick();
        // List.of compares the exact list, so a second long event or a header row would fail the
        // check.
        assertEquals(List.of("Roskilde i middelalderen"), listed(inv));

        // Subscribe to "Jazz og blues" as well, then fetch everything again from the profile tab.
        inv.findViewById(R.id.invitations_panel_abonnementer).performClick();
        // The click toggles the subscription on the device only; the refetch below shows whether
        // it reached the server.
        subscriptionRow(inv, "Jazz og blues").findViewById(R.id.subs_check_image).performClick();
        inv.findViewById(R.id.invitations_panel_notifications).performClick();
        inv.findViewById(R.id.sync_resync_all).performClick();
        IntentForResult refetch = shadowOf(inv).getNextStartedActivityForResult();
        assertTrue(refetch.intent.getBooleanExtra("justFetch", false));
        // Robolectric only records started activities, so the refetch activity is built from the
        // captured intent and allowed to finish. Its result code is then passed back to the
        // invitations screen.
        Activity get = Robolectric.buildActivity(GetContentActivity.class, refetch.intent).setup().get();
        runUntil(get::isFinishing);
        shadowOf(inv).receiveResult(refetch.intent, shadowOf(get).getResultCode(), null);
        assertEquals("Alt hentet", ShadowToast.getTextOfLatestToast());
        assertFalse(inv.isFinishing());

        // The categories now come from the server's `all`: both subscriptions survived.
        inv.findViewById(R.id.invitations_panel_invites).performClick();
        listed = listed(inv);
        // Jazz events now appear, so the new subscription reached the server and came back in the
        // download.
        assertTrue(listed.contains("Jazz i kælderen"));
        assertTrue(listed.contains("Koncert: Fjordens Lyd"));
    }

    @Test
    public void favouritesAndProfileSettings() {
        Activity inv = openFromInvitationsTile();

        inv.findViewById(R.id.invitations_panel_favs).performClick();
        assertTrue(listed(inv).contains("Byparken"));

        // A favourite place's screen shows it on the places map, not on the nearby list.
        ListView favs = inv.findViewById(R.id.invitations_listview);
        int row = 0;
        while (favs.getItemIdAtPosition(row) != 103) row++; // Byparken
        // The row's view is passed as null; the click goes through the list's item-click listener
        // with the row's position and id.
        favs.performItemClick(null, row, favs.getItemIdAtPosition(row));
        Activity place = next(inv);
        place.findViewById(R.id.place_info_showmap_button).performClick();
        Activity map = next(place);
        assertEquals(View.VISIBLE, map.findViewById(R.id.places_mapview).getVisibility());
        // Opening the map from a place shows the map view and hides the nearby list.
        assertEquals(View.GONE, map.findViewById(R.id.places_listview).getVisibility());

        inv.findViewById(R.id.invitations_panel_notifications).performClick();
        assertEquals(USER, text(inv, R.id.sync_profile_username));

        // Notification day: Friday is stored as 6 and shown on the button.
        inv.findViewById(R.id.sync_set_notices).performClick();
        IntentForResult pick = shadowOf(inv).getNextStartedActivityForResult();
        Activity notifications = Robolectric.buildActivity(NotificationActivity.class, pick.intent).setup().get();
        ((RadioButton) notifications.findViewById(R.id.notify_friday)).setChecked(true);
        notifications.findViewById(R.id.ok_button).performClick();
        // Friday is stored under DO_NOT_NOTIFY as 6 as soon as OK is pressed, before the
        // invitations screen receives the result.
        assertEquals("6", KeyStore.getValue("DO_NOT_NOTIFY", "0", app));
        shadowOf(inv).receiveResult(pick.intent, shadowOf(notifications).getResultCode(), null);
        assertEquals(inv.getString(R.string.notify_friday), text(inv, R.id.sync_set_notices));

        // Sync time: picked as 07:05, cleared again with a long click.
        inv.findViewById(R.id.sync_set_time).performClick();
        // The sync-time button shows a TimePickerDialog, which Robolectric keeps as the latest
        // dialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits because the picked hour is checked through the stored value.
        runUntil(() -> "7".equals(KeyStore.getValue("sync_hour", "", app)));
        assertEquals("5", KeyStore.getValue("sync_minute", "", app));
        // Hour 7 and minute 5 are stored unpadded but shown with two digits, as 07:05.
        assertEquals("07:05", text(inv, R.id.sync_set_time));
        inv.findViewById(R.id.sync_set_time).performLongClick();
        // A long click stores an hour of -1, which the button shows as "Ingen opdateringer".
        assertEquals("-1", KeyStore.getValue("sync_hour", "", app));
        assertEquals("Ingen opdateringer", text(inv, R.id.sync_set_time));
    }

    /** Clicks the front page's Invitations tile, which starts InvitationsActivityNew on "invites". */
    private Activity openFromInvitationsTile() {
        String title = front.getString(R.string.invitations_capital);
        View tile = null;
        // Every view is scanned; if several texts match, the last one found wins.
        for (View t : all(front.getWindow().getDecorView())) {
            if (t.getId() == R.id.fp_head_text && title.contentEquals(((TextView) t).getText())) {
                // The title text and the image share a parent, so the image is looked up from the
                // title's parent.
                tile = ((View) t.getParent()).findViewById(R.id.fp_head_image);
            }
        }
        tile.performClick();
        Activity inv = next(front);
        assertTrue(inv instanceof InvitationsActivityNew);
        assertEquals("invites", inv.getIntent().getStringExtra("tab_open"));
        return inv;
    }

    /** The titles the list currently shows (events or places; headers left out). */
    private static List<String> listed(Activity inv) {
        ListView list = inv.findViewById(R.id.invitations_listview);
        Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows with negative ids are headers and are skipped.
            if (adapter.getItemId(i) < 0) continue;
            View row = adapter.getView(i, null, list);
            // Event, long-event and place rows each use a different title view, so whichever of
            // the three a row has is read.
            for (int id : new int[]{R.id.event_title, R.id.long_event_title, R.id.nearby_title}) {
                TextView t = row.findViewById(id);
                if (t != null) titles.add(t.getText().toString());
            }
        }
        return titles;
    }

    private static View subscriptionRow(Activity inv, String title) {
        ViewGroup groups = inv.findViewById(R.id.invitations_sublayout);
        for (View v : all(groups)) {
            // The check image and the title sit in the same row, so the row is the image's parent.
            if (v.getId() == R.id.subs_check_image && title.equals(text((View) v.getParent(), R.id.subs_title))) {
                return (View) v.getParent();
            }
        }
        throw new AssertionError("no subscription row " + title);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Returns the view and all its descendants depth first, with each parent before its children.
     */
    private static List<View> all(View v) {
        List<View> views = new ArrayList<>();
        views.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views.addAll(all(((ViewGroup) v).getChildAt(i)));
            }
        }
        return views;
    }

    /**
     * Every direct server request carries the action name along with the user's credentials.
     */
    private static JSONObject asUser(String action) throws Exception {
        return new JSONObject().put("action", action).put("username", USER).put("password", PASSWORD);
    }
}
