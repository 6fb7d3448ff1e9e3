/*
 * Runs a tabbed screen with four panels (invitations, category subscriptions, favourite places and
 * a profile/sync settings page) that share one ListView, one ScrollView and one sync container,
 * and switches between them by changing visibility. Each View* method records viewState,
 * highlights its tab and fills its panel, and onResume rebuilds the invitation list whenever that
 * panel is current. A subscription toggle is written to the event-category content provider and
 * mirrored in an in-memory tree. The tree is then flattened into subIds and sent through a
 * JSONTask, which calls back into getRequestObject on this activity to build the request. Sync
 * time and notification choices live in KeyStore, and the profile panel rereads them after the
 * login, refetch and notification screens return.
 */
package selrolor.kultur.invitations;

import android.annotation.TargetApi;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import selrolor.kultur.datamanagers.GetContentActivity;
import selrolor.kultur.datamanagers.JSONCallBackListener;
import selrolor.kultur.datamanagers.JSONTask;
import selrolor.kultur.datamanagers.PopupManager;
import selrolor.kultur.datamanagers.SyncManager;
import selrolor.kultur.datatables.EventCategories;
import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.events.EventInfoActivity;
import selrolor.kultur.main.CultureActivity;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.main.LoginActivity;
import selrolor.kultur.main.LoginFacebookActivity;
import selrolor.kultur.main.features.CultureFeature;
import selrolor.kultur.main.features.FeatureActions;
import selrolor.kultur.places.PlaceInfoActivity;
import selrolor.kultur.ui.ProfilePictureView;
import selrolor.kultur.visitgentofte.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements JSONCallBackListener so that the JSONTask started in calculateSubState can ask this
 * activity for its request body and context; the result callbacks ignore the reply.
 */
public class InvitationsActivityNew extends CultureActivity implements JSONCallBackListener  {
	/**
	 * Set by manageLocation on every onCreate: first reset to false, then set to true only when a
	 * last-known location was picked. Because it is static, it is readable outside this instance
	 * and keeps the value from the most recently created one.
	 */
	public static boolean receivedLocationData;

	ListView invList;
	ScrollView invScroller;
	View invSyncContainer;
	Button timeButton;
	TextView btnSubs;
	RelativeLayout invitesButton;
	RelativeLayout subscriptionButton;
	RelativeLayout syncButton;
	RelativeLayout favsButton;
	/**
	 * Holds the favourites adapter only while the favourites panel is built. activateInviteList
	 * sets it back to null, so onResume refreshes it only in that case.
	 */
	InvitationsFavAdapter invAdapter;
	View btnEvents;
	View btnLongEvents;
	TextView logoutBtn;
	TextView loginBtn;
	View kultunautUggy;
	View invitationsTop;

	TextView headerEvents;
	TextView headerLongEvents;
	ImageView arrowEvents;
	ImageView arrowLongEvents;


	View emptyView;
	/**
	 * Assigned after findViews and the feature hook in onCreate, and used by the listeners for
	 * intents, strings and KeyStore access.
	 */
	Context mContext;

	/**
	 * Kept as fields so that onDestroy can unregister the listener that manageLocation registered
	 * with every enabled provider.
	 */
	private LocationManager mLocationManager;
	private LocationListener mLocationListener;

    /**
     * Dialog ID
     */
    static final int TIME_DIALOG_ID = 0;

    /**
     * The hour & minutes as saved in the KeyStore
     */
    private int mHour;
    /**
     * A value of -1 in either field means no daily sync time is set. updateTime, the long-press
     * reset and the stored defaults all rely on this.
     */
    private int mMinute;

    /**
     * Result intent IDs
     */
    static final int CHANGE_USER_INTENT = 123456;
    /**
     * onActivityResult tells the child screens apart by these codes and
     * REQUEST_NOTIFICATION_SETTINGS, so the three values must stay distinct.
     */
    static final int GET_EVERYTHING_AGAIN_INTENT = 654422;

    /**
     * All possible views in this activity
     */
    private static final int VIEW_INV_LIST = 1;
    private static final int VIEW_SUBS_LIST = 2;
    private static final int VIEW_FAVS_LIST = 3;
    private static final int VIEW_SYNC_OPTIONS = 4;

    /**
     * Current checked selection
     */
    int viewState = VIEW_INV_LIST;

    /**
     * Chooses the adapter in activateInviteList: true selects InvitationsLongEventsAdapter and
     * false selects InvitationsAdapter. Only activateEvents and activateLongEvents change it.
     */
    private boolean LongEventsActive = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViews, otherwise every findViewById below returns
        // null.
        super.setContentView(R.layout.activity_invitations_activity_new);
        
        manageLocation();

		if (CultureApplication.NOT_FROM_KULTUNAUT) {
			findViewById(R.id.kultunaut_uggy).setVisibility(View.GONE);
		}
            
        findViews();
        // The feature hook receives both event tab buttons, after findViews has given them the
        // plain profile background, together with an adaptive drawable it may apply instead.
        CultureFeature.run(FeatureActions.ACTIVITY_INVITITATIONS_NEW_ON_CREATE_START, getIntent(), btnEvents, btnLongEvents, R.drawable.bg_clickable_profile_adaptive);
        
        PopupManager.helpMessage("HELP_INVITES", this, true);        
        mContext = this;
        
        // The same empty view serves the invitation and favourites adapters, because both are
        // shown in invList.
        invList.setEmptyView(emptyView);

		// The scroll listener fades the kultunaut_uggy banner as the list moves down.
		invList.setOnScrollListener(new MyScrollListener());
        
