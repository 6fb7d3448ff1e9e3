package selrolor.kultur.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.List;

import selrolor.kultur.AppTest;
import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.main.LoginFacebookActivity;
import selrolor.kultur.roskilde.R;
import selrolor.kultur.ui.HorizontalListView;
import selrolor.kultur.ui.NumberPicker;

/**
 * The event calendar and the event screen, opened from the front page, on a Danish phone:
 * the week switcher counts weeks in the device locale's way, Monday first.
 */
@Config(qualifiers = "da-rDK")
public class EventsTest extends AppTest {
    /** In stubs/data/culture.json: today 20:00, 120 kr, Musik; and a free Udstilling running from 3 days ago for a month. */
    static final String CONCERT = "Koncert: Fjordens Lyd", EXHIBITION = "Udstilling: Lys over fjorden";
    /** A film (category 2032, left out by default) that the top list holds: it has a starring. */
    static final String FILM = "Biograf: Nordisk film under stjernerne";
    /** Positions in the front page's calendar list (RoskildeApplication.EVENT_CAT_STRINGS). */
    static final int ALL = 0, FREE = 1, MUSIC = 3, EXHIBITIONS = 4, CHILDREN = 12;

    Activity front;

    /** Taps the front page's calendar list at the given position. */
    EventsActivity openCalendar(int position) throws Exception {
        if (front == null) front = firstRun().get();
        calendarList(front.getWindow().getDecorView()).performItemClick(null, position, position);
        return (EventsActivity) next(front);
    }

