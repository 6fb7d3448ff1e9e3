/*
 * Drives the app's front page. On first run, or if reading the stored credentials throws, it asks
 * GetContentView to fetch all content; results come back through onActivityResult, which restarts
 * the activity once a fetch succeeds. After the first layout pass it inflates four head items
 * (places, calendar, spots, invitations), sizes them from the measured scroller height, and fills
 * three horizontal category strips from static type arrays and from counts that
 * constructPlaceCounts queries through the content resolver. Tapping a head image expands its
 * strip and collapses any other strip; tapping a category starts the matching list activity with
 * filter extras. A background task can also post an "all" request and parse every returned section
 * into the content provider.
 */
package selrolor.kultur.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import selrolor.kultur.datamanagers.ContentManager;
import selrolor.kultur.datamanagers.DrawableManager;
import selrolor.kultur.datamanagers.GetContentView;
import selrolor.kultur.datamanagers.JSONTask;
import selrolor.kultur.datamanagers.PopupManager;
import selrolor.kultur.datamanagers.SyncManager;
import selrolor.kultur.datatables.EventCategories;
import selrolor.kultur.datatables.Events;
import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.datatables.PlaceCategories;
import selrolor.kultur.datatables.Places;
import selrolor.kultur.datatables.SpotImages;
import selrolor.kultur.events.EventHelper;
import selrolor.kultur.events.EventsActivity;
import selrolor.kultur.frontpage_promotion.SpecialScrollView;
import selrolor.kultur.invitations.InvitationsActivity;
import selrolor.kultur.invitations.InvitationsActivityNew;
import selrolor.kultur.places.PlacesActivity;
import selrolor.kultur.spots.SpotActivity;
import selrolor.kultur.spots.SpotCategory;
import selrolor.kultur.ui.AlphaTextView;
import selrolor.kultur.ui.DropDownAnim;
import selrolor.kultur.ui.ExpandCollapseAnimation;
import selrolor.kultur.ui.HorizontalListView;
import selrolor.kultur.visitgentofte.R;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Passes itself as the hook listener to every DropDownAnim it builds, and tags each animation pair
 * with a strip index: 0 for places, 1 for calendar and 2 for spots.
 */
