/*
 * Runs the app's front page and works out the item counts shown on it. In onCreate it copies the
 * category tables from CultureApplication into static arrays and checks the key store for a
 * first-run flag, starting GetContentActivity for a result when the flag is unset or reading it
 * fails. After the scroller's first layout pass it inflates four head items: places, calendar,
 * spot and invitations. It sizes them and the drop-down animations from the scroller's measured
 * height, and wires touch handlers so that at most one of the three category lists is expanded at
 * a time. Each list is filled by a CategoryAdapter whose numbers come from the static count arrays
 * that constructPlaceCounts builds with content-provider queries. resumeRoutine refreshes those
 * counts, the invitations badge and the promotion pager. onActivityResult restarts the activity
 * after a fetch, finishes it when the first fetch is cancelled, and starts a new fetch after a
 * login.
 */
package selrolor.kultur.frontpage_promotion;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;

import selrolor.kultur.datamanagers.DrawableManager;
import selrolor.kultur.datamanagers.PopupManager;
import selrolor.kultur.datamanagers.SyncManager;
import selrolor.kultur.datatables.EventCategories;
import selrolor.kultur.datatables.Events;
import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.datatables.SpotImages;
import selrolor.kultur.main.CultureActivity;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.spots.SpotActivity;
import selrolor.kultur.spots.SpotCategory;
import selrolor.kultur.ui.AlphaTextView;
import selrolor.kultur.ui.DropDownAnim;
import selrolor.kultur.ui.HorizontalListView;
import selrolor.kultur.visitgentofte.R;

@SuppressLint("ParserError")
public class FrontPageWithPromotionsActivity extends CultureActivity implements DropDownAnim.AnimationHookListener {
    /**
     * Duration in milliseconds given to setDuration on all six list animations built in
     * setupExpandCollapseLogic.
     */
    private static final int DROP_SPEED = 300; // duration of the drop down animations
    static final int FIRST_TIME_INTENT = 1194; // request ID for fetch activity
    static final int LOGIN_ACTION = 124124;
    /**
     * Request code for the fetch started after a successful login; a RESULT_OK for it restarts the
     * activity in the same way as the first-run fetch.
     */
    public static final int GET_EVERYTHING_AGAIN_INTENT  = 42132;

    /**
     * Starting values only. setupExpandCollapseLogic recomputes both from the scroller's measured
     * height before any animation is built, and SUB_HEIGHT becomes the height passed to every
     * DropDownAnim.
     */
    private int SUB_HEIGHT = 206; // height of subcontainers
    /**
     * Used by updateScroll as the scroll distance per head item. For example, a scroller measured
     * at 900 px gives 900/3 - 1 = 299, so pos 2 scrolls to y = 598.
     */
    private int HEAD_HEIGHT = 103;

    /**
     * Request code for LoginActivity, started from the options menu; a RESULT_OK for it triggers a
     * full refetch.
     */
    public static final int LOGIN_INTENT = 132;

    /**
     * Expansion states for the three category lists. The touch handlers move each list only
     * between collapsed and expanded.
     */
    private final int STATE_COLLAPSED = 0;
    private final int STATE_EXPANDED = STATE_COLLAPSED + 1;
    private final int STATE_GONE = STATE_EXPANDED + 1;

    /**
     * Set by the calendar list's click handler to mark the tapped position of a category that has
     * an injected action.
     */
    private boolean noCounter = false;
    private int noCounterPos = -1;

    /**
     * One state per list. Expanding any list sets the other two back to collapsed, so at most one
     * is expanded.
     */
    private int statePlaces = STATE_COLLAPSED;
    private int stateCal = STATE_COLLAPSED;
    private int stateSpot = STATE_COLLAPSED;

    String TAG = "FrontPage";

    Context mContext;

    float scaleFactor;

    ScrollView mScroller;
    HorizontalListView placesHorizontalList;
    HorizontalListView calHorizontalList;
    HorizontalListView spotHorizontalList;

    RelativeLayout placesSubContainer;
    RelativeLayout calSubContainer;
    RelativeLayout spotSubContainer;

    View header;

    View spot;
    View cal;
    View places;
    View invites;
    View municipaly;
    ImageView placesImage;
    ImageView calImage;
    ImageView spotImage;
    ImageView invitesImage;

    LayoutInflater inflater;
    DrawableManager ImgManager;

    /**
     * Start as empty arrays so lengths read before onCreate copies the application's tables are
     * zero. The int arrays hold string and drawable resource ids, paired by index.
     */
    public static int[] placeTypes = new int[0];
    public static int[] placeImages = new int[0];
    public static int[] eventTypes = new int[0];
    public static int[] eventImages = new int[0];

    public static int[] municipalityTypes = new int[0];
    public static int[] municipalityImages = new int[0];

    /**
     * Spot categories in list order; the position of each one is both its index in spotCounts and
     * the spotCatPos extra sent to SpotActivity.
     */
    public static SpotCategory[] spotCategories = new SpotCategory[0];

    Typeface font = null;

    DropDownAnim placesDropDown;
    DropDownAnim placesDropUp;
    DropDownAnim placesExpandedDropUp;
    DropDownAnim calDropDown;
    DropDownAnim calDropUp;
    DropDownAnim calExpandedDropUp;
    DropDownAnim spotDropDown;
    DropDownAnim spotDropUp;

    DropDownAnim placesImageDropDown;
    DropDownAnim placesImageDropUp;
    DropDownAnim calImageDropDown;
    DropDownAnim calImageDropUp;

