/*
 * Builds and runs the app's front page: an optional splash and top banner, a timed promotion
 * slider, and a vertical stack of expandable head items for places, calendar, spots and configured
 * custom categories, each holding a horizontal list of category cells with item counts. onCreate
 * loads stored credentials and either starts a first-time content fetch or goes on to the page
 * itself; the page waits for the scroller's first layout, which builds the head items, wires their
 * clicks and drop animations, and queries the content providers for counts. Category arrays and
 * counts live in static fields that CategoryAdapter reads by position, so the counts are computed
 * before the adapters are attached. Fetch and login results come back through onActivityResult,
 * which restarts the page after a successful fetch.
 */
package selrolor.kultur.frontpage_promotion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import selrolor.kultur.ui.HorizontalListView;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import selrolor.kultur.datamanagers.DrawableManager;
import selrolor.kultur.datamanagers.GetContentView;
import selrolor.kultur.datamanagers.PopupManager;
import selrolor.kultur.datatables.EventCategories;
import selrolor.kultur.datatables.Events;
import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.datatables.PlaceCategories;
import selrolor.kultur.datatables.PlaceEventsExpanded;
import selrolor.kultur.datatables.Places;
import selrolor.kultur.datatables.SpotImages;
import selrolor.kultur.events.EventHelper;
import selrolor.kultur.events.EventsActivity;
import selrolor.kultur.gcm.RegisterCloudIdIntentService;
import selrolor.kultur.invitations.InvitationsActivityNew;
import selrolor.kultur.main.CultureActivity;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.main.CustomCategory;
import selrolor.kultur.main.InfoSpectacularActivity;
import selrolor.kultur.main.LoginFacebookActivity;
import selrolor.kultur.main.features.CultureFeature;
import selrolor.kultur.main.features.FeatureActions;
import selrolor.kultur.places.PlacesActivity;
import selrolor.kultur.spots.SpotActivity;
import selrolor.kultur.spots.SpotCategory;
import selrolor.kultur.ui.AlphaTextView;
import selrolor.kultur.ui.DropDownAnim;
import selrolor.kultur.visitgentofte.R;

public class FrontPageFullScrollable extends CultureActivity implements DropDownAnim.AnimationHookListener {
	
	/** Static fields */
	public static final int GET_EVERYTHING_AGAIN_INTENT = 42132;
	/**
	 * Request code whose OK result makes onActivityResult open the follow-up screen chosen by
	 * loginPurpose.
	 */
	public static final int REQUIRES_LOGIN_INTENT = 3333;
    /**
     * Extra name that carries SOURCE_TOP_BAR or SOURCE_SCROLL_VIEW to the invitations screen,
     * telling it which front-page control opened it.
     */
    public static final String INTENT_KEY = "Intent Source";
	private static final int PROMOTED_ITEMS = 5;
	/**
	 * Milliseconds between automatic slider advances; the timer's first tick comes 100 ms after it
	 * is scheduled.
	 */
	private static final int SLIDER_SWITCH_INTERVAL = 5000;
	/**
	 * Index of the next slider page to show. It is static, so every instance shares it, and
	 * onPause and onStop reset it to 0.
	 */
	static int promotedPosition = 0;
	public static final int SOURCE_TOP_BAR = 0; 
	public static final int SOURCE_SCROLL_VIEW = 1;
	public static final int LOGIN_PURPOSE_NOTHING = 0;
	public static final int LOGIN_PURPOSE_KALENDAR = 1;
	public static final int LOGIN_PURPOSE_STEDER = 2;
	public static final int LOGIN_PURPOSE_SPOTS = 3;
	/**
	 * Read when a REQUIRES_LOGIN_INTENT result arrives to pick the follow-up screen;
	 * LOGIN_PURPOSE_NOTHING or any unlisted value opens nothing.
	 */
	public static int loginPurpose;

    /**
     * These arrays start empty, so loops over their lengths see zero entries until onCreate copies
     * the configured arrays from CultureApplication. The string and image arrays of one kind are
     * read at the same position.
     */
    public static int[] placeTypes = new int[0];
	public static int[] placeImages = new int[0];
	public static int[] eventTypes = new int[0];
	public static int[] eventImages = new int[0];
	public static SpotCategory[] spotCategories = new SpotCategory[0];
	/**
	 * Request code for the first content fetch: OK restarts the page, CANCELED shows the
	 * retry-or-exit dialog.
	 */
	static final int FIRST_TIME_INTENT = 1194;
	public static final int LOGIN_INTENT = 132;
	
	/**
	 * Duration in milliseconds of every expand and collapse animation.
	 */
	private static final int DROP_SPEED = 300;
	
	/** Views */
	ScrollView mScroller;
	View places, cal, spot, municipality, invites, header;
	ImageView placesImage, invitesImage;
	ViewGroup newsPagerContainer;
	LayoutInflater inflater;
	/**
	 * One count per event category followed by one per age group, so index eventTypes.length + i
	 * belongs to AGE_STRINGS[i]. The EVENTS adapter reads it with the same layout.
	 */
	public static int[] eventCountsTotal;
	public static int[] placesCounts;
	public static int[] spotCounts;
	
	/** Custom Category Data **/
	RelativeLayout[] customCategoryContainers;
	/**
	 * All custom-category arrays share the index of CultureApplication.CUSTOM_CATEGORIES and are
	 * allocated together in setupFrontpageItems.
	 */
	HorizontalListView[] customCategoryListViews;
	DropDownAnim[] customCategoryDropDowns;
	DropDownAnim[] customCategoryDropUps;
	View[] customCategoryViews;
	ImageView[] customCategoryImages;
	/**
	 * STATE_COLLAPSED or STATE_EXPANDED per custom category, toggled by its head image and reset
	 * by collapseOther.
	 */
	private int[] customCategoryStates; 
	
	
	/** Instance Related */
	static public FrontPageFullScrollable instance;
	
	/** The operative context */
	Context mContext;
	
	/** Utilities */
	DrawableManager ImgManager;
	GetContentView getContent;
	GetContentView.GetContentRunnable getContentRunnable;
	
	/** Animation things */
	DropDownAnim placesExpandedDropUp, calExpandedDropUp;
	
	DropDownAnim placesDropDown, calDropDown, municipalityDropDown, spotDropDown;
	
	DropDownAnim placesDropUp, calDropUp, municipalityDropUp, spotDropUp;
	
	DropDownAnim placesImageDropDown, calImageDropDown;
	
	DropDownAnim placesImageDropUp, calImageDropUp;
	
	/** Horizontal scrolling related */
	HorizontalListView placesHorizontalList, calHorizontalList, municipalityHorizontalList, spotHorizontalList;
	/**
	 * Expanded height in pixels passed to every DropDownAnim; setupFrontpageItems replaces the
	 * default with 206 dp converted to pixels.
	 */
	private int SUB_HEIGHT = 20;
	/**
	 * Pixel height of one head item used by updateScroll; setupFrontpageItems replaces the default
	 * once the scroller width is known.
	 */
	private int HEAD_HEIGHT = 103;
	/** scaling */
	float scaleFactor;
	
	/**
	 * Every expand first calls collapseOther, so at most one head item is expanded at a time.
	 */
	private final int STATE_COLLAPSED = 0, STATE_EXPANDED = 1, STATE_GONE = 2;
	private int statePlaces = STATE_COLLAPSED, stateCal = STATE_COLLAPSED, stateSpot = STATE_COLLAPSED, stateMunicipality = STATE_COLLAPSED;
	
	/** Expand/collapse containers of the head items */
	RelativeLayout	placesSubContainer, calSubContainer, municipalitySubContainer, spotSubContainer;
	
	/** Head images the user taps to expand or collapse */
	ImageView calImage, municipalityImage, spotImage;

	/** ListAdapters */
	PromotionalPagerAdapter uAdapter;
	
