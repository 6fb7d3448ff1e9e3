/*
 * Drives the front page under Robolectric against the test server to check four things: the
 * first-run download, the retry offered when the server is down, the taps that open other screens,
 * and the promoted-events slider. Most tests take a fresh first run and wait for the restart
 * intent it fires. They then follow that intent to the restarted front page, which is where the
 * head items and pager live. The private helpers find a head item by its title, expand it, lay it
 * out, tap a category and return the started intent. Another helper counts rows in the content
 * provider so the tests can compare the screen with the database.
 */
package selrolor.kultur.frontpage_promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import selrolor.kultur.AppTest;
import selrolor.kultur.datatables.Events;
import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.events.EventsActivity;
import selrolor.kultur.main.LoginFacebookActivity;
import selrolor.kultur.places.PlacesActivity;
import selrolor.kultur.roskilde.R;
import selrolor.kultur.spots.SpotActivity;
import selrolor.kultur.ui.HorizontalListView;

public class FrontPageTest extends AppTest {

    @Test
    public void launcherOpensFrontPageAndFirstRunFillsDatabase() throws Exception {
        Activity front = firstRun().get();
        assertTrue(front instanceof FrontPageFullScrollable);
        assertNotNull(front.findViewById(R.id.fp_items_scroller));
        // Sixteen events is the number the first-run download stores from the test server's data.
        assertEquals(16, count(new Events().getContentUri().toString(), null));
        assertEquals("yup", KeyStore.getValue("EXCLUDE_ACTIVE", "", app));
        // The daily sync alarm is set for the stored sync time.
        assertNotNull(shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        // Once the first run finishes, the front page starts a fresh copy of itself, so the test
        // waits for that intent.
        runUntil(() -> shadowOf(front).peekNextStartedActivity() != null);
        Intent restart = shadowOf(front).getNextStartedActivity();
        assertEquals(FrontPageFullScrollable.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void failingServerLeavesFirstRunUndoneAndOffersRetry() throws Exception {
        // With the server stopped, the download fails, and the front page shows a dialog instead
        // of restarting.
        server.stop();
        Activity front = launch().get();
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("0", KeyStore.getValue("0", "0", app));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing the positive button retries by restarting the front page and finishing the
        // current one.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> true);
        assertEquals(FrontPageFullScrollable.class.getName(),
                shadowOf(front).getNextStartedActivity().getComponent().getClassName());
        assertTrue(front.isFinishing());
    }

    @Test
    public void pagerAndHeadItemsOpenTheirScreens() throws Exception {
        Activity front = frontPage();
        ViewPager pager = (ViewPager) front.findViewById(R.id.news_pager);
        String shownTitle = ((TextView) front.findViewById(R.id.event_title)).getText().toString();
        assertTrue(pager.getAdapter().getCount() > 0);
        // Single quotes are doubled so the title is a valid SQL string literal; for example, a
        // title "Kim's" becomes 'Kim''s'. Exactly one promoted row must match, which ties the
        // shown title to the database.
        assertEquals(1, count(new Events().getContentUri().toString(),
                "event_is_promoted = 1 AND event_title = '" + shownTitle.replace("'", "''") + "'"));

        HorizontalListView categories = expand(front, "KALENDER");
        assertEquals(View.VISIBLE, ((View) categories.getParent()).getVisibility());
        // The calendar head item lists 13 categories.
        assertEquals(13, categories.getChildCount());
        // Position 3 is "Musik": its count is the upcoming events in Musik's child categories.
        String musicCount = ((TextView) categories.getChildAt(3).findViewById(R.id.fp_cat_count)).getText().toString();
        // The count shown on a tile is the static per-position total the front page computed, so
        // both are read at index 3.
        assertEquals(String.valueOf(FrontPageFullScrollable.eventCountsTotal[3]), musicCount);
        assertTrue(FrontPageFullScrollable.eventCountsTotal[3] > 0);
        Intent events = tap(front, categories, 3);
        assertEquals(EventsActivity.class.getName(), events.getComponent().getClassName());
        // Position 3 maps to category id 1, so the filter extra is not simply the position.
        assertEquals(1L, events.getLongExtra("filterCat", -1));

        Intent museums = tap(front, expand(front, "STEDER"), 6);
        assertEquals(PlacesActivity.class.getName(), museums.getComponent().getClassName());
        // For places, position 6 carries filter id 6.
        assertEquals(6L, museums.getLongExtra("filterCat", -1));

        Intent spots = tap(front, expand(front, "SPOT"), 1);
        assertEquals(SpotActivity.class.getName(), spots.getComponent().getClassName());
        // Spot categories pass their position, as an int extra rather than a long.
        assertEquals(1, spots.getIntExtra("spotCatPos", -1));

        // Logged out, the Invitations tile asks for a login first.
        headItem(front, "INVITATIONER").findViewById(R.id.fp_head_image).performClick();
        ShadowActivity.IntentForResult login = shadowOf(front).getNextStartedActivityForResult();
        assertEquals(LoginFacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // The login is started for result with request code 3333; the front page uses that code to
        // recognise the login's reply.
        assertEquals(3333, login.requestCode);
    }

    /** A page opened after an earlier slider ran past this page's last one starts in range and goes round. */
    @Test
    public void sliderStartsInRangeAndGoesRound() throws Exception {
        Activity first = firstRun().get();
        runUntil(() -> shadowOf(first).peekNextStartedActivity() != null);
        // The pager holds at most 11 pages; how many of the promoted events it shows depends on the hour.
        ReflectionHelpers.setStaticField(FrontPageFullScrollable.class, "promotedPosition", 11);
        Activity front = next(first);
        runUntil(() -> front.findViewById(R.id.news_pager) != null);
        ViewPager pager = (ViewPager) front.findViewById(R.id.news_pager);
        int pages = pager.getAdapter().getCount();
        // More than two pages are required, so that the later wait for page 2 can succeed.
        assertTrue(pages > 2 && pages < 11);
        assertTrue(pager.getCurrentItem() < pages);
        // The waits run in order, first for page 2 and then for page 0, so reaching 0 after 2
        // shows the slider moved forward and wrapped.
        runUntil(() -> pager.getCurrentItem() == 2);
        runUntil(() -> pager.getCurrentItem() == 0);
    }

    /** The front page as the user sees it after the first-run download has restarted it. */
    private Activity frontPage() throws Exception {
        Activity first = firstRun().get();
        runUntil(() -> shadowOf(first).peekNextStartedActivity() != null);
        Activity front = next(first);
        // More than four children means the head items have been added to the container.
        runUntil(() -> ((ViewGroup) front.findViewById(R.id.fp_items_container)).getChildCount() > 4);
        return front;
    }

    /** Taps the head item's image and returns its category list, laid out. */
    private static HorizontalListView expand(Activity front, String title) {
        View item = headItem(front, title);
        item.findViewById(R.id.fp_head_image).performClick();
        // The callers read the list's children by position, so the window is measured and laid out
        // before the list is returned.
        layout(front);
        return (HorizontalListView) item.findViewById(R.id.fp_head_item_container);
    }

    /** Taps the category at position and returns the intent the front page started. */
    private static Intent tap(Activity front, HorizontalListView categories, int position) {
        // The position is passed as the item id too.
        categories.performItemClick(categories.getChildAt(position), position, position);
        return shadowOf(front).getNextStartedActivity();
    }

    private static View headItem(Activity front, String title) {
        ViewGroup items = (ViewGroup) front.findViewById(R.id.fp_items_container);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView text = (TextView) items.getChildAt(i).findViewById(R.id.fp_head_text);
            // getText returns a CharSequence that need not be a String, so contentEquals compares
            // the characters rather than relying on String.equals.
            if (text != null && title.contentEquals(text.getText())) {
                return items.getChildAt(i);
            }
        }
        // A missing title fails the test and names the title it looked for.
        throw new AssertionError("no head item " + title);
    }

    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The exact 480 by 800 size gives every layout pass the same bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /**
     * A null selection counts every row at the URI; the cursor is closed after its count is read.
     */
    private int count(String uri, String selection) {
        Cursor cursor = app.getContentResolver().query(android.net.Uri.parse(uri), null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