    /**
     * Lets updateScroll act only once until resetScroller re-arms it, so repeated hook calls
     * during one animation do not restart the smooth scroll.
     */
    boolean canScroll = true;

    /**
     * Set when reading the key store throws in onCreate. In that case onCreate returns before
     * setContentView, and onResume must not run resumeRoutine against views that do not exist.
     */
    boolean safeMode  = false;
    /**
     * True until the end of the first onResume, so that first resume skips resumeRoutine; the
     * global layout listener makes that first call instead, after the head items exist.
     */
    boolean init = true;

    private int headerLayer = 1;


    @Override
    public void updateScroll(View hookView, boolean down, int pos) {
        if (mScroller != null) {
            if (down) {
                if (canScroll) {
                    mScroller.smoothScrollTo(0, HEAD_HEIGHT*pos);
                    canScroll = false;
                }
            }
        }
    }
    
    @Override
    public void resetScroller() { canScroll = true; }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        placeTypes = CultureApplication.PLACE_CAT_STRINGS;
        placeImages = CultureApplication.PLACE_CAT_IMAGES;

        eventTypes = CultureApplication.EVENT_CAT_STRINGS;
        eventImages = CultureApplication.EVENT_CAT_IMAGES;

        // The municipality tables are replaced only when the application provides them; otherwise
        // the empty arrays stay.
        if (CultureApplication.MUNICIPALITY_STRINGS != null) {
            municipalityTypes = CultureApplication.MUNICIPALITY_STRINGS;
            municipalityImages = CultureApplication.MUNICIPALITY_IMAGES;
        }

        spotCategories = CultureApplication.SPOT_CATEGORIES;
        
        
        mContext = this;
        try {
            // Stores the saved credentials in static application fields, with an empty default;
            // onActivityResult later checks the username to decide on the autologin help.
            CultureApplication.username = KeyStore.getValue("culture_username", "", mContext);
            CultureApplication.password = KeyStore.getValue("culture_password", "", mContext);
            // Key "0" acts as the first-run flag. The default "0" is returned when the key is
            // absent, so a missing or "0" value starts the fetch for a result, while this method
            // goes on to build the layout.
            if (KeyStore.getValue("0", "0", mContext).equals("0")) {
                Intent firstTime = new Intent(this, selrolor.kultur.datamanagers.GetContentActivity.class);
                startActivityForResult(firstTime, FIRST_TIME_INTENT);
            }
        }
        catch (Exception e) {
            // Any exception from the key store also starts the fetch, but the method returns here
            // in safe mode without setting a layout.
            Intent firstTime = new Intent(this, selrolor.kultur.datamanagers.GetContentActivity.class);
            startActivityForResult(firstTime, FIRST_TIME_INTENT);
            safeMode = true;
            return;
        }

        setContentView(R.layout.frontpage_promotion_feature);

        // The splash image is shown at once and faded after a 1500 ms offset. setFillAfter keeps
        // the animation's end state once it finishes.
        if (CultureApplication.SHOW_SPLASH) {
            ImageView splashView = (ImageView) findViewById(R.id.fp_splash);
            splashView.setImageResource(R.drawable.splash);
            splashView.setVisibility(View.VISIBLE);

            Animation splash = AnimationUtils.loadAnimation(this, R.anim.color_fade);
            splash.setFillAfter(true);
            splash.setStartOffset(1500);
            findViewById(R.id.fp_splash).startAnimation(splash);
        }

        inflater = getLayoutInflater();

        final ViewGroup headItemContainer = (ViewGroup)findViewById(R.id.fp_items_container);
        ImgManager = new DrawableManager();
        mScroller = (ScrollView)findViewById(R.id.fp_items_scroller);
        header = findViewById(R.id.fp_header_container);


        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int viewWidth, viewHeight;
        // Display.getSize is missing on older Android versions, and calling it there throws
        // NoSuchMethodError, so the catch falls back to the older getWidth and getHeight.
        try {
            Point size = new Point();
            display.getSize(size);
            viewWidth = size.x;
            viewHeight = size.y;
        } catch (NoSuchMethodError e) {
            viewWidth = display.getWidth();
            viewHeight = display.getHeight();
        }

        // The promotion pager takes a third of the screen height; a 1920 px tall display gives a
        // pager 640 px high.
        findViewById(R.id.news_pager).getLayoutParams().height = (int) (viewHeight/3f);

        // the head items need the measured scroller height, so set them up after the first layout pass
        ViewTreeObserver vto = mScroller.getViewTreeObserver();
        // The listener removes itself after its first call, so the head items are inflated and
        // added only once, not on every later layout pass.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // setupFrontpageItems must run before resumeRoutine, because resumeRoutine reads
                // the invites head item for the badge and needs the counts and views that setup
                // creates.
                setupFrontpageItems(headItemContainer);
                resumeRoutine();

