/*
 * Runs a four-tab screen for invitations, favourite places, category subscriptions and sync
 * settings inside one layout. Tabs switch by showing or hiding a list view, a scroll view and a
 * settings container. Each View* method records the active tab in viewState, highlights its panel
 * and fills the visible container, and onResume rebuilds the invitation list when that tab is
 * active. Subscription toggles write the subscribed flag to the EventCategories content provider
 * and mirror it in an in-memory SubsObject tree. They then start a JSONTask whose payload
 * getRequestObject builds from the shared subIds array. Sync settings such as the daily update
 * time live in KeyStore and are reread whenever the settings container is rebuilt.
 */
package selrolor.kultur.invitations;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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
import selrolor.kultur.places.PlaceInfoActivity;
import selrolor.kultur.visitgentofte.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements JSONCallBackListener so that the activity itself is handed to each JSONTask it
 * starts, supplying the request through getRequestObject.
 */
public class InvitationsActivity extends CultureActivity implements JSONCallBackListener{
	/**
	 * Banner that MyScrollListener fades as the list scrolls forward. ViewInvites is the only tab
	 * method that shows it, and it stays hidden whenever NOT_FROM_KULTUNAUT is set.
	 */
	View kultunautUggy;
	
	ListView invList;
	View emptyView;
	Context mContext;
	static final int TIME_DIALOG_ID = 0;
	TextView btnSubs;
	RelativeLayout subscriptionButton;
	RelativeLayout invitesButton;
	RelativeLayout syncButton;
	RelativeLayout favsButton;
	ScrollView invScroller;
	View invSyncContainer;
	Button timeButton;
	public static final int REQUEST_NOTIFICATION_SETTINGS = 125;
	/**
	 * Holds only the favourites adapter, because activateInviteList sets this field to null and
	 * uses a local adapter. onResume therefore refreshes nearby places only after the favourites
	 * tab was built.
	 */
	InvitationsFavAdapter invAdapter;
	/**
	 * Scroll state of the invitation list. It is saved when a row is opened and restored each time
	 * the list is rebuilt.
	 */
	Parcelable invState;

	/**
	 * Request codes checked in onActivityResult. They must stay distinct from each other and from
	 * REQUEST_NOTIFICATION_SETTINGS.
	 */
	static final int CHANGE_USER_INTENT = 123456;
	static final int GET_EVERYTHING_AGAIN_INTENT = 654422;
	/**
	 * Values for viewState, one per tab. Only VIEW_INV_LIST changes what onResume does.
	 */
	private static final int VIEW_INV_LIST = 1;
	private static final int VIEW_SUBS_LIST = 2;
	private static final int VIEW_FAVS_LIST = 3;
	private static final int VIEW_SYNC_OPTIONS = 4;

	/**
	 * Starts on the invitation tab, matching the list that onCreate builds first.
	 */
	int viewState = VIEW_INV_LIST;
	/**
	 * A value of -1 in both fields means no scheduled update. Otherwise the fields hold 24-hour
	 * values from the picker.
	 */
	private int mHour;
	private int mMinute;
	
	/**
	 * Stores the chosen time as strings in KeyStore before calling updateTime. This lets
	 * setupSyncLayout reread the same values later, and updateTime reschedules the sync.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener =new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;

			KeyStore.putValue("sync_hour", ""+mHour, mContext);
			KeyStore.putValue("sync_minute", ""+mMinute, mContext);
			updateTime();
		}
	};
	/**
	 * Two-level tree rebuilt by setupSubscriptions. Positions in this list and in each children
	 * list match the order of the inflated views, and the click handlers rely on that.
	 */
	ArrayList<SubsObject> subs;
	
	/**
	 * IDs of every subscribed subcategory. calculateSubState replaces the array and
	 * getRequestObject sends it as "ids".
	 */
	JSONArray subIds;
	
/**
 * Static, so it is shared by every instance. manageLocation resets it on each onCreate.
 */
public static boolean receivedLocationData;

	private LocationManager mLocationManager;
	private LocationListener mLocationListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both collections exist before any tab is built, so getRequestObject never puts a null
		// "ids" value.
		subs = new ArrayList<SubsObject>();
		subIds = new JSONArray();
		super.onCreate(savedInstanceState); //Kalder nærmeste "mor" til denne klasse for at instantiere gui'en
		super.setContentView(R.layout.invitations); //Set layoutfilen for denne view