@SuppressLint("ParserError")
public class FrontPageNewActivity extends CultureActivity implements
		DropDownAnim.AnimationHookListener {
	/**
	 * Request code for the initial content fetch. A RESULT_OK restarts the front page, and a
	 * RESULT_CANCELED finishes it.
	 */
	static final int FIRST_TIME_INTENT = 1194;
	/**
	 * Request code for a forced re-fetch after login; onActivityResult treats its success exactly
	 * like a successful first fetch.
	 */
	public static final int GET_EVERYTHING_AGAIN_INTENT = 42132;
	static final int LOGIN_ACTION = 124124;
	/**
	 * Request code for the login screen started from the options menu; a RESULT_OK there triggers
	 * a forced fetch under GET_EVERYTHING_AGAIN_INTENT.
	 */
	public static final int LOGIN_INTENT = 132;
	/**
	 * Duration in milliseconds for every strip drop animation and for the news pager slide.
	 */
	private static final int DROP_SPEED = 300;
	/**
	 * Recomputed in onCreate as twice HEAD_HEIGHT and handed to each DropDownAnim as the strip
	 * height.
	 */
	private int SUB_HEIGHT = 206; // gets computed at the beginning
	/**
	 * Recomputed in onCreate from the screen height; updateScroll uses it as the scroll step per
	 * head item index.
	 */
	private int HEAD_HEIGHT = 103;

	private final int STATE_COLLAPSED = 0;
	private final int STATE_EXPANDED = 1;
	private final int STATE_GONE = 2;
	/**
	 * Set to true, along with the tapped position, when an event category that has an injected
	 * action is clicked.
	 */
	private boolean noCounter = false;
	private int noCounterPos = -1;
	private JSONObject reqAction;
	private HttpPost hPost;
	private HttpClient hClient;
	/**
	 * Each strip is either collapsed or expanded. Expanding any strip collapses the other two, so
	 * after a tap at most one strip stays expanded.
	 */
	private int statePlaces = STATE_COLLAPSED, stateCal = STATE_COLLAPSED, stateSpot = STATE_COLLAPSED;

	/**
	 * These arrays start empty and are replaced from CultureApplication in onCreate. Index 0 of
	 * placeTypes and eventTypes is treated as "all" by the counting code and by the click
	 * handlers.
	 */
	public static int[] placeTypes = new int[0];
	public static int[] placeImages = new int[0];
	public static int[] eventTypes = new int[0];
	public static int[] eventImages = new int[0];
	public static SpotCategory[] spotCategories = new SpotCategory[0];
	/**
	 * Rebuilt by constructPlaceCounts and indexed like adapter positions. eventCountsTotal holds
	 * one slot per event type, followed by one slot per age group.
	 */
	public static int[] placesCounts, eventCountsTotal, spotCounts;

	LayoutInflater inflater;
	DrawableManager ImgManager;
	SpecialScrollView mScroller;
	String TAG = "FrontPage";
	RelativeLayout placesSubContainer, spotSubContainer, calSubContainer;
	View places, cal, spot, header, invites;
	Context mContext;
	GetContentView getContent;
	GetContentView.GetContentRunnable getContentRunnable;
	ContentResolver resolver;
	DropDownAnim placesDropDown, placesDropUp, calDropDown, calDropUp,
			spotDropDown, spotDropUp, placesImageDropDown, placesImageDropUp,
			calImageDropDown, calImageDropUp, placesExpandedDropUp,
			calExpandedDropUp;
	ImageView placesImage, calImage, spotImage, invitesImage;
	Typeface font = null;
	ExpandCollapseAnimation newsSlide;
	/**
	 * Cleared after one smooth scroll so that later calls do nothing until resetScroller sets it
	 * again.
	 */
	boolean canScroll = true;
	/**
	 * Set when reading stored keys throws. onCreate then returns before building any views, and
	 * onResume skips resumeRoutine.
	 */
	boolean safeMode = false;
	HorizontalListView placesHorizontalList, calHorizontalList,
			spotHorizontalList;
	/**
	 * True until the first onResume finishes. That first resume skips resumeRoutine because the
	 * global layout listener runs it after the items exist.
	 */
	boolean init = true;
	private int headerLayer = 1;
	float scaleFactor;
	/**
	 * Endpoint that postRequest sends to, copied from JSONTask when the activity is created.
	 */
	String urlString = JSONTask.urlString;
	/**
	 * Filled from the response Content-Length header, which HttpURLConnection reports as -1 when
	 * unknown; progressLength counts the bytes read so far.
	 */
	long totalResponseLength;
	long progressLength;

	/**
	 * Scrolls so the item at index pos sits at the top, but only when it has just expanded and
	 * scrolling is armed. For example, with HEAD_HEIGHT 372 and pos 2 it scrolls to y 744.
	 * Scrolling then stays blocked until resetScroller is called.
	 */
	public void updateScroll(View header, boolean isExpanded, int pos) {
		if (mScroller != null && isExpanded && canScroll) {
			mScroller.smoothScrollTo(0, HEAD_HEIGHT * pos);
			canScroll = false;
		}
	}

	public void resetScroller() {
		canScroll = true;
	}

	/**
	 * Creates the front page: chooses the layout, wires the fetch callback, checks for first run,
	 * computes item heights from the screen size, and defers building the items until the scroller
	 * has been measured.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The category configuration is copied before layout because both the adapters and
		// constructPlaceCounts read these static fields.
		placeTypes = CultureApplication.PLACE_CAT_STRINGS;
		placeImages = CultureApplication.PLACE_CAT_IMAGES;
		eventTypes = CultureApplication.EVENT_CAT_STRINGS;
		eventImages = CultureApplication.EVENT_CAT_IMAGES;
		spotCategories = CultureApplication.SPOT_CATEGORIES;

		mContext = this;
		resolver = getContentResolver();
		Log.i("DEBUG","frontpage banner: "+CultureApplication.PROFILE_BANNER);
		// The banner layout holds the profile, invites and info buttons, so setupTopBanner can
		// only look them up after this setContentView.
		if (CultureApplication.PROFILE_BANNER) {
			setContentView(R.layout.frontpage_new_with_banner);
			setupTopBanner();
		} else {
			setContentView(R.layout.frontpage_new);
		}

		getContent = (GetContentView) findViewById(R.id.fp_get_content_view);
		ImageView splash = null;
        // Show the splash screen while waiting for the content response
        if (CultureApplication.SHOW_SPLASH) {
            splash = (ImageView) findViewById(R.id.fp_splash);
            splash.setImageResource(R.drawable.splash);
            splash.setVisibility(View.VISIBLE);
        }


		// Routes GetContentView completions into onActivityResult with a null Intent. A fetch is
		// therefore handled the same way as a result from a started activity, and that handler
		// never reads the Intent.
		getContentRunnable = new GetContentView.GetContentRunnable(this) {
			public void runTask(int requestCode, int resultCode) {
				FrontPageNewActivity.this.onActivityResult(requestCode, resultCode, null);
			}
		};

		try {
			CultureApplication.username = KeyStore.getValue(
					"culture_username", "", mContext);
			CultureApplication.password = KeyStore.getValue(
					"culture_password", "", mContext);
			CultureApplication.sessionKey = KeyStore.getValue(
					"culture_session_key", "", mContext);
			// A stored value of "0", which is also the default, marks a first run: a fetch starts,
			// but setup continues below. Otherwise the splash fades after a 1500 ms offset, and
			// setFillAfter keeps it in its faded end state.
			if (KeyStore.getValue("0", "0", mContext).equals("0")) {
				getContent.tryFetch(this, false, FIRST_TIME_INTENT,
						getContentRunnable);
			} else {
                if (splash != null) {
                    Animation bottomUp = AnimationUtils.loadAnimation(this,
                            R.anim.color_fade);
                    bottomUp.setFillAfter(true);
                    bottomUp.setStartOffset(1500);
                    splash.startAnimation(bottomUp);
                }
			}

		} catch (Exception e) {
			// Any exception while reading the stored keys starts a fetch and leaves the activity
			// without front-page views; safeMode then keeps onResume from touching them.
			getContent.tryFetch(this, false, FIRST_TIME_INTENT,
					getContentRunnable);
			safeMode = true;
			return;
		}

		scaleFactor = getResources().getDisplayMetrics().density;
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int height, width;
		// Display.getSize is missing on old API levels, and that raises NoSuchMethodError, so the
		// deprecated width and height getters serve as a fallback.
		try {
			Point screenSize = new Point();
			display.getSize(screenSize);
			width = screenSize.x;
			height = screenSize.y;
		} catch (java.lang.NoSuchMethodError e) {
			width = display.getWidth();
			height = display.getHeight();
		}
		// Removes a fifth of the height (integer division), splits the rest in four, and subtracts
		// height/170. For height 1920: 1920-384=1536, 1536/4.0=384.0, minus 11.29 gives 372.7,
		// truncated to 372, so SUB_HEIGHT becomes 744.
		HEAD_HEIGHT = (int) ((height - height / 5) / 4.0 - height / 170.0);
		SUB_HEIGHT = HEAD_HEIGHT * 2;

		inflater = getLayoutInflater();
		final ViewGroup headItemContainer = (ViewGroup) findViewById(R.id.fp_items_container);
		ImgManager = new DrawableManager();
		mScroller = (SpecialScrollView) findViewById(R.id.fp_items_scroller);
		header = (View) findViewById(R.id.fp_header_container);
		// inflateHeadItem needs mScroller.getMeasuredHeight, so items are built on the first
		// global layout. The listener then removes itself so the items are added only once.
		final ViewTreeObserver vto = mScroller.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				setupFrontpageItems(headItemContainer);
				resumeRoutine();
				ViewTreeObserver obs = mScroller.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
			}
		});
	}

	/**
	 * Without a login it opens the login screen (the Facebook variant when configured) and adds no
	 * extras. When logged in, it opens the invitations screen with the requested tab and the
	 * source code: 0 from the banner, 1 from the head item.
	 */
	private void openSettings(String tab_open, int intentSource) {
		Intent intent = null;
		if (!CultureApplication.isLoggedIn()) {
			if (CultureApplication.FACEBOOK_LOGIN) {
				intent = new Intent(this, LoginFacebookActivity.class);
			} else {
				intent = new Intent(this, LoginActivity.class);
			}
		} else {
			if (CultureApplication.FACEBOOK_LOGIN) {
				intent = new Intent(this, InvitationsActivityNew.class);
			} else {
				intent = new Intent(this, InvitationsActivity.class);
			}
			intent.putExtra("tab_open", tab_open);
			intent.putExtra("Intent Source", intentSource);
		}
		startActivity(intent);
	}

	/**
	 * Shows the number of rows in the new-invites cursor on the banner badge, hides the badge at
	 * zero, and closes the cursor afterwards.
	 */
	private void countInvites() {
		TextView InvitesCount = (TextView) findViewById(R.id.badge_invites_count);
		Cursor cursor = EventHelper.getNewInvites(mContext);
		if (cursor.getCount() != 0) {
			InvitesCount.setVisibility(View.VISIBLE);
			InvitesCount.setText("" + cursor.getCount());
		} else {
			InvitesCount.setVisibility(View.GONE);
		}
		cursor.close();
	}

	/**
	 * Wires the three banner buttons: profile and invites both go through openSettings with source
	 * 0, and info opens InfoSpectacularActivity directly.
	 */
	private void setupTopBanner() {
		ImageView btnProfile = (ImageView) findViewById(R.id.btn_profile);
		ImageView btnInvites = (ImageView) findViewById(R.id.btn_invites);
		ImageView btnIcon = (ImageView) findViewById(R.id.btn_info);

		btnProfile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openSettings("profile", 0);
			}
		});

		btnInvites.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openSettings("invites", 0);
			}
		});

		btnIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						InfoSpectacularActivity.class);
				mContext.startActivity(intent);
			}
		});
	}

	/**
	 * The order of inflation sets the vertical order of the head items. Places, calendar and spots
	 * match the strip indices 0, 1 and 2 given to DropDownAnim, and updateScroll's pos multiplies
	 * HEAD_HEIGHT by them.
	 */
	protected void setupFrontpageItems(final ViewGroup headItemContainer) {
		// Place Items
		places = inflateHeadItem(inflater, headItemContainer,
				R.drawable.menu_steder, getResources().getColor(
						R.drawable.green_places_semi_trans),
				getString(R.string.steder_capital));
		cal = inflateHeadItem(inflater, headItemContainer, R.drawable.menu_kalender, getResources().getColor(R.drawable.event_theme_semi_trans),
				getString(R.string.kalender_capital));
		spot = inflateHeadItem(inflater, headItemContainer, R.drawable.menu_spot, getResources().getColor(R.drawable.spot_theme_semi_trans),
				getString(R.string.spot_capital));
		invites = inflateHeadItem(inflater, headItemContainer, R.drawable.menu_settings, getResources().getColor(R.drawable.invite_theme_semi_trans),
				getString(R.string.invitations_capital));
		placesSubContainer = (RelativeLayout) places.findViewById(R.id.fp_head_item_viewgroup);
		calSubContainer = (RelativeLayout) cal.findViewById(R.id.fp_head_item_viewgroup);
		spotSubContainer = (RelativeLayout) spot.findViewById(R.id.fp_head_item_viewgroup);
		placesHorizontalList = (HorizontalListView) places.findViewById(R.id.fp_head_item_container);
		calHorizontalList = (HorizontalListView) cal.findViewById(R.id.fp_head_item_container);
		spotHorizontalList = (HorizontalListView) spot.findViewById(R.id.fp_head_item_container);

		ImageView swipeIconPlaces = (ImageView) places.findViewById(R.id.swipe_icon);
		ImageView swipeIconCal = (ImageView) cal.findViewById(R.id.swipe_icon);
		ImageView swipeIconSpot = (ImageView) spot.findViewById(R.id.swipe_icon);

		placesImage = (ImageView) places.findViewById(R.id.fp_head_image);
		calImage = (ImageView) cal.findViewById(R.id.fp_head_image);
		spotImage = (ImageView) spot.findViewById(R.id.fp_head_image);
		invitesImage = (ImageView) invites.findViewById(R.id.fp_head_image);

		// Each strip gets an expand animation (true) and a collapse animation (false) over its
		// sub-container, both sized SUB_HEIGHT and tagged with the strip index.
		placesDropDown = new DropDownAnim(placesSubContainer, SUB_HEIGHT, true,
				0, this);
		placesDropDown.setDuration(DROP_SPEED);
		placesDropUp = new DropDownAnim(placesSubContainer, SUB_HEIGHT, false,
				0, this);
		placesDropUp.setDuration(DROP_SPEED);
		calDropDown = new DropDownAnim(calSubContainer, SUB_HEIGHT, true, 1,
				this);
		calDropDown.setDuration(DROP_SPEED);
		calDropUp = new DropDownAnim(calSubContainer, SUB_HEIGHT, false, 1,
				this);
		calDropUp.setDuration(DROP_SPEED);
		spotDropDown = new DropDownAnim(spotSubContainer, SUB_HEIGHT, true, 2,
				this);
		spotDropDown.setDuration(DROP_SPEED);
		spotDropUp = new DropDownAnim(spotSubContainer, SUB_HEIGHT, false, 2,
				this);
		spotDropUp.setDuration(DROP_SPEED);
		// Places
		placesImage.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (statePlaces == STATE_COLLAPSED) {
						// It's collapsed we need to expand it.
						PopupManager.helpMessage("HELP_FIRST_ENTRY",
								FrontPageNewActivity.this, true);
						Log.i(TAG, "expand places");
						statePlaces = STATE_EXPANDED;
						// Before expanding, the places item is set to WRAP_CONTENT and laid out
						// again so it can grow. The expand animation runs on the whole item, while
						// the collapse animation runs on the sub-container.
						places.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
						places.requestLayout();
						places.startAnimation(placesDropDown);
						// Expanding places collapses the spot and calendar strips if either is
						// open, keeping at most one strip expanded.
						if (stateSpot == STATE_EXPANDED) {
							stateSpot = STATE_COLLAPSED;
							spotSubContainer.startAnimation(spotDropUp);
						}
						if (stateCal == STATE_EXPANDED) {
							stateCal = STATE_COLLAPSED;
							calSubContainer.startAnimation(calDropUp);
						}

					} else if (statePlaces == STATE_EXPANDED) {
						// It's expanded, we need to collapse it.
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

		// Calendar
		calImage.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (stateCal == STATE_COLLAPSED) {
						// It's collapsed we need to expand it.
						PopupManager.helpMessage("HELP_FIRST_ENTRY",
								FrontPageNewActivity.this, true);
						stateCal = STATE_EXPANDED;
						// Like places, the calendar item switches to WRAP_CONTENT before
						// expanding, but here the animation starts on the sub-container.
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
						// It's expanded, we need to collapse it.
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

		// Spot
		spotImage.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (stateSpot == STATE_COLLAPSED) {
						// It's collapsed we need to expand it.
						PopupManager.helpMessage("HELP_FIRST_ENTRY",
								FrontPageNewActivity.this, true);
						// The spot strip expands without changing its item's layout params first,
						// unlike the places and calendar strips.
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
						// It's expanded, we need to collapse it.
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
		// Invites
		invitesImage.setOnTouchListener(new View.OnTouchListener() {
			// The invitations item has no strip: a completed tap clears the tint and opens the
			// invites tab with source 1.
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					invitesImage.setColorFilter(null);
					openSettings("invites", 1);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					invitesImage.setColorFilter(null);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					invitesImage.setColorFilter(Color.parseColor("#50FFFFFF"));
				}
				return true;
			}
		});
		/**
		 * News
		 */
		final ImageView eye_button = (ImageView) findViewById(R.id.fp_eye_icon);
		final ImageView activator_button = (ImageView) findViewById(R.id.fp_rope_activation_image);
		View activatorBg = (View) findViewById(R.id.fp_rope_activation_bg);
		final ViewPager newsPager = (ViewPager) findViewById(R.id.news_pager);
		// The same animation object both opens and closes the news pager; the listener sets type 0
		// for expanding and type 1 for collapsing before each start.
		newsSlide = new ExpandCollapseAnimation(newsPager, DROP_SPEED, 0);
		// The rotated flag lives inside this one listener object. The eye button and the activator
		// background share it, so tapping either one toggles the same open or closed state.
		View.OnClickListener eye_onClick_listener = new View.OnClickListener() {
			boolean rotated = false;

			@Override
			public void onClick(View v) {
				if (!rotated) {
					eye_button.setColorFilter(Color.parseColor("#ACACAC"),
							PorterDuff.Mode.SRC_ATOP);
					rotated = true;
					newsSlide.setType(0);
					newsPager.setVisibility(View.VISIBLE);
					newsPager.startAnimation(newsSlide);
				} else {
					rotated = false;
					eye_button.setColorFilter(null);
					newsSlide.setType(1);
					newsPager.startAnimation(newsSlide);
				}
			}
		};
		eye_button.setOnClickListener(eye_onClick_listener);
		if (CultureApplication.OPEN_EVENTS_FRONT_PAGE_STARTUP) {
			// Opens the news pager at startup when configured, by running the same listener as a
			// real tap.
			eye_button.performClick();
		}
		activatorBg.setOnClickListener(eye_onClick_listener);
		activator_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent_upcoming = new Intent(mContext,
						EventsActivity.class);
				intent_upcoming.putExtra("goToUpcoming", true);
				startActivity(intent_upcoming);
			}
		});

		// The counts must exist before the adapters are attached, because CategoryAdapter.getView
		// reads the count arrays directly.
		constructPlaceCounts();
		CategoryAdapter catAdapter1 = new CategoryAdapter(mContext,
				CategoryAdapter.PLACES);
		placesHorizontalList.setAdapter(catAdapter1);
		// Position 0 opens all places. Any other position looks up the first place category whose
		// tag contains that type's label and passes its cat_id as filterCat, or -1 when no
		// category matches.
		placesHorizontalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long id) {
				if (pos == 0) {
					// All
					Intent intent = new Intent(mContext, PlacesActivity.class);
					mContext.startActivity(intent);
				} else {
					long itemCat = -1;
					String type = getString(placeTypes[pos]);
					Log.i("", "type: " + type);
					Cursor catCursor = getContentResolver().query(
							(new PlaceCategories()).getContentUri(), null,
							"tag like '%" + type + "%'",
							null, null);

					if (catCursor.moveToFirst()) { // get the category id
						itemCat = catCursor.getLong(catCursor
								.getColumnIndex("cat_id"));
					}
					catCursor.close();

					Intent intent = new Intent(mContext, PlacesActivity.class);
					intent.putExtra("filterCat", itemCat);
					mContext.startActivity(intent);
				}
			}
		});

		CategoryAdapter catAdapter2 = new CategoryAdapter(mContext,
				CategoryAdapter.EVENTS);
		calHorizontalList.setAdapter(catAdapter2);
		// Positions split three ways: 0 is all events with filterCat -1, positions below
		// eventTypes.length are event categories, and the rest are age groups. For example, with 6
		// event types, pos 7 uses AGE_STRINGS[1].
		calHorizontalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				Intent intent = new Intent(mContext, EventsActivity.class);

				if (pos == 0) {
					// All
					intent.putExtra("filterCat", -1);
				} else {
					if (pos < eventTypes.length) {
						// Subcategory
						long itemCat = -1;
						String type = getString(eventTypes[pos]);

						// A category with an injected action passes that action name as a true
						// extra and skips the category lookup. The special link action opens the
						// browser instead of EventsActivity and returns before the final
						// startActivity.
						String injectedAction = CultureApplication.injectedCategoryActions
								.get(eventTypes[pos]);
						if (injectedAction != null) {
							noCounter = true;
							noCounterPos = pos;
							intent.putExtra(injectedAction, true);
							if (injectedAction.equals("specialFavrskovLink")) {
								final Intent browserIntent = new Intent(
										Intent.ACTION_VIEW,Uri.parse("http://publications.example/library-brochure/"));
								// Once HELP_EXTERNAL_LINK has been stored, the link opens
								// directly; until then a dialog asks first, and both of its
								// buttons open the link.
								if (KeyStore.getValue("HELP_EXTERNAL_LINK",
										null, mContext) != null) {
									startActivity(browserIntent);
									return;
								}else{
									AlertDialog.Builder dialog = new AlertDialog.Builder(
											mContext);
									dialog.setMessage(R.string.external_link_message);
									dialog.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface arg0,
														int arg1) {
													startActivity(browserIntent);
												}
											});
									dialog.setNegativeButton(
											R.string.vis_ikke_igen,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface arg0,
														int arg1) {
													// Stores the flag so later taps open the link
													// directly.
													KeyStore.putValue(
															"HELP_EXTERNAL_LINK",
															"1", mContext);
													startActivity(browserIntent);
												}
											});
									dialog.show();
									return;
								}
							}
						} else {
							// These two literal titles are passed as typeString extras, plus
							// catType for the second, instead of being resolved to a category id.
							if (type.equals("For børn og unge")) {
								intent.putExtra("typeString", "Børn Unge");
							} else if ( type.equals("UNG i Furesø") ) {
								intent.putExtra("typeString", "Unge");
								intent.putExtra("catType", "UNG i Furesø");
							} else {

								// Any other title resolves to the first top-level category (parent
								// -1) whose title matches; filterCat stays -1 when nothing
								// matches.
								Cursor catCursor = getContentResolver().query(
										(new EventCategories()).getContentUri(), null,
										"parent = -1 AND title like '" + type + "'",
										null, null);
								Log.i(TAG, "count: " + catCursor.getCount());

								if (catCursor.moveToFirst()) { // take the first matching top-level category
									itemCat = catCursor.getLong(catCursor.getColumnIndex("cat_id"));
									Log.i(TAG, "filterCat: " + itemCat);
								}
								catCursor.close();

								intent.putExtra("filterCat", itemCat);
							}
						}

					} else {
						// Age-group positions pass the age label, offset by eventTypes.length, as
						// typeString.
						Log.i(TAG,
								"typeString: "
										+ getString(CultureApplication.AGE_STRINGS[pos
										- eventTypes.length]));
						intent.putExtra("typeString", getString(CultureApplication.AGE_STRINGS[pos
								- eventTypes.length]));
					}
				}

				mContext.startActivity(intent);
			}
		});

		CategoryAdapter catAdapter3 = new CategoryAdapter(mContext,
				CategoryAdapter.SPOTS);
		spotHorizontalList.setAdapter(catAdapter3);
		spotHorizontalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				Intent intent = new Intent(mContext, SpotActivity.class);
				// Spot categories pass only the list position; SpotActivity receives it as
				// spotCatPos.
				intent.putExtra("spotCatPos", pos);
				mContext.startActivity(intent);
			}
		});
	}

	/**
	 * Handles fetch and login results. The three checks are independent, so a single call can meet
	 * more than one of them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FrontPageNewActivity.FIRST_TIME_INTENT
				|| requestCode == FrontPageNewActivity.GET_EVERYTHING_AGAIN_INTENT) {
			// A successful fetch starts a fresh front page with CLEAR_TOP and finishes this one,
			// so the page is rebuilt with the new data. When a username is stored, the autologin
			// help message is requested first.
			if (resultCode == RESULT_OK) {
				// restart the front page once the data was fetched
				if (!CultureApplication.username.equals(""))
					PopupManager.helpMessage("HELP_AUTOLOGIN", this, false);
				Intent myIntent = new Intent(mContext.getApplicationContext(),
						FrontPageNewActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
				finish();
			}
		}
		if (requestCode == FrontPageNewActivity.FIRST_TIME_INTENT
				&& resultCode == RESULT_CANCELED) {
			// A cancelled first fetch finishes the front page, since no content is available to
			// show.
			finish();
		}
		if (requestCode == FrontPageNewActivity.LOGIN_INTENT
				&& resultCode == RESULT_OK) {
			// After a successful login, a fetch is started with true as its second argument; that
			// result later arrives as GET_EVERYTHING_AGAIN_INTENT.
			getContent.tryFetch(this, true,
					FrontPageNewActivity.GET_EVERYTHING_AGAIN_INTENT,
					getContentRunnable);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!init && !safeMode) {
			resumeRoutine();
		}
		if (CultureApplication.PROFILE_BANNER) {
			countInvites();
		}
		init = false;
	}
	/**
	 * Recomputes all category counts, updates the invitation badge on the invitations head item,
	 * and replaces the news pager adapter and its count label. Both invites and the news views
	 * must exist, which is why onCreate calls this only after setupFrontpageItems.
	 */
	public void resumeRoutine() {
		constructPlaceCounts();
		int subsEvents = SyncManager
				.getNewInvitationsCount(FrontPageNewActivity.this);

		Animation slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		// invites is null until setupFrontpageItems has run, so the badge update is skipped before
		// that.
		if (invites != null) {
			View msgView = (View) invites.findViewById(R.id.fp_msg_container);
			boolean disableMessages = !TextUtils.isEmpty(KeyStore.getValue("LETTER_ON_FONTPAGE", null, this));
			if (!disableMessages) {
				// The badge is hidden for zero, and counts above 999 show as 999+. A non-empty
				// LETTER_ON_FONTPAGE value hides it whatever the count.
				if (subsEvents == 0) {
					msgView.setVisibility(View.GONE);
				} else if (subsEvents > 999) {
					msgView.setVisibility(View.VISIBLE);
					msgView.startAnimation(slideInRight);
					((TextView) invites.findViewById(R.id.fp_msg_text))
							.setText("999+");
				} else {
					msgView.setVisibility(View.VISIBLE);
					msgView.startAnimation(slideInRight);
					((TextView) invites.findViewById(R.id.fp_msg_text))
							.setText(""
									+ SyncManager
											.getNewInvitationsCount(FrontPageNewActivity.this));
				}
			} else {
				msgView.setVisibility(View.GONE);
			}
		}

		final ViewPager newsPager = (ViewPager) findViewById(R.id.news_pager);
		UpcomingPagerAdapter uAdapter = new UpcomingPagerAdapter(
				FrontPageNewActivity.this);
		TextView ropeCount = (TextView) findViewById(R.id.fp_on_rope_count);
		// The label shows the adapter's count in parentheses; it is forced to "(0)" when the
		// adapter reports isEmpty.
		ropeCount.setText("(" + uAdapter.getCount() + ")");
		newsPager.setAdapter(uAdapter);
		if (uAdapter.isEmpty) {
			ropeCount.setText("(0)");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * HELPERS
	 **/
	private void constructPlaceCounts() {
		// For each place type, finds the category id by tag substring, then counts places whose
		// place_time_modified is not '-1'. Index 0 counts all such places. Other indices also
		// filter on place_cat_id, which is -1 when no category tag matched.
		placesCounts = new int[placeTypes.length];
		for (int i = 0; i < placeTypes.length; i++) {
			Cursor catCursor = getContentResolver().query(
					(new PlaceCategories()).getContentUri(),
					null,
					"tag like '%"
							+ getString(placeTypes[i]) + "%'", null, null);
			Cursor c;
			int itemCat = -1;
			String whereArgs = "place_time_modified != '-1'";

			if (catCursor.moveToFirst()) { // get the category id
				itemCat = catCursor.getInt(catCursor
						.getColumnIndex("cat_id"));
			}
			catCursor.close();
			if (i != 0) {
				whereArgs += " AND " + "place_cat_id" + " = ?";
				c = FrontPageNewActivity.this.getContentResolver().query(
						(new Places()).getContentUri(),
						new String[] { "_id",
								"place_cat_id" }, whereArgs,
						new String[] { "" + itemCat }, null);
			} else {
				c = FrontPageNewActivity.this.getContentResolver().query(
						(new Places()).getContentUri(),
						new String[] { "_id",
								"place_cat_id" }, whereArgs, null,
						null);
			}
			placesCounts[i] = c.getCount();
			c.close();
		}

		// One slot per event type, followed by one slot per age group, matching the event
		// adapter's positions.
		eventCountsTotal = new int[eventTypes.length
				+ CultureApplication.AGE_STRINGS.length];
		Cursor c;
		// setJulianDay moves the time to the start of the local day, so "upcoming" below means
		// starting at or after midnight today, not at or after the current moment.
		Time today = new Time();
		today.setToNow();
		today.setJulianDay(Time.getJulianDay(System.currentTimeMillis(),
				today.gmtoff));
		Time weekFromNow = new Time();
		weekFromNow.setToNow();
		weekFromNow.setJulianDay(Time.getJulianDay(System.currentTimeMillis(),
				weekFromNow.gmtoff) + 7);

		for (int i = 0; i < eventTypes.length; i++) {
			String injectedAction = CultureApplication.injectedCategoryActions
					.get(eventTypes[i]);
			// The free-only action counts upcoming events with event_price 0, whatever their
			// category.
			if (injectedAction != null && injectedAction.equals("freeOnly")) {
				c = FrontPageNewActivity.this.getContentResolver().query(
						(new Events()).getContentUri(),
						new String[] { "_id",
								"event_cat_id",
								"event_time_start",
								"event_time_end" },
						"(" + "event_time_start" + " >= "
								+ today.toMillis(false) + ") AND "
								+ "event_price" + " = 0", null,
						null);
				eventCountsTotal[i] = c.getCount();
				c.close();
			} else {
				String type = getString(eventTypes[i]);
				// The same two literal titles handled by the click listener are counted by
				// event_type patterns instead of by category.
				if (type.equals("For børn og unge")) {
					c = mContext.getContentResolver().query(
							new Events().getContentUri(),
							new String[] { "_id",
									"event_cat_id",
									"event_time_start",
									"event_time_end" },
							"(" + "event_time_start" + " >= "
									+ today.toMillis(false) + ") AND "
									+ "(" + "event_type"
									+ " like 'Børn' OR "
									+ "event_type" + " like '%Unge%')",
							null, null);
					eventCountsTotal[i] = c.getCount();
					c.close();

				} else if (type.equals("Unge")) {
					c = mContext.getContentResolver().query(
							new Events().getContentUri(),
							new String[] { "_id",
									"event_cat_id",
									"event_time_start",
									"event_time_end" },
							"(" + "event_time_start" + " >= "
									+ today.toMillis(false) + ") AND "
									+ "event_type" + " like '%"
									+ "Unge" + "%'", null, null);
					eventCountsTotal[i] = c.getCount();
					c.close();

				} else {
					// find the top-level category and collect its sub categories
					Cursor catCursor = getContentResolver().query(
							(new EventCategories()).getContentUri(),
							null,
							"parent" + " = -1 AND "
									+ "title" + " like '"
									+ getString(eventTypes[i]) + "'", null,
							null);
					long itemCat;
					int[] subCats = new int[] {};

					if (catCursor.moveToFirst()) { // get all the children per
													// category
						itemCat = catCursor.getLong(catCursor
								.getColumnIndex("cat_id"));
						Cursor subCatCursor;
						subCatCursor = getContentResolver().query(
								(new EventCategories()).getContentUri(), null,
								"parent" + " = ?",
								new String[] { "" + itemCat }, null);

						if (subCatCursor.moveToFirst()) {
							subCats = new int[subCatCursor.getCount()];
							int i2 = 0;
							do {
								subCats[i2] = subCatCursor.getInt(subCatCursor
										.getColumnIndex("cat_id"));
								i2++;
							} while (subCatCursor.moveToNext());
						}
						subCatCursor.close();
					}
					catCursor.close();

					// Arrays.toString gives a bracketed list that becomes an SQL list once the
					// brackets are swapped: [3, 7] becomes (3, 7). With no children found, the
					// list is ().
					String subCatIdString = Arrays.toString(subCats);
					subCatIdString = subCatIdString.replace("[", "(");
					subCatIdString = subCatIdString.replace("]", ")");

					// Index 0 counts every upcoming event, whatever its category.
					if (i != 0) {
						c = FrontPageNewActivity.this.getContentResolver()
								.query(new Events().getContentUri(),
										new String[] { "_id",
												"event_cat_id",
												"event_time_start",
												"event_time_end" },
										"(" + "event_time_start"
												+ " >= " + today.toMillis(false)
												+ ") AND "
												+ "event_cat_id"
												+ " in " + subCatIdString,
										null, null);
					} else { // All
						c = FrontPageNewActivity.this.getContentResolver()
								.query(new Events().getContentUri(),
										new String[] { "_id",
												"event_cat_id",
												"event_time_start",
												"event_time_end" },
										"(" + "event_time_start"
												+ " >= " + today.toMillis(false)
												+ ")", null, null);
					}
					eventCountsTotal[i] = c.getCount();
					c.close();
				}
			}
		}
		// Age groups are counted by a substring match of their label in event_type and stored
		// after the event-type slots.
		for (int i = 0; i < CultureApplication.AGE_STRINGS.length; i++) {

			c = mContext.getContentResolver().query(
					new Events().getContentUri(),
					new String[] { "_id", "event_cat_id",
							"event_time_start",
							"event_time_end",
							"event_type" },
					"(" + "event_time_start" + " >= "
							+ today.toMillis(false) + ") AND "
							+ "event_type" + " like '%"
							+ getString(CultureApplication.AGE_STRINGS[i])
							+ "%' ", null, null);
			eventCountsTotal[eventTypes.length + i] = c.getCount();
			c.close();
		}

		// Three cases: id -1 without onlyMe counts all spot images; onlyMe counts the stored
		// user's images, or 0 when culture_user_id is empty or "-1"; any other category counts
		// images with that category id.
		spotCounts = new int[spotCategories.length];
		for (int i = 0; i < spotCategories.length; i++) {
			SpotCategory cat = spotCategories[i];
			Cursor c2;
			if (cat.id == -1 && !cat.onlyMe) { // all pictures
				c2 = FrontPageNewActivity.this.getContentResolver().query(
						new SpotImages().getContentUri(),
						new String[] { "spot_image_url" }, null,
						null, null);
				spotCounts[i] = c2.getCount();
				c2.close();
			} else if (cat.onlyMe) {
				if (!KeyStore
						.getValue(
								"culture_user_id",
								"",
								FrontPageNewActivity.this).equals("")
						&& !KeyStore
								.getValue(
										"culture_user_id",
										"",
										FrontPageNewActivity.this)
								.equals("-1")) {
					c2 = FrontPageNewActivity.this.getContentResolver().query(
							new SpotImages().getContentUri(),
							new String[] { "spot_user_id_for_image",
									"spot_image_url" },
							"spot_user_id_for_image" + " = ?",
							new String[] {
									KeyStore.getValue(
											"culture_user_id",
											"",
											FrontPageNewActivity.this) },
							null);
					spotCounts[i] = c2.getCount();
					c2.close();
				} else {
					spotCounts[i] = 0;
				}
			} else { // specific category
				c2 = FrontPageNewActivity.this.getContentResolver().query(
						new SpotImages().getContentUri(),
						new String[] { "spot_image_category" },
						"spot_image_category" + " = ?",
						new String[] { "" + cat.id }, null);
				spotCounts[i] = c2.getCount();
				c2.close();
			}
		}
	}

	/**
	 * Inflates one head item and adds it to root. The message image is hidden on every item except
	 * the settings one, which becomes the invitations item. The image height is a quarter of the
	 * measured scroller height minus one, so four items fill it; for example, 1200 gives 299.
	 */
	private View inflateHeadItem(LayoutInflater inflater, ViewGroup root,
			int imageResource, int bgColor, String text) {
		View view = inflater.inflate(R.layout.fp_head_item, null);
		ImageView img = (ImageView) view.findViewById(R.id.fp_head_image);
		img.setImageResource(imageResource);
		if (imageResource != R.drawable.menu_settings) {
			View msgImg = (View) view.findViewById(R.id.fp_msg_image);
			msgImg.setVisibility(View.GONE);
		}
		TextView textView = (TextView) view.findViewById(R.id.fp_head_text);
		textView.setText(text);
		textView.setBackgroundColor(bgColor);
		root.addView(view);
		ViewGroup.LayoutParams lps = img.getLayoutParams();

		lps.height = mScroller.getMeasuredHeight() / 4 - 1;
		img.setLayoutParams(lps);
		return view;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * The login item opens LoginActivity for a LOGIN_INTENT result; every other item is passed to
	 * the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;

		switch (item.getItemId()) {
		case R.id.frontpage_menu_login:
			Intent loginIntent = new Intent(this, LoginActivity.class);
			startActivityForResult(loginIntent, LOGIN_INTENT);
			res = true;
			break;

		}

		if (!res)
			res = super.onOptionsItemSelected(item);

		return res;
	}

	/**
	 * Adapter for one category strip. type selects both the theme color and which static arrays
	 * supply labels, images and counts, so getCount always matches the lengths of those arrays.
	 * getItem returns null and item ids are the positions.
	 */
	class CategoryAdapter extends BaseAdapter {
		final static int PLACES = 1, EVENTS = 2, SPOTS = 3;
		int type, themeColor;
		Context mContext;
		Cursor catCursor;
		CatItem[] items;
		int tagIndex, ImgIndex;
		LayoutInflater inflater;

		CategoryAdapter(Context context, int type) {
			this.type = type;
			mContext = context;
			switch (type) {
			case PLACES:
				themeColor = mContext.getResources().getColor(
						R.drawable.green_places_semi_trans);
				break;
			case EVENTS:
				themeColor = mContext.getResources().getColor(
						R.drawable.event_theme_semi_trans);
				break;
			case SPOTS:
				themeColor = mContext.getResources().getColor(
						R.drawable.spot_theme_semi_trans);
				break;
			default:
				break;
			}
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			int count = 0;
			switch (type) {
			case PLACES:
				count = placeTypes.length;
				break;
			case EVENTS:
				count = eventTypes.length + CultureApplication.AGE_STRINGS.length;
				break;
			case SPOTS:
				count = spotCategories.length;
				break;
			}
			return count;
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A new row caches its subviews in a ViewHolder stored as the view tag. The alpha
			// values and the theme background are set only here, since a reused view keeps them.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.fp_category_item,
						parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.fp_cat_image);
				holder.count = (AlphaTextView) convertView
						.findViewById(R.id.fp_cat_count);
				holder.count.onSetAlpha(170);
				holder.lowerCount = (AlphaTextView) convertView
						.findViewById(R.id.fp_cat_lower_count);
				holder.lowerCount.onSetAlpha(80);
				holder.upperCount = (AlphaTextView) convertView
						.findViewById(R.id.fp_cat_upper_count);
				holder.upperCount.onSetAlpha(80);
				holder.tag = (TextView) convertView
						.findViewById(R.id.fp_cat_text);
				holder.tag.setBackgroundColor(themeColor);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			switch (type) {
			case PLACES:
				holder.tag.setText(placeTypes[pos]);
				holder.icon.setImageResource(placeImages[pos]);
				holder.count.setText("" + placesCounts[pos]);
				break;
			case EVENTS:
				// Event-type rows show the type's label, image and count. Rows for the special
				// link action show no count. Positions past eventTypes.length show the age labels
				// and images, offset by eventTypes.length.
				if (pos < eventTypes.length) {
					holder.tag.setText(eventTypes[pos]);
					holder.icon.setImageResource(eventImages[pos]);
					String action = CultureApplication.injectedCategoryActions.get(eventTypes[pos]);
					if ( action == "specialFavrskovLink") {
						holder.count.setText("");
					}else {
						holder.count.setText("" + eventCountsTotal[pos]);
					}
				} else {
					holder.tag.setText(CultureApplication.AGE_STRINGS[pos
							- eventTypes.length]);
					holder.icon.setImageResource(CultureApplication.AGE_IMAGES[pos
							- eventTypes.length]);
					holder.count.setText("" + eventCountsTotal[pos]);
				}
				break;
			case SPOTS:
				holder.tag.setText(spotCategories[pos].stringRes);
				holder.icon.setImageResource(spotCategories[pos].imgRes);
				holder.count.setText("" + spotCounts[pos]);
				break;
			}
			return convertView;
		}
	}

	/**
	 * Caches the row's subviews so a recycled view skips findViewById.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView tag;
		AlphaTextView count;
		AlphaTextView upperCount;
		AlphaTextView lowerCount;
	}

	/**
	 * Pairs a drawable with a tag string.
	 */
	class CatItem {
		Drawable img;
		String tag;

		CatItem(Drawable image, String aTag) {
			img = image;
			tag = aTag;
		}
	}

	/**
	 * Synchronized so that only one request per activity is in flight at a time. It sends the JSON
	 * as a UTF-8 POST body and, on status 200, reads the whole body into memory and parses it as
	 * one JSONObject. Any other status or exception yields null, and the connection is always
	 * disconnected in finally.
	 */
	private synchronized JSONObject postRequest(JSONObject request) {
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e1) {
			Log.e("", "", e1);
		}

		JSONObject result = null;
		HttpURLConnection httpConn = null;
		try {
			// The https case only changes the type of the opened connection; both cases then go
			// through the same HttpURLConnection setup.
			if (url.getProtocol().toLowerCase().equals("https")) {
				HttpsURLConnection httpsConn = (HttpsURLConnection) url
						.openConnection();
				httpConn = httpsConn;
			} else {
				httpConn = (HttpURLConnection) url.openConnection();
			}
			String json = request.toString();

			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Content-Type", "application/json");
			httpConn.setRequestProperty("Accept", "application/json");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(
					httpConn.getOutputStream());
			wr.write(json.getBytes("UTF-8"));
			wr.flush();
			wr.close();

			// Get Response
			int status = httpConn.getResponseCode();

			// progressLength counts every byte read, against totalResponseLength from the header.
			if (status == 200) {
				totalResponseLength = httpConn.getContentLength();
				progressLength = 0;

				InputStream is = httpConn.getInputStream();
				ByteArrayOutputStream b2 = new ByteArrayOutputStream();
				int updateCounter = 0;
				while (true) {
					int b = is.read();

					if (b == -1)
						break;

					b2.write(b);
					progressLength++;

					if (updateCounter % 300 == 0) {
						updateCounter++;
						continue;
					}
					updateCounter++;
				}
				is.close();
				String responseString = new String(b2.toByteArray(), "UTF-8");

				// The body must be a single JSON object; a parse failure is caught below and
				// returns null.
				result = new JSONObject(responseString);
			}
		} catch (Exception e) {
			Log.e("JsonTask", "Http fejl", e);
			e.printStackTrace();
			result = null;
		} finally {
			if (httpConn != null)
				httpConn.disconnect();
		}
		return result;
	}

	/**
	 * Background sync. It builds an "all" request carrying the last-update timestamp, the device
	 * id and, when both are stored, the username and password, then parses the five returned
	 * sections into the content resolver. onPostExecute shows a welcome toast on success and a
	 * no-internet toast otherwise.
	 */
	public class GetContentTask extends AsyncTask<Void, String, Boolean> {
		Object data;

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean received = false;
			Boolean result;
			try {
				JSONObject request = new JSONObject();
				request.put("action", "all");

				String timeStampUpdated = KeyStore.getValue(
						"all_last_updated", "0", FrontPageNewActivity.this);

				String all_username = KeyStore.getValue(
						"culture_username", "", mContext);
				String all_password = KeyStore.getValue(
						"culture_password", "", mContext);
				// Credentials are added only when both the username and the password are
				// non-empty.
				if (!all_username.equals("") && !all_password.equals("")) {
					request.put("username", all_username);
					request.put("password", all_password);
				}

				// The current time is taken as the new last-update time before the request is
				// sent, and stored once all sections are parsed. The previously stored value is
				// what goes in the request, or "0" when none was stored.
				String timeStampNow = (System.currentTimeMillis()) + "";
				request.put("timestamp_updated_last",
						timeStampUpdated);
				request.put("deviceId", CultureApplication.deviceId);
				JSONObject resultObject = postRequest(request);

				// A null response, from any failed or non-200 request, ends the task as failed
				// with nothing written.
				if (resultObject == null) {
					return false;
				}

				// The sections are parsed in this fixed order. Any missing key or parse error
				// jumps to the catch before all_last_updated is written, so the next request
				// resends the old timestamp.
				try {
					JSONObject eventCategories = resultObject
							.getJSONObject("eventCategories");
					JSONArray eventCategoriesArray = eventCategories
							.getJSONArray("categories");
					ContentManager.parseEventCategories(eventCategoriesArray,
							resolver, false);

					JSONObject placeCategories = resultObject
							.getJSONObject("placeCategories");
					JSONArray placeCategoriesArray = placeCategories
							.getJSONArray("categories");
					ContentManager.parsePlaceCategories(placeCategoriesArray,
							resolver, false);

					JSONObject places = resultObject
							.getJSONObject("places");
					JSONArray placesArray = places
							.getJSONArray("places");
					ContentManager.parsePlaces(placesArray, resolver, false);

					JSONObject events = resultObject
							.getJSONObject("events");
					JSONArray eventsArray = events
							.getJSONArray("events");
					ContentManager.parseEvents(eventsArray, resolver, false);

					JSONObject spots = resultObject
							.getJSONObject("spots");
					JSONArray spotsArray = spots
							.getJSONArray("spots");
					ContentManager.parseSpots(spotsArray, resolver, false);
					received = true;
					// Written only after all five sections have parsed, together with the
					// EXCLUDE_ACTIVE and EXCLUDE_WORSHIP flags below.
					KeyStore.putValue("all_last_updated", timeStampNow,
							mContext);
					publishProgress(mContext.getString(R.string.alt_hentet));

					KeyStore.putValue("EXCLUDE_ACTIVE", "yup",
							FrontPageNewActivity.this);
					KeyStore.putValue("EXCLUDE_WORSHIP", "yup",
							FrontPageNewActivity.this);

				} catch (Exception e) {
					received = false;
					Log.e("CM", "error", e);
				}

				result = (Boolean) received;
			} catch (Exception e) {
				Log.e("CM", "error", e);
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// result is never null here, because every path in doInBackground returns true or
			// false.
			if (result)
				Toast.makeText(
						mContext,
						R.string.indhold_hentet_velkommen_til_kultur,
						Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(mContext, R.string.no_internet_description,
						Toast.LENGTH_SHORT).show();
		}
	}
}
