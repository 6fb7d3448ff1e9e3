/*
 * Shows the event listing screen, which switches between four list modes kept in the static
 * viewState: week calendar, upcoming, top list and my list. Filter state lives in activity fields:
 * category, subcategory, age label, distance, price, free text and two exclusion toggles stored in
 * KeyStore. Each filter change builds a SearchTask, which rebuilds the adapter for the current
 * mode and installs it on the UI thread. In week mode a Gallery of weeks drives shiftWeek, which
 * loads one week's range into a LongEventsWeekAdapter. That adapter's empty-week callback offers a
 * jump to the next week with events. Static helpers turn category id arrays into parenthesised
 * lists and cache the category table.
 */
package selrolor.kultur.events;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import selrolor.kultur.datamanagers.PopupManager;
import selrolor.kultur.datamanagers.SyncManager;
import selrolor.kultur.datatables.EventCategories;
import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.main.CultureActivity;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.ui.NumberPicker;
import selrolor.kultur.visitgentofte.R;

/**
 * Class responsible for displaying event calendar
 */

public class EventsActivity extends CultureActivity {
    /**
     * The single list whose adapter every mode, week change and search replaces.
     */
    ListView eventList;
    /**
     * Supplies the week Gallery items; its markedPosition and getWeekObjects also feed the
     * next-week lookup in noEventsInWeekListener.
     */
    WeekAdapter weekAdapter;
    Gallery weekShifter;
    /**
     * Week last chosen in the Gallery, null until shiftWeek first runs; a week-mode SearchTask
     * only reloads week data when it is set.
     */
    WeekAdapter.WeekObject weekObject;
    /**
     * -1 means no top-level category filter; set from the "filterCat" extra, the category spinner,
     * and reset to -1 by a text search.
     */
    long filterCat=-1;
    /**
     * -1 means no subcategory; otherwise the cat_id picked in the subcategory spinner.
     */
    long filterSubCat=-1;
    /**
     * -1 means any distance; otherwise the km value from rangeSortDialog, whose picker allows 1 to
     * 100.
     */
    int maxRange=-1;
    /**
     * -1 means any price; 0 when launched with freeOnly; otherwise the kr value from
     * priceSortDialog, whose picker allows 0 to 1000.
     */
    int maxPrice=-1;
    /**
     * Headline text taken from the launching intent; the value "Min Liste" makes onCreate open
     * my-list mode.
     */
    String catType;
    /**
     * Free-text filter handed to every adapter; SearchTask overwrites it, so any task built with a
     * null filter drops the text search.
     */
    String searchString=null;
    Spinner catSubSpinner,rangeSpinner,priceSpinner;
    /**
     * Last category spinner position acted on, so a selection callback for the same position does
     * not start another search; the sub-category field plays the same role for its spinner.
     */
    int spinnerCatHack=-1;
    int spinnerSubCatHack=-1;
    /**
     * The four mode buttons; their backgrounds mark the active mode (grey_selection) against the
     * others (bg_clickable_grey).
     */
    RelativeLayout calButton,upcomingButton,topButton,myListButton,excludeMoviesContainer;
    /**
     * Age label picked from the age entries appended to the category spinner; null whenever a real
     * category is picked.
     */
    String ageType=null;
    /**
     * Whether the sorting panel is open; the back key closes it before leaving the screen.
     */
    boolean sortVisible=false;
    /**
     * True when the EXCLUDE_ACTIVE key exists in KeyStore; reread from storage by every
     * setupExclusionButton call.
     */
    boolean exclusionActive=false;
    /**
     * True when EXCLUDE_WORSHIP exists in KeyStore; the initial true is replaced by the first
     * setupExclusionButton call in onCreate.
     */
    boolean exclusionWorship=true;
    BaseAdapter myListAdapter;
    /**
     * View faded by MyScrollListener and shown or hidden together with the week switcher.
     */
    View kultunautUggy;
    /**
     * Kept so setupSorting, which also runs on every onResume, can detach the previous watcher
     * before adding a new one; otherwise each keystroke would start several searches.
     */
    TextWatcher searchWatcher;

    /**
     * First visible row and its pixel offset saved before opening an event from the week list,
     * restored by shiftWeek after returning.
     */
    int currentPosition = 0;
    int currentWeekPosition = 0;
    int topPosition = 0;
    /**
     * Set in onResume and cleared when the user taps a week, so the saved scroll position is only
     * restored right after coming back.
     */
    boolean resumeFromEvent = false;