	/** ViewPager Management */
	ViewPager newsPager;
	/**
	 * Background timer for the slider; cancelled in onDestroy, and its own task cancels itself
	 * once the activity is finishing.
	 */
	Timer swipeTimer;
	
	/** Various debugging vars */
	String TAG = "FrontPage";

	Typeface font = null;
	
	/**
	 * Lets updateScroll scroll once, then blocks it until resetScroller re-arms it.
	 */
	boolean canScroll = true;
	/**
	 * Measured slider height in pixels, filled after the pager's first layout. It stays 0 until
	 * then, so scroll targets leave out the slider.
	 */
	int viewPAgerHeight = 0;
	/**
	 * safeMode is set when reading stored values throws and onCreate returns before building any
	 * views.
	 */
	boolean safeMode = false, init = true;

	/**
	 * Scrolls so the expanding item lands just below the slider: target y = slider height +
	 * HEAD_HEIGHT × item index. For example, a slider of 830 px, HEAD_HEIGHT 326 and index 2 give
	 * 830 + 652 = 1482. Calls with down false never scroll.
	 */
	@Override
	public void updateScroll(View hookView, boolean down, int index) {
		if (mScroller != null && down && canScroll) {
			mScroller.smoothScrollTo(0, viewPAgerHeight + (HEAD_HEIGHT * index));
			canScroll = false;
		}
	}
	/**
	 * Re-arms updateScroll so the next expansion can scroll again.
	 */
	@Override
	public void resetScroller() {
		canScroll = true;
	}

	/**
	 * Starts the service that registers for cloud messages; onCreate calls it only when the push
	 * module is enabled.
	 */
	public void tryCloudId() {
		//*** Register the GCM cloud id ***//
		Intent registerCloudIntent = new Intent(this, RegisterCloudIdIntentService.class);
		startService(registerCloudIntent);
	}