        ImageView back = (ImageView) findViewById(R.id.invitations_back_button);
        back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        KeyStore.putValue("LETTER_ON_FONTPAGE", "no", this);
        
        // The text button and the subscription tab lead to the same panel.
        btnSubs.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewSubscriptions();
			}
		});
        
        invitesButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ViewInvites();
			}
		});
        
        subscriptionButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewSubscriptions();
			}
		});
        
        // The notifications tab opens the profile panel, whose state is VIEW_SYNC_OPTIONS.
        syncButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewProfile();
			}
		});
        
        favsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ViewFavs();
			}
		});
        
		if (CultureApplication.NOT_FROM_KULTUNAUT) {
			findViewById(R.id.invitations_top).setVisibility(View.GONE);
		}
        
        // Highlights the invites tab to match the default viewState. The list itself is filled
        // later by onResume, which sees VIEW_INV_LIST.
        invitesButton.setBackgroundResource(R.drawable.grey_selection);
        
        Handler hackHandler = new Handler();
        // The themed backgrounds and the second feature hook are posted to the main thread 100 ms
        // later, so they run after onCreate has returned.
        hackHandler.postDelayed(new Runnable() {
        	@Override
			public void run() {
        		View header = findViewById(R.id.invitations_header_container);
        		View footer = findViewById(R.id.invitations_bottom_container);
        		header.setBackgroundResource(R.drawable.invite_theme);
        		footer.setBackgroundResource(R.drawable.invite_theme);
        		
        		CultureFeature.run(FeatureActions.ACTIVITY_INVITITATIONS_NEW_ON_CREATE_POST_DELAYED,
				header,
				footer,
				findViewById(R.id.invitations_divider));
        	}
        }, 100);
        
        // The optional tab_open extra picks the starting panel. Only "profile", "invites" and
        // "favorites" are matched, and a missing or other value keeps the invites default. The
        // checks are separate ifs, but because the strings differ at most one of them runs.
        String TabOpen = getIntent().getStringExtra("tab_open");
        if (!TextUtils.isEmpty(TabOpen)) {
        	if (TabOpen.equals("profile")) {
        		ViewProfile();
        	}
        	if (TabOpen.equals("invites")) {
        		ViewInvites();
        	}
        	if (TabOpen.equals("favorites")) {
        		ViewFavs();
        	}
        }
        
        if (!CultureApplication.isLoggedIn()) {
        	// Finishing inside onCreate makes Android skip onStart and onResume and go straight to
        	// onDestroy, which still removes the location listener.
        	finish();
        }
    }

    /**
     * Registers for location updates and scans the last-known fix of each enabled provider; the
     * only result kept is the receivedLocationData flag.
     */
    private void manageLocation() {
    	
		receivedLocationData = false;
    	
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Define a listener that responds to location updates
		mLocationListener = new LocationListener() {
			public void onLocationChanged(Location location) {}
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			public void onProviderEnabled(String provider) {}
			public void onProviderDisabled(String provider) {}
		};

		// Register the listener with the Location Manager to receive location updates
		List<String> providers = mLocationManager.getProviders(true);
		// getProviders(true) returns only enabled providers. With none enabled nothing is
		// registered, the scan finds nothing and the flag stays false.
		for (String provider: providers) {
			// A minimum time of 0 and a minimum distance of 0 ask each provider for updates as
			// often as it can produce them.
			mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);
		}

		long minTime = Long.MAX_VALUE;
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = 0;
		Location bestResult = null;
		for (String provider: providers) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			if (location != null) {
				float accuracy = location.getAccuracy();
				long time = location.getTime();
				if (time > minTime && accuracy < bestAccuracy) {
					bestResult = location;
					bestAccuracy = accuracy;
					bestTime = time;
				}
				else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime){
					bestResult = location;
					bestTime = time;
				}
			}
		}

		// The chosen Location is not stored; only the fact that one was found survives this
		// method.
		if (bestResult != null) {
			receivedLocationData = true;
		}
	}

    /**
     * Binds the view fields, gives both event tabs the plain clickable background, and wires them
     * to switch between the two invitation lists. It must run after setContentView.
     */
    private void findViews() {
    	logoutBtn = (TextView) findViewById(R.id.btn_logout);
    	loginBtn = (TextView) findViewById(R.id.btn_login);
		kultunautUggy = findViewById(R.id.kultunaut_uggy);
		invitationsTop = findViewById(R.id.invitations_top);

		btnEvents = findViewById(R.id.btn_events);
		headerEvents = ((TextView) findViewById(R.id.header_events));
		arrowEvents = ((ImageView) findViewById(R.id.arrow_events));
		btnLongEvents = findViewById(R.id.btn_long_events);
		btnEvents.setBackgroundResource(R.drawable.bg_clickable_profile);
		btnLongEvents.setBackgroundResource(R.drawable.bg_clickable_profile);
		headerLongEvents = ((TextView) findViewById(R.id.header_long_events));
		arrowLongEvents = ((ImageView) findViewById(R.id.arrow_long_events));

        invList = (ListView) findViewById(R.id.invitations_listview);
    	emptyView = findViewById(R.id.empty_list_text);
    	btnSubs = (TextView) findViewById(R.id.btn_subs);
    	invScroller = (ScrollView) findViewById(R.id.invitations_scrollview);
    	invSyncContainer = findViewById(R.id.invitations_sync_container);
    	invitesButton = (RelativeLayout) findViewById(R.id.invitations_panel_invites);
    	subscriptionButton = (RelativeLayout) findViewById(R.id.invitations_panel_abonnementer);
    	syncButton = (RelativeLayout) findViewById(R.id.invitations_panel_notifications);
    	favsButton = (RelativeLayout) findViewById(R.id.invitations_panel_favs);
		btnEvents.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activateEvents();
			}
		});
		btnLongEvents.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activateLongEvents();
			}
		});
	}

	/**
	 * Marks the short-events tab with its arrow and bold header. The flag must be cleared before
	 * activateInviteList, because that method reads it to choose the adapter.
	 */
	private void activateEvents() {
    	arrowEvents.setVisibility(View.VISIBLE);
		arrowLongEvents.setVisibility(View.INVISIBLE);

		headerEvents.setTypeface(null, Typeface.BOLD);
		headerLongEvents.setTypeface(null, Typeface.NORMAL);
    	LongEventsActive = false;
    	activateInviteList();
	}

	/**
	 * Same as activateEvents, but for long events; setting the flag first makes activateInviteList
	 * build InvitationsLongEventsAdapter.
	 */
	private void activateLongEvents() {
		arrowEvents.setVisibility(View.INVISIBLE);
		arrowLongEvents.setVisibility(View.VISIBLE);

		headerEvents.setTypeface(null, Typeface.NORMAL);
		headerLongEvents.setTypeface(null, Typeface.BOLD);
		LongEventsActive = true;
		activateInviteList();
	}

    /**
     * Goes to favorites
     */
	private void ViewFavs() {
    	// Login and logout buttons belong only to the profile panel, so every other panel hides
    	// both.
    	viewState = VIEW_FAVS_LIST;
    	logoutBtn.setVisibility(View.GONE);
    	loginBtn.setVisibility(View.GONE);
    	favsButton.setBackgroundResource(R.drawable.grey_selection);
    	subscriptionButton.setBackgroundResource(R.drawable.bg_clickable_grey);
    	syncButton.setBackgroundResource(R.drawable.bg_clickable_grey);
    	invitesButton.setBackgroundResource(R.drawable.bg_clickable_grey);
    	activateFavsList();
    	if (CultureApplication.NOT_FROM_KULTUNAUT) {
    		findViewById(R.id.kultunaut_uggy).setVisibility(View.GONE);
    	}
    	// The banner is hidden here whatever NOT_FROM_KULTUNAUT holds, so the branch above has no
    	// extra effect; ViewInvites is the only method that shows it again.
    	findViewById(R.id.kultunaut_uggy).setVisibility(View.GONE);
    	// The top bar stays hidden until ViewInvites shows it again, which it does only when
    	// NOT_FROM_KULTUNAUT is false.
    	invitationsTop.setVisibility(View.GONE);
    }
    
    /**
     * Goes to profile
     */
	private void ViewProfile() {
    	viewState = VIEW_SYNC_OPTIONS;
    	// Shows exactly one of login and logout, depending on the current login state.
    	if (!CultureApplication.isLoggedIn()) {
    		logoutBtn.setVisibility(View.GONE);
    		loginBtn.setVisibility(View.VISIBLE);
    	} else {
    		logoutBtn.setVisibility(View.VISIBLE);
    		loginBtn.setVisibility(View.GONE);
    	}
    	invSyncContainer.setVisibility(View.VISIBLE);
    	invScroller.setVisibility(View.GONE);
    	invList.setVisibility(View.GONE);
    	invitesButton.setBackgroundResource(R.drawable.bg_clickable_grey);
    	subscriptionButton.setBackgroundResource(R.drawable.bg_clickable_grey);
    	syncButton.setBackgroundResource(R.drawable.grey_selection);
    	favsButton.setBackgroundResource(R.drawable.bg_clickable_grey);
    	// setupSyncLayout rereads the stored time and notification settings on every visit, so the
    	// panel reflects KeyStore rather than older field values.
    	setupSyncLayout();
    	if (CultureApplication.NOT_FROM_KULTUNAUT) {
    		findViewById(R.id.kultunaut_uggy).setVisibility(View.GONE);
    	}
    	findViewById(R.id.kultunaut_uggy).setVisibility(View.GONE);
    }
    
    /**
     * Goes to invites
     */
	private void ViewInvites() {
    	viewState = VIEW_INV_LIST;
    	logoutBtn.setVisibility(View.GONE);
    	loginBtn.setVisibility(View.GONE);
    	invitesButton.setBackgroundResource(R.drawable.grey_selection);
    	subscriptionButton.setBackgroundResource(R.drawable.bg_clickable_grey);
    	syncButton.setBackgroundResource(R.drawable.bg_clickable_grey);
    	favsButton.setBackgroundResource(R.drawable.bg_clickable_grey);
    	activateInviteList();
		// The banner and the top bar come back only for the kultunaut build; in the other build
		// both stay hidden.
		if (CultureApplication.NOT_FROM_KULTUNAUT) {
			findViewById(R.id.kultunaut_uggy).setVisibility(View.GONE);
		} else {
			findViewById(R.id.kultunaut_uggy).setVisibility(View.VISIBLE);
		}

		if (!CultureApplication.NOT_FROM_KULTUNAUT) {
			invitationsTop.setVisibility(View.VISIBLE);
		}
		// These two adapters are built only to read their counts for the tab headers;
		// activateEvents later builds a fresh adapter for the list. For example, counts of 3 and 0
		// give headers of the events string followed by " (3)" and the long_events string followed
		// by " (0)".
		BaseAdapter invLE = new InvitationsLongEventsAdapter(mContext);
		BaseAdapter inv = new InvitationsAdapter(mContext, null, -1, -1);

		headerEvents.setText(mContext.getString(R.string.events)+" ("+((InvitationsAdapter)inv).getEventsCount()+")");
		headerLongEvents.setText(mContext.getString(R.string.long_events)+" ("+((InvitationsLongEventsAdapter)invLE).getEventsCount()+")");

		// Entering the invites panel always starts on the short-events tab, whichever tab was
		// chosen before.
		activateEvents();
    }
    
    /**
     * Goes to subscriptions
     */
	private void ViewSubscriptions() {
    	viewState = VIEW_SUBS_LIST;
    	logoutBtn.setVisibility(View.GONE);
    	loginBtn.setVisibility(View.GONE);
    	invScroller.setVisibility(View.VISIBLE);
    	invList.setVisibility(View.GONE);
    	invSyncContainer.setVisibility(View.GONE);
    	// Rebuilds the subscription rows from the content provider on every visit, which discards
    	// any in-memory state from an earlier visit.
    	setupSubscriptions();
    	invitesButton.setBackgroundResource(R.drawable.bg_clickable_grey);
    	subscriptionButton.setBackgroundResource(R.drawable.grey_selection);
    	syncButton.setBackgroundResource(R.drawable.bg_clickable_grey);
    	favsButton.setBackgroundResource(R.drawable.bg_clickable_grey);
    	if (CultureApplication.NOT_FROM_KULTUNAUT) {
    		findViewById(R.id.kultunaut_uggy).setVisibility(View.GONE);
    	}
    	findViewById(R.id.kultunaut_uggy).setVisibility(View.GONE);
    }
    
    /**
     * Create the view list for favorites
     */
    private void activateFavsList() {
    	// Shows the list and hides the other two containers, then creates a new favourites adapter
    	// each time. onResume refreshes this adapter until activateInviteList clears the field.
    	invScroller.setVisibility(View.GONE);
    	invList.setVisibility(View.VISIBLE);
    	invSyncContainer.setVisibility(View.GONE);
    	invAdapter = new InvitationsFavAdapter(this);
    	invList.setAdapter(invAdapter);
    	invList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent mapIntent = new Intent(mContext, PlaceInfoActivity.class);
		    	// The row id reported by the adapter is passed on as the place id, and the
		    	// external flag is set to true.
		    	mapIntent.putExtra("place_id", id);
		    	mapIntent.putExtra("external", true);
		        startActivity(mapIntent);
			}
		});
    }
    
    
    /**
     * Sets up the button events for the sync layout
     */
    private void setupSyncLayout() {
    	
        // Looks up the buttons and reattaches their listeners on every call. This lets
        // onActivityResult call the method again simply to refresh button texts after a child
        // screen returns.
        timeButton = (Button) findViewById(R.id.sync_set_time);
        final Button notificationButton = (Button) findViewById(R.id.sync_set_notices);
        final Button reGetButton = (Button) findViewById(R.id.sync_resync_all);
		Button helpAgainButton = (Button) findViewById(R.id.sync_help_all);
		CultureFeature.run(FeatureActions.ACTIVITY_INVITITATIONS_NEW_ON_CREATE_SETUP_SYNC_VIEW, reGetButton, timeButton, notificationButton, helpAgainButton);
		
        // Current time set  
        mHour = Integer.parseInt(KeyStore.getValue("sync_hour", "-1", mContext));
        // Both values are stored as decimal strings, and the "-1" default means unset.
        // Integer.parseInt would throw on a stored value that is not an integer.
        mMinute = Integer.parseInt(KeyStore.getValue("sync_minute", "-1", mContext));
        // updateTime both shows the time and asks SyncManager to schedule the next update.
        updateTime();
    
        timeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// makeDialog is passed the current fields, so the picker opens at the saved time.
            	TimePickerDialog d = makeDialog(TIME_DIALOG_ID);
            	d.setTitle("V\u00e6lg tidspunkt");
            	d.show();
            }
        });
        
        // A long press clears the saved time in both KeyStore and the fields. It returns true so
        // the press is consumed and the picker does not also open.
        timeButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// clear everything
				KeyStore.putValue("sync_hour", "-1", mContext);
				KeyStore.putValue("sync_minute", "-1", mContext);
				mHour = -1;
				mMinute = -1;
				
	            updateTime();
	            return true;
			}
		});
        
        logoutBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs out of Facebook, clears the stored user, then starts a full refetch. When
				// that refetch returns RESULT_OK, onActivityResult finds no logged-in user and
				// closes this screen.
				LoginFacebookActivity.callFacebookLogout(mContext);
				CultureApplication.clearUserData(mContext);
				Intent getEverythingAnew = new Intent(mContext, GetContentActivity.class);
				getEverythingAnew.putExtra("justFetch", true);
				startActivityForResult(getEverythingAnew, GET_EVERYTHING_AGAIN_INTENT);
			}
		});
        loginBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// FACEBOOK_LOGIN picks which login screen opens. Both report back under
				// CHANGE_USER_INTENT, so onActivityResult handles them the same way.
				if (CultureApplication.FACEBOOK_LOGIN) {
					Intent newUser = new Intent(mContext, LoginFacebookActivity.class);
					startActivityForResult(newUser, CHANGE_USER_INTENT);
				} else {
					Intent newUser = new Intent(mContext, LoginActivity.class);
					startActivityForResult(newUser, CHANGE_USER_INTENT);
				}
			}
		});
       
        reGetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// A manual refetch uses the same request code as the one after logout and login;
            	// on success it shows a toast and rebuilds this panel.
            	Intent getEverythingAnew = new Intent(mContext, GetContentActivity.class);
        		getEverythingAnew.putExtra("justFetch", true);
        		startActivityForResult(getEverythingAnew, GET_EVERYTHING_AGAIN_INTENT);
            }
        });
        helpAgainButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets all help popups so they show again, then confirms this with a short
				// toast.
				PopupManager.resetAllHelpMessages(mContext);
				Toast.makeText(mContext, mContext.getString(R.string.help_toast), Toast.LENGTH_SHORT).show();
			}
		});
        
        // DO_NOT_NOTIFY maps 0 to every day, 1 to no notifications and 2 to 8 to Monday through
        // Sunday, and defaults to "0". Any other number matches no case and leaves the button text
        // unchanged.
        int notifySetting = Integer.parseInt(KeyStore.getValue("DO_NOT_NOTIFY", "0", this));
        switch (notifySetting) {
        case 0: notificationButton.setText(mContext.getString(R.string.notify_everyday));
        		break;
        case 1: notificationButton.setText(mContext.getString(R.string.dont_notify));
				break;
        case 2: notificationButton.setText(mContext.getString(R.string.notify_monday));
				break;
        case 3: notificationButton.setText(mContext.getString(R.string.notify_tuesday));
				break;
        case 4: notificationButton.setText(mContext.getString(R.string.notify_wednesday));
				break;
        case 5: notificationButton.setText(mContext.getString(R.string.notify_thursdag));
				break;
        case 6: notificationButton.setText(mContext.getString(R.string.notify_friday));
				break;
        case 7: notificationButton.setText(mContext.getString(R.string.notify_saturday));
				break;
        case 8: notificationButton.setText(mContext.getString(R.string.notify_sunday));
				break;
        }
        
        notificationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	// NotificationActivity reports back under REQUEST_NOTIFICATION_SETTINGS; a
            	// RESULT_OK then reruns setupSyncLayout so the button shows the new choice.
            	Intent notificationSettings = new Intent(mContext, NotificationActivity.class);
            	startActivityForResult(notificationSettings, REQUEST_NOTIFICATION_SETTINGS);
            }
        });
    }

    public static final int REQUEST_NOTIFICATION_SETTINGS = 125;

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// After a successful login, starts a full refetch, rebuilds the profile panel and shows
    	// the autologin help once a username is set. Any result other than RESULT_OK is ignored
    	// for all three request codes.
    	if (requestCode == CHANGE_USER_INTENT && resultCode == RESULT_OK) {
    		Intent getEverythingAnew = new Intent(this, GetContentActivity.class);
			getEverythingAnew.putExtra("justFetch", true);
			startActivityForResult(getEverythingAnew, GET_EVERYTHING_AGAIN_INTENT);
    		setupSyncLayout();
    		if (!CultureApplication.username.equals("")) {
    			PopupManager.helpMessage("HELP_AUTOLOGIN", this, false);
    		}
    	}
    	if (requestCode == GET_EVERYTHING_AGAIN_INTENT && resultCode == RESULT_OK) {
    		Toast.makeText(mContext, "Alt hentet", Toast.LENGTH_SHORT).show();
    		// A refetch that follows logout leaves no logged-in user, so the screen closes;
    		// otherwise the profile panel is refreshed.
    		if (!CultureApplication.isLoggedIn()) {
    			finish();
    		} else {
    			setupSyncLayout();
    		}
    	}
    	if (requestCode == REQUEST_NOTIFICATION_SETTINGS && resultCode == RESULT_OK) {
    		setupSyncLayout();
    	}
		
	}

	/**
     * Time picker setter
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            // Saves the chosen time as unpadded strings, so 7:05 is stored as "7" and "5". Padding
            // happens only when updateTime displays the time.
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            	mHour = hourOfDay;
                mMinute = minute;
                KeyStore.putValue("sync_hour", ""+mHour, mContext);
                KeyStore.putValue("sync_minute", ""+mMinute, mContext);
                updateTime();
            }
        };
     
    /**
     * Time picker
     */
    protected TimePickerDialog makeDialog(int id) {
    	// Only TIME_DIALOG_ID builds a dialog, in 24-hour mode; any other id returns null.
    	TimePickerDialog d = null;
        switch (id) {
        case TIME_DIALOG_ID:
            d = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, true);
            break;
        }
        return d;
    }

    /**
     * Updates time
     */
    private void updateTime() {
        // A time is shown only when both fields are set: for example hour 7 and minute 5 give
        // "07:05", while -1 in either field shows "Ingen opdateringer". SyncManager is called in
        // both branches, so clearing the time also reschedules.
        if (mHour != -1 && mMinute != -1) {
        	timeButton.setText(new StringBuilder()
            .append(pad(mHour)).append(":")
            .append(pad(mMinute)));
            SyncManager.setupNextUpdate(this);
        } else {
        	timeButton.setText("Ingen opdateringer");
        	SyncManager.setupNextUpdate(this);
        }
        
    }
    
    /**
     * Adds a leading zero to single digits
     */
    private static String pad(int c) {
        // Prefixes a zero below 10, so 9 becomes "09" and 12 stays "12". It is called only with
        // values that updateTime has checked are not -1.
        return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
    }    
    
    /**
     * One saved list state is shared by both invitation lists. It is captured when an invitation
     * is opened and restored the next time either list is rebuilt.
     */
    Parcelable invState;

    /**
     * Show the invite list
     */
    private void activateInviteList() {
    	// Records when the invitations were last viewed, in whole seconds since the epoch.
    	KeyStore.putValue("TS_INVITATIONS_LAST_SEEN", ""+(System.currentTimeMillis()/1000), mContext);
    	// Clearing the favourites adapter stops onResume from refreshing an adapter that is no
    	// longer attached to the list.
    	invAdapter = null;
    	invScroller.setVisibility(View.GONE);
        invList.setVisibility(View.VISIBLE);
        invSyncContainer.setVisibility(View.GONE);

		BaseAdapter adapter;
		if (LongEventsActive) {
			adapter = new InvitationsLongEventsAdapter(mContext);
		} else {
			adapter = new InvitationsAdapter(mContext, null, -1, -1);
		}

		invList.setAdapter(adapter);
		// Restores the scroll position saved when an invitation was opened. This works because
		// onResume calls this method again after EventInfoActivity returns.
		if (invState != null) {
			invList.onRestoreInstanceState(invState);
		}


		invList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent c = new Intent(InvitationsActivityNew.this, EventInfoActivity.class);
				c.putExtra("tableId", id);
				c.putExtra("invite", true);
				// The list state must be saved before the detail screen starts, so that the
				// rebuild in onResume can restore it. The invitation is marked read after the
				// start request.
				invState = invList.onSaveInstanceState();
				startActivity(c);
				SyncManager.setInvitationAsRead(id, mContext);
			}
		});
    }
    
    /**
     * The subscription tree: top-level groups, each with child categories. It is rebuilt by
     * setupSubscriptions and changed in place by the toggle methods.
     */
    ArrayList<SubsObject> subs = new ArrayList<SubsObject>();
    /**
     * The ids of every subscribed child category. It is refilled by calculateSubState and read by
     * getRequestObject when the JSONTask asks for its request.
     */
    JSONArray subIds = new JSONArray();
    
    private void setupSubscriptions() {
    	LinearLayout subList = (LinearLayout) findViewById(R.id.invitations_sublayout);
    	// Clears rows left from an earlier visit, so they don't stack up or keep old click
    	// handlers.
    	subList.removeAllViews();
    	
    	subs = new ArrayList<SubsObject>();
        SubsObject topCat;
        Cursor c;
        int id;
        boolean subscribed;
        String title;
        
        SubsObject subCat;
        // Top-level categories are the rows whose parent is -1.
        c = getContentResolver().query(new EventCategories().getContentUri(), new String[] { "cat_id" , "title", "parent", "subscribed" }, "parent = ?", new String[] {"-1"}, null);
        
        // In this build every top-level category becomes a child of one synthetic group, with id
        // -1 and the alle title. That matches the parent = -1 filter used by the group-wide update
        // methods.
        if (CultureApplication.NOT_FROM_KULTUNAUT) {
        	topCat = new SubsObject(-1, mContext.getResources().getString(R.string.alle), false);
        	
        	if (c.moveToFirst()) {
        		do {
           		 	title = c.getString(1);
           		 	subscribed = c.getInt(3)==1 ? true : false;
           		 	id = c.getInt(0);
           		 	subCat = new SubsObject(id, title, subscribed);
           		 	topCat.children.add(subCat);
           	 	} while (c.moveToNext());
        	} else { c.close(); return; }
           	c.close();
           	subs.add(topCat);
        } else {
            if (c.moveToFirst()) {
           	 	do {
           		 	title = c.getString(1);
           		 	subscribed = c.getInt(3)==1 ? true : false;
           		 	id = c.getInt(0);
           		 	topCat = new SubsObject(id, title, subscribed);
           		 	// For each top-level category, its children are read with a second cursor that
           		 	// is closed before the next parent is read.
           		 	Cursor c2 = getContentResolver().query(new EventCategories().getContentUri(),
           					new String[] { "cat_id" , "title", "parent", "subscribed" },
           					"parent = ?",
           					new String[] { id+""}, 
           					null);
           	 		if (c2.moveToFirst()) {
           	 			do {
           	 				title = c2.getString(1);
           	 				subscribed = c2.getInt(3)==1 ? true : false;
           	 				id = c2.getInt(0);
           	 				subCat = new SubsObject(id, title, subscribed);
           	 				topCat.children.add(subCat);
           	 			} while (c2.moveToNext());
           	 		}
           	 		c2.close();
           		 	subs.add(topCat);
           	 	} while (c.moveToNext());
           } else {
           		// With no categories at all, a toast explains this and the panel stays empty.
           		Toast.makeText(this, mContext.getString(R.string.no_cat_get_everything), Toast.LENGTH_SHORT).show();
           		c.close();
           		return;
           }
           c.close();
        }
        
        
        LayoutInflater inflater = getLayoutInflater();
        ImageView radio;
        
        // The child views are added in the same order as the children list. subscribeSubCat and
        // unSubscribeSubCat rely on this when they look up a row by subIndex.
        for (int x=0; x< subs.size(); x++) {
        	final int index = x;
         	final SubsObject object = subs.get(index);
         	final View subsView = inflater.inflate(R.layout.invitation_subs_item, subList, false);
         	TextView headTitle = (TextView) subsView.findViewById(R.id.subs_title);
         	CultureFeature.run(FeatureActions.ACTIVITY_INVITITATIONS_NEW_ON_CREATE_SETUP_SUBSCRIPTION_VIEWS, headTitle);
         	headTitle.setText(subs.get(index).title);
         	Log.v("Jordan", "Title of category is "+headTitle.getText());
         	// This runs once per group while the list is built, and each call rebuilds subIds over
         	// all groups and starts a new upload.
         	calculateSubState(index,subsView);
         	LinearLayout subsSubList = (LinearLayout) subsView.findViewById(R.id.subs_item_subs);
         	subsSubList.removeAllViews();
         	for (int j=0; j< subs.get(index).children.size(); j++) {
         		final int subIndex = j;
         		final SubsObject subsSubObject = subs.get(index).children.get(j);
         		View subsSubView = inflater.inflate(R.layout.invitation_subs_sub_item, subsSubList, false);
         		TextView titleView = (TextView) subsSubView.findViewById(R.id.subs_title);
         		titleView.setText(subsSubObject.title);
                radio = (ImageView) subsSubView.findViewById(R.id.subs_check_image);
                if (subsSubObject.subscribed) {
                	radio.setImageResource(R.drawable.radio_on);
                } else {
                	radio.setImageResource(R.drawable.radio_off);
                }
                // The listener reads subscribed when it is clicked, not when it is created, so
                // each click flips the category from its current state.
                OnClickListener subListener = new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (subsSubObject.subscribed) {
							unSubscribeSubCat(index, subIndex, subsView);
						} else {
							subscribeSubCat(index, subIndex, subsView);
						}
					}
				};
				titleView.setOnClickListener(subListener);
				radio.setOnClickListener(subListener);
				subsSubList.addView(subsSubView);
         	}
        	subList.addView(subsView);
         }
     }
    
    /**
     * Unsubscribe all in same category
     * @param index
     * @param subsView
     */
    private void unsubscribeAllWithParent(int index, View subsView) {
    	
    	// Sets subscribed to false for every child of this group, in the provider, the radio
    	// images and the model, then resends the full id list.
    	final SubsObject subObject = subs.get(index);
    	ContentValues ubsubValue = new ContentValues();
        ubsubValue.put("subscribed", false);
        getContentResolver().update(new EventCategories().getContentUri(), 
        		ubsubValue, "parent = ?", new String[] {subObject.id + ""});
        
        LinearLayout subsSubList = (LinearLayout) subsView.findViewById(R.id.subs_item_subs);
        for (int i=0; i< subsSubList.getChildCount(); i++) {
        	View subsSubView = subsSubList.getChildAt(i);
        	ImageView radio = (ImageView) subsSubView.findViewById(R.id.subs_check_image);
        	radio.setImageResource(R.drawable.radio_off);
        }
        
        for (int i=0; i< subObject.children.size(); i++) {
        	subObject.children.get(i).subscribed = false;
        }
        
        calculateSubState(index,subsView);
    }
    
    /**
     * The group-wide counterpart that subscribes all children; unlike subscribeSubCat it does not
     * write time_subscribed.
     */
    private void subscribeAllWithParent(int index, View subsView) {
    	final SubsObject subObject = subs.get(index);
    	
    	ContentValues subValue = new ContentValues();
        subValue.put("subscribed", true);
        getContentResolver().update(new EventCategories().getContentUri(), 
        		subValue, "parent = ?", new String[] {subObject.id + ""});
        
        LinearLayout subsSubList = (LinearLayout) subsView.findViewById(R.id.subs_item_subs);
        for (int i=0; i< subsSubList.getChildCount(); i++) {
        	View subsSubView = subsSubList.getChildAt(i);
        	ImageView radio = (ImageView) subsSubView.findViewById(R.id.subs_check_image);
        	radio.setImageResource(R.drawable.radio_on);
        }
        
        for (int i=0; i< subObject.children.size(); i++) {
        	subObject.children.get(i).subscribed = true;
        }
        
        calculateSubState(index,subsView);
    }
     
    private void calculateSubState(final int index, final View subsView) {
    	// Collects the subscribed children of every group, not just the one at index. For example,
    	// children 12 (on) and 15 (off) in one group and 20 (on) in another give [12,20].
    	subIds = new JSONArray();
        for (int i=0; i<subs.size(); i++) {
         	for (int j=0; j<subs.get(i).children.size(); j++) {
         		SubsObject subsSubObject = subs.get(i).children.get(j);
         		if (subsSubObject.subscribed) {
         			subIds.put(subsSubObject.id);
         		}
         	}
        }
        // The task is given this activity, so the request is built by getRequestObject from
        // subIds. That is why subIds is filled before execute.
        JSONTask subscriptions = new JSONTask(this, false, 0);
		subscriptions.execute();
    }
     
     private void subscribeSubCat(final int index, final int subIndex, final View subsView) {
    	 final SubsObject object = subs.get(index);
    	 // Updates the model first, then the provider row, then the radio image, then resends the
    	 // full list.
    	 subs.get(index).children.get(subIndex).subscribed = true;
    	 
    	 ContentValues subValue = new ContentValues();
         int timeInSeconds = (int) (System.currentTimeMillis()/1000);
         subValue.put("subscribed", true);
         // The subscription time is stored in whole seconds; unSubscribeSubCat leaves this column
         // untouched.
         subValue.put("time_subscribed", timeInSeconds);
         getContentResolver().update(new EventCategories().getContentUri(), 
         		subValue, "cat_id = ?", new String[] {subs.get(index).children.get(subIndex).id + ""});
         
         // specific cat item
         LinearLayout subsSubList = (LinearLayout) subsView.findViewById(R.id.subs_item_subs);
         // getChildAt(subIndex) finds the right row only because setupSubscriptions added the rows
         // in the same order as the children list.
         View subsSubView = subsSubList.getChildAt(subIndex);
         ImageView radio = (ImageView) subsSubView.findViewById(R.id.subs_check_image);
         radio.setImageResource(R.drawable.radio_on);
         
         calculateSubState(index,subsView);
     }
     
    private void unSubscribeSubCat(final int index, final int subIndex, final View subsView) {
    	final SubsObject object = subs.get(index);
    	// Mirrors subscribeSubCat with false and without touching time_subscribed.
    	subs.get(index).children.get(subIndex).subscribed = false;
    	
    	ContentValues subValue = new ContentValues();
        subValue.put("subscribed", false);
        getContentResolver().update(new EventCategories().getContentUri(), 
        		subValue, "cat_id = ?", new String[] {subs.get(index).children.get(subIndex).id + ""});
        
        // specific cat item
        LinearLayout subsSubList = (LinearLayout) subsView.findViewById(R.id.subs_item_subs);
        View subsSubView = subsSubList.getChildAt(subIndex);
        ImageView radio = (ImageView) subsSubView.findViewById(R.id.subs_check_image);
        radio.setImageResource(R.drawable.radio_off);
        
        calculateSubState(index,subsView);
    }
    
    /**
     * A node of the two-level subscription tree. Groups hold their children in children, and only
     * the children's subscribed flags are collected into subIds.
     */
    class SubsObject {
    	int id;
    	boolean subscribed;
    	String title;
    	ArrayList<SubsObject> children = new ArrayList<SubsObject>();
    	
    	public SubsObject(int id, String title, boolean subscribed){
    		this.id = id;
    		this.title = title;
    		this.subscribed = subscribed;
    	}
    }

	@Override
    protected void onPause() {
    	super.onPause();
    }

	@Override
    protected void onDestroy() {
    	// Stops the location updates that manageLocation registered. The checks cover a destroy
    	// that happens before the fields were set.
    	if (mLocationManager != null && mLocationListener != null) {
    		mLocationManager.removeUpdates(mLocationListener);
    	}
    	super.onDestroy();
    }

    // Facebook
    @Override
	public void onResume() {
		super.onResume();
		
		// With an open Facebook session, fetches the user in the background and stores the user id
		// when it arrives. Because the request is asynchronous, the picture below uses the id
		// stored earlier, and a new id appears on a later resume.
		Session session = Session.getActiveSession();
		if (session != null && (session.isOpened())) {
			// Get the user's data.
			Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
			    @Override
			    public void onCompleted(GraphUser user, Response response) {
			        if (user != null) {
			            KeyStore.putValue("culture_facebook_user_id", user.getId(), mContext);
			            Log.i("DEBUG", "userid: "+user.getId());
			        }
			    }
			});
			Request.executeBatchAsync(request);
		}
		
		// Profile section
		ProfilePictureView profilePicture = (ProfilePictureView) findViewById(R.id.sync_profile_picture);
		String facebookID = KeyStore.getValue("culture_facebook_user_id", "", mContext);
		// The picture is shown only when a Facebook user id has been stored.
		if (!facebookID.equals("")) {
			profilePicture.setVisibility(View.VISIBLE);
			profilePicture.setProfileId(facebookID);
		} else {
			profilePicture.setVisibility(View.GONE);
		}
		
		TextView userView = (TextView) findViewById(R.id.sync_profile_content);
		TextView userName = (TextView) findViewById(R.id.sync_profile_username);
		String username = KeyStore.getValue("culture_username", "", mContext);
		String userID = KeyStore.getValue("culture_user_id", "", mContext);
		// An empty stored username shows the not-logged-in text and a blank name.
		userView.setText(username.equals("") ? mContext.getString(R.string.not_logged_in) : mContext.getString(R.string.logged_in_as));
		userName.setText(username.equals("") ? "" : username);
		
		// Invites count
		if (invAdapter != null) {
			invAdapter.constructNearbyPlaces();
			invAdapter.composeData();
			invAdapter.notifyDataSetChanged();
		}
		// The invitation list is rebuilt on every resume while its panel is current, which also
		// restores the scroll position saved in invState.
		if (viewState==VIEW_INV_LIST) {
			activateInviteList();
		}
		
	}
    
    @Override
	public JSONObject getRequestObject(int processId) {
		JSONObject requestObject = null;
		try {
			requestObject = new JSONObject();
			// The null check comes before equals, so a null username ends here instead of
			// throwing.
			if (CultureApplication.username==null || 
					CultureApplication.username.equals("") || 
					CultureApplication.password.equals("")) {
				requestObject = null;
			} else {
				requestObject.put("password", CultureApplication.password);
				requestObject.put("username", CultureApplication.username);
				requestObject.put("deviceId", CultureApplication.deviceId);
				requestObject.put("action", "uploadEventCategoriesSubscription");
				requestObject.put("ids", subIds);
			}
		} catch (Exception e) {
			Log.e("JSON", "Login request", e);
			requestObject = null;
		}
		return requestObject;
	}
	
	@Override
	public void parseResult(JSONObject result, int processId, Object aux) {}
	
	@Override
	public Object parseResultInBackground(JSONObject result, int processId) {return null;}

	@Override
	public Context getContext() {return this;}

	/**
	 * getAlpha and setAlpha exist only from Honeycomb on, hence the API annotation.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class MyScrollListener implements OnScrollListener {
		private int mLastFirstVisibleItem;

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		/**
		 * mLastFirstVisibleItem starts at 0 and is updated on every callback, so each call
		 * compares against the previous first visible row.
		 */
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// fade the banner a step each time the list scrolls down
			if (mLastFirstVisibleItem < firstVisibleItem) {
				float alphavalue = kultunautUggy.getAlpha();
				float  newalpha = (float) (alphavalue-0.2);
				kultunautUggy.setAlpha(newalpha);
			}
			if (mLastFirstVisibleItem > firstVisibleItem) {
				Log.i("DEBUG", "SCROLLDUP");
			}
			mLastFirstVisibleItem = firstVisibleItem;
		}
	}

}