                ViewTreeObserver obs = mScroller.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Inflates the head items into the container in the order places, calendar, spot, invitations,
     * which also sets their on-screen order. It then looks up each list's sub container and
     * horizontal list, updates the swipe-hint counter, and hands over to setupExpandCollapseLogic.
     */
    protected void setupFrontpageItems(final ViewGroup headItemContainer) {
        places = inflateHeadItem(inflater, headItemContainer, R.drawable.menu_steder, getResources().getColor(R.drawable.green_places_semi_trans), getString(R.string.steder_capital));
        cal = inflateHeadItem(inflater, headItemContainer, R.drawable.menu_kalender, getResources().getColor(R.drawable.event_theme_semi_trans), getString(R.string.kalender_capital));
        spot = inflateHeadItem(inflater, headItemContainer, R.drawable.menu_spot, getResources().getColor(R.drawable.spot_theme_semi_trans), getString(R.string.spot_capital));
        invites = inflateHeadItem(inflater, headItemContainer, R.drawable.menu_settings, getResources().getColor(R.drawable.invite_theme_semi_trans), getString(R.string.invitations_capital));

        placesSubContainer =(RelativeLayout)places.findViewById(R.id.fp_head_item_viewgroup);
        calSubContainer = (RelativeLayout)cal.findViewById(R.id.fp_head_item_viewgroup);
        spotSubContainer = (RelativeLayout)spot.findViewById(R.id.fp_head_item_viewgroup);

        placesHorizontalList = (HorizontalListView)places.findViewById(R.id.fp_head_item_container);
        calHorizontalList = (HorizontalListView)cal.findViewById(R.id.fp_head_item_container);
        spotHorizontalList = (HorizontalListView)spot.findViewById(R.id.fp_head_item_container);

        ImageView swipeViewPlaces;
        ImageView swipeViewcal;
        ImageView swipeViewspot;
        ImageView swipeViewmunicipality;

        swipeViewPlaces = (ImageView)places.findViewById(R.id.swipe_icon);
        swipeViewcal = (ImageView)cal.findViewById(R.id.swipe_icon);
        swipeViewspot = (ImageView)spot.findViewById(R.id.swipe_icon);
        swipeViewmunicipality = (ImageView)spot.findViewById(R.id.swipe_icon);

        // the swipe icons are shown for the first few starts only
        try {
            boolean swipeIconInvisible = false;
            // FLING_ICON counts the calls that showed the swipe icons. Absent becomes "1", and
            // each later call adds one while the value is 3 or less. Tracing it: calls one to four
            // store 1, 2, 3 and 4 and show the icons; from the fifth call the stored 4 is above 3,
            // so the icons are hidden and the counter stops.
            if (KeyStore.getValue("FLING_ICON", null, this) != null) {
                if (Integer.parseInt(KeyStore.getValue("FLING_ICON", null, this)) > 3) {
                    swipeIconInvisible = true;
                }
            }
            if (swipeIconInvisible) {
                swipeViewPlaces.setVisibility(View.GONE);
                swipeViewcal.setVisibility(View.GONE);
                swipeViewspot.setVisibility(View.GONE);
                swipeViewmunicipality.setVisibility(View.GONE);
            }
            else {
                if (KeyStore.getValue("FLING_ICON", null, this) == null) {
                    KeyStore.putValue("FLING_ICON", "1", this);
                } else {
                    int count = Integer.parseInt(KeyStore.getValue("FLING_ICON", null, this));
                    count++;
                    KeyStore.putValue("FLING_ICON", ""+count, this);
                }
            }
        }
        catch (Exception e) {
            // A stored value that Integer.parseInt cannot read ends up here, and the key is
            // overwritten with null.
            KeyStore.putValue("FLING_ICON", null, this);
            Log.e("", "", e);
        }
        Log.i("", "fling icon showings: " + KeyStore.getValue("FLING_ICON", null, this));

        // setup expand collaps logic
        setupExpandCollapseLogic();
    }