		// Location updates registered here last until onDestroy removes them.
		manageLocation();


		if (CultureApplication.NOT_FROM_KULTUNAUT) {
			findViewById(R.id.kultunaut_uggy).setVisibility(View.GONE);
		}

		findViews();
		PopupManager.helpMessage("HELP_INVITES", this, true);
		// The click listeners and onResume use mContext, so it is set before any of them can run.
		mContext = this;
		invList.setEmptyView(emptyView);
		
		invList.setOnScrollListener(new MyScrollListener());
			
		ImageView backButton = (ImageView) findViewById(R.id.invitations_back_button);
		
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InvitationsActivity.this.finish();
			}
		});
		
		KeyStore.putValue("LETTER_ON_FONTPAGE", "no", this);
		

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
		
		
		//Start med at vise invitationerne
			
		invitesButton.setBackgroundResource(R.drawable.grey_selection);
		// The invitation list is built before tab_open is read, so an extra of "profile" switches
		// away from a list that is already set up.
		activateInviteList();
		
		 // The header and bottom containers get the theme drawable 100 ms later through a Handler
		 // on this thread. Until then they keep the layout's own background.
		 Handler hackHandler = new Handler();
		 hackHandler.postDelayed(new Runnable() {

		 @Override
		 public void run() {
		     findViewById(R.id.invitations_header_container).setBackgroundResource(R.drawable.invite_theme);
		     findViewById(R.id.invitations_bottom_container).setBackgroundResource(R.drawable.invite_theme);

		 }
		}, 100);
		
		// The value "profile" opens the settings tab and "invites" rebuilds the invitation tab. A
		// missing or other value keeps the default invitation tab.
		String TabOpen=getIntent().getStringExtra("tab_open");
		
		if(!TextUtils.isEmpty(TabOpen))
		{
			if(TabOpen.equals("profile"))
			{
				ViewProfile();
			}
			
			 if(TabOpen.equals("invites")){
				ViewInvites();
			}
		}
			
	}


	/**
	 * Requests updates from each enabled provider, then checks the last-known fixes to set
	 * receivedLocationData. The listener callbacks are empty, so only the last-known fixes decide
	 * the flag.
	 */
	private void manageLocation() {
		receivedLocationData = false;
		mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		mLocationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};
		
		
		List<String> providers = mLocationManager.getProviders(true);
		for (String s : providers) {
			// A minimum time and distance of 0 ask each provider for updates as often as it can
			// deliver them.
			mLocationManager.requestLocationUpdates(s, 0, 0, mLocationListener);
			
		}
		Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = 0;
		// With minTime at Long.MAX_VALUE, selection runs through the second branch: each fix newer
		// than bestTime replaces the best result. Example: fixes at times 500 and 900 leave the
		// 900 fix.
		long minTime = Long.MAX_VALUE;


		for (String s : providers) {
		    Location l = mLocationManager.getLastKnownLocation(s);

		    if (l != null) {
		        float accuracy = l.getAccuracy();
		        long time = l.getTime();

		        if (time > minTime && accuracy < bestAccuracy) {
		             bestResult = l;
		             bestAccuracy = accuracy;
		             bestTime = time;
		        } else if (time < minTime && 
		                   bestAccuracy == Float.MAX_VALUE && time > bestTime){
		             bestResult = l; 
		             bestTime = time;
		        }
		    }
		}
		
		// The flag becomes true when any enabled provider had a last-known fix with a positive
		// time.
		if (bestResult!=null) {
			receivedLocationData = true;
		}

	}


	/**
	 * Must run before any View* or activate* method, since they dereference these fields. The sync
	 * buttons are looked up separately in setupSyncLayout.
	 */
	private void findViews() {
		kultunautUggy = findViewById(R.id.kultunaut_uggy);
		invList = (ListView) findViewById(R.id.invitations_listview);
		emptyView = findViewById(R.id.empty_list_text);
		btnSubs = (TextView) findViewById(R.id.btn_subs);
		invScroller = (ScrollView) findViewById(R.id.invitations_scrollview);
		invSyncContainer = findViewById(R.id.invitations_sync_container);
		invitesButton = (RelativeLayout) findViewById(R.id.invitations_panel_invites);
		subscriptionButton = (RelativeLayout) findViewById(R.id.invitations_panel_abonnementer);
		syncButton = (RelativeLayout) findViewById(R.id.invitations_panel_notifications);
		favsButton = (RelativeLayout) findViewById(R.id.invitations_panel_favs);
	}


	/**
	 * Each View* method sets viewState and gives its own panel grey_selection and the other three
	 * bg_clickable_grey. It then shows that tab's container.
	 */
	private void ViewFavs() {
		viewState = VIEW_FAVS_LIST;
		findViewById(R.id.kultunaut_uggy).setVisibility(View.GONE);
		favsButton.setBackgroundResource(R.drawable.grey_selection);
		subscriptionButton.setBackgroundResource(R.drawable.bg_clickable_grey);
		syncButton.setBackgroundResource(R.drawable.bg_clickable_grey);
		invitesButton.setBackgroundResource(R.drawable.bg_clickable_grey);

		activateFavsList();
		
		if (CultureApplication.NOT_FROM_KULTUNAUT) {
			findViewById(R.id.kultunaut_uggy).setVisibility(View.GONE);
		}

	}


	/**
	 * Unlike the list tabs, the settings tab reloads its button texts and listeners from KeyStore
	 * on every visit.
	 */
	private void ViewProfile() {
		viewState = VIEW_SYNC_OPTIONS;
		findViewById(R.id.kultunaut_uggy).setVisibility(View.GONE);
		invSyncContainer.setVisibility(View.VISIBLE);
		invScroller.setVisibility(View.GONE);
		invList.setVisibility(View.GONE);
		invitesButton.setBackgroundResource(R.drawable.bg_clickable_grey);
		subscriptionButton.setBackgroundResource(R.drawable.bg_clickable_grey);
		syncButton.setBackgroundResource(R.drawable.grey_selection);
		favsButton.setBackgroundResource(R.drawable.bg_clickable_grey);

		setupSyncLayout();
		
		if (CultureApplication.NOT_FROM_KULTUNAUT) {
			findViewById(R.id.kultunaut_uggy).setVisibility(View.GONE);
		}

	}


	private void ViewInvites() {
		viewState = VIEW_INV_LIST;
		findViewById(R.id.kultunaut_uggy).setVisibility(View.VISIBLE);
		invitesButton.setBackgroundResource(R.drawable.grey_selection);
		subscriptionButton.setBackgroundResource(R.drawable.bg_clickable_grey);
		syncButton.setBackgroundResource(R.drawable.bg_clickable_grey);
		favsButton.setBackgroundResource(R.drawable.bg_clickable_grey);
		activateInviteList();
		
		if (CultureApplication.NOT_FROM_KULTUNAUT) {
			findViewById(R.id.kultunaut_uggy).setVisibility(View.GONE);
		}

	}


	/**
	 * Rebuilds the subscription tree from the content provider on every visit. Building the tree
	 * also starts uploads through calculateSubState.
	 */
	private void ViewSubscriptions() {
		viewState = VIEW_SUBS_LIST;
		findViewById(R.id.kultunaut_uggy).setVisibility(View.GONE);
		invScroller.setVisibility(View.VISIBLE);
		invList.setVisibility(View.GONE);
		invSyncContainer.setVisibility(View.GONE);
		setupSubscriptions();
		invitesButton.setBackgroundResource(R.drawable.bg_clickable_grey);
		subscriptionButton.setBackgroundResource(R.drawable.grey_selection);
		syncButton.setBackgroundResource(R.drawable.bg_clickable_grey);
		favsButton.setBackgroundResource(R.drawable.bg_clickable_grey);

		if (CultureApplication.NOT_FROM_KULTUNAUT) {
			findViewById(R.id.kultunaut_uggy).setVisibility(View.GONE);
		}

	}


	/**
	 * Creates a new InvitationsFavAdapter on each visit and keeps it in invAdapter for onResume. A
	 * row's adapter id is passed as place_id with external set to true.
	 */
	private void activateFavsList() {
		invScroller.setVisibility(View.GONE);
		invList.setVisibility(View.VISIBLE);
		invSyncContainer.setVisibility(View.GONE); //Skjul Resync-layoutet

		invAdapter = new InvitationsFavAdapter(this);
		invList.setAdapter(invAdapter);
		invList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent mapIntent = new Intent (mContext,PlaceInfoActivity.class);
				mapIntent.putExtra("place_id", id);
				mapIntent.putExtra("external", true);

				startActivity(mapIntent);

			}
		});
	}


	/**
	 * Called on each settings visit and after each OK activity result. Each call rereads the
	 * stored time and notification choice and replaces the listeners, so the button texts follow
	 * the latest KeyStore values.
	 */
	private void setupSyncLayout() {
		timeButton = (Button) findViewById(R.id.sync_set_time);
		Button notificationButton = (Button) findViewById(R.id.sync_set_notices);
		Button userButton = (Button) findViewById(R.id.sync_set_profile);
		Button logoutButton = (Button) findViewById(R.id.sync_logout);

		Button reGetButton = (Button) findViewById(R.id.sync_resync_all);
		Button helpAgainButton = (Button) findViewById(R.id.sync_help_all);

		// Missing keys default to "-1", the no-update value that updateTime shows as "Ingen
		// opdateringer".
		mHour = Integer.parseInt(KeyStore.getValue("sync_hour", "-1", mContext));
		mMinute = Integer.parseInt(KeyStore.getValue("sync_minute", "-1", mContext));


		updateTime();
		timeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker is seeded with the current mHour and mMinute.
				final TimePickerDialog dialog = makeDialog(TIME_DIALOG_ID);
				dialog.setTitle("Vælg tidspunkt");
				dialog.show();

			}
		});


		// A long press clears the schedule by storing -1 for both fields. Returning true consumes
		// the press, so the time picker does not also open.
		timeButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				KeyStore.putValue("sync_hour", "-1", mContext);
				KeyStore.putValue("sync_minute", "-1", mContext);
				mHour = -1;
				mMinute = -1;

				updateTime();

				return true;
			}
		});


		// The Facebook login is started without a request code, so no refetch follows it here.
		// LoginActivity returns through CHANGE_USER_INTENT, which triggers a refetch.
		userButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CultureApplication.FACEBOOK_LOGIN) {
					Intent newUser = new Intent(mContext, LoginFacebookActivity.class);
					startActivity(newUser);
				} else {
					Intent newUser = new Intent(mContext, LoginActivity.class);
					startActivityForResult(newUser, CHANGE_USER_INTENT);	
				}
				
			}
		});

		// Logging out clears the user data first, then refetches all content with justFetch set.
		logoutButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				CultureApplication.clearUserData(mContext);

				Intent getEverythingAnew = new Intent(mContext, GetContentActivity.class);
				getEverythingAnew.putExtra("justFetch", true);
				startActivityForResult(getEverythingAnew, GET_EVERYTHING_AGAIN_INTENT);
			}
		});

		// The logout button is shown only when a username is stored.
		if(KeyStore.getValue("culture_username", "", mContext).equals("")) {
			logoutButton.setVisibility(View.GONE);
		} else {
			logoutButton.setVisibility(View.VISIBLE);
		}
		
		reGetButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent getEverythingAnew = new Intent(mContext, GetContentActivity.class);
				getEverythingAnew.putExtra("justFetch", true);
				startActivityForResult(getEverythingAnew, GET_EVERYTHING_AGAIN_INTENT);
			}
		});
		
		helpAgainButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupManager.resetAllHelpMessages(mContext);
				Toast.makeText(mContext, mContext.getString(R.string.help_toast), Toast.LENGTH_SHORT).show();
			}
		});

		// DO_NOT_NOTIFY maps 0 to every day, 1 to never, and 2 through 8 to Monday through Sunday.
		// A value outside 0 to 8 leaves the button text unchanged.
		int notifySetting = Integer.parseInt(KeyStore.getValue("DO_NOT_NOTIFY", "0", this));
		switch(notifySetting) {
			case 0:
				notificationButton.setText(mContext.getString(R.string.notify_everyday));
				break;
			case 1:
				notificationButton.setText(mContext.getString(R.string.dont_notify));
				break;
			case 2:
				notificationButton.setText(mContext.getString(R.string.notify_monday));
				break;
			case 3:
				notificationButton.setText(mContext.getString(R.string.notify_tuesday));
				break;
			case 4:
				notificationButton.setText(mContext.getString(R.string.notify_wednesday));
				break;
			case 5:
				notificationButton.setText(mContext.getString(R.string.notify_thursdag));
				break;
			case 6:
				notificationButton.setText(mContext.getString(R.string.notify_friday));
				break;
			case 7:
				notificationButton.setText(mContext.getString(R.string.notify_saturday));
				break;
			case 8:
				notificationButton.setText(mContext.getString(R.string.notify_sunday));
				break;
		}
		notificationButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An OK result from NotificationActivity redraws this container with the new
				// choice.
				Intent notificationSettings = new Intent(mContext, NotificationActivity.class);
				startActivityForResult(notificationSettings, REQUEST_NOTIFICATION_SETTINGS);
				
			}
		});
		
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results act. After a user change, the refetch starts and the settings
		// redraw at once, and the refetch's own OK result redraws them again.
		if(requestCode==CHANGE_USER_INTENT && resultCode == Activity.RESULT_OK) {
			
			Intent getEverythingAnew = new Intent(mContext, GetContentActivity.class);
			getEverythingAnew.putExtra("justFetch", true);
			startActivityForResult(getEverythingAnew, GET_EVERYTHING_AGAIN_INTENT);
			setupSyncLayout();
			
			//CHECK OM DER ER VIRKELIG NOGET BRUGER HER
			 if (!CultureApplication.username.equals("")) { 
				 // The autologin help is shown only when CultureApplication.username is non-empty
				 // after the login returns.
				 PopupManager.helpMessage("HELP_AUTOLOGIN", this, false);
			}
			
		}
		if(requestCode==GET_EVERYTHING_AGAIN_INTENT && resultCode == Activity.RESULT_OK) {
			Toast.makeText(mContext, "Alt hentet", Toast.LENGTH_SHORT).show();
			setupSyncLayout();
		}
		if(requestCode==REQUEST_NOTIFICATION_SETTINGS && resultCode == Activity.RESULT_OK) {
			setupSyncLayout();
		}
	}
	/**
	 * Returns null for any id other than TIME_DIALOG_ID. The picker uses the 24-hour view.
	 */
	protected TimePickerDialog makeDialog(int id) {
		TimePickerDialog td = null;
		switch (id) {
	        case TIME_DIALOG_ID:
	        td = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, true);
	        break;
	    }
	    return td; 
	}
	
    /**
     * Both branches call SyncManager.setupNextUpdate, so every change reschedules, including a
     * cleared time. The text is HH:MM, so 9 and 5 show as 09:05.
     */
    private void updateTime() {
    	if (mHour != -1 && mMinute != -1) {
			timeButton.setText(
			        new StringBuilder()
			                .append(pad(mHour)).append(":")
			                .append(pad(mMinute)));
			SyncManager.setupNextUpdate(this);
		}
		else {
			timeButton.setText("Ingen opdateringer");
			SyncManager.setupNextUpdate(this);
		}
    }
	
	 /**
	  * Pads to two digits: 7 gives "07" and 12 gives "12". The picker's hour and minute ranges
	  * keep results at two digits.
	  */
	 private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}
	 
	/**
	 * Sets the invAdapter field to null and builds the list with a local InvitationsAdapter, so
	 * onResume's adapter refresh skips this tab.
	 */
	private void activateInviteList() {
		invAdapter = null;
		invScroller.setVisibility(View.GONE);
		invList.setVisibility(View.VISIBLE);
		invSyncContainer.setVisibility(View.GONE); //Skjul Resync-layoutet

		BaseAdapter invAdapter = new InvitationsAdapter(this, null, -1, -1);
		invList.setAdapter(invAdapter);
		// Restoring after setAdapter applies the saved position to the new adapter's rows.
		if (invState!=null) {
			invList.onRestoreInstanceState(invState);
		}
		invList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent eventInfoIntent = new Intent (InvitationsActivity.this,EventInfoActivity.class);
				eventInfoIntent.putExtra("tableId", id);
				eventInfoIntent.putExtra("invite", true);
				
				// The scroll state is saved before leaving so the rebuild in onResume returns to
				// the same position. The row is marked read after the event screen starts.
				invState = invList.onSaveInstanceState();
				startActivity(eventInfoIntent);

				SyncManager.setInvitationAsRead(id, mContext);
			}
		});
		// A fresh listener resets its remembered first position to 0.
		invList.setOnScrollListener(new MyScrollListener());
	}
	
	
	
	/**
	 * Compares each first visible position with the previous one. Each forward step lowers the
	 * banner's alpha by 0.2, so from full opacity five forward steps bring it to about 0. Backward
	 * steps only log.
	 */
	private class MyScrollListener implements OnScrollListener {
		private int mLastFirstVisibleItem;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (mLastFirstVisibleItem < firstVisibleItem)
			{
				float alphavalue = kultunautUggy.getAlpha();
				float newalpha = (float) (alphavalue - 0.2);
				kultunautUggy.setAlpha(newalpha);
			}
			if (mLastFirstVisibleItem > firstVisibleItem)
			{
				Log.i("DEBUG", "SCROLLDUP");
			}
			mLastFirstVisibleItem = firstVisibleItem;
		}
	}


	/**
	 * Clears the old views and replaces subs, then fills the tree in one of two shapes. It
	 * inflates one header per top entry and one row per child.
	 */
	private void setupSubscriptions() {
		
		LinearLayout subList = (LinearLayout) findViewById(R.id.invitations_sublayout);
		subList.removeAllViews();
		subs = new ArrayList<SubsObject>();
		Cursor catCursor;
		Cursor subCatCursor;
		EventCategories ec = new EventCategories();
		catCursor = getContentResolver().query(ec.getContentUri(), 
				new String[]{"cat_id", "title", "parent", "subscribed"}, "parent = ?", new String[]{-1+""}, null);
		
		// In this mode there is one synthetic top entry, titled alle with id -1, whose children
		// are the root categories with parent -1. No deeper levels are read.
		if (CultureApplication.NOT_FROM_KULTUNAUT) {
			SubsObject topCat = new SubsObject(-1, mContext.getResources().getString(R.string.alle), false);
			
			if (catCursor.moveToFirst()) {
				do {
					String title = catCursor.getString(1);
					boolean subscribed = false;
					if(catCursor.getInt(3)==1) {
						subscribed = true;						
					}
					int catId = catCursor.getInt(0);
					SubsObject subCat = new SubsObject(catId, title, subscribed);
					topCat.children.add(subCat);

				} while (catCursor.moveToNext());
			} else {
				// With no root categories this mode leaves the cleared layout empty and shows no
				// message.
				catCursor.close();
				return;
			}
			catCursor.close();
			subs.add(topCat);
		}
		
		else {
			// Otherwise each root category becomes a top entry, and a second query per root reads
			// its subcategories as children.
			if (catCursor.moveToFirst()) {
				do {
					String title = catCursor.getString(1);
					boolean subscribed = false;
					if(catCursor.getInt(3)==1) {
						subscribed = true;						
					}
					int catId = catCursor.getInt(0);
					SubsObject topCat = new SubsObject(catId, title, subscribed);
					
					subCatCursor = getContentResolver().query(ec.getContentUri(),
							new String[]{"cat_id", "title", "parent", "subscribed"}, "parent = ?", new String[]{catId+""}, null);
					// subscribed is reassigned for each child, so a child never inherits its
					// parent's flag.
					if(subCatCursor.moveToFirst()) {
						do {
							title = subCatCursor.getString(1);
							if(subCatCursor.getInt(3)==1) {
								subscribed = true;
							} else {
								subscribed=false;
							}
							catId = subCatCursor.getInt(0);
							SubsObject subCat = new SubsObject(catId, title, subscribed);
							topCat.children.add(subCat);
							
						} while(subCatCursor.moveToNext());
					}
					subCatCursor.close();
					subs.add(topCat);
				} while (catCursor.moveToNext());
			} else {
				// With no stored categories a toast is shown and the layout stays empty.
				Toast.makeText(this, mContext.getString(R.string.no_cat_get_everything), Toast.LENGTH_SHORT).show();
				catCursor.close();
				return;
			}
			catCursor.close();
		}
		
		LayoutInflater inflater = getLayoutInflater();
		// Each header calls calculateSubState while it is built, so drawing the list starts one
		// upload of the full subscription set per top entry.
		for (int x = 0;x<subs.size();x++) {
			// index and subIndex are captured by the row listener. They must match the child order
			// in subsSubList, because the subscribe methods find the radio by
			// getChildAt(subIndex).
			final int index = x;
			SubsObject object = subs.get(x);
			final View subsView = inflater.inflate(R.layout.invitation_subs_item, subList, false);
			
			TextView headTitle = (TextView) subsView.findViewById(R.id.subs_title);
			headTitle.setText(subs.get(x).title);
			
			calculateSubState(index,subsView);
			LinearLayout subsSubList = (LinearLayout) subsView.findViewById(R.id.subs_item_subs);
			subsSubList.removeAllViews();
			
			for (int j = 0; j<subs.get(index).children.size();j++) {
				final int subIndex = j;
				final SubsObject subsSubObject = subs.get(index).children.get(j);
				View subsSubView = inflater.inflate(R.layout.invitation_subs_sub_item, subsSubList, false);
				
				TextView title = (TextView) (subsSubView.findViewById(R.id.subs_title));
				title.setText(subsSubObject.title);
				
				ImageView radio = (ImageView) (subsSubView.findViewById(R.id.subs_check_image));
				
				if (subsSubObject.subscribed) {
					radio.setImageResource(R.drawable.radio_on);
				} else {
					radio.setImageResource(R.drawable.radio_off);
				}
				
				OnClickListener subListener = new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The listener reads the captured node, which is the same instance that
						// the subscribe methods update, so the next click flips it back.
						if(subsSubObject.subscribed) {
							unSubscribeSubCat(index, subIndex ,subsView);
						} else {
							subscribeSubCat(index, subIndex, subsView);
						}
					}
				};
				
				title.setOnClickListener(subListener);
				radio.setOnClickListener(subListener);
				subsSubList.addView(subsSubView);
			}
			
			subList.addView(subsView);
			
		}
	}
	
	/**
	 * Clears the subscribed flag on every provider row whose parent equals this entry's id. It
	 * then clears each radio image and the tree's children and uploads the new state.
	 */
	private void unsubscribeAllWithParent(int index, View subsView) {
		SubsObject subObject = subs.get(index);
		ContentValues ubsubValue = new ContentValues();
		ubsubValue.put("subscribed", false);
		getContentResolver().update(new EventCategories().getContentUri(), ubsubValue, "parent = ?", 
				new String[]{subObject.id+""});
		LinearLayout subsSubList = (LinearLayout) (subsView.findViewById(R.id.subs_item_subs));
		for (int i = 0; i < subsSubList.getChildCount();i++) {
			ImageView radio = (ImageView) (subsSubList.getChildAt(i).findViewById(R.id.subs_check_image));
			radio.setImageResource(R.drawable.radio_off);
		}
		for (int i = 0; i < subObject.children.size();i++) {
			subObject.children.get(i).subscribed = false;
		}
		calculateSubState(index,subsView);
	}

	/**
	 * The mirror of unsubscribeAllWithParent: it sets every child row, radio and node to
	 * subscribed, then uploads.
	 */
	private void subscribeAllWithParent(int index, View subsView) {
		SubsObject subObject = subs.get(index);
		ContentValues subValue = new ContentValues();
		subValue.put("subscribed", true);
		getContentResolver().update(new EventCategories().getContentUri(), subValue, "parent = ?", 
				new String[]{subObject.id+""});
		LinearLayout subsSubList = (LinearLayout) (subsView.findViewById(R.id.subs_item_subs));
		for (int i = 0; i < subsSubList.getChildCount();i++) {
			ImageView radio = (ImageView) (subsSubList.getChildAt(i).findViewById(R.id.subs_check_image));
			radio.setImageResource(R.drawable.radio_on);
		}
		for (int i = 0; i < subObject.children.size();i++) {
			subObject.children.get(i).subscribed = true;
		}
		calculateSubState(index, subsView);
	}

	/**
	 * Samler id'erne på alle subscribede underkategorier og sender dem til serveren.
	 */
	private void calculateSubState(int index, View subsView) {
		// The index and view arguments are not read, and every top entry's children are scanned.
		// Example: checked children with ids 4 and 9 give subIds [4,9].
		JSONArray subIdToSend = new JSONArray();
		for (int i = 0;i<subs.size();i++) {
			for (int j = 0; j<subs.get(i).children.size();j++) {
				SubsObject subsSubObject = subs.get(i).children.get(j);
				if(subsSubObject.subscribed) {
					subIdToSend.put(subsSubObject.id);
				}
			}
		}
		subIds = subIdToSend;
		// getRequestObject reads subIds, so the array is replaced before the task starts. The id
		// passed is 0.
		new JSONTask(this, false, 0).execute(); //Sender requestet
	}

	/**
	 * Updates the tree node first, then the provider row matched by cat_id, then the radio at the
	 * same position, and finally uploads.
	 */
	private void subscribeSubCat(int index, int subIndex, View subsView) {
		SubsObject object = subs.get(index);
		subs.get(index).children.get(subIndex).subscribed = true;
		
		// SUBS
		ContentValues subValue = new ContentValues();
		subValue.put("subscribed", true);
		getContentResolver().update(new EventCategories().getContentUri(), subValue, "cat_id = ?", 
				new String[]{subs.get(index).children.get(subIndex).id+""});

		LinearLayout subsSubList = (LinearLayout) (subsView.findViewById(R.id.subs_item_subs));
		ImageView radio = (ImageView) (subsSubList.getChildAt(subIndex).findViewById(R.id.subs_check_image));
		radio.setImageResource(R.drawable.radio_on);
		
		calculateSubState(index, subsView);
		
	}
	
	/**
	 * Same order as subscribeSubCat, with the flag and radio turned off.
	 */
	private void unSubscribeSubCat(int index, int subIndex ,View subsView) {
		SubsObject object = subs.get(index);
		subs.get(index).children.get(subIndex).subscribed = false;
		
		// UNSUBSCRIBE
		ContentValues subValue = new ContentValues();
		subValue.put("subscribed", false);
		getContentResolver().update(new EventCategories().getContentUri(), subValue, "cat_id = ?", 
				new String[]{subs.get(index).children.get(subIndex).id+""});
		

		LinearLayout subsSubList = (LinearLayout) (subsView.findViewById(R.id.subs_item_subs));
		ImageView radio = (ImageView) (subsSubList.getChildAt(subIndex).findViewById(R.id.subs_check_image));
		radio.setImageResource(R.drawable.radio_off);
		
		calculateSubState(index, subsView);
	}

	/**
	 * Node of the two-level subscription tree. Top entries carry children and child nodes have
	 * none.
	 */
	class SubsObject {
		ArrayList<SubsObject> children;
		int id;
		String title;
		boolean subscribed;
		
		public SubsObject(int id, String title, boolean subscribed) {
			children = new ArrayList<InvitationsActivity.SubsObject>();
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
	public void onDestroy() {
		// Stops the location updates that manageLocation requested.
		if (mLocationManager != null && mLocationListener != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
		super.onDestroy();
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		
		// The profile line is reread on each resume, so a login or logout done in another screen
		// shows on return.
		TextView userView = (TextView) findViewById(R.id.sync_profile_content);
		String username = KeyStore.getValue("culture_username", "", mContext);
		KeyStore.getValue("culture_user_id", "", mContext);
		userView.setText(username.equals("") ? mContext.getString(R.string.not_logged_in) : mContext.getString(R.string.logged_in_as)+username);
		//Opdater den nærmeste lokation
			if (invAdapter!=null) {
			// Runs only when the favourites tab built invAdapter, refreshing its nearby places and
			// data.
			invAdapter.constructNearbyPlaces();
			invAdapter.composeData();
			invAdapter.notifyDataSetChanged();
		}
		
		// Rebuilding the invite list on each resume also restores the scroll
		// position saved in invState when an item was opened.
		if(viewState==VIEW_INV_LIST) {
			activateInviteList();
		}
		
	

	}


	/**
	 * Henter JSON-objektet som skal sendes til serveren
	 */
	@Override
	public JSONObject getRequestObject(int id) {

		JSONObject object;
		try {

			object = new JSONObject();

			// Returns null when no username or password is stored, so no request body is built.
			if (CultureApplication.username == null || CultureApplication.username.equals("") ||
					CultureApplication.password.equals("")) {
				return null;
			}

			object.put("password", CultureApplication.password);
			object.put("username", CultureApplication.username);
			object.put("deviceId", CultureApplication.deviceId);		
			// The payload carries the credentials, the device id and the current subIds under this
			// action.
			object.put("action", "uploadEventCategoriesSubscription");
			object.put("ids", subIds);

		} catch (Exception e) {
			Log.e("JSON", "Login request", e);
			return null;
		}
		return object;
	}


	/**
	 * Svar på subscriptions-opdateringer behandles ikke.
	 */
	@Override
	public void parseResult(JSONObject result, int id, Object parsedData) {
	}


	/**
	 * Unused.
	 */
	@Override
	public Object parseResultInBackground(JSONObject result, int id) {
		return null;
	}


	/**
	 * Returns the activity itself as the context for the JSONTask.
	 */
	@Override
	public Context getContext() {
		return this;
	}

}