    /**
     * Reads the launch extras into the filter fields, builds every panel, then opens week mode.
     * Order matters here: setupExclusionButton sets excludeMoviesContainer, which setupHeadline
     * (called in setupSorting) uses. setupSorting sets catSubSpinner, which setupSubCats needs.
     * setupBottomPanel creates the buttons and Gallery that loadCalendar touches.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        super.setContentView(R.layout.calendar);
        if(CultureApplication.NOT_FROM_KULTUNAUT) {
            findViewById(R.id.kultunaut_uggy).setVisibility(View.GONE);
        }

        // The reference is kept even when the view was just hidden, because setWeekSwitcherVisible
        // and MyScrollListener use it in every mode.
        kultunautUggy = findViewById(R.id.kultunaut_uggy);

        PopupManager.helpMessage("HELP_CAL", this, true);

        eventList = (ListView)findViewById(R.id.cal_week_event_list);
        Intent intent = getIntent();
        // A missing extra gives -1, so a plain launch shows all categories.
        filterCat = intent.getLongExtra("filterCat",-1);
        catType = intent.getStringExtra("catType");

        Log.i("DEBUG", "TEST");
        if (catType != null){
            Log.i("DEBUG", "CATTYPE" + catType);
        }
        ageType = intent.getStringExtra("typeString");

        // freeOnly becomes maxPrice 0, which setupSorting shows in the price spinner as "Max 0
        // kr".
        if(intent.getBooleanExtra("freeOnly", false))
        {
            maxPrice = 0;
        }
        else
        {
            maxPrice = -1;
        }

        ImageView backButton = (ImageView) findViewById(R.id.cal_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventsActivity.this.finish();
            }
        });

        setupExclusionButton(); // sets up the film toggle with stored value from KeyStore
        setupBottomPanel();

        setupSorting();
        setupSubCats();

        // loadCalendar resets all four mode buttons to unselected, so the highlight must be
        // applied after it.
        loadCalendar();

        if(catType != null)
        {
            if (catType.equals("Min Liste"))
            {
                // performClick runs the my-list listener at once, replacing the week adapter
                // loadCalendar just installed.
                myListButton.performClick();
                Log.v("Jordan", "Triggered going to my list");
            }
            else
            {
                calButton.setBackgroundResource(R.drawable.grey_selection);
            }
        }
        else
        {
            calButton.setBackgroundResource(R.drawable.grey_selection);
        }

    }

    /**
     * Runs from the Gallery selection listener. It marks the week, loads its events with the
     * current filters, and reinstalls the click and scroll listeners on the list. A week that
     * began in the past is clipped to start at today's local midnight. For example, on a Wednesday
     * at 15:00 the current week shows events from Wednesday 00:00 to the week's end.
     */
    public void shiftWeek(AdapterView<?> adapterView, int position)
    {
        // increments activity's current week selection pointer

        currentWeekPosition = position;

        weekAdapter.setMark(position);

        weekObject = (WeekAdapter.WeekObject)adapterView.getItemAtPosition(position);
        long start= weekObject.getStart();

        // Julian day of the current moment, then setJulianDay, gives local midnight of today;
        // older week starts are raised to that value.
        if(start < System.currentTimeMillis())
        {
            Time time=new Time();
            time.set(System.currentTimeMillis());
            int day=Time.getJulianDay(time.toMillis(true), time.gmtoff);
            time.setJulianDay(day);
            start = time.toMillis(true);
        }


        BaseAdapter tempAdapter=setupWeekAdapter(start, weekObject.getEnd());

        eventList.setAdapter(tempAdapter);
        // Clicks go through LongEventOnClick, so negative row ids scroll within the list instead
        // of opening an event.
        eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                LongEventOnClick(id);
            }
        });

        // A fresh MyScrollListener replaces any one-shot listener left by the scroll helper and
        // restarts the fade tracking at row 0.
        eventList.setOnScrollListener(new MyScrollListener());
        tempAdapter.notifyDataSetChanged();

        if (resumeFromEvent) {
            // Posted so the saved row and offset are applied after the list has laid out rows from
            // the new adapter; setting it immediately would act on the old layout.
            eventList.post(new Runnable() {

                public void run() {
                    eventList.setSelectionFromTop(currentPosition, topPosition);
                }
            });
        }
    }

    /**
     * Row ids from the week adapter carry two meanings. A negative id is a jump within the list:
     * id -7 scrolls so row 7 sits at the top with offset 0 over 200 ms. Any other id is an event's
     * tableId and opens EventInfoActivity with it.
     */
    private void LongEventOnClick(long id)
    {
        if (id < 0) // The negative of the id is the position of the event in the listview
        {
            int longEventsPosition = (int)Math.abs(id);
            Log.i("DEBUG", "LONG EVENTS POSITION: " + longEventsPosition);

            smoothScrollToPositionFromTopWithBugWorkAround(eventList, longEventsPosition, 0, 200);
        }
        else // Here is the record position of the scroll
        {
            // The scroll position is saved before leaving, so shiftWeek can put the list back
            // where it was when resumeFromEvent is set in onResume.
            currentPosition = eventList.getFirstVisiblePosition();
            View v = eventList.getChildAt(0);
            topPosition = (v == null) ? 0 : v.getTop();

            Intent myIntent = new Intent(EventsActivity.this, EventInfoActivity.class);
            myIntent.putExtra("tableId", id);
            startActivity(myIntent);

            // Reports the opened id to SyncManager as read, after the info screen has been
            // started.
            SyncManager.setInvitationAsRead(id, this);
        }
    }




    /**
     * Every branch returns a LongEventsWeekAdapter, which setupWeekAdapter relies on for its cast;
     * the flag is false only in week mode, so my-list mode, which also loads through
     * setupWeekAdapter, gets true.
     */
    private BaseAdapter initAdapter() {

        BaseAdapter tempAdapter;
        if(viewState == VIEW_WEEKS) {
            tempAdapter = new LongEventsWeekAdapter(this, false);
        }
        else {
            tempAdapter = new LongEventsWeekAdapter(this, true);
        }

        return tempAdapter;
    }


    /**
     * Callback handed to each week adapter through loadCursor. View changes are posted with
     * runOnUiThread, so the callback works from whichever thread the adapter calls it on. True
     * hides the quick-find hint; false looks up the next week that has events and offers a jump
     * there.
     */
    NoEventsInWeekListener noEventsInWeekListener = new NoEventsInWeekListener() {
        @Override
        public void noEventsThisWeek(boolean isNotEmpty) {

            final Button quickFindButton = (Button)findViewById(R.id.quickfind_button);
            final TextView quickFindText = (TextView)findViewById(R.id.quickfind_desc);

            if(isNotEmpty) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        quickFindButton.setVisibility(View.GONE);
                        quickFindText.setVisibility(View.GONE);
                    }
                });
            }
            else {

                // The lookup is told whether my-list mode is active, so it searches under the same
                // mode as the list on screen.
                boolean myList = false;

                if(viewState == VIEW_MYLIST) {
                    myList = true;
                }

                // calculates the index (position) of next week with events
                final int nextWeekWithEvents = WeekEventAnalyser.returnWeekWithNextEvent(searchString, filterCat, filterSubCat, ageType, maxRange, maxPrice, weekAdapter.markedPosition, weekAdapter.getWeekObjects(), quickFindButton.getContext(), myList);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        quickFindButton.setVisibility(View.VISIBLE);
                        quickFindText.setVisibility(View.VISIBLE);

                        // set the button actions and text
                        if(nextWeekWithEvents == -1) {
                            quickFindText.setText(R.string.ikke_flere_kommende_events);
                            quickFindButton.setText(R.string.jump_til_sidste_arrangement);
                        }
                        else if(nextWeekWithEvents == -2) {
                            quickFindText.setText(R.string.ikke_flere_kommende_events2);
                            quickFindButton.setVisibility(View.GONE);
                        }
                        else {
                            // The week number of the found WeekObject is inserted into the
                            // next_event_is_in text.
                            quickFindText.setText(getString(R.string.next_event_is_in, weekAdapter.getWeekObjects()[nextWeekWithEvents].week));
                            quickFindButton.setText(R.string.jump_til_n_ste_arrangement);
                            quickFindButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // The selection change is queued on the UI looper instead of
                                    // being made inside the click handler. It then reaches
                                    // shiftWeek through the Gallery's selection listener, which
                                    // loads that week.
                                    Handler myHandler = new Handler();
                                    myHandler.post(new Runnable() {
                                        public void run() {
                                            weekShifter.setSelection(nextWeekWithEvents);
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        }
    };

    boolean exlusionSortingVisible = false;



    // generates the Adapter
    // sets noEventsInWeekListener to LEWA
    private BaseAdapter setupWeekAdapter(long start, long end) {

        BaseAdapter tempAdapter = initAdapter(); // returns an adapter depending upon list view type

        // sets the values for the adapter

        ((LongEventsWeekAdapter)tempAdapter).loadCursor(searchString, filterCat, filterSubCat, ageType, maxRange, maxPrice, start, end, noEventsInWeekListener, exclusionActive,exclusionWorship);

        return tempAdapter;
    }
    // returns the loaded adapter



    // loads the Calendar
    private void loadCalendar()
    {
        viewState=VIEW_WEEKS;
        setupExclusionButton();
        setWeekSwitcherVisible(true);
        findViewById(R.id.no_events_banner).setVisibility(View.GONE);
        calButton.setBackgroundResource(R.drawable.bg_clickable_grey);
        topButton.setBackgroundResource(R.drawable.bg_clickable_grey);
        myListButton.setBackgroundResource(R.drawable.bg_clickable_grey);
        upcomingButton.setBackgroundResource(R.drawable.bg_clickable_grey);

        // generate start date
        Time time=new Time();
        time.set(System.currentTimeMillis());
        int day=Time.getJulianDay(time.toMillis(true), time.gmtoff);
        time.setJulianDay(day);
        long start = time.toMillis(true);

        // find the the weeknumber of the calendar and add a week
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        // 604800000 ms is seven days; moving one week ahead gives the number of next week.
        calendar.setTimeInMillis(start+604800000L);
        int weeknumber = calendar.get(Calendar.WEEK_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);
        // Late-December days can count as week 1 of the following year while YEAR still reports
        // the old year; the year is raised so the week set below is the one in the coming January.
        if(weeknumber == 1 && calendar.get(Calendar.MONTH) == Calendar.DECEMBER) year += 1;

        //clear time from calendar
        calendar.clear();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.WEEK_OF_YEAR, weeknumber);
        calendar.set(Calendar.YEAR,year);

        //setup adapter
        BaseAdapter tempAdapter=setupWeekAdapter(start, calendar.getTimeInMillis());
        eventList.setAdapter(tempAdapter);
        eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                LongEventOnClick(id);
            }
        });

        eventList.setOnScrollListener(new MyScrollListener());
        // Resets the Gallery to its first week, whose range is the same today-to-Monday span.
        weekShifter.setSelection(0);
    }

    /**
     * Wires the four mode buttons and the week Gallery. It runs in onCreate and again on every
     * onResume, so each resume creates a new WeekAdapter, replaces all listeners, and reselects
     * the last week position.
     */
    private void setupBottomPanel()
    {
        calButton=(RelativeLayout)findViewById(R.id.cal_panel_cal);
        topButton=(RelativeLayout)findViewById(R.id.cal_panel_top);
        myListButton=(RelativeLayout)findViewById(R.id.cal_panel_mylist);
        upcomingButton=(RelativeLayout)findViewById(R.id.cal_panel_upcoming);

        //calendar btn
        calButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // update state
                loadCalendar();
            }
        });

        //setup weekswitcher
        weekShifter= (Gallery)findViewById(R.id.cal_week_switcher);

        // With fling callbacks off, the selection listener fires once the Gallery settles, so
        // shiftWeek does not reload the list for every week passed during a fling.
        weekShifter.setCallbackDuringFling(false);
        weekAdapter=new WeekAdapter(this, getLayoutInflater());
        weekShifter.setAdapter(weekAdapter);

        //This is required when activity resumed from event info
        weekShifter.setSelected(true);
        // currentWeekPosition is the last week shiftWeek recorded, so after a resume the Gallery
        // comes back on that week.
        weekShifter.setSelection(currentWeekPosition);
        weekShifter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a week ends the return-from-event state, so later week changes start at
                // the top instead of the saved position.
                resumeFromEvent = false;
            }
        });

        weekShifter.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view,
                                               int position, long id) {
                        // Swipes, fling ends and setSelection calls all arrive here, making
                        // shiftWeek the one place where week data is loaded.
                        shiftWeek(adapterView, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                }
        );

        weekShifter.requestFocus();

        //upcoming btn
        upcomingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upcoming mode hides the week switcher and the quick-find hint, which only apply
                // to week lists; the no-events banner is shown only when the new adapter reports
                // zero rows.
                viewState=VIEW_UPCOMING;
                setupExclusionButton();
                setWeekSwitcherVisible(false);
                calButton.setBackgroundResource(R.drawable.bg_clickable_grey);
                topButton.setBackgroundResource(R.drawable.bg_clickable_grey);
                myListButton.setBackgroundResource(R.drawable.bg_clickable_grey);
                upcomingButton.setBackgroundResource(R.drawable.grey_selection);

                findViewById(R.id.quickfind_button).setVisibility(View.GONE);
                findViewById(R.id.quickfind_desc).setVisibility(View.GONE);
                EventUpcomingAdapter tempAdapter= new EventUpcomingAdapter(EventsActivity.this, searchString, filterCat, filterSubCat, ageType, maxRange, maxPrice,exclusionActive,exclusionWorship);
                ColorDrawable d = new ColorDrawable(getResources().getColor(R.drawable.event_upcoming_bg));
                eventList.setDivider(d);
                eventList.setDividerHeight(1);
                if (tempAdapter.getCount()==0)
                {
                    findViewById(R.id.no_events_banner).setVisibility(View.VISIBLE);
                }
                eventList.setAdapter(tempAdapter);
                eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.i("DEBUG_EVENTS", "ONCLICK() - upcoming");
                        Intent myIntent = new Intent(EventsActivity.this, EventInfoActivity.class);
                        myIntent.putExtra("tableId", id);
                        // Opened for a result with FAVORITE_VIEW_INTENT, unlike week rows, which
                        // save the scroll position and use startActivity.
                        startActivityForResult(myIntent, FAVORITE_VIEW_INTENT);
                    }
                });
            }
        });

        //toplist btn
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewState=VIEW_TOP;
                setupExclusionButton();
                setWeekSwitcherVisible(false);
                calButton.setBackgroundResource(R.drawable.bg_clickable_grey);
                topButton.setBackgroundResource(R.drawable.grey_selection);
                myListButton.setBackgroundResource(R.drawable.bg_clickable_grey);
                upcomingButton.setBackgroundResource(R.drawable.bg_clickable_grey);
                findViewById(R.id.quickfind_button).setVisibility(View.GONE);
                findViewById(R.id.quickfind_desc).setVisibility(View.GONE);
                findViewById(R.id.no_events_banner).setVisibility(View.GONE);

                ColorDrawable d = new ColorDrawable(getResources().getColor(R.drawable.divider_color));
                eventList.setDivider(d);
                eventList.setDividerHeight(1);

                EventTopListAdapter tempAdapter= new EventTopListAdapter(EventsActivity.this);
                // Here the cursor is loaded and attached on the UI thread in one go; SearchTask
                // splits the same two calls between a worker and onPostExecute.
                tempAdapter.loadCursor(searchString, ageType, filterCat, filterSubCat, maxRange, maxPrice,exclusionActive,exclusionWorship);
                tempAdapter.setLoadedCursor();
                eventList.setAdapter(tempAdapter);
                eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.i("DEBUG_EVENTS", "ONCLICK() - topButton");
                        Intent myIntent = new Intent(EventsActivity.this, EventInfoActivity.class);
                        myIntent.putExtra("tableId", id);
                       	startActivityForResult(myIntent, FAVORITE_VIEW_INTENT);
                    }
                });
            }
        });

        //mylist btn
        myListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // My-list mode uses the same today-to-next-Monday range as loadCalendar and keeps
                // the week switcher visible. Because viewState is set first, initAdapter builds
                // the adapter with its flag set to true.
                viewState=VIEW_MYLIST;
                setupExclusionButton();
                setWeekSwitcherVisible(true);
                calButton.setBackgroundResource(R.drawable.bg_clickable_grey);
                topButton.setBackgroundResource(R.drawable.bg_clickable_grey);
                myListButton.setBackgroundResource(R.drawable.grey_selection);
                upcomingButton.setBackgroundResource(R.drawable.bg_clickable_grey);
                findViewById(R.id.quickfind_button).setVisibility(View.GONE);
                findViewById(R.id.quickfind_desc).setVisibility(View.GONE);
                findViewById(R.id.no_events_banner).setVisibility(View.GONE);

                ColorDrawable d = new ColorDrawable(getResources().getColor(R.drawable.divider_color));
                eventList.setDivider(d);
                eventList.setDividerHeight(1);

                Time time=new Time();
                time.set(System.currentTimeMillis());
                int day=Time.getJulianDay(time.toMillis(true), time.gmtoff);
                time.setJulianDay(day);
                long start = time.toMillis(true);

                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                calendar.setTimeInMillis(start+604800000L);
                int weeknumber = calendar.get(Calendar.WEEK_OF_YEAR);
                int year = calendar.get(Calendar.YEAR);
                if(weeknumber == 1 && calendar.get(Calendar.MONTH) == Calendar.DECEMBER) year += 1;

                //clear time from calendar
                calendar.clear();
                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                calendar.set(Calendar.WEEK_OF_YEAR, weeknumber);
                calendar.set(Calendar.YEAR,year);

                // The adapter is also kept in myListAdapter; later searches in this mode replace
                // it through SearchTask.
                myListAdapter=setupWeekAdapter(start, calendar.getTimeInMillis());
                eventList.setAdapter(myListAdapter);
                eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        LongEventOnClick(id);
                    }
                });
            }
        });

        // This check runs on every setupBottomPanel call, including each onResume, so an intent
        // with goToUpcoming re-enters upcoming mode on every resume.
        if (getIntent().getBooleanExtra("goToUpcoming", false))
        {
            upcomingButton.performClick();
        }
        //SCROLL
        eventList.smoothScrollToPosition(21);
    }

    // This method sets up the refreshing of the exclusion button
    private void setupExclusionButton()
    {
        exclusionActive = (KeyStore.getValue("EXCLUDE_ACTIVE", null, this) != null);
        exclusionWorship = (KeyStore.getValue("EXCLUDE_WORSHIP", null, this) != null);
        excludeMoviesContainer = (RelativeLayout)findViewById(R.id.exclude_movies_container);
        RelativeLayout excludeWorship = (RelativeLayout)findViewById(R.id.exclude_worship_container);
        ImageView excludeMoviesSwitch = (ImageView) findViewById(R.id.subs_check_image);
        ImageView excludeWorshipSwitch = (ImageView) findViewById(R.id.exclude_worship_image);

        if(! exclusionActive) {
            excludeMoviesSwitch.setImageResource(R.drawable.toggle_on);
        }
        else {
            excludeMoviesSwitch.setImageResource(R.drawable.toggle_off);
        }

        excludeMoviesSwitch.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Log.i("DEBUG","ONCLICK()");

                if(!exclusionActive)
                {
                    KeyStore.putValue("EXCLUDE_ACTIVE", "yup", EventsActivity.this);
                }
                else
                {
                    KeyStore.putValue("EXCLUDE_ACTIVE", null, EventsActivity.this);
                }

                setupExclusionButton();
                SearchTask searchTask = new EventsActivity
                        .SearchTask(null, filterCat,filterSubCat,ageType, maxRange,maxPrice, viewState);
                searchTask.execute();
            }
        });

        // activate visibility of worship exception IF SOME DEFINED
        if(CultureApplication.EXCLUDED_WORSHIP.length != 0)
        {
            excludeWorship.setVisibility(View.VISIBLE);

            if(!exclusionWorship)
            {
                excludeWorshipSwitch.setImageResource(R.drawable.toggle_on);
            }
            else
            {
                excludeWorshipSwitch.setImageResource(R.drawable.toggle_off);
            }

            excludeWorshipSwitch.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    if(!exclusionWorship)
                    {
                        KeyStore.putValue("EXCLUDE_WORSHIP", "yup", EventsActivity.this);
                    }
                    else
                    {
                        KeyStore.putValue("EXCLUDE_WORSHIP", null, EventsActivity.this);
                    }

                    setupExclusionButton();
                    SearchTask searchTask = new EventsActivity
                            .SearchTask(null, filterCat,filterSubCat,ageType, maxRange,maxPrice, viewState);
                    searchTask.execute();
                }
            });
        }
    }


    /**
     * Builds the sorting panel. The panel has a settings button that opens and closes it, and a
     * category spinner listing top-level categories followed by age labels. It also has a
     * free-text search and range and price rows that open picker dialogs. Each change updates the
     * filter fields and starts a SearchTask for the current mode.
     */
    private void setupSorting()
    {
        //settings button
        final ImageView settingsButton=(ImageView)findViewById(R.id.cal_settings_button);

        if (CultureApplication.LOOP_ICON)
        {
            settingsButton.setImageResource(R.drawable.search_white);
        }

        settingsButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if(sortVisible)
                {
                    sortVisible = false;
                    settingsButton.setBackgroundResource(R.drawable.bg_clickable_grey);
                    findViewById(R.id.events_sorting_container).setVisibility(View.GONE);
                }
                else
                {
                    sortVisible = true;
                    settingsButton.setBackgroundResource(R.drawable.grey_selection);
                    findViewById(R.id.events_sorting_container).setVisibility(View.VISIBLE);
                }
            }
        });

        //populate categories

        Cursor catsCursor = getContentResolver().query(
                new EventCategories().getContentUri(),
                new String[] {"cat_id", "title","parent"},
                "parent = -1",
                null, null);
        // One slot for "all categories", one per top-level row, one per age label. For example, 5
        // categories and 3 age labels give 9 entries: index 0 is all, 1–5 are categories, 6–8 are
        // age labels.
        final CatItem[] catArray = new CatItem[catsCursor.getCount()+1+CultureApplication.AGE_STRINGS.length];
        int index=1;
        int sortPos=0;
        catArray[0] = new CatItem(getResources().getString(R.string.all_categories),-1,null);
        if (catsCursor.moveToFirst()) {
            do {
                int catInt = catsCursor.getInt(0);
                // sortPos remembers where the launching filterCat sits so the spinner opens on it;
                // it stays 0 (all categories) when no row matches.
                if(filterCat == catInt)
                    sortPos = index;

                catArray[index] = new CatItem(catsCursor.getString(1), catsCursor.getInt(0),null);
                index++;
            } while (catsCursor.moveToNext());
        }
        catsCursor.close();

        for(int c=0;c<CultureApplication.AGE_STRINGS.length;c++)
        {
            // Age entries carry catId -1 and their label as ageId; a non-null ageId is how the
            // selection listener tells them apart from categories.
            catArray[index+c]=new CatItem(getString(CultureApplication.AGE_STRINGS[c]),-1,getString(CultureApplication.AGE_STRINGS[c]));
        }
        final Spinner catSpinner = (Spinner)findViewById(R.id.events_spinner_cat);
        catSubSpinner = (Spinner)findViewById(R.id.events_spinner_sub_cat);
        rangeSpinner = (Spinner)findViewById(R.id.events_spinner_range);
        priceSpinner = (Spinner)findViewById(R.id.events_spinner_price);
        final ViewGroup catSortContainer = (ViewGroup)findViewById(R.id.events_sorting_cats);
        final ViewGroup subCatSortContainer = (ViewGroup)findViewById(R.id.events_sorting_sub_cats);
        final ViewGroup priceSortContainer = (ViewGroup)findViewById(R.id.events_sorting_price);
        final ViewGroup rangeSortContainer = (ViewGroup)findViewById(R.id.events_sorting_range);
        if(CultureApplication.NOT_FROM_KULTUNAUT)
        {
            priceSortContainer.setVisibility(View.GONE);
        }
        final EditText searchBar = (EditText)findViewById(R.id.events_search_field);
        EventCategoryAdapter catAdapter = new EventCategoryAdapter(this,catArray,true);
        ArrayAdapter<String> rangeAdapter = new ArrayAdapter
                <String>(this, R.layout.spinner_row_events, R.id.spinner_title, new String[] {getString(R.string.alle_afstande)});
        ArrayAdapter<String> priceAdapter;
        // Only maxPrice 0 gets a "Max 0 kr" label here; -1 shows the all-prices text. At this
        // point maxPrice is one of those two unless a dialog set it before a resume.
        if(maxPrice != 0)
        {
            priceAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row_events, R.id.spinner_title, new String[] {getString(R.string.alle_priser)});
        }
        else
        {
            priceAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row_events, R.id.spinner_title, new String[] {"Max " + maxPrice + " kr"});
        }
        catSpinner.setAdapter(catAdapter);
        rangeSpinner.setAdapter(rangeAdapter);
        priceSpinner.setAdapter(priceAdapter);

        catSpinner.setOnItemSelectedListener
                (
                        new AdapterView.OnItemSelectedListener()
                        {
                            // The first selection callback after the listener is attached is
                            // swallowed, so building the spinner does not start a search.
                            boolean init = true;
                            @Override
                            public void onItemSelected(AdapterView<?> parent,View view,int position,long id)
                            {
                                if(init)
                                {
                                    init = false;
                                    return;
                                }
                                // Re-selecting the position already acted on does nothing; only a
                                // real change rebuilds subcategories and searches.
                                if(position != spinnerCatHack)
                                {
                                    spinnerCatHack = position;

                                    // Choosing an age entry clears the category and sets ageType.
                                    // For example, index 6 in the 9-entry example sets that label
                                    // with filterCat -1. Choosing a category sets filterCat and
                                    // clears ageType.
                                    if (catArray[position].ageId != null) {
                                        ageType = catArray[position].ageId;
                                        filterCat = -1;
                                    }
                                    else {
                                    filterCat=catArray[position].catId;
                                    ageType=null;
                                    }

                                    // The old subcategory is dropped and subcategories are rebuilt
                                    // for the new parent, and the exclusion flags are reread, before
                                    // the search, since both feed the task.
                                    filterSubCat = spinnerSubCatHack = -1;
                                    setupSubCats();
                                    setupExclusionButton();

                                    setupHeadline();

                                    System.out.println("filterCat: " + filterCat + "filterSubCat: " + filterSubCat );

                                    // The task gets a null text filter, so a category change also
                                    // drops any text search.
                                    SearchTask searchTask = new EventsActivity.SearchTask(null, filterCat,filterSubCat,ageType, maxRange,maxPrice, viewState);
                                    searchTask.execute();
                                }
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent)
                            {
                            }
                        }
                );

        // The headline is drawn from the filters read at launch before the spinner is positioned.
        setupHeadline();

        // Storing sortPos first makes a later callback for that same position a no-op;
        // setSelection with false jumps there without animation.
        spinnerCatHack = sortPos;
        catSpinner.setSelection(spinnerCatHack,false);

        //edittext
        if (searchWatcher != null) {
            searchBar.removeTextChangedListener(searchWatcher);
        }
        searchWatcher = new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Clearing the text puts the category spinner back on "all" without triggering its
                // listener and reruns the search with the current filters. Because typing had
                // already set filterCat to -1, the subcategory row stays hidden unless a category
                // was picked after that.
                if (s.toString().length() == 0) {
                    spinnerCatHack = 0;

                    Spinner catSpin = (Spinner)findViewById(R.id.events_spinner_cat);
                    catSpin.setSelection(0,false);

                    EventsActivity.SearchTask searchTask = new EventsActivity.SearchTask(null, filterCat,filterSubCat,ageType,maxRange,maxPrice,viewState);
                    searchTask.execute();

                    catSortContainer.setVisibility(View.VISIBLE);
                    if (filterCat != -1) {
                        subCatSortContainer.setVisibility(View.VISIBLE);
                    }

                    rangeSortContainer.setVisibility(View.VISIBLE);
                    priceSortContainer.setVisibility(View.VISIBLE);

                } else {
                    // Any text hides all filter rows and clears category, age, price and range in
                    // the fields. The search then uses only the trimmed text; the task is given -1
                    // for subcategory, while the filterSubCat field keeps its value.
                    catSortContainer.setVisibility(View.GONE);
                    subCatSortContainer.setVisibility(View.GONE);

                    rangeSortContainer.setVisibility(View.GONE);
                    priceSortContainer.setVisibility(View.GONE);

                    filterCat = -1;
                    maxPrice = -1;
                    maxRange = -1;
                    ageType = null;

                    EventsActivity.SearchTask searchTask = new EventsActivity.SearchTask(s.toString().trim(), -1, -1, null, -1,-1, viewState);
                    searchTask.execute();
                }
            }
        };
        searchBar.addTextChangedListener(searchWatcher);

        //enable price sorting
        View priceView = findViewById(R.id.events_sorting_price);
        priceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                priceSortDialog();
            }
        });
        // Returning true consumes every touch, so the spinner's own drop-down never opens; a
        // finger lift opens the price dialog instead.
        priceSpinner.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    priceSortDialog();
                }
                return true;
            }
        });

        //enable range sorting
        View rangeView = findViewById(R.id.events_sorting_range);
        rangeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rangeSortDialog();
            }
        });
        // The range spinner is handled the same way: touches are consumed and a finger lift opens
        // the range dialog.
        rangeSpinner.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    rangeSortDialog();
                }
                return true;
            }
        });
    }

    /**
     * Picks the headline text. With no category it shows the alle string, or catType when the
     * launch supplied one. Otherwise it looks up the title of the subcategory if one is set, else
     * of the category. A category titled "Film" also hides the movie exclusion row, so
     * excludeMoviesContainer must already be set by setupExclusionButton. If no row matches the
     * id, the headline keeps its previous text.
     */
    protected void setupHeadline() {
        TextView headline = (TextView)findViewById(R.id.headline);

        if (filterCat == -1)
        {
            headline.setText(R.string.alle);
            Log.i("EA", "alle -1");

            if(catType != null) {
                Log.i("DEBUG", "CATTYPE: " + catType);
                headline.setText(catType);
            }
        }   else {
            if (filterSubCat != -1) {
                Log.i("EA", "filterString != -1");
                Cursor catsCursor = getContentResolver().query(
                        new EventCategories().getContentUri(),
                        new String[] {"cat_id", "title","parent"},
                        "cat_id = ?",
                        new String[]{"" + filterSubCat}, null);
                if (catsCursor.moveToFirst()) {
                    String catString = catsCursor.getString(1);
                    Log.i("DEBUG", "catlol1: " + catString);
                    headline.setText(catString);
                }
                catsCursor.close();

            } else {
                Log.i("EA", "filterString -1");
                Cursor catsCursor = getContentResolver().query(
                        new EventCategories().getContentUri(),
                        new String[] {"cat_id", "title","parent"},
                        "cat_id = ?",
                        new String[]{"" + filterCat}, null);
                if (catsCursor.moveToFirst()) {
                    String catString = catsCursor.getString(1);
                    Log.i("DEBUG", "catlol2: " + catString);
                    if(catString.equals("Film")) {
                        Log.i("DEBUG", "catlol3: " + catString);
                        excludeMoviesContainer.setVisibility(View.GONE);
                    }
                    headline.setText(catString);
                }
                catsCursor.close();
            }
        }
    }

    /**
     * Shows the subcategory row only when a category is chosen and fills it with that category's
     * children. Every call installs a new adapter and a new listener, whose first callback is
     * swallowed like the category spinner's. catSubSpinner must already be set by setupSorting.
     */
    protected void setupSubCats()
    {
        if(filterCat == -1)
        {
            findViewById(R.id.events_sorting_sub_cats).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.events_sorting_sub_cats).setVisibility(View.VISIBLE);

            Cursor catsCursor = getContentResolver().query(
                    new EventCategories().getContentUri(),
                    new String[] {"cat_id", "title","parent"},
                    "parent = ?",
                    new String[] {""+ filterCat},
                    null);
            // One slot for the all-subcategories entry plus one per child; a category with no
            // children gets a spinner holding only that entry.
            final CatItem[] catArray=new CatItem[catsCursor.getCount()+1];
            int index=1;
            // The "all subcategories" entry carries the parent's id for its count in the drop-down;
            // choosing it sets filterSubCat to -1, as for the category alone.
            catArray[0] = new CatItem(getString(R.string.alle_underkategorier),(int)filterCat,"ALL");
            if (catsCursor.moveToFirst()) {
                do {
                    int catInt = catsCursor.getInt(0);
                    if(filterCat == catInt) {
                    }
                    catArray[index]=new CatItem(catsCursor.getString(1),catsCursor.getInt(0),null);
                    index++;
                } while (catsCursor.moveToNext());
            }
            catsCursor.close();
            EventCategoryAdapter catAdapter = new EventCategoryAdapter(this,catArray,false);
            catSubSpinner.setAdapter(catAdapter);
            catSubSpinner.setOnItemSelectedListener
                    (
                            new AdapterView.OnItemSelectedListener()
                            {
                                boolean init = true;
                                @Override
                                public void onItemSelected(AdapterView<?> parent,View view,int position,long id)
                                {
                                    if(init)
                                    {
                                        init = false;
                                        return;
                                    }
                                    if(position != spinnerSubCatHack)
                                    {
                                        spinnerSubCatHack = position;

                                        // Position 0 is the all-subcategories entry and maps to
                                        // -1; any other position takes the child's cat_id.
                                        filterSubCat = position == 0 ? -1 : catArray[position].catId;

                                        setupExclusionButton();
                                        setupHeadline();

                                        // Like the category listener, the task gets a null text
                                        // filter, so picking a subcategory drops any text search.
                                        SearchTask searchTask = new EventsActivity.SearchTask(null, filterCat,filterSubCat,ageType, maxRange,maxPrice, viewState);
                                        searchTask.execute();

                                    }

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            }
                    );
        }
    }

    /**
     * Shows a number picker for maximum distance in km, 1 to 100. Checking its box means any
     * distance and disables the picker. The box starts checked when maxRange is -1; otherwise the
     * picker starts at the current value. On Ok the spinner gets a one-item label, for example 25
     * gives "Max 25 km", and a search runs with a null text filter. Cancel leaves everything as it
     * was.
     */
    private void rangeSortDialog() {
        LayoutInflater inflater=(LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.number_picker_pref, null);
        final NumberPicker numnPicker = (NumberPicker)view.findViewById(R.id.pref_num_picker);
        numnPicker.setRange(1, 100);
        numnPicker.mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if(isChecked)
                {
                    numnPicker.setEnabled(false);
                }
                else
                {
                    numnPicker.setEnabled(true);
                }
            }
        });

        if(maxRange != -1)
        {
            numnPicker.setCurrent(maxRange);
        }
        else
        {
            numnPicker.mCheckbox.setChecked(true);
        }

        Dialog dialog = new AlertDialog.Builder(EventsActivity.this)
                .setTitle("Max afstand (km):")
                .setView(view)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if(numnPicker.mCheckbox.isChecked())
                        {
                            maxRange = -1;
                            ArrayAdapter<String> rangeAdapter = new ArrayAdapter
                                    <String>(EventsActivity.this, R.layout.spinner_row_events, R.id.spinner_title, new String[] {getString(R.string.alle_afstande)});
                            rangeSpinner.setAdapter(rangeAdapter);
                        }
                        else
                        {
                            maxRange = numnPicker.getCurrent();
                            ArrayAdapter<String> rangeAdapter = new ArrayAdapter
                                    <String>(EventsActivity.this, R.layout.spinner_row_events, R.id.spinner_title, new String[] {"Max "+maxRange+" km"});
                            rangeSpinner.setAdapter(rangeAdapter);
                        }
                        SearchTask searchTask = new EventsActivity.SearchTask(null,filterCat,filterSubCat,ageType,maxRange,maxPrice, viewState);
                        searchTask.execute();
                    }
                })
                .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create();
        dialog.show();
    }

    /**
     * The price version of the range dialog, with a 0 to 1000 kr range. Because only -1 counts as
     * unset, maxPrice 0 from freeOnly opens with the box unchecked and the picker at 0. On Ok, 150
     * for example gives the label "Max 150 kr".
     */
    private void priceSortDialog() {
        LayoutInflater inflater=(LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.number_picker_pref, null);
        final NumberPicker numnPicker = (NumberPicker)view.findViewById(R.id.pref_num_picker);
        numnPicker.setRange(0, 1000);
        numnPicker.mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if(isChecked)
                {
                    numnPicker.setEnabled(false);
                }
                else
                {
                    numnPicker.setEnabled(true);
                }
            }
        });

        if(maxPrice != -1)
        {
            numnPicker.setCurrent(maxPrice);
        }
        else
        {
            numnPicker.mCheckbox.setChecked(true);
        }

        Dialog dialog = new AlertDialog.Builder(EventsActivity.this)
                .setTitle(getString(R.string.max_price))
                .setView(view)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if(numnPicker.mCheckbox.isChecked())
                        {
                            maxPrice = -1;
                            ArrayAdapter<String> priceAdapter = new ArrayAdapter
                                    <String>(EventsActivity.this, R.layout.spinner_row_events, R.id.spinner_title, new String[] {getString(R.string.alle_priser)});
                            priceSpinner.setAdapter(priceAdapter);
                        }
                        else
                        {
                            maxPrice = numnPicker.getCurrent();
                            ArrayAdapter<String> priceAdapter = new ArrayAdapter
                                    <String>(EventsActivity.this, R.layout.spinner_row_events, R.id.spinner_title, new String[] {"Max "+maxPrice+" kr"});
                            priceSpinner.setAdapter(priceAdapter);
                        }
                        SearchTask searchTask = new EventsActivity.SearchTask(null,filterCat,filterSubCat,ageType,maxRange,maxPrice, viewState);
                        searchTask.execute();
                    }
                })
                .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Shows or hides the week Gallery and its decorations together; the NOT_FROM_KULTUNAUT flag is
     * checked last, so it keeps kultunaut_uggy hidden even when visible is true.
     */
    private void setWeekSwitcherVisible(boolean visible)
    {
        int visibility;
        if(visible)
        {
            visibility = View.VISIBLE;
        }
        else
        {
            visibility = View.GONE;
        }
        findViewById(R.id.cal_week_switcher).setVisibility(visibility);
        findViewById(R.id.week_switcher_bottom_image).setVisibility(visibility);
        findViewById(R.id.week_switcher_bottom_line).setVisibility(visibility);
        kultunautUggy.setVisibility(visibility);
        if(CultureApplication.NOT_FROM_KULTUNAUT) {
            findViewById(R.id.kultunaut_uggy).setVisibility(View.GONE);
        }
    }


    /**
     * Reloads the list for the view type fixed at construction. The constructor runs on the
     * creating thread, doInBackground on a worker thread, and onPostExecute on the UI thread,
     * where the adapter is installed. The week, upcoming and my-list branches read searchString,
     * set from the filter here, and some filters from the activity's fields when the worker runs.
     */
    public class SearchTask extends AsyncTask<Void, Void, Void>
    {

        /**
         * Chosen at construction and never changed, so a task finishing after the user switched
         * modes still installs an adapter for the mode it was built for.
         */
        final int searchType;
        String filterString;
        long cat,subCat;
        EventTopListAdapter topListAdapter;
        EventUpcomingAdapter upcomingAdapter;
        /**
         * Shadows the activity's WeekAdapter field: inside the task, weekAdapter is the event list
         * adapter, not the Gallery adapter.
         */
        BaseAdapter weekAdapter;
        /**
         * Also shadows the activity field of the same name; the task's copy is the one installed
         * in my-list mode.
         */
        EventCompressAdapter myListAdapter;
        int range,price;
        String age;

        /**
         * Copies the filters and, for top and week modes, creates the adapter here on the creating
         * thread; the other modes build theirs in doInBackground.
         */
        public SearchTask(String filter,long category,long subCategory,String ageString,int maxRange, int maxPrice, int type)
        {
            filterString = filter;
            searchType = type;
            this.cat=category;
            this.subCat=subCategory;
            this.range=maxRange;
            this.price=maxPrice;
            this.age=ageString;
            if(searchType == VIEW_TOP)
            {
                topListAdapter = new EventTopListAdapter(EventsActivity.this);
            }
            if(searchType == VIEW_WEEKS)
            {
                weekAdapter=initAdapter();
            }
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // searchString is set before any adapter is built, because the my-list and upcoming
            // branches and setupWeekAdapter read it from the field. The my-list branch mixes task
            // copies (subCat, age) with fields (filterCat, maxRange, maxPrice).
            searchString = filterString;
            if(searchType == VIEW_TOP)
            {
                topListAdapter.loadCursor(filterString, age, cat, subCat,range,price,exclusionActive,exclusionWorship);
            }
            if(searchType == VIEW_MYLIST)
            {
                myListAdapter = new EventCompressAdapter(EventsActivity.this,searchString, filterCat, subCat, age, maxRange, maxPrice,exclusionActive,exclusionWorship);
            }
            if(searchType == VIEW_UPCOMING)
            {
                upcomingAdapter = new EventUpcomingAdapter(EventsActivity.this, searchString, filterCat, filterSubCat, age, maxRange, maxPrice,exclusionActive,exclusionWorship);
            }
            if(searchType == VIEW_WEEKS)
            {
                // With no week chosen yet, the adapter made in the constructor is installed as it
                // is.
                if(weekObject != null)
                {
                    long start=weekObject.getStart();
                    if(start < System.currentTimeMillis())
                    {
                        Time time=new Time();
                        time.set(System.currentTimeMillis());
                        int day=Time.getJulianDay(time.toMillis(true), time.gmtoff);
                        time.setJulianDay(day);
                        start = time.toMillis(true);
                    }

                    // Replaces the constructor's adapter; setupWeekAdapter reads the activity
                    // fields, not this task's copies, and uses the same clip-to-today start as
                    // shiftWeek.
                    weekAdapter=setupWeekAdapter(start, weekObject.getEnd());

                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            synchronized (this)
            {
                // Any task created with a null filter clears the text search.
                searchString = filterString;
                if(searchType == VIEW_TOP)
                {
                    // setLoadedCursor runs here on the UI thread, after loadCursor ran on the
                    // worker.
                    topListAdapter.setLoadedCursor();
                    eventList.setAdapter(topListAdapter);
                }
                if(searchType == VIEW_MYLIST)
                {
                    eventList.setAdapter(myListAdapter);
                }
                if(searchType == VIEW_UPCOMING)
                {
                    eventList.setAdapter(upcomingAdapter);
                }
                if(searchType == VIEW_WEEKS)
                {
                    eventList.setAdapter(weekAdapter);
                }
            }
        }

    }

    /**
     * Spinner entry for both spinners; toString returns the label, which is the text spinner rows
     * display. A non-null ageId marks an age entry, and "ALL" marks the all-subcategories entry.
     */
    public static class CatItem
    {
        public String label;
        public int catId;
        public String ageId;

        public CatItem(String label,int id,String ageId) {
            this.label = label;
            catId = id;
            this.ageId=ageId;
        }

        public String toString() {
            return label;
        }
    }

    final static int VIEW_WEEKS=1;
    final static int VIEW_UPCOMING=2;
    final static int VIEW_TOP=3;
    final static int VIEW_MYLIST=4;
    /**
     * Static, so the current mode outlives any single instance; onCreate resets it to week mode
     * through loadCalendar.
     */
    static int viewState=VIEW_WEEKS;
    /**
     * Category cache for the whole process, filled on first use by getEventCategories and not
     * refreshed afterwards.
     */
    static ArrayList<EventCategory> eventCategories=null;

    static class EventCategory{
        int id;
        int parent;
        String title;
    }

    final static int FAVORITE_VIEW_INTENT = 1;
    /**
     * Result code compared against in onActivityResult for requests made with
     * FAVORITE_VIEW_INTENT.
     */
    final static int REMOVE_FAV = 1337;

    /**
     * Passes the result to the superclass only for FAVORITE_VIEW_INTENT requests that returned
     * REMOVE_FAV; every other result stops here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if(requestCode == FAVORITE_VIEW_INTENT && resultCode == REMOVE_FAV) {

            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Fades kultunautUggy by 0.2 alpha each time the first visible row index grows between
     * callbacks. For example, starting from 1.0, five forward steps bring it to about 0.0. Nothing
     * in this listener raises the alpha again. A new instance, starting from row 0, comes with
     * each adapter installed by shiftWeek or loadCalendar.
     */
    private class MyScrollListener implements AbsListView.OnScrollListener {
        private int mLastFirstVisibleItem;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        /**
         * getAlpha and setAlpha exist from API 11, hence the annotation.
         */
        @TargetApi(11)
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            if (mLastFirstVisibleItem < firstVisibleItem) {
                // scrolled up
                float alphavalue = kultunautUggy.getAlpha();
                float newalpha = (float)(alphavalue -0.2);
                kultunautUggy.setAlpha(newalpha);
            }

            mLastFirstVisibleItem = firstVisibleItem;
        }
    }

    /**
     * Runs after onCreate as well, so on first launch the setup methods run twice. Each resume
     * rebuilds the panels and spinners and reselects the last week in a new WeekAdapter. It sets
     * resumeFromEvent so that the next shiftWeek restores the saved scroll position.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Log.i("DEBUG", "onResume: vIEWsTATE: " + viewState);
        resumeFromEvent = true;
        setupExclusionButton();
        setupBottomPanel();
        setupSorting();
        setupSubCats();
    }

    /**
     * Collects the cat_id of every child of topCat. Arrays.toString gives "[3, 7, 12]", and the
     * brackets become parentheses, giving "(3, 7, 12)". A category with no children returns null,
     * not "()". The cursor is closed on both paths.
     */
    public static String getSubCatsGroupString(Context context,long topCat) {

        Log.i("CATS", "topcat: " + topCat);
        //get subcats
        Cursor eventCats = context.getContentResolver().query(
                new EventCategories().getContentUri(),
                new String[] {"cat_id", "parent"},
                "parent = ?",
                new String[] {""+ topCat},
                null);

        long[] ids=null;
        String idString=null;

        if(eventCats.moveToFirst()) {
            ids = new long[eventCats.getCount()];
            int c=0;
            do {
                ids[c] = eventCats.getLong(0);
                c++;
            }while(eventCats.moveToNext());
            eventCats.close();

            idString = Arrays.toString(ids);
            idString = idString.replace("[", "(");
            idString = idString.replace("]", ")");
        }
        else
        {
            Log.i("CATS", "topcat null pointers: " + topCat);
            eventCats.close();
        }
        return idString;

    }

    /**
     * Returns the cosine of maxRange divided by 6371.0; for example 0 gives 1.0 and 100 gives
     * about 0.99988, so a larger range gives a smaller value over the km range the picker allows.
     */
    public static double getDistanceVariable(int maxRange) {
        return Math.cos(maxRange/6371.0);
    }


    /**
     * Loads every category row once and returns the same static list on later calls; columns are
     * read by position, title from index 1 and parent from index 2.
     */
    public static ArrayList<EventCategory> getEventCategories(Context context){
        if(eventCategories == null){
            eventCategories=new ArrayList<EventCategory>();
            Cursor c = context.getContentResolver().query(
                    new EventCategories().getContentUri(),
                    new String[]{"cat_id","title","parent"},
                    null,
                    null,
                    null
            );
            if (c.moveToFirst()){
                do{
                    EventCategory ec = new EventCategory();
                    ec.id=c.getInt(0);
                    ec.parent=c.getInt(2);
                    ec.title=c.getString(1);
                    eventCategories.add(ec);
                }
                while(c.moveToNext());
            }
            c.close();
            return eventCategories;
        }
        else{
            return eventCategories;
        }
    }
    /**
     * Fills the cache if needed, then searches it linearly; an id with no matching row returns the
     * ukategoriseret string instead of null.
     */
    public static String getEventCategory(Context context, long category){
        if(eventCategories == null){
            getEventCategories(context);
        }
        for (int i = 0; i < eventCategories.size(); i++) {
            if(eventCategories.get(i).id==category){
                return eventCategories.get(i).title;
            }
        }
        return context.getString(R.string.ukategoriseret);
    }

    /**
     * Back while the sorting panel is open only closes the panel and consumes the key; any other
     * key, or back with the panel closed, gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        if ((keyCode == KeyEvent.KEYCODE_BACK) && sortVisible)
        {
            sortVisible = false;
            final ImageView settingsButton=(ImageView)findViewById(R.id.cal_settings_button);
            settingsButton.setBackgroundResource(R.drawable.bg_clickable_grey);
            findViewById(R.id.events_sorting_container).setVisibility(View.GONE);
        } else
        {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    /**
     * Formats CultureApplication.EXCLUDED_CATEGORIES as a parenthesised list, for example {4, 9}
     * gives "(4, 9)"; an empty array gives "()".
     */
    public static String getExludedGroupString(Context mContext)
    {
        String idString = null;

        idString = Arrays.toString(CultureApplication.EXCLUDED_CATEGORIES);
        idString = idString.replace("[", "(");
        idString = idString.replace("]", ")");

        return idString;
    }

    /**
     * Same formatting for CultureApplication.EXCLUDED_WORSHIP, which setupExclusionButton also
     * uses to decide whether the worship row is shown.
     */
    public static String getExludedWorshipString(Context mContext)
    {
        String idString = null;

        idString = Arrays.toString(CultureApplication.EXCLUDED_WORSHIP);
        idString = idString.replace("[", "(");
        idString = idString.replace("]", ")");

        return idString;
    }

    // scrolls, then scrolls again once the list is idle so the target position is reached
    @TargetApi(11)
    public static void smoothScrollToPositionFromTopWithBugWorkAround(final AbsListView listView, final int position, final int offset, final int duration) {
        listView.smoothScrollToPositionFromTop(position, offset, duration);
        // The one-shot listener replaces whatever scroll listener was set, including
        // MyScrollListener. It removes itself after the second scroll, leaving the list with no
        // scroll listener until shiftWeek or loadCalendar installs a new one.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == SCROLL_STATE_IDLE) {
                    listView.setOnScrollListener(null);
                    listView.smoothScrollToPositionFromTop(position, offset, duration);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Converts an adapter position into a child index by subtracting the first visible position.
     * For example, with row 10 first on screen, position 13 is child 3. Rows outside the visible
     * range have no child view, so null is returned for them.
     */
    public static View getChildAtPosition(final AdapterView view,final int position) {
        final int index = position - view.getFirstVisiblePosition();
        if ((index >= 0) && (index < view.getChildCount())) {
            return view.getChildAt(index);
        } else {
            return null;
        }
    }
}