    /** The category list under the front page's KALENDER head item. */
    HorizontalListView calendarList(View view) {
        if (view instanceof HorizontalListView) {
            View item = view;
            while (item.findViewById(R.id.fp_head_text) == null) item = (View) item.getParent();
            TextView head = item.findViewById(R.id.fp_head_text);
            return head.getText().toString().equals(app.getString(R.string.kalender_capital)) ? (HorizontalListView) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                HorizontalListView found = calendarList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The titles that the calendar list shows now. */
    static List<String> titles(Activity events) {
        ListView list = events.findViewById(R.id.cal_week_event_list);
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            for (int id : new int[]{R.id.event_title, R.id.long_event_title}) {
                TextView title = row.findViewById(id);
                if (title != null && title.getText().length() > 0) titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** Types text into the search field and waits for the list it brings. */
    static void search(Activity events, String text) {
        ListAdapter before = ((ListView) events.findViewById(R.id.cal_week_event_list)).getAdapter();
        if (events.findViewById(R.id.events_sorting_container).getVisibility() != View.VISIBLE)
            events.findViewById(R.id.cal_settings_button).performClick(); // opens the search panel
        ((EditText) events.findViewById(R.id.events_search_field)).setText(text);
        runUntil(() -> ((ListView) events.findViewById(R.id.cal_week_event_list)).getAdapter() != before);
    }

    /** Selects a position of the week switcher or a filter spinner and waits for the list it brings. */
    static void select(Activity events, int view, int position) {
        ListAdapter before = ((ListView) events.findViewById(R.id.cal_week_event_list)).getAdapter();
        ((AdapterView<?>) events.findViewById(view)).setSelection(position);
        runUntil(() -> ((ListView) events.findViewById(R.id.cal_week_event_list)).getAdapter() != before);
    }

    /** Selects the entry with the given label in a spinner of the filter panel. */
    static void choose(Activity events, int spinner, String label) {
        AdapterView<?> choices = events.findViewById(spinner);
        for (int i = 0; i < choices.getCount(); i++)
            if (choices.getItemAtPosition(i).toString().equals(label)) select(events, spinner, i);
    }

    @Test
    public void subCategoryGoesBackToAllAndGoesWithItsCategory() throws Exception {
        EventsActivity events = openCalendar(MUSIC);
        events.findViewById(R.id.cal_settings_button).performClick(); // opens the filter panel
        choose(events, R.id.events_spinner_sub_cat, "Jazz og blues");
        assertFalse(titles(events).contains(CONCERT)); // a rock concert
        choose(events, R.id.events_spinner_sub_cat, events.getString(R.string.alle_underkategorier));
        assertTrue(titles(events).contains(CONCERT));

        choose(events, R.id.events_spinner_sub_cat, "Jazz og blues");
        choose(events, R.id.events_spinner_cat, "Teater");
        TextView headline = events.findViewById(R.id.headline);
        assertEquals("Teater", headline.getText().toString());
        assertFalse(titles(events).contains("Jazz i kælderen"));
        choose(events, R.id.events_spinner_sub_cat, "Børneteater"); // at the position that Jazz og blues had
        assertEquals("Børneteater", headline.getText().toString());
    }

    @Test
    public void noEventsBannerOfTodayGoesWithTheOtherViews() throws Exception {
        EventsActivity events = openCalendar(EXHIBITIONS);
        View banner = events.findViewById(R.id.no_events_banner);
        for (int view : new int[]{R.id.cal_panel_top, R.id.cal_panel_mylist, R.id.cal_panel_cal}) {
            events.findViewById(R.id.cal_panel_upcoming).performClick();
            assertEquals(View.VISIBLE, banner.getVisibility()); // no exhibition starts today
            events.findViewById(view).performClick();
            assertEquals(View.GONE, banner.getVisibility());
        }
        assertTrue(titles(events).contains(EXHIBITION));
    }

    @Test
    public void childrenTileListsEventsForChildrenAndAdultsToo() throws Exception {
        EventsActivity events = openCalendar(CHILDREN);
        select(events, R.id.cal_week_switcher, 1); // next week
        assertTrue(titles(events).contains("Roskilde i middelalderen")); // type "Børn Voksne", from tomorrow on
    }

    @Test
    public void weekListsServerEventsAndSearchNarrowsIt() throws Exception {
        EventsActivity events = openCalendar(ALL);
        List<String> week = titles(events);
        assertTrue(week.toString(), week.contains(CONCERT) && week.contains(EXHIBITION));

        search(events, "fjordens");
        assertEquals(List.of(CONCERT), titles(events));

        search(events, "");
        assertEquals(week, titles(events));

        // Coming back to the screen leaves one search per keystroke.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(events);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(events);
        assertEquals(1, shadowOf((EditText) events.findViewById(R.id.events_search_field)).getWatchers().size());
    }

    @Test
    public void categoryAndFreeOnlyFilterTheWeek() throws Exception {
        List<String> music = titles(openCalendar(MUSIC));
        assertTrue(music.toString(), music.contains(CONCERT) && !music.contains(EXHIBITION));

        List<String> free = titles(openCalendar(FREE));
        assertTrue(free.toString(), free.contains(EXHIBITION) && !free.contains(CONCERT));
    }

    @Test
    public void filmsStayOutOfTheTopListUntilTheToggleLetsThemIn() throws Exception {
        EventsActivity events = openCalendar(ALL);
        events.findViewById(R.id.cal_panel_upcoming).performClick();
        assertFalse(titles(events).contains(EXHIBITION)); // today's list: from now on, so not the running exhibition
        events.findViewById(R.id.cal_panel_top).performClick();
        List<String> top = titles(events);
        assertTrue(top.toString(), top.contains(CONCERT) && !top.contains(FILM));

        ListAdapter before = ((ListView) events.findViewById(R.id.cal_week_event_list)).getAdapter();
        events.findViewById(R.id.subs_check_image).performClick();
        runUntil(() -> ((ListView) events.findViewById(R.id.cal_week_event_list)).getAdapter() != before);
        assertTrue(titles(events).contains(FILM));
    }

    @Test
    public void priceDialogLimitsThePriceThroughTheNumberPicker() throws Exception {
        EventsActivity events = openCalendar(ALL);
        ListAdapter before = ((ListView) events.findViewById(R.id.cal_week_event_list)).getAdapter();
        events.findViewById(R.id.events_sorting_price).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.pref_num_picker);
        assertTrue(picker.mCheckbox.isChecked()); // no limit yet
        picker.mCheckbox.setChecked(false);
        picker.setCurrent(60);
        // "Alle" and the number are about as dark as the dialog's own text, so readable on its light background
        float dialogText = Color.luminance(dialog.getContext().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary}).getColor(0, 0));
        for (TextView text : new TextView[]{(TextView) find(picker, "60"), picker.mCheckbox})
            assertEquals(Integer.toHexString(text.getCurrentTextColor()), dialogText, Color.luminance(text.getCurrentTextColor()), 0.1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> ((ListView) events.findViewById(R.id.cal_week_event_list)).getAdapter() != before);
        List<String> cheap = titles(events);
        assertTrue(cheap.toString(), cheap.contains(EXHIBITION) && !cheap.contains(CONCERT));
    }

    /** Opens the event with the given title from the calendar list. */
    EventInfoActivity openEvent(EventsActivity events, String title) {
        ListView list = events.findViewById(R.id.cal_week_event_list);
        int position = titles(events).indexOf(title) + 1; // the list starts with a header row
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        return (EventInfoActivity) next(events);
    }

    @Test
    public void eventOpensWithItsDataAndGoesOnAndOffMyList() throws Exception {
        EventsActivity events = openCalendar(ALL);
        EventInfoActivity info = openEvent(events, CONCERT);
        assertEquals(CONCERT, ((TextView) info.findViewById(R.id.event_title)).getText().toString());
        assertEquals("Gimle", ((TextView) info.findViewById(R.id.event_place)).getText().toString());
        assertEquals("120 kr", ((TextView) info.findViewById(R.id.event_price_text)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.event_time_text)).getText().toString().endsWith("kl 20:00"));

        info.findViewById(R.id.event_calendar_button).performClick();
        Intent calendar = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CONCERT, calendar.getStringExtra(CalendarContract.Events.TITLE));
        info.findViewById(R.id.event_ticket_button).performClick();
        assertEquals("http://billet.example/5001", shadowOf(info).getNextStartedActivity().getDataString());

        TextView star = info.findViewById(R.id.event_star_event_button);
        star.performClick(); // logged out: the login screen opens instead
        assertEquals(LoginFacebookActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

        CultureApplication.username = "kulturfan";
        CultureApplication.password = "roskilde";
        KeyStore.putValue("culture_username", "kulturfan", app);
        KeyStore.putValue("culture_password", "roskilde", app);
        star.performClick();
        runUntil(() -> star.getText().toString().equals(info.getString(R.string.fjern_fra_min_liste)));
        events.findViewById(R.id.cal_panel_mylist).performClick();
        assertEquals(List.of(CONCERT), titles(events));
        search(events, "koncert"); // searching in My list lists the starred events from today on
        assertEquals(List.of(CONCERT), titles(events));

        star.performClick();
        runUntil(() -> star.getText().toString().equals(info.getString(R.string.tilfj_til_min_liste)));
        assertEquals(EventsActivity.REMOVE_FAV, shadowOf(info).getResultCode());
        events.findViewById(R.id.cal_panel_mylist).performClick();
        assertEquals(List.of(), titles(events));
    }
}