    /**
     * Needs the scroller's measured height, so it runs only from the layout listener path. With a
     * 900 px scroller, HEAD_HEIGHT is 299 and SUB_HEIGHT is 448. Each list gets a pair of
     * animations built on its sub container with the same height and index; the pair differs only
     * in the boolean flag, and the indices 0, 1 and 2 follow the head item order.
     */
    private void setupExpandCollapseLogic() {
        placesImage = (ImageView)places.findViewById(R.id.fp_head_image);
        calImage = (ImageView)cal.findViewById(R.id.fp_head_image);
        spotImage = (ImageView)spot.findViewById(R.id.fp_head_image);
        invitesImage= (ImageView)invites.findViewById(R.id.fp_head_image);
        HEAD_HEIGHT = (int)((mScroller.getMeasuredHeight()/3f))-1;
        SUB_HEIGHT = (int)((mScroller.getMeasuredHeight()/2f)-2);

        placesDropDown = new DropDownAnim(placesSubContainer, SUB_HEIGHT, true, 0, this);
        placesDropDown.setDuration(DROP_SPEED);
        placesDropUp = new DropDownAnim(placesSubContainer, SUB_HEIGHT, false, 0, this);
        placesDropUp.setDuration(DROP_SPEED);
        calDropDown = new DropDownAnim(calSubContainer, SUB_HEIGHT, true, 1, this);
        calDropDown.setDuration(DROP_SPEED);
        calDropUp = new DropDownAnim(calSubContainer, SUB_HEIGHT, false,  1, this);
        calDropUp.setDuration(DROP_SPEED);
        spotDropDown = new DropDownAnim(spotSubContainer, SUB_HEIGHT, true, 2, this);
        spotDropDown.setDuration(DROP_SPEED);
        spotDropUp = new DropDownAnim(spotSubContainer, SUB_HEIGHT, false,  2, this);
        spotDropUp.setDuration(DROP_SPEED);

        // ACTION_DOWN tints the image with semi-transparent white as press feedback, and ACTION_UP
        // or ACTION_CANCEL clears it. Only ACTION_UP toggles the list. Returning true for every
        // event keeps this view receiving the gesture, so the matching UP or CANCEL arrives.
        placesImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (statePlaces == STATE_COLLAPSED) {
                        PopupManager.helpMessage("HELP_FIRST_ENTRY", FrontPageWithPromotionsActivity.this, true);
                        Log.i(TAG, "expand places");
                        statePlaces = STATE_EXPANDED;
                        // change canvaswidth and height, invalidate
                        places.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        places.requestLayout();
                        places.startAnimation(placesDropDown);
                        if (stateSpot == STATE_EXPANDED) {
                            stateSpot = STATE_COLLAPSED;
                            spotSubContainer.startAnimation(spotDropUp);
                        }
                        if (stateCal == STATE_EXPANDED) {
                            stateCal = STATE_COLLAPSED;
                            calSubContainer.startAnimation(calDropUp);
                        }
                    } else if (statePlaces == STATE_EXPANDED) {
                        Log.i(TAG, "collapse places");
                        statePlaces = STATE_COLLAPSED;
                        placesSubContainer.startAnimation(placesDropUp);
                    }
                    placesImage.setColorFilter(null);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    placesImage.setColorFilter(null);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    placesImage.setColorFilter(Color.parseColor("#50FFFFFF"));
                }
                return true;
            }
        });

        calImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Works like the places handler: expanding the calendar list collapses whichever
                // of places or spot is expanded.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (stateCal == STATE_COLLAPSED) {
                        PopupManager.helpMessage("HELP_FIRST_ENTRY", FrontPageWithPromotionsActivity.this, true);
                        stateCal = STATE_EXPANDED;
                        // change canvaswidth and height, invalidate
                        cal.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        cal.requestLayout();
                        calSubContainer.startAnimation(calDropDown);
                        if (statePlaces == STATE_EXPANDED) {
                            placesSubContainer.startAnimation(placesDropUp);
                            statePlaces = STATE_COLLAPSED;
                        }
                        if (stateSpot == STATE_EXPANDED) {
                            stateSpot = STATE_COLLAPSED;
                            spotSubContainer.startAnimation(spotDropUp);
                        }
                    } else if (stateCal == STATE_EXPANDED) {
                        stateCal = STATE_COLLAPSED;
                        calSubContainer.startAnimation(calDropUp);
                    }
                    calImage.setColorFilter(null);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    calImage.setColorFilter(null);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    calImage.setColorFilter(Color.parseColor("#50FFFFFF"));
                }
                return true;
            }
        });

        spotImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Expanding the spot list collapses places or calendar if either is expanded.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (stateSpot == STATE_COLLAPSED) {
                        PopupManager.helpMessage("HELP_FIRST_ENTRY", FrontPageWithPromotionsActivity.this, true);
                        stateSpot = STATE_EXPANDED;
                        spotSubContainer.startAnimation(spotDropDown);
                        if (statePlaces == STATE_EXPANDED) {
                            placesSubContainer.startAnimation(placesDropUp);
                            statePlaces = STATE_COLLAPSED;
                        }
                        if (stateCal == STATE_EXPANDED) {
                            calSubContainer.startAnimation(calDropUp);
                            stateCal = STATE_COLLAPSED;
                        }
                    } else if (stateSpot == STATE_EXPANDED) {
                        stateSpot = STATE_COLLAPSED;
                        spotSubContainer.startAnimation(spotDropUp);
                    }
                    spotImage.setColorFilter(null);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    spotImage.setColorFilter(null);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    spotImage.setColorFilter(Color.parseColor("#50FFFFFF"));
                }
                return true;
            }
        });

        invitesImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The invitations item has no list to expand; releasing it only clears the tint
                // and opens the invitations screen.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    invitesImage.setColorFilter(null);
                    Intent invitesIntent = new Intent(mContext, selrolor.kultur.invitations.InvitationsActivity.class);
                    mContext.startActivity(invitesIntent);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    invitesImage.setColorFilter(null);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    invitesImage.setColorFilter(Color.parseColor("#50FFFFFF"));
                }
                return true;
            }
        });

        findViewById(R.id.fp_info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent contentIntent = new Intent(mContext, selrolor.kultur.main.InfoSpectacularActivity.class);
                mContext.startActivity(contentIntent);
            }
        });

        // The counts must exist before the adapters are set, because getView reads placesCounts,
        // eventCountsTotal and spotCounts by position, and those arrays are null until first
        // built.
        constructPlaceCounts();
        CategoryAdapter catAdapter1 = new CategoryAdapter(mContext, CategoryAdapter.PLACES);
        placesHorizontalList.setAdapter(catAdapter1);
        placesHorizontalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
            int pos, long id) {
                // Position 0 opens the places screen without a filter. Any other position looks up
                // the place category whose tag contains that type's string, and passes the first
                // match's cat_id as filterCat, or -1 when no row matches.
                if (pos == 0) {
                    Intent placesIntent = new Intent(mContext, selrolor.kultur.places.PlacesActivity.class);
                    mContext.startActivity(placesIntent);
                }
                else {
                    // placeTypes holds string resource ids, so getString turns the id into the
                    // text used in the LIKE pattern.
                    String type = getString(placeTypes[pos]);
                    Log.i("", "type: " + type);

                    ContentResolver cr = getContentResolver();

                    Cursor placeCats;
                    placeCats = cr.query(new selrolor.kultur.datatables.PlaceCategories().getContentUri(),
                                                               null,
                                                               "tag like '%" + type + "%'",
                                                                 null, null);

                    long filterCat = -1;
                    if(placeCats.moveToFirst()) {
                        filterCat = placeCats.getLong(placeCats.getColumnIndex("cat_id"));
                    }
                    placeCats.close();

                    Intent placesIntent = new Intent(mContext, selrolor.kultur.places.PlacesActivity.class);
                    placesIntent.putExtra("filterCat", filterCat);
                    mContext.startActivity(placesIntent);
                }
            }
        });

        CategoryAdapter catAdapter2 = new CategoryAdapter(mContext, CategoryAdapter.EVENTS);
        calHorizontalList.setAdapter(catAdapter2);
        calHorizontalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int pos, long id) {
                // Positions below eventTypes.length are event categories, and higher positions are
                // age groups. For example, with 5 event types and 3 age strings, pos 6 sends
                // AGE_STRINGS[1] as the typeString extra.
                Intent eventsIntent = new Intent(mContext, selrolor.kultur.events.EventsActivity.class);

                if (pos == 0) {
                    // filterCat -1 is sent for position 0, the unfiltered entry.
                    eventsIntent.putExtra("filterCat", -1);
                }
                else {
                    if (pos < eventTypes.length) {
                        // Injected actions are looked up by the category's string resource id.
                        // When one exists, its name goes into the intent as a boolean extra
                        // instead of a category filter.
                        String injectedAction = CultureApplication.injectedCategoryActions.get(eventTypes[pos]);
                        if (injectedAction != null) {
                            noCounter = true;
                            noCounterPos = pos;
                            eventsIntent.putExtra(injectedAction, true);

                            // This action opens a web page instead of the events list, and the
                            // return below skips starting EventsActivity. The dialog keeps
                            // appearing until the negative button stores HELP_EXTERNAL_LINK.
                            if (injectedAction.equals("specialFavrskovLink")) {
                                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://brochures.example/library/programme/"));
                                // The dialog appears only while HELP_EXTERNAL_LINK is unset. Both
                                // buttons open the browser, but only the negative button stores
                                // the key.
                                if (KeyStore.getValue("HELP_EXTERNAL_LINK", null, mContext) == null) {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                                    dialog.setMessage(R.string.external_link_message);
                                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            startActivity(browserIntent);
                                        }
                                    });
                                    dialog.setNegativeButton(R.string.vis_ikke_igen, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            KeyStore.putValue("HELP_EXTERNAL_LINK", "1", mContext);
                                            startActivity(browserIntent);
                                        }
                                    });
                                    dialog.show();
                                } else {
                                    startActivity(browserIntent);
                                }
                                return;
                            }
                        } else {
                            // Without an injected action, the category is found by an exact title
                            // match (LIKE with no wildcards) among top-level rows whose parent is
                            // -1, and the first match's cat_id becomes filterCat, or -1 when none
                            // matches.
                            String type = getString(eventTypes[pos]);

                            ContentResolver cr = getContentResolver();

                            Cursor eventCats;

                            eventCats = cr.query(new selrolor.kultur.datatables.EventCategories().getContentUri(),
                                    null,
                                    "parent = -1 AND title like '" + type + "'",
                                    null, null);

                            long filterCat = -1;
                            if (eventCats.moveToFirst()) {
                                filterCat = eventCats.getLong(eventCats.getColumnIndex("cat_id"));
                            }
                            eventCats.close();

                            eventsIntent.putExtra("filterCat", filterCat);
                        }
                    }
                    else {
                        eventsIntent.putExtra("typeString", getString(CultureApplication.AGE_STRINGS[pos-eventTypes.length]));
                    }
                }

                mContext.startActivity(eventsIntent);
            }
        });

        CategoryAdapter catAdapter3 = new CategoryAdapter(mContext, CategoryAdapter.SPOTS);
        spotHorizontalList.setAdapter(catAdapter3);
        spotHorizontalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int pos, long id) {
                // The list position is passed through unchanged as spotCatPos, so it matches the
                // index into spotCategories.
                Intent spotIntent = new Intent(mContext, SpotActivity.class);
                spotIntent.putExtra("spotCatPos", pos);
                mContext.startActivity(spotIntent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // After a successful first-run or repeat fetch, a new instance of this activity is started
        // with FLAG_ACTIVITY_CLEAR_TOP and this one finishes. The fresh instance rebuilds its
        // tables and counts from the newly fetched data. The autologin help is shown first
        // whenever a username is stored.
        if ((requestCode == FIRST_TIME_INTENT || requestCode == GET_EVERYTHING_AGAIN_INTENT) && resultCode == RESULT_OK){
            if (!CultureApplication.username.equals("")) {
                PopupManager.helpMessage("HELP_AUTOLOGIN", FrontPageWithPromotionsActivity.this, false);
            }

            // Needed for restarting properly
            Intent myIntent = new Intent(mContext.getApplicationContext(), FrontPageWithPromotionsActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
            finish();
        }

        // A cancelled first-run fetch closes the front page, since there is no content to show.
        if (requestCode == FIRST_TIME_INTENT && resultCode == RESULT_CANCELED) {
            finish();
        }

        // Returning from login triggers a fresh fetch
        if (requestCode == LOGIN_INTENT && resultCode == RESULT_OK){
            // The justFetch extra is passed to the fetch activity. Its RESULT_OK comes back under
            // GET_EVERYTHING_AGAIN_INTENT and triggers the restart above.
            Intent getEverythingAnew = new Intent(this, selrolor.kultur.datamanagers.GetContentActivity.class);
            getEverythingAnew.putExtra("justFetch", true);
            startActivityForResult(getEverythingAnew, GET_EVERYTHING_AGAIN_INTENT);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Skipped on the first resume, which the layout listener covers, and always in safe mode.
        // Each later resume refreshes counts, the badge and the pager.
        if (!init && !safeMode) {
            resumeRoutine();
        }
        init = false;
    }

    /**
     * Runs after the head items exist. The invitations badge is hidden when LETTER_ON_FONTPAGE
     * holds a non-empty value. Otherwise it is hidden for a count of 0, shows "999+" above 999,
     * and shows the number itself for anything else; the slide-in animation plays whenever the
     * badge is shown.
     */
    public void resumeRoutine() {
        constructPlaceCounts();
        int subsEvents = SyncManager.getNewInvitationsCount(this);
        Animation messageAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        if (invites!=null) {
            View msgView = invites.findViewById(R.id.fp_msg_container);
            if (!TextUtils.isEmpty(KeyStore.getValue("LETTER_ON_FONTPAGE", null, this))) {
                msgView.setVisibility(View.GONE);
            }
            else {
                if (subsEvents == 0) {
                    msgView.setVisibility(View.GONE);
                } else if (subsEvents > 999) {
                    msgView.setVisibility(View.VISIBLE);
                    msgView.startAnimation(messageAnim);
                    ((TextView) invites.findViewById(R.id.fp_msg_text)).setText("999+");
                } else {
                    msgView.setVisibility(View.VISIBLE);
                    msgView.startAnimation(messageAnim);
                    ((TextView) invites.findViewById(R.id.fp_msg_text)).setText("" + SyncManager.getNewInvitationsCount(this));
                }
            }
        }

        // A new PromotionalPagerAdapter is built on every call, and the page indicator shows at
        // most 10 pages; 14 promotions give 10 dots, 6 give 6.
        final ViewPager newsPager = (ViewPager) findViewById(R.id.news_pager);
        final HorizontalPageIndicatorView pageIndicator = (HorizontalPageIndicatorView) findViewById(R.id.news_pager_indicator);
        final PromotionalPagerAdapter uAdapter = new PromotionalPagerAdapter(this);
        if (uAdapter.getCount() > 10) {
            pageIndicator.setPages(10);
        } else {
            pageIndicator.setPages(uAdapter.getCount());
        }
        newsPager.setAdapter(uAdapter);
        newsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // On each page change the detail texts under the pager are refilled for the new
                // page, and the position is saved in the static field.
                uAdapter.setTextData(findViewById(R.id.eventDetailsContainer), position);
                promotedPosition = position;
                pageIndicator.setActivePage(promotedPosition);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Restores the last selected promotion to the indicator, the detail texts and the pager,
        // so the choice survives resumes and the restart in onActivityResult.
        pageIndicator.setActivePage(promotedPosition);

        uAdapter.setTextData(findViewById(R.id.eventDetailsContainer), promotedPosition);

        newsPager.setCurrentItem(promotedPosition);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Static, so the selected promotion is shared by every instance of this activity in the
     * process.
     */
    static int promotedPosition = 0;

    /**
     * One count per entry of placeTypes, indexed the same way as the places list.
     */
    public static int[] placesCounts;

    // counts the places, upcoming events and spot images shown on each category item
    private void constructPlaceCounts() {
        // For each place type, the category id is found by tag with LIKE, and the places with that
        // place_cat_id are counted. When no category matches, the query runs with id -1. Index 0
        // instead counts every place whose place_time_modified is not '-1'.
        placesCounts = new int[placeTypes.length];
        for (int i=0; i<placeTypes.length; i++) {
            ContentResolver cr = getContentResolver();
            Cursor placeCats;
            placeCats = cr.query(new selrolor.kultur.datatables.PlaceCategories().getContentUri(),
                    null, "tag like '%" + getString(placeTypes[i]) + "%'",
                    null, null);

            int filterCat = -1;
            String notDeletedSort = "place_time_modified != '-1'";
            if(placeCats.moveToFirst()) {
                filterCat = placeCats.getInt(placeCats.getColumnIndex("cat_id"));
            }
            placeCats.close();
            Cursor places;
            if (i!=0) {
                places = cr.query(new selrolor.kultur.datatables.Places().getContentUri(),
                                               new String[] { "_id", "place_cat_id" },
                                               "place_cat_id = ?",
                                               new String[] { ""+filterCat },
                                               null);
            }
            else {
                places = cr.query(new selrolor.kultur.datatables.Places().getContentUri(),
                                               new String[] { "_id", "place_cat_id" },
                                               notDeletedSort,
                                               null,
                                               null);
            }
            placesCounts[i] = places.getCount();
            places.close();
        }
        
        // Event types come first and age groups after them, matching the calendar adapter's
        // positions.
        eventCountsTotal = new int[eventTypes.length+ CultureApplication.AGE_STRINGS.length];
        // now is moved back to midnight of today's Julian day, computed with the local GMT offset,
        // so events that started earlier today still count as upcoming.
        Time now = new Time();
        now.setToNow();
        int day = Time.getJulianDay(System.currentTimeMillis(), now.gmtoff);
        now.setJulianDay(day);
        Time aWeekFromNow = new Time();
        aWeekFromNow.setJulianDay(day+7);
        for (int i=0; i<eventTypes.length; i++) {
            String injectedAction = CultureApplication.injectedCategoryActions.get(eventTypes[i]);
            // Categories with the freeOnly action count every event starting from today with
            // event_price 0, whatever its category.
            if (injectedAction != null && injectedAction.equals("freeOnly")) {
                Cursor freeEvents = getContentResolver().query(new Events().getContentUri(),
                        new String[] { "_id", "event_cat_id", "event_time_start", "event_time_end"},
                        "(event_time_start >= " + now.toMillis(false)+") AND event_price = 0",
                        null, null);
                eventCountsTotal[i] = freeEvents.getCount();
                freeEvents.close();
            }
            else {

            Cursor eventCats;
            // Otherwise the top-level category with the exact title is found, and the ids of its
            // direct children are collected into subCats. Only events in those child categories
            // are counted, not events filed under the top-level id itself.
            eventCats = getContentResolver().query(new EventCategories().getContentUri(),
                                                        null, "parent = -1 AND title like '" + getString(eventTypes[i]) + "'",
                                                        null, null);
            int topCat = -1;
            int[] subCats = new int[0];

            if (eventCats.moveToFirst()) {
                Cursor subCatsCursor = getContentResolver().query(
                        new EventCategories().getContentUri(),
                        null,
                        "parent = ?", new String[]{"" + eventCats.getLong(eventCats.getColumnIndex("cat_id"))},
                        null);

                if (subCatsCursor.moveToFirst()) {
                    subCats = new int[subCatsCursor.getCount()];
                    int index = 0;

                    // The do-while reads the first row already positioned by moveToFirst, and
                    // fills subCats in cursor order up to the cursor's count.
                    do {
                        subCats[index] = subCatsCursor.getInt(subCatsCursor.getColumnIndex("cat_id"));
                        index++;
                    } while (subCatsCursor.moveToNext());
                }

                subCatsCursor.close();
            }
            Log.i("EVENTCAT", "filter: " + topCat);
            eventCats.close();

            // "[1, 2, 3]" -> "(1, 2, 3)" for the SQL in clause
            String inClause = Arrays.toString(subCats);
            inClause = inClause.replace("[","(");
            inClause = inClause.replace("]",")");

            Cursor events;
            // Index 0 ignores categories and counts every event starting from today's midnight.
            if (i!=0) {
                events = getContentResolver().query(new selrolor.kultur.datatables.Events().getContentUri(),
                        new String[] { "_id", "event_cat_id", "event_time_start", "event_time_end"},
                        "(event_time_start >= " + now.toMillis(false) + ") AND event_cat_id in " + inClause,
                        null, null);
            }
            else {
                events = getContentResolver().query(new selrolor.kultur.datatables.Events().getContentUri(),
                        new String[] { "_id", "event_cat_id", "event_time_start", "event_time_end" },
                        "(event_time_start >= " + now.toMillis(false) + ")",
                        null,
                        null);
            }
            eventCountsTotal[i] = events.getCount();
            if (events.moveToFirst()) {
                Log.i("TIME", "day: " + day + " now: " + now.toMillis(false) + " start: " + events.getLong(2) + " end: " + events.getLong(3));
            }
            
            events.close();
            }
        }
        // Age-group counts are stored after the event types: events starting from today whose
        // event_type contains the age string.
        for (int i=0; i<CultureApplication.AGE_STRINGS.length; i++) {
            Cursor ageEventsTotal = getContentResolver().query(new Events().getContentUri(),
                    new String[] { "_id", "event_cat_id", "event_time_start", "event_time_end", "event_type" },
                    "(event_time_start >= " + now.toMillis(false) + ") AND event_type like '%" + getString(CultureApplication.AGE_STRINGS[i]) + "%' ",
                    null,
                    null);
            eventCountsTotal[eventTypes.length+i] = ageEventsTotal.getCount();
            ageEventsTotal.close();
        }
        
        // Three cases: an id of -1 without onlyMe counts every spot image; onlyMe counts images
        // whose user id equals the stored culture_user_id, or 0 when that is empty or "-1"; any
        // other category counts images with that category id.
        spotCounts = new int[spotCategories.length];
        for (int i = 0; i< spotCategories.length; i++) {
            SpotCategory cat = spotCategories[i];
            if (cat.id==-1 && !cat.onlyMe) {
                Cursor spotCursor = getContentResolver().query(new SpotImages().getContentUri(),
                        new String[] {"spot_image_url" },
                        null, null, null);
                spotCounts[i] = spotCursor.getCount();
                spotCursor.close();
            }
            else if (cat.onlyMe) {
                if (!KeyStore.getValue("culture_user_id", "", this).equals("") && !KeyStore.getValue("culture_user_id", "", this).equals("-1")) {
                    Cursor mySpotCursor = getContentResolver().query(new SpotImages().getContentUri(),
                            new String[] {"spot_user_id_for_image","spot_image_url" },
                            "spot_user_id_for_image = ?", new String[] { KeyStore.getValue("culture_user_id", "", this) },
                            null);
                    spotCounts[i] = mySpotCursor.getCount();
                    mySpotCursor.close();
                }
                else {
                    spotCounts[i] = 0;
                }
            }
            else {
                Cursor mySpotCursor = getContentResolver().query(new SpotImages().getContentUri(),
                        new String[] {"spot_image_category" },
                        "spot_image_category = ?",
                        new String[] { ""+cat.id },
                        null);

                spotCounts[i] = mySpotCursor.getCount();
                mySpotCursor.close();
            }
        }
    }

    public static int[] eventCountsTotal;
    public static int[] spotCounts;

    public void changeHeaderBackground(int toColor) {
        header.setBackgroundColor(toColor);
    }

    // inflate one head item into its corresponding host by given data
    private View inflateHeadItem(LayoutInflater inflater, ViewGroup root, int bgResource, int textColor, String text) {
        // Inflated without a parent and then added to root. The message badge image is hidden on
        // every item except the one using the settings drawable, which is the invitations item.
        // The image height is a quarter of the scroller height minus one, so a 900 px scroller
        // gives 224 px; this needs the measured height, so it runs after layout.
        View headItem = inflater.inflate(R.layout.fp_head_item, null);
        ImageView itemImage = (ImageView)headItem.findViewById(R.id.fp_head_image);
        itemImage.setImageResource(bgResource);
        if (bgResource != R.drawable.menu_settings) {
            View msgImage = headItem.findViewById(R.id.fp_msg_image);
            msgImage.setVisibility(View.GONE);
        }
        TextView itemText = (TextView)headItem.findViewById(R.id.fp_head_text);
        itemText.setText(text);
        itemText.setBackgroundColor(textColor);
        root.addView(headItem);
        ViewGroup.LayoutParams imgParams = itemImage.getLayoutParams();
        imgParams.height = mScroller.getMeasuredHeight()/4-1;
        itemImage.setLayoutParams(imgParams);
        return headItem;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The login screen is started for a result so that a successful login leads to a refetch
        // in onActivityResult.
        if (item.getItemId() == R.id.frontpage_menu_login) {
            Intent loginIntent = new Intent(this, selrolor.kultur.main.LoginActivity.class);
            startActivityForResult(loginIntent, LOGIN_INTENT);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    class CatItem {
        Drawable img;
        String tag;

        CatItem(Drawable image, String tag) {
            this.img = image;
            this.tag = tag;
        }
    }

    /**
     * One adapter class serves all three lists; type selects the theme color, the count and how
     * each row is bound. getItem returns null, and the item id is the position itself.
     */
    class CategoryAdapter extends BaseAdapter
    {
        CatItem[] items;

        Context mContext;
        LayoutInflater inflater;
        int ImgIndex;
        int tagIndex;
        int type;
        int themeColor;

        static final int PLACES = 1;
        static final int EVENTS = 2;
        static final int SPOTS = 3;

        Cursor catCursor;

        CategoryAdapter(Context context, int type) {
            this.type = type;
            mContext = context;
            // The theme color becomes the background of each row's label; an unknown type leaves
            // it at 0.
            switch (type)
            {
                case PLACES:
                    themeColor = mContext.getResources().getColor(R.drawable.green_places_semi_trans);
                    break;
                case EVENTS:
                    themeColor = mContext.getResources().getColor(R.drawable.event_theme_semi_trans);
                    break;
                case SPOTS:
                    themeColor = mContext.getResources().getColor(R.drawable.spot_theme_semi_trans);
                    break;
            }
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            switch (type)
            {
            case PLACES:
                return placeTypes.length;
            case EVENTS:
                // The calendar list holds the event categories followed by the age groups, so its
                // length is the sum of both arrays.
                return eventTypes.length+ CultureApplication.AGE_STRINGS.length;
            case SPOTS:
                return spotCategories.length;
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }


        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if(view == null) {
                view = inflater.inflate(R.layout.fp_category_item, parent, false);
                holder = new ViewHolder();

                holder.icon = (ImageView)view.findViewById(R.id.fp_cat_image);
                holder.count = (AlphaTextView)view.findViewById(R.id.fp_cat_count);
                holder.count.onSetAlpha(170);
                holder.lowerCount = (AlphaTextView)view.findViewById(R.id.fp_cat_lower_count);
                holder.lowerCount.onSetAlpha(80);
                holder.upperCount = (AlphaTextView)view.findViewById(R.id.fp_cat_upper_count);
                holder.upperCount.onSetAlpha(80);
                holder.tag = (TextView)view.findViewById(R.id.fp_cat_text);
                holder.tag.setBackgroundColor(themeColor);


                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }

            switch(type) {
                case PLACES:
                    holder.tag.setText(placeTypes[position]);
                    holder.icon.setImageResource(placeImages[position]);
                    holder.count.setText(""+placesCounts[position]);
                    break;
                case EVENTS:
                    // Positions past the event types index the age arrays after subtracting
                    // eventTypes.length; their counts sit at the same absolute position in
                    // eventCountsTotal.
                    if (position < eventTypes.length) {
                        holder.tag.setText(eventTypes[position]);
                        holder.icon.setImageResource(eventImages[position]);
                        String injectedAction = CultureApplication.injectedCategoryActions.get(eventTypes[position]);
                        if (injectedAction == "specialFavrskovLink") {
                            holder.count.setText("");
                            break;
                        }
                            
                        holder.count.setText("" + eventCountsTotal[position]);
                    } else {
                        holder.tag.setText(CultureApplication.AGE_STRINGS[position-eventTypes.length]);
                        holder.icon.setImageResource(CultureApplication.AGE_IMAGES[position-eventTypes.length]);
                        holder.count.setText("" + eventCountsTotal[position]);
                    }
                    break;
                case SPOTS:
                    holder.tag.setText(spotCategories[position].stringRes);
                    holder.icon.setImageResource(spotCategories[position].imgRes);
                    holder.count.setText("" + spotCounts[position]);
                    break;
            }

            return view;
        }
    }

    /**
     * Holds the row's child views so that recycled rows skip findViewById. Only the main count
     * gets text; the lower and upper counts are only given an alpha.
     */
    static class ViewHolder {
        ImageView icon;
        TextView tag;
        AlphaTextView count;
        AlphaTextView lowerCount;
        AlphaTextView upperCount;
    }
}