	/**
	 * Sets up the layout, the fetch callback, the splash and the stored credentials. Unless that
	 * setup fails, it defers building the head items to the scroller's first layout, when measured
	 * sizes exist.
	 */
	@SuppressLint("NewApi") @Override 
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The no-title feature has to be requested before setContentView, so this call stays above
	    // the layout inflation.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (CultureApplication.PUSH_MODULE) {
			tryCloudId();
		}
	    
		// Setup for cards at the top
		instance = this;
		// Publish the configured category arrays into the statics read by the counters and by
		// CategoryAdapter.
		placeTypes = CultureApplication.PLACE_CAT_STRINGS;
		placeImages = CultureApplication.PLACE_CAT_IMAGES;
		eventTypes = CultureApplication.EVENT_CAT_STRINGS;
		eventImages = CultureApplication.EVENT_CAT_IMAGES;
		spotCategories = CultureApplication.SPOT_CATEGORIES;
		mContext = this;

		
		// Inflate the view
	    if (CultureApplication.PROFILE_BANNER) {
	    	// The banner layout holds the profile, invitations and info buttons, so setupTopBanner
	    	// must run after this setContentView.
	    	setContentView(R.layout.frontpage_fully_scrollable_with_banner);			
	    	setupTopBanner();
		} else {
			setContentView(R.layout.frontpage_fully_scrollable);
		}
		
	    
		//*** Content fetching reports back through onActivityResult ***//
		getContent = (GetContentView) this.findViewById(R.id.fp_get_content_view);
		// Routes fetch results into onActivityResult with null data. That method never reads data,
		// so the fetch and normal activity results share one handler.
		getContentRunnable = new GetContentView.GetContentRunnable(this) {
			@Override
			public void runTask(int requestCode, int resultCode) {
				FrontPageFullScrollable.this.onActivityResult(requestCode, resultCode, null);
			}
		};

		//*** SETTING UP SPLASH ***//
		final ImageView splashView;
		// When the splash is off, splashView stays null and the fade below is skipped.
		if (CultureApplication.SHOW_SPLASH) {
			splashView = (ImageView) this.findViewById(R.id.fp_splash);
			splashView.setImageResource(R.drawable.splash);
			splashView.setVisibility(View.VISIBLE);
		} else {
			splashView = null;
		}
		try
		{
			// Load the stored credentials; a missing "0" key means this is the first run
			CultureApplication.username = KeyStore.getValue("culture_username", "", mContext);
			CultureApplication.password = KeyStore.getValue("culture_password", "", mContext);
			CultureApplication.sessionKey = KeyStore.getValue("culture_session_key", "", mContext);

			// On a first run the content fetch starts and the splash is not animated away; in
			// either case onCreate goes on to build the page.
			if (KeyStore.getValue("0", "0", mContext).equals("0")) {
				getContent.tryFetch(this, false, FIRST_TIME_INTENT, getContentRunnable);
		    }
			else {
				if (splashView != null) {
					Animation splash = AnimationUtils.loadAnimation(this, R.anim.color_fade);
					splash.setFillAfter(true);
					// The fade starts 1.5 s in, and fillAfter keeps the faded end state instead of
					// restoring the splash.
					splash.setStartOffset(1500);
					splashView.startAnimation(splash);
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while reading stored values falls back to a first-time fetch, marks
			// safeMode and skips all view setup. The page is rebuilt only if that fetch returns OK
			// and restarts the activity.
			getContent.tryFetch(this, false, FIRST_TIME_INTENT, getContentRunnable);
			safeMode = true;
	    	return;
		} 

		inflater = this.getLayoutInflater();
		final ViewGroup headItemContainer = (ViewGroup) findViewById(R.id.fp_items_container);
		// Manager for the images
		ImgManager = new DrawableManager();
		
		// Get the scroller
		mScroller = (ScrollView) findViewById(R.id.fp_items_scroller);
		header = findViewById(R.id.fp_header_container);

		// Build the head items once the scroller has been measured
		ViewTreeObserver vto = mScroller.getViewTreeObserver(); 
		// The head items need mScroller's measured width for HEAD_HEIGHT and the slider size. The
		// listener removes itself, so later layouts never add the items a second time.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@Override
		    public void onGlobalLayout() { 
				setupFrontpageItems(headItemContainer);
				// Recounts after the lists exist; setupInteractions has already counted once
				// before attaching the adapters.
				constructPlaceCounts();
		    	ViewTreeObserver obs = mScroller.getViewTreeObserver(); 
		        obs.removeGlobalOnLayoutListener(this); 
		    } 
		});
		
	}
	
	/**
	 * Builds the head items in display order: first whatever the top-scroller feature adds, then
	 * FIRST custom categories, places, calendar, spot, LAST custom categories and invitations. The
	 * order matters because inflateHeadItem appends each view to the container as it is made.
	 */
	protected void setupFrontpageItems(ViewGroup headItemContainer) {	
		// One head item is about a 3.3th of the scroller width, less 1 px; for a width of 1080,
		// 1080 / 3.3 = 327.27, cast to 327, giving 326.
		HEAD_HEIGHT = (int) ((mScroller.getMeasuredWidth() / 3.3f)) - 1;
		
		float scale = getBaseContext().getResources().getDisplayMetrics().density;
		int height = 206;
		// Converts 206 dp to pixels with rounding: density 2.0 gives 412.5, cast to 412; density
		// 1.5 gives 309.5, cast to 309.
		SUB_HEIGHT = (int) ((height * scale) + 0.5f);
		
		CultureFeature.run(FeatureActions.ACTIVITY_FRONT_PAGE_FULL_SCROLLABLE_SETUP_ITEMS_TOP_SCROLLER, this, headItemContainer); 
		
		// Custom categories are optional; with a null array none of the custom arrays are
		// allocated and every later custom loop is skipped.
		if(CultureApplication.CUSTOM_CATEGORIES != null) {
			int customCategories = CultureApplication.CUSTOM_CATEGORIES.length;
			customCategoryViews = new View[customCategories];
			customCategoryListViews = new HorizontalListView[customCategories];
			customCategoryContainers = new RelativeLayout[customCategories];
			customCategoryStates = new int[customCategories];
			customCategoryDropDowns = new DropDownAnim[customCategories];
			customCategoryDropUps = new DropDownAnim[customCategories];
			customCategoryImages = new ImageView[customCategories];
			//*** Add first in place custom categories ***//
			for (int i = 0; i < customCategories; i++) {
				if (CultureApplication.CUSTOM_CATEGORIES[i].position == CustomCategory.Position.FIRST) {
					customCategoryViews[i] = inflateHeadItem(inflater, headItemContainer, CultureApplication.CUSTOM_CATEGORIES[i]);
					customCategoryStates[i] = STATE_COLLAPSED; //Set initial state
				}
			}
		}
		
		// The three fixed head items always exist, and the later lookups and animations assume
		// these views are non-null.
		places = inflateHeadItem(inflater, headItemContainer, R.drawable.menu_steder, getResources().getColor(R.drawable.green_places_semi_trans), getString(R.string.steder_capital));
		cal = inflateHeadItem(inflater, headItemContainer, R.drawable.menu_kalender, getResources().getColor(R.drawable.event_theme_semi_trans), getString(R.string.kalender_capital));
		spot = inflateHeadItem(inflater, headItemContainer, R.drawable.menu_spot, getResources().getColor(R.drawable.spot_theme_semi_trans), getString(R.string.spot_capital));
		
		//*** Add last in place custom categories ***//
		if(CultureApplication.CUSTOM_CATEGORIES != null) {
			int customCategories = CultureApplication.CUSTOM_CATEGORIES.length;
			for (int i = 0; i < customCategories; i++) {
				if (CultureApplication.CUSTOM_CATEGORIES[i].position == CustomCategory.Position.LAST) {
					customCategoryViews[i] = inflateHeadItem(inflater, headItemContainer, CultureApplication.CUSTOM_CATEGORIES[i]);
					customCategoryStates[i] = STATE_COLLAPSED; //Set initial state
				}
			}
		}
		// Without the banner, invitations get their own head item; with the banner, the
		// profile-display feature receives the same inputs instead.
		if (!CultureApplication.PROFILE_BANNER) {
			invites = inflateHeadItem(inflater, headItemContainer, R.drawable.menu_settings, getResources().getColor(R.drawable.invite_theme_semi_trans), getString(R.string.invitations_capital));
		} else {
			CultureFeature.run(FeatureActions.ACTIVITY_FRONT_PAGE_FULL_SCROLLABLE_SETUP_ITEMS_DISPLAY_PROFILE, this, invites, inflater, headItemContainer, R.drawable.menu_settings, getResources().getColor(R.drawable.invite_theme_semi_trans), getString(R.string.invitations_capital));
		}
		
		// The sub containers are the views that the drop animations resize and that collapseOther
		// animates.
		placesSubContainer = (RelativeLayout) places.findViewById(R.id.fp_head_item_viewgroup);
		calSubContainer = (RelativeLayout) cal.findViewById(R.id.fp_head_item_viewgroup);
		spotSubContainer = (RelativeLayout) spot.findViewById(R.id.fp_head_item_viewgroup);
		
		if (customCategoryViews != null) {
			Log.v("FrontPageDebug", "making custom category containers");
			for (int i = 0; i < customCategoryViews.length; i++) {
				View view = customCategoryViews[i];
				customCategoryContainers[i] = (RelativeLayout) view.findViewById(R.id.fp_head_item_viewgroup);
			}
		}

		placesHorizontalList = (HorizontalListView) places.findViewById(R.id.fp_head_item_container);
		calHorizontalList = (HorizontalListView) cal.findViewById(R.id.fp_head_item_container);
		spotHorizontalList = (HorizontalListView) spot.findViewById(R.id.fp_head_item_container);
		
		if (customCategoryViews != null) {
			Log.v("FrontPageDebug", "making custom category list views");
			for (int i = 0; i < customCategoryViews.length; i++) {
				View view = customCategoryViews[i];
				customCategoryListViews[i] = (HorizontalListView) view.findViewById(R.id.fp_head_item_container);
			}
		}
		setupInteractions();
		setupExpandCollapseLogic();
	}
	
	/**
	 * Builds the promotion slider. It inflates the slider without attaching it, records its
	 * measured height for updateScroll, sizes it from the scroller width, binds
	 * PromotionalPagerAdapter and the page indicator, and starts the timed auto-advance before
	 * appending it to the head container. mScroller must already be measured.
	 */
	public void addTopScroller(final ViewGroup headItemContainer) {
		// Inflate the viewpager from XML
		newsPagerContainer = (ViewGroup) inflater.inflate(R.layout.frontpage_viewpager, headItemContainer, false); 
		
		// Get the actual ViewPager involved with the container
		newsPager = (ViewPager) newsPagerContainer.findViewById(R.id.news_pager);
		// The pager's height is only known after layout; the listener removes itself after the
		// first reading.
		ViewTreeObserver vto = newsPager.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@Override
		    public void onGlobalLayout() { 
		    	viewPAgerHeight = newsPager.getMeasuredHeight();
		    	ViewTreeObserver obs = newsPager.getViewTreeObserver(); 
		        obs.removeGlobalOnLayoutListener(this); 
		    } 
		});
		//*** Size the pager relative to the width of the scroller ***//
		newsPager.getLayoutParams().height = (int) (mScroller.getMeasuredWidth() / 1.3f);
		// Get the page indicator
		final HorizontalPageIndicatorView pageIndicator = (HorizontalPageIndicatorView) newsPagerContainer.findViewById(R.id.news_pager_indicator);
		// Create the adapter
		uAdapter = new PromotionalPagerAdapter(this);
		
		// Set the pager amount to that which is in uAdapter's dataset
		pageIndicator.setPages(uAdapter.getCount());
		// Set the adapter to the pager
		newsPager.setAdapter(uAdapter);
		// Update the page indicator and the detail texts when the page changes
		newsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageSelected(int position) {
				uAdapter.setTextData(newsPagerContainer.findViewById(R.id.eventDetailsContainer), position);
				
				promotedPosition = position;
				pageIndicator.setActivePage(promotedPosition);
			}
		});
		// Advance the slider periodically, wrapping around at the last page
		
		final Handler handler = new Handler();
		// Shows promotedPosition and then advances it. With 5 pages, showing page 4 leaves the
		// value at 5; the next tick resets it to 0 and shows page 0 again.
		final Runnable Update = new Runnable() {
			@Override
		    public void run() {
		    	// Once past the last page, the next tick starts over at page 0.
		    	if  (promotedPosition > uAdapter.getCount() - 1) {
		    		promotedPosition = 0;
		    	}
		        newsPager.setCurrentItem(promotedPosition, true);
		        promotedPosition++;
		    }
		};
		
		swipeTimer = new Timer();
		// First tick after 100 ms, then one every SLIDER_SWITCH_INTERVAL.
		swipeTimer.schedule(new TimerTask() {
		    @Override
		    public void run() {
		    	// TimerTask runs on a background thread; posting through the Handler created here
		    	// runs the page change on the UI thread. A finishing page's slider stops.
		    	if (isFinishing()) cancel(); else handler.post(Update);
		    }
		}, 100, SLIDER_SWITCH_INTERVAL);
		// promotedPosition is static and outlives an activity instance. Values past this adapter's
		// last page start the slider at 0 instead.
		if (promotedPosition > uAdapter.getCount() - 1) {
			promotedPosition = 0;
		}
		// The indicator, details text and pager all start on the same page before the container
		// becomes visible.
		pageIndicator.setActivePage(promotedPosition);
		uAdapter.setTextData(newsPagerContainer.findViewById(R.id.eventDetailsContainer), promotedPosition);
		newsPager.setCurrentItem(promotedPosition);
		headItemContainer.addView(newsPagerContainer);
	}

	/**
	 * Wires the banner's profile, invitations and info buttons. It is called only with the banner
	 * layout, whose ids these lookups depend on.
	 */
	private void setupTopBanner() {
		//*** Pull everything thats needed on the top ***//
        ImageView btnProfile = (ImageView) findViewById(R.id.btn_profile);
        ImageView btnInvites = (ImageView) findViewById(R.id.btn_invites);
        ImageView btnIcon = (ImageView) findViewById(R.id.btn_info);
        //*** Wire up the banner buttons ***//
        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	openSettings("profile");
            }
        });
        btnInvites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	openSettings("invites");
            }
        });
        btnIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent contentIntent = new Intent(mContext, InfoSpectacularActivity.class);
				mContext.startActivity(contentIntent);
            }
        });
	}
	
	/**
	 * Sends logged-out users to the login screen. Logged-in users get the invitations screen,
	 * opened on the requested tab and marked as coming from the top bar.
	 */
	private void openSettings(String tabOpen) {
		Intent i;
		if(!CultureApplication.isLoggedIn()) {
			i = new Intent(this, LoginFacebookActivity.class);
		} else {
			i = new Intent(this, InvitationsActivityNew.class);
			i.putExtra(INTENT_KEY, SOURCE_TOP_BAR);
			i.putExtra("tab_open", tabOpen);
		}
		startActivity(i);
	}
	
	/**
	 * Shows the badge with the number of rows returned for new invites and hides it when there are
	 * none; the cursor is closed in both cases.
	 */
	private void countInvites() {
		TextView InvitesCount = (TextView) findViewById(R.id.badge_invites_count);
		Cursor cursor = EventHelper.getNewInvites(mContext);
		if (cursor.getCount() != 0) {
			InvitesCount.setVisibility(View.VISIBLE);
			InvitesCount.setText(cursor.getCount() + "");
		}
		else {
			InvitesCount.setVisibility(View.GONE);
		}
		cursor.close();
	}

	/**
	 * Starts the drop-up animation on each section marked expanded and marks it collapsed. Expand
	 * handlers call this first, so only one section stays open.
	 */
	private void collapseOther() {
		if (statePlaces == STATE_EXPANDED) {
			placesSubContainer.startAnimation(placesDropUp);
			statePlaces = STATE_COLLAPSED;
		}
		if (stateCal == STATE_EXPANDED) {
			calSubContainer.startAnimation(calDropUp);
			stateCal = STATE_COLLAPSED;
		}
		if (stateSpot == STATE_EXPANDED) {
			spotSubContainer.startAnimation(spotDropUp);
			stateSpot = STATE_COLLAPSED;
		}
		if (stateMunicipality == STATE_EXPANDED) {
			municipalitySubContainer.startAnimation(municipalityDropUp);
			stateMunicipality = STATE_COLLAPSED;
		}
		if (CultureApplication.CUSTOM_CATEGORIES != null ) {
			for (int i = 0; i < CultureApplication.CUSTOM_CATEGORIES.length; i++) {
				if (customCategoryStates[i] == STATE_EXPANDED) {
					customCategoryContainers[i].startAnimation(customCategoryDropUps[i]);
					customCategoryStates[i] = STATE_COLLAPSED;
				}
				
			}
		}
	}

	/**
	 * Creates a down and an up DropDownAnim for each head item and attaches the tap handlers that
	 * toggle them. Each animation's index is the item's order below the slider, and updateScroll
	 * multiplies that index by HEAD_HEIGHT.
	 */
	private void setupExpandCollapseLogic() { 
		//***    CONFIG OF IMAGES     ***//
		// Get the image views within the appropriate viewgroups
		placesImage = (ImageView) places.findViewById(R.id.fp_head_image);
		calImage = (ImageView) cal.findViewById(R.id.fp_head_image);
		spotImage = (ImageView) spot.findViewById(R.id.fp_head_image);
		if (CultureApplication.CUSTOM_CATEGORIES != null) {
			for (int i = 0; i < CultureApplication.CUSTOM_CATEGORIES.length; i++) {
				customCategoryImages[i] = (ImageView) customCategoryViews[i].findViewById(R.id.fp_head_image);
			}
		}
		
		// Indices follow display order: with one FIRST custom category it gets 0, places 1,
		// calendar 2, spot 3, and LAST categories continue from 4.
		int heightIndex = 0;
		if(CultureApplication.CUSTOM_CATEGORIES != null) {

			// constructor: sub, sub height, down, height index, hook listener.
			int customCategories = CultureApplication.CUSTOM_CATEGORIES.length;
			// The arrays are normally allocated in setupFrontpageItems already; these checks only
			// allocate them if that did not happen.
			if (customCategoryDropDowns == null) 
				customCategoryDropDowns = new DropDownAnim[customCategories];
			if (customCategoryDropUps == null) 
				customCategoryDropUps = new DropDownAnim[customCategories];
			for (int i = 0; i < CultureApplication.CUSTOM_CATEGORIES.length; i++) {
				// Categories without a container get no animations here.
				if (customCategoryContainers[i] != null) { 
					if (CultureApplication.CUSTOM_CATEGORIES[i].position == CustomCategory.Position.FIRST) {
						customCategoryDropDowns[i] = new DropDownAnim(customCategoryContainers[i], SUB_HEIGHT, true, heightIndex, this);
						customCategoryDropDowns[i].setDuration(DROP_SPEED);
						customCategoryDropUps[i] = new DropDownAnim(customCategoryContainers[i], SUB_HEIGHT, false, heightIndex, this);
						customCategoryDropUps[i].setDuration(DROP_SPEED);
						heightIndex++;
					}
				}
			}
		}
		//***   CREATION OF DROPDOWNS  ***//
		// constructor: sub, sub height, down, height index, hook listener.
		placesDropDown = new DropDownAnim(placesSubContainer, SUB_HEIGHT, true, heightIndex, this);
		placesDropDown.setDuration(DROP_SPEED);
		placesDropUp = new DropDownAnim(placesSubContainer, SUB_HEIGHT, false, heightIndex, this);
		placesDropUp.setDuration(DROP_SPEED);
		heightIndex++;
		calDropDown = new DropDownAnim(calSubContainer, SUB_HEIGHT, true, heightIndex, this);
		calDropDown.setDuration(DROP_SPEED);
		calDropUp = new DropDownAnim(calSubContainer, SUB_HEIGHT, false, heightIndex, this);
		calDropUp.setDuration(DROP_SPEED);
		heightIndex++;
		spotDropDown = new DropDownAnim(spotSubContainer, SUB_HEIGHT, true, heightIndex, this);
		spotDropDown.setDuration(DROP_SPEED);
		spotDropUp = new DropDownAnim(spotSubContainer, SUB_HEIGHT, false, heightIndex, this);
		spotDropUp.setDuration(DROP_SPEED);
		heightIndex++;
		if(CultureApplication.CUSTOM_CATEGORIES != null) {

			int customCategories = CultureApplication.CUSTOM_CATEGORIES.length;
			for (int i = 0; i < CultureApplication.CUSTOM_CATEGORIES.length; i++) {
				if (customCategoryContainers[i] != null) { 
					if (CultureApplication.CUSTOM_CATEGORIES[i].position == CustomCategory.Position.LAST) {
						customCategoryDropDowns[i] = new DropDownAnim(customCategoryContainers[i], SUB_HEIGHT, true, heightIndex, this);
						customCategoryDropDowns[i].setDuration(DROP_SPEED);
						customCategoryDropUps[i] = new DropDownAnim(customCategoryContainers[i], SUB_HEIGHT, false, heightIndex, this);
						customCategoryDropUps[i].setDuration(DROP_SPEED);
						heightIndex++;
					}
				}
			}
		}
		
		//*** Expand/collapse handlers for each head item ***//
		placesImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Expanding collapses any other open section first, then runs the drop-down and
				// makes the container visible; collapsing only starts the drop-up.
				if(statePlaces == STATE_COLLAPSED) {
					collapseOther();
					statePlaces = STATE_EXPANDED;
					placesSubContainer.startAnimation(placesDropDown);
					placesSubContainer.setVisibility(View.VISIBLE);
				}
				else {
					statePlaces = STATE_COLLAPSED;
					placesSubContainer.startAnimation(placesDropUp); // instead of setVisibility...
				}
			}
		});
		
		calImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(stateCal == STATE_COLLAPSED) {
					collapseOther();
					stateCal = STATE_EXPANDED;
					calSubContainer.startAnimation(calDropDown);
					calSubContainer.setVisibility(View.VISIBLE);
				}
				else {
					stateCal = STATE_COLLAPSED;
					calSubContainer.startAnimation(calDropUp); // instead of setVisibility...
				}
			}
		});
		
		spotImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With spot categories disabled, the spot image opens the spot screen directly
				// with POS_NONE instead of expanding.
				if (CultureApplication.SPOT_NO_CATEGORIES) {
					Intent spotIntent = new Intent(mContext, SpotActivity.class);
					spotIntent.putExtra("spotCatPos", SpotCategory.POS_NONE);
					mContext.startActivity(spotIntent);
				}
				else {
					if(stateSpot == STATE_COLLAPSED) {
						collapseOther();
						stateSpot = STATE_EXPANDED;
						spotSubContainer.startAnimation(spotDropDown);
						spotSubContainer.setVisibility(View.VISIBLE);
					}
					else {
						stateSpot = STATE_COLLAPSED;
						spotSubContainer.startAnimation(spotDropUp); // instead of setVisibility...
					}
				}
				
			}
		});
		
		if(CultureApplication.CUSTOM_CATEGORIES != null && customCategoryImages != null) {
			for (int i = 0; i < customCategoryImages.length; i++) {
				final int index = i;
				customCategoryImages[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A category's own click listener takes precedence; only categories
						// without one toggle their section like the fixed items.
						if (CultureApplication.CUSTOM_CATEGORIES[index].getClickListener() != null) {
							CultureApplication.CUSTOM_CATEGORIES[index].getClickListener().onClick(v);
						} else if (customCategoryStates[index] == STATE_COLLAPSED) {
							collapseOther();
							customCategoryStates[index] = STATE_EXPANDED;
							customCategoryContainers[index].startAnimation(customCategoryDropDowns[index]);
							customCategoryContainers[index].setVisibility(View.VISIBLE);
						}
						else {
							customCategoryStates[index] = STATE_COLLAPSED;
							customCategoryContainers[index].startAnimation(customCategoryDropUps[index]); // instead of setVisibility...
						}
					}
				});
			}
		}
	}
	
	/**
	 * Attaches the invitations touch handler and the info button, computes all counts, then gives
	 * each horizontal list its CategoryAdapter and item-click routing.
	 */
	private void setupInteractions() { 
		
		
		// The invitations head item exists without the banner, or when the feature forces the
		// profile display.
		if (!CultureApplication.PROFILE_BANNER || CultureFeature.existsAndEnabled("front_page_force_profile_display")) {
			invitesImage = (ImageView) invites.findViewById(R.id.fp_head_image);
			invitesImage.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_UP) {
						invitesImage.setColorFilter(null);
						Intent i;
						if(!CultureApplication.isLoggedIn()) {
							i = new Intent(FrontPageFullScrollable.this,LoginFacebookActivity.class);
						}
						else {
							i = new Intent(FrontPageFullScrollable.this,InvitationsActivityNew.class);
							i.putExtra(INTENT_KEY, SOURCE_SCROLL_VIEW);
							i.putExtra("tab_open", "profile");
						}
						mContext.startActivity(i);
					}
					else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
						invitesImage.setColorFilter(null);
					}
					else if(event.getAction() == MotionEvent.ACTION_DOWN) {
						// A translucent white filter marks the press; ACTION_UP and ACTION_CANCEL
						// clear it.
						invitesImage.setColorFilter(Color.parseColor("#50FFFFFF"));
					}
					// Returning true consumes ACTION_DOWN, which is what makes the later ACTION_UP
					// arrive at this listener.
					return true;
				}
			});
		}

		ImageView infoBtn = (ImageView) findViewById(R.id.fp_info_button); 
		// The info button may be absent from the layout; with the banner it is hidden, since the
		// banner has its own info button.
		if(infoBtn != null) {
			if (CultureApplication.PROFILE_BANNER) {
				infoBtn.setVisibility(View.GONE);
			} else {
				infoBtn.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		    			Intent contentIntent = new Intent(mContext, InfoSpectacularActivity.class);
		    			mContext.startActivity(contentIntent);
		            }
		        });
			}
		}
		//**** Adapter constructor: Context, type (PLACES, EVENTS, SPOTS) ****//
		constructPlaceCounts();
		// The counts come before the adapters because every cell reads placesCounts,
		// eventCountsTotal or spotCounts by position.
		final CategoryAdapter catAdapter1 = new CategoryAdapter(mContext, CategoryAdapter.PLACES);
		placesHorizontalList.setAdapter(catAdapter1);
		placesHorizontalList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				
				// Position 0 opens places without a filter; any other position looks up the
				// category whose tag contains that type's string and passes its id, or -1 when no
				// tag matches.
				if (pos == 0) {
					Intent placesIntent = new Intent(mContext, PlacesActivity.class);
					mContext.startActivity(placesIntent);
				}
				else {
					String type = getString(FrontPageFullScrollable.placeTypes[pos]);
					Log.i("", "type: " + type);
					Cursor placeCats = getContentResolver().query(new PlaceCategories().getContentUri(), null, "tag like '%" + type + "%'", null, null);
					long filterCat = -1;
					if (placeCats.moveToFirst())	
						filterCat = placeCats.getLong(placeCats.getColumnIndex("cat_id"));
					placeCats.close();
					
					Intent placesIntent = new Intent(mContext, PlacesActivity.class);
					placesIntent.putExtra("filterCat", filterCat);
					mContext.startActivity(placesIntent);
				}
			}
		});
		final CategoryAdapter catAdapter2 = new CategoryAdapter(mContext, CategoryAdapter.EVENTS);
		calHorizontalList.setAdapter(catAdapter2);
		calHorizontalList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent eventsIntent = new Intent(mContext, EventsActivity.class);
				// Positions below eventTypes.length are event categories; later positions are age
				// groups.
				if(pos == 0) {
					//*** First item in the calendar horizontal scroller shows all events
					eventsIntent.putExtra("filterCat", -1);
				}

				else {
					if (pos < eventTypes.length) {
						String type = getString(eventTypes[pos]);
						
						// A category with an injected action passes that action as a true boolean
						// extra instead of a category filter.
						String injectedAction = CultureApplication.injectedCategoryActions.get(eventTypes[pos]);
						if (injectedAction != null) {
							eventsIntent.putExtra(injectedAction, true);
							if (injectedAction.equals("specialFavrskovLink")) {
								final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://catalogue.example/library-programme/"));
								// The external-link notice is shown until the user picks the
								// do-not-show-again button, which stores HELP_EXTERNAL_LINK; both
								// buttons open the browser.
								if (KeyStore.getValue("HELP_EXTERNAL_LINK", null, FrontPageFullScrollable.this.mContext) == null) {
									AlertDialog.Builder dialog =  new AlertDialog.Builder(FrontPageFullScrollable.this.mContext);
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
											KeyStore.putValue("HELP_EXTERNAL_LINK", "1", FrontPageFullScrollable.this.mContext);
											startActivity(browserIntent);
										}
									});
									dialog.show();
								} else {
									startActivity(browserIntent);
								}
								// The special link has opened the browser or the dialog, so the
								// events screen is not started.
								return;
						    }
						}
						else if (type.equals("Børn")) {
						    // "Børn" is passed as a type string, not as a category id.
						    eventsIntent.putExtra("typeString", "Børn");
						    eventsIntent.putExtra("catType", "Børn");
						} 
						else {
							// Other categories are matched by title among top-level categories
							// (parent -1); without a match, filterCat stays -1.
							Cursor eventCats = getContentResolver().query(new EventCategories().getContentUri(), null, "parent = -1 AND title like '" + type + "'", null, null);
				            long filterCat = -1;
							if (eventCats.moveToFirst())
								filterCat = eventCats.getLong(eventCats.getColumnIndex("cat_id"));
							eventCats.close();
							eventsIntent.putExtra("filterCat", filterCat);
						}
					} else {
						// Age groups start after the event types: with 6 event types, position 7
						// opens AGE_STRINGS[1]. "Senior" is passed as "Ældre" to match how ages
						// are stored in event_type.
						String ageString = getString(CultureApplication.AGE_STRINGS[pos - eventTypes.length]);
						if (ageString.equals("Senior"))
							ageString = "Ældre";
						eventsIntent.putExtra("typeString", ageString);
					}
				
				}
				mContext.startActivity(eventsIntent);
			}
		});
		
		final CategoryAdapter catAdapter3 = new CategoryAdapter(mContext, CategoryAdapter.SPOTS);
		spotHorizontalList.setAdapter(catAdapter3);
		spotHorizontalList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent spotIntent = new Intent(mContext, SpotActivity.class);
				// The spot screen receives the cell position, which matches the index into
				// spotCategories.
				spotIntent.putExtra("spotCatPos", pos);
				mContext.startActivity(spotIntent);
			}
		});
		if(CultureApplication.CUSTOM_CATEGORIES != null) {
			Log.v("FrontPageDebug", "making custom category adapter");
			for(int i = 0; i < CultureApplication.CUSTOM_CATEGORIES.length; i++) {
				final int catIndex = i;
				// Custom lists show their category's sections, and each click goes to the section
				// at the clicked position.
				customCategoryListViews[i].setAdapter(new CategoryAdapter(mContext, CultureApplication.CUSTOM_CATEGORIES[i]));
				customCategoryListViews[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						CustomCategory cat = CultureApplication.CUSTOM_CATEGORIES[catIndex];
						CustomCategory.CustomCategorySection catSection = cat.getSections()[position];
						// A section's own listener runs before the category's item listener,
						// unless the section asks for it after; the item listener runs only if the
						// section enables it.
						if (catSection.getCustomSectionListener() != null && !catSection.isCallCustomListenerAfterDefault()) 
							catSection.getCustomSectionListener().onClick(view);
						if (catSection.isUseItemClickListener())
							cat.getItemClickListener().onItemClick(parent, view, position, id);
						if (catSection.getCustomSectionListener() != null && catSection.isCallCustomListenerAfterDefault()) 
							catSection.getCustomSectionListener().onClick(view);
					}
				});
			}
		}
	}
	
	//* Handle onActivityResult *///
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful first fetch or refetch restarts the page: CLEAR_TOP plus finish replaces
		// this instance with a fresh one that builds from the new data.
		if ((requestCode == FIRST_TIME_INTENT || requestCode == GET_EVERYTHING_AGAIN_INTENT) && resultCode == Activity.RESULT_OK) {
			// With a stored username, the auto-login help message is offered first.
			if (!CultureApplication.username.equals(""))
				PopupManager.helpMessage("HELP_AUTOLOGIN", this, false);
			
			Intent myIntent = new Intent(mContext.getApplicationContext(), FrontPageFullScrollable.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(myIntent);
		    finish();
		}
		// A cancelled first fetch offers to retry, which restarts the page, or to exit, which
		// finishes it.
		if(requestCode == FIRST_TIME_INTENT && resultCode == Activity.RESULT_CANCELED) {
			new AlertDialog.Builder(mContext)
			.setTitle(getResources().getString(R.string.no_internet_description) + "\r\n")
			.setPositiveButton(R.string.no_internet_try_again, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent myIntent = new Intent(mContext.getApplicationContext(), FrontPageFullScrollable.class);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    startActivity(myIntent);
				    finish();
				    dialog.cancel();
				}
			})
			.setNegativeButton(R.string.no_internet_exit, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					FrontPageFullScrollable.this.finish();
					dialog.cancel();
				}
			})
			.show();
		}
		if(requestCode == LOGIN_INTENT && resultCode == Activity.RESULT_OK) {
			// After login, a forced refetch runs with GET_EVERYTHING_AGAIN_INTENT; its OK result
			// restarts the page through the first branch.
			getContent.tryFetch(this, true, GET_EVERYTHING_AGAIN_INTENT, getContentRunnable);
		}
		if (requestCode == REQUIRES_LOGIN_INTENT && resultCode == Activity.RESULT_OK) {
			Intent i = null;
			// loginPurpose decides what opens after login: the invites tab, the favorites tab, or
			// the user's own spots.
			switch (loginPurpose) {
				case LOGIN_PURPOSE_KALENDAR:
					i = new Intent(FrontPageFullScrollable.instance, InvitationsActivityNew.class);
					i.putExtra("tab_open", "invites");
					break;
				case LOGIN_PURPOSE_STEDER:
					i = new Intent(FrontPageFullScrollable.instance, InvitationsActivityNew.class);
					i.putExtra("tab_open", "favorites");
					break;
				case LOGIN_PURPOSE_SPOTS:
					i = new Intent(FrontPageFullScrollable.instance, SpotActivity.class);
					i.putExtra("spotCatPos", SpotCategory.POS_MINE);
					break;
			
			}
			// Nothing to open when the login had no follow-up purpose
			if (i != null) {
				instance.startActivity(i);
			}
		}
	}
	//*****************************//
	
	@Override
	public void onResume() {
		super.onResume();
		// Only the banner layout has the invites badge, so it is refreshed on every resume only in
		// that mode.
		if (CultureApplication.PROFILE_BANNER) {
			countInvites();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Resetting the shared position here and in onStop makes the slider start from the first
		// page again.
		promotedPosition = 0;
	}
	@Override
	public void onStop() {
		super.onStop();
		promotedPosition = 0;
	}
	@Override
	protected void onDestroy() {
		// The timer is cancelled before super.onDestroy so no further ticks are posted for this
		// instance.
		if (swipeTimer != null) {
			swipeTimer.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Fills placesCounts, eventCountsTotal and, through countSpots, spotCounts in the same index
	 * order the adapters use, with one content-provider query per category.
	 */
	private void constructPlaceCounts() {
		placesCounts = new int[placeTypes.length];
		Cursor places, placeCats;
		int filterCat;
		String notDeletedSort = "place_time_modified != '-1'";
		for (int i = 0; i < placeTypes.length; i++) {
			// Finds the place category whose tag contains the type's string; filterCat stays -1
			// when none matches.
			placeCats = getContentResolver().query(new PlaceCategories().getContentUri(), null, "tag like '%" + getString(placeTypes[i]) + "%'", null, null);
			filterCat = -1;
			if (placeCats.moveToFirst())	
				filterCat = placeCats.getInt(placeCats.getColumnIndex("cat_id"));
			placeCats.close();
			// Index 0 counts all places whose place_time_modified is not '-1'; other indices count
			// places with the matched category id.
			if (i != 0) {
				places = getContentResolver().query(new Places().getContentUri(), new String[]{"_id", "place_cat_id"}, "place_cat_id = ?", new String[]{"" + filterCat}, null);
			}
			else 
				places = getContentResolver().query(new Places().getContentUri(), new String[]{"_id", "place_cat_id"}, notDeletedSort, null, null);
			placesCounts[i] = places.getCount();
			places.close();
		}
		eventCountsTotal = new int[eventTypes.length + CultureApplication.AGE_STRINGS.length];
		Cursor events;

		// now becomes local midnight of today, so "upcoming" counts include every event that
		// starts today.
		Time now = new Time();
		now.setToNow();
		int day = Time.getJulianDay(System.currentTimeMillis(), now.gmtoff);
		now.setJulianDay(day);
		Time aWeekFromNow = new Time();
		aWeekFromNow.setJulianDay(day + 7);
		
		for (int i = 0; i < eventTypes.length; i++) {
			String injectedAction = CultureApplication.injectedCategoryActions.get(eventTypes[i]);
			if (injectedAction != null) {
				// The freeOnly action counts upcoming events with price 0 and skips the category
				// lookup.
				if (injectedAction.equals("freeOnly")) {
					events = getContentResolver().query(new Events().getContentUri(), new String[]{ "_id", "event_cat_id", "event_time_start", "event_time_end" }, "(event_time_start >= " + now.toMillis(false) + ") AND event_price = 0", null,null);
					eventCountsTotal[i] = events.getCount();
					events.close();
					continue;
				}
			}

			// "Børn" is counted by event_type rather than by category.
			if (getString(eventTypes[i]).equals("Børn")) {			
				events = mContext.getContentResolver().query(new Events().getContentUri(), new String[]{ "_id", "event_cat_id", "event_time_start", "event_time_end" }, "(event_time_start >= " + now.toMillis(false) + ") AND event_type like 'Børn' " , null, null);
				eventCountsTotal[i] = events.getCount();
				events.close();
			}
			else {
				// Looks up the top-level category by title, then collects category ids: with the
				// source flag set, only that category's own id; otherwise the ids of its children.
				Cursor eventCats = getContentResolver().query(new EventCategories().getContentUri(), null, "parent = -1 AND title like '" + getString(eventTypes[i]) + "'", null, null);
	            int topCat = -1;
				int subCats[] = {};
				if (eventCats.moveToFirst()) {
					Cursor subCatsCursor;
					if (CultureApplication.NOT_FROM_KULTUNAUT) {
						subCatsCursor = getContentResolver().query(new EventCategories().getContentUri(), null, "cat_id = ?", new String[]{"" + eventCats.getLong(eventCats.getColumnIndex("cat_id"))}, null);
					}
					else {
						subCatsCursor = getContentResolver().query(new EventCategories().getContentUri(), null, "parent = ?", new String[]{"" + eventCats.getLong(eventCats.getColumnIndex("cat_id"))}, null);
					}
					if (subCatsCursor.moveToFirst()) {
						subCats = new int[subCatsCursor.getCount()];
						int index = 0;
						do {
							subCats[index] = subCatsCursor.getInt(subCatsCursor.getColumnIndex("cat_id"));
							index++;
						} while (subCatsCursor.moveToNext());
					}
					subCatsCursor.close();
				}
				Log.i("EVENTCAT", "filter: " + topCat);
				eventCats.close();
				// Turns the id array into an SQL IN list: [3, 7] becomes "[3, 7]" and then "(3,
				// 7)".
				String inClause =  Arrays.toString(subCats);
				inClause = inClause.replace("[", "(");
				inClause = inClause.replace("]", ")");
				if (CultureApplication.NOT_FROM_KULTUNAUT) {
					// Index 0 counts every upcoming event; other indices count upcoming events in
					// the collected categories. With the flag, these come from the expanded
					// place-events table.
					if (i != 0) // the first entry counts all events, the others filter by category
						events = getContentResolver().query(new PlaceEventsExpanded().getContentUri(), new String[]{ "_id", "cat_id", "event_time_start", "event_time_end" }, "(event_time_start >= " + now.toMillis(false) + ") AND cat_id in " + inClause, null, null);
					else
						events = getContentResolver().query(new Events().getContentUri(), new String[]{ "_id", "event_cat_id", "event_time_start", "event_time_end" }, "(event_time_start >= " + now.toMillis(false) + ")", null, null);
				}
				else {
					if (i != 0) // the first entry counts all events, the others filter by category
						events = getContentResolver().query(new Events().getContentUri(), new String[]{ "_id", "event_cat_id", "event_time_start", "event_time_end" }, "(event_time_start >= " + now.toMillis(false) + ") AND event_cat_id in " + inClause, null, null);
					else
						events = getContentResolver().query(new Events().getContentUri(), new String[]{ "_id", "event_cat_id", "event_time_start", "event_time_end" }, "(event_time_start >= " + now.toMillis(false) + ")", null, null);
				}
				eventCountsTotal[i] =  events.getCount();
				if (events.moveToFirst()) {
					Log.i("TIME", "day: " + day + " now: " + now.toMillis(false) + " start: " + events.getLong(2) + " end: " + events.getLong(3));
				}
				events.close();
				
			}
		}
		
		// Age counts match event_type by substring and are stored after the event categories, at
		// eventTypes.length + i.
		for (int i = 0; i < CultureApplication.AGE_STRINGS.length; i++) {
			String ageString = getString(CultureApplication.AGE_STRINGS[i]);
			if (ageString.equals("Senior"))
				ageString = "Ældre";
			Cursor ageEventsTotal = getContentResolver().query(new Events().getContentUri(), new String[]{ "_id", "event_cat_id", "event_time_start", "event_time_end", "event_type" }, "(event_time_start >= " + now.toMillis(false) + ") AND event_type like '%" + ageString + "%' ", null, null);
			eventCountsTotal[eventTypes.length + i] = ageEventsTotal.getCount();
			ageEventsTotal.close();
		}
		countSpots();
	}
	
	/**
	 * Counts spot images per spot category into spotCounts, indexed like spotCategories.
	 */
	private void countSpots() {
		spotCounts = new int[spotCategories.length];
		Cursor spotCursor;
		for (int i = 0; i < spotCategories.length; i++) {
			SpotCategory spotCat = spotCategories[i];
			// An id of -1 without onlyMe means all spot images.
			if (spotCat.id == -1 && !spotCat.onlyMe) {
				spotCursor = getContentResolver().query(new SpotImages().getContentUri(), new String[]{ "spot_image_url" }, null, null, null);	
				spotCounts[i] = spotCursor.getCount();
				spotCursor.close();
			}
			else if (spotCat.onlyMe) {
				// onlyMe counts the stored user's images; with no stored user id, or an id of
				// "-1", the count is 0.
				if (!KeyStore.getValue("culture_user_id", "", this).equals("") && !KeyStore.getValue("culture_user_id", "", this).equals("-1")) {
					Cursor mySpotCursor = getContentResolver().query(new SpotImages().getContentUri(), new String[]{ "spot_user_id_for_image", "spot_image_url" }, "spot_user_id_for_image = ?", new String[]{ KeyStore.getValue("culture_user_id", "", this) }, null);
					spotCounts[i] = mySpotCursor.getCount();
					mySpotCursor.close();
				}
				else {
					spotCounts[i] = 0;
				}
			}
			else {
				// Any other category counts images whose spot_image_category equals its id.
				Cursor mySpotCursor = getContentResolver().query(new SpotImages().getContentUri(), new String[]{ "spot_image_category" }, "spot_image_category = ?", new String[]{ "" + spotCat.id }, null);
				spotCounts[i] = mySpotCursor.getCount();
				mySpotCursor.close();
			}
		
		}
	}
	
	/**
	 * Inflates a head item without attaching it, fills in its image, title and title background,
	 * and then appends it to root. The call order therefore sets the display order.
	 */
	public View inflateHeadItem(LayoutInflater inflater, ViewGroup root, int bgResource, int textColor, String text) {
		 View headItem = inflater.inflate(R.layout.fp_head_horizontal_listview, root, false);
		 ImageView itemImage = (ImageView) headItem.findViewById(R.id.fp_head_image);
		 itemImage.setImageResource(bgResource);
		 TextView itemText = (TextView) headItem.findViewById(R.id.fp_head_text);
		 itemText.setText(text);
		 itemText.setBackgroundColor(textColor);
		 root.addView(headItem);
		 return headItem;
	 }
	
	/**
	 * Custom-category variant. setupExpandCollapseLogic later sets a new listener on this same
	 * image, and that listener calls this one when it exists.
	 */
	private View inflateHeadItem(LayoutInflater inflater, ViewGroup root, CustomCategory category) {
		 View headItem = inflater.inflate(R.layout.fp_head_horizontal_listview, root, false);
		 ImageView itemImage = (ImageView) headItem.findViewById(R.id.fp_head_image);
		 itemImage.setImageResource(category.getDrawableId());
		 itemImage.setOnClickListener(category.getClickListener());
		 TextView itemText = (TextView) headItem.findViewById(R.id.fp_head_text);
		 itemText.setText(mContext.getResources().getString(category.getTitleId()));
		 itemText.setBackgroundColor(getResources().getColor(category.getColorId()));
		 root.addView(headItem);
		 return headItem;
	 }

	 class CatItem {
	    Drawable img;
	    String tag;
	    CatItem(Drawable image, String aTag) {
	      img = image;
	      tag = aTag;
	    }
	  }
	  
	  /**
	   * Supplies the category cells of one horizontal list. The type selects which static arrays
	   * give the title, image and count at each position.
	   */
	  class CategoryAdapter extends BaseAdapter {
		  static final int PLACES = 1;
		  static final int EVENTS = 2;
		  static final int SPOTS = 3;
		  static final int CUSTOM = 4;
		  
		  int ImgIndex;
		  Cursor catCursor;
		  CatItem[] items;
		  int tagIndex;
	      int type;
	      Context mContext;
	      LayoutInflater inflater;
	      int themeColor;
	      CustomCategory category;
	      /**
	       * Only PLACES, EVENTS and SPOTS set a theme colour here; any other type leaves
	       * themeColor at 0.
	       */
	      CategoryAdapter(Context context, int aType) {
	    	 this.type = aType;
	         mContext = context;
	         switch (aType) {
	         case PLACES : 
	        	 themeColor = mContext.getResources().getColor(R.drawable.green_places_semi_trans);
	         	break;
	         case EVENTS :
	        	 themeColor = mContext.getResources().getColor(R.drawable.event_theme_semi_trans);
	        	 break;
	         case SPOTS :
	        	 themeColor = mContext.getResources().getColor(R.drawable.spot_theme_semi_trans);
	        	 break;
	         };
	         // Uses the enclosing activity's inflater for the cells.
	         inflater = getLayoutInflater();
	      }

	      CategoryAdapter (Context context, CustomCategory category) {
	    	  this.type = CUSTOM;
	    	  this.category = category;
	    	  this.mContext = context;
	    	  this.themeColor = mContext.getResources().getColor(category.getColorId());
	    	  inflater = getLayoutInflater();
	      }

	      // Builds a category cell, reusing convertView through its ViewHolder
	      @Override
	      public View getView(int position, View convertView, ViewGroup parent) {
	    	  ViewHolder holder;
	    	  // New cells are inflated once, with their alpha levels and title background set at
	    	  // creation. Recycled cells reuse the ViewHolder stored in their tag and only get new
	    	  // content.
	    	  if (convertView == null) {
	    		convertView = inflater.inflate(R.layout.fp_category_item, parent, false);
	    		holder = new ViewHolder();
	    		holder.icon = (ImageView) convertView.findViewById(R.id.fp_cat_image);
	    		holder.count = (AlphaTextView) convertView.findViewById(R.id.fp_cat_count);
	    		holder.count.onSetAlpha(170);
	    		holder.lowerCount = (AlphaTextView) convertView.findViewById(R.id.fp_cat_lower_count);
	    		holder.lowerCount.onSetAlpha(80);
	    		holder.upperCount = (AlphaTextView) convertView.findViewById(R.id.fp_cat_upper_count);
	    		holder.upperCount.onSetAlpha(80);
	    		holder.tag = (TextView) convertView.findViewById(R.id.fp_cat_text);
	    		holder.tag.setBackgroundColor(themeColor);
	    		convertView.setTag(holder);
	    	}
	    	else {
	    		holder = (ViewHolder) convertView.getTag();
	    	}
	        // Each case binds title, image and count from the same position in its arrays. The
	        // image is loaded with Picasso, fitted and center-cropped.
	        switch (type) {
	        	case PLACES: 
	        		holder.tag.setText(FrontPageFullScrollable.placeTypes[position]);
	        		Picasso.with(mContext).load(FrontPageFullScrollable.placeImages[position]).fit().centerCrop().into(holder.icon);
	        		holder.count.setText(FrontPageFullScrollable.placesCounts[position] + "");
	        	break;
	        	case EVENTS:
	        		// Event categories come first, followed by the age groups
	        		if (position < FrontPageFullScrollable.eventTypes.length) {
		        		holder.tag.setText(FrontPageFullScrollable.eventTypes[position]);
		        		Picasso.with(mContext).load(FrontPageFullScrollable.eventImages[position]).fit().centerCrop().into(holder.icon);
		        		String injectedAction = CultureApplication.injectedCategoryActions.get(FrontPageFullScrollable.eventTypes[position]);
		        		if (injectedAction == "specialFavrskovLink") {
			        		holder.count.setText("");
		        		}
		        		else {
			        		holder.count.setText(FrontPageFullScrollable.eventCountsTotal[position] + "");
		        		}
	        		} else {
	        			holder.tag.setText(CultureApplication.AGE_STRINGS[position - FrontPageFullScrollable.eventTypes.length]);
	        			Picasso.with(mContext).load( CultureApplication.AGE_IMAGES[ position - FrontPageFullScrollable.eventTypes.length ] ).fit().centerCrop().into(holder.icon);
	        			holder.count.setText(FrontPageFullScrollable.eventCountsTotal[position] + "");
	        		}
        		break;
	        	// Custom cells show only the section's title and image.
	        	case CUSTOM:
	        		int titleId 	= category.getSections()[position].getTitleId();
	        		int drawableId 	= category.getSections()[position].getDrawableId();
	        		String title = mContext.getResources().getString(titleId); 
	        		Picasso.with(mContext).load(drawableId).fit().centerCrop().into(holder.icon);
	        		holder.tag.setText(title);
        		break;
	        	case SPOTS: 
	        		holder.tag.setText(spotCategories[position].stringRes);
	        		Picasso.with(mContext).load(spotCategories[position].imgRes).fit().centerCrop().into(holder.icon);
	        		holder.count.setText(spotCounts[position] + "");
        		break;
	         };
	         return convertView;
	      }
	      
	      @Override
	      public int getCount() {
	    	  // EVENTS counts the event categories plus the age groups, matching
	    	  // eventCountsTotal's layout.
	    	  switch (type) { 
	    	  case PLACES: 
	    		  return FrontPageFullScrollable.placeTypes.length;
	    	  case EVENTS:
	    		  return FrontPageFullScrollable.eventTypes.length + CultureApplication.AGE_STRINGS.length;
	    	  case SPOTS:
    		  	  return FrontPageFullScrollable.spotCategories.length;
	    	  case CUSTOM:
	    		  return category.getSections().length;
	    	  }

	    	  return 0;
	      }
	      
	      /**
	       * The click handlers work from positions, so no item object is returned.
	       */
	      @Override
	      public Object getItem(int position) {
	         return null;
	      }
	      
	      @Override
	      public long getItemId(int position) {
	         return position;
	      }
	}

	/**
	 * Caches a cell's child views so recycled cells skip the findViewById lookups.
	 */
	static class ViewHolder {
		AlphaTextView count, lowerCount, upperCount;
		ImageView icon;
		TextView tag;
	}

}
