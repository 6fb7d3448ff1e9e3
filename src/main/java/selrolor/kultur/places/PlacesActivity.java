/*
 * Shows places from the app's content provider either as clustered markers on a map or as a nearby
 * list and a top list, filtered by category, favorites or a title search. constructNearbyPlaces
 * queries the provider and swaps in a new distance-sorted nearbyPlaces array. clusterPlaces folds
 * unpinned places lying within 200 pixels of each other into cluster items. ClusterTask then puts
 * the result on the map and can tap one place open. Pin flags live on the items and are copied by
 * id into every rebuild; with a location fix, slot 0 always holds the pinned own-position item,
 * which the location listener keeps moving.
 */
package selrolor.kultur.places;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import selrolor.kultur.datamanagers.PopupManager;
import selrolor.kultur.datatables.PlaceCategories;
import selrolor.kultur.datatables.Places;
import selrolor.kultur.main.CultureActivity;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.ui.StyleViewFactory;
import selrolor.kultur.visitgentofte.R;

/**
 * Passes itself to every PlacesItemizedOverlay it builds, so the overlay can pin, unpin and pan
 * through the ClusterMarker callbacks below.
 */
public class PlacesActivity extends MapActivity implements PlacesItemizedOverlay.ClusterMarker {

	CultureMapView mapView;
	/**
	 * Replaced as a whole by constructNearbyPlaces, often on an AsyncTask worker thread, while UI
	 * code walks it; volatile makes the new array visible to other threads once it is assigned.
	 */
	volatile NearbyPlaceItem[] nearbyPlaces;
	MapController mController;
	LocationManager mLocationManager;
	CultureLocationListener mLocationListener;

	/**
	 * Static, so it outlives a single instance; onCreate resets it. It turns true on the first
	 * real fix from manageLocation or the listener, and from then on slot 0 of nearbyPlaces is the
	 * own-position item.
	 */
	static boolean receivedLocationData;

	ImageView myLocationButton;
	/**
	 * Stored in microdegrees, as GeoPoint wants; for example, a latitude of 55.5 is stored as
	 * 55500000.
	 */
	GeoPoint myGeoPoint;

	PlacesItemizedOverlay placesOverlay;

	ListView mapList;

	List<String> providers;

	/**
	 * Output of clusterPlaces: the own-position item first, when there is a fix, then the pinned
	 * places, then cluster items and single places. The overlay's item indexes follow this order.
	 */
	ArrayList<NearbyPlaceItem> clusteredPlaces;

	RelativeLayout mapPopup;

	/**
	 * Screen size in pixels, filled in onCreate and shared through static fields.
	 */
	static int displayWidth = 0;
	static int displayHeight = 0;

	static float densityMultiplier = 0;

	/**
	 * Five density-independent pixels in screen pixels; with density 1.5 this comes to (int) 7.5 =
	 * 7.
	 */
	public static int sidePadding = 0;
	public static int endsPadding = 0;

	private final static int STATE_MAP = 1;
	private final static int STATE_NEARBY = 2;
	private final static int STATE_TOP = 3;

	private static final int PLACE_INFO_INTENT = 2231;

	private int activeState = STATE_MAP;

	/**
	 * Filters read by every rebuild. A filterCategory of -1 means all categories, and onlyFavs
	 * limits the places to favorites.
	 */
	boolean onlyFavs = false;
	long filterCategory = -1;

	/**
	 * Decides which list adapter a SearchTask builds, and whether the first location fix refreshes
	 * the nearby list.
	 */
	int viewState = STATE_MAP; /* 1 = map, 2 = nearby, 3 = top */

	/**
	 * Id of a place to pin and pan to, or -1 for none. While it is set, rebuilds also include
	 * hidden places. ClusterTask and onResume set it back to -1 once they have used it.
	 */
	long startingPoint = -1;


	boolean sortVisible = false;

	/**
	 * Starts out true, so the first zoom callback after the map is set up does not trigger a
	 * re-cluster.
	 */
	boolean noZoomAction = true;


	/**
	 * Last spinner positions that were acted on. Writing a position here before calling
	 * setSelection makes the listener ignore the callback that the call causes.
	 */
	int spinnerCatHack = -1;
	int spinnerFavHack = -1;

	/**
	 * Current title search text, or null. SearchTask sets it, and onResume and the first location
	 * fix pass it on so they keep the search.
	 */
	String searchFilter = null;

	/**
	 * Count of pinned entries, recomputed by clusterPlaces and again when ClusterTask pans.
	 */
	int pinnedCount = 0;
	
	/**
	 * True until the first onResume has switched the view to the nearby tab.
	 */
	boolean init = true;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Reset because the field is static and may still be true from an earlier instance.
		receivedLocationData = false;

		// The style factory is installed only when the inflater has none, because
		// LayoutInflater.setFactory throws once a factory has been set. It must happen before
		// setContentView so the layout's views go through it.
		if (CultureApplication.FONT != null
				&& CultureApplication.BOLD_FONT != null) {
			LayoutInflater inflater = getLayoutInflater();
			if (inflater.getFactory() == null) {
				inflater.setFactory(StyleViewFactory.getInstance());
			}
		}

		super.setContentView(R.layout.places);
		
		PopupManager.helpMessage("HELP_STEDER", PlacesActivity.this, true);

		mapList = (ListView) findViewById(R.id.places_listview);

		mapPopup = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.places_map_popup, mapView, false);
		
		// Below API 13 Display has no getSize(Point), so the older getWidth and getHeight calls
		// are used there.
		if(Build.VERSION.SDK_INT < 13) {
			Display display = getWindowManager().getDefaultDisplay();
			displayWidth = display.getWidth();
			displayHeight = display.getHeight();
		}else {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			displayWidth = size.x;
			displayHeight = size.y;
		}
		

		// Screen density factor, e.g. 1.0 on mdpi and 2.0 on xhdpi, used to turn dp values into
		// pixels.
		densityMultiplier = getContext().getResources().getDisplayMetrics().density;
		sidePadding = (int) (5 * densityMultiplier);

		endsPadding = (int) (5 * densityMultiplier);

		// Marker bitmaps are static on NearbyPlaceItem and shared by all items, so they must be
		// decoded before any item is drawn or clustered.
		NearbyPlaceItem.defaultBitmap = BitmapFactory.decodeResource(
				getResources(), R.drawable.map_pin_green);
		NearbyPlaceItem.favoriteBitmap = BitmapFactory.decodeResource(
				getResources(), R.drawable.map_heart_red);
		NearbyPlaceItem.myselfBitmap = BitmapFactory.decodeResource(
				getResources(), R.drawable.map_circle_center);
		NearbyPlaceItem.clusterBitmap = BitmapFactory.decodeResource(
				getResources(), R.drawable.map_pin_dark);
		NearbyPlaceItem.mPaint = new Paint();
		NearbyPlaceItem.mPaint.setAntiAlias(true);

		// Hook up our map widget
		mapView = (CultureMapView) findViewById(R.id.places_mapview);
		// Get the map controller, so we can move around map
		mapView.setBuiltInZoomControls(true);
		mController = mapView.getController();

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mLocationListener = new CultureLocationListener();

		// Starts updates from every enabled provider and may set receivedLocationData and
		// myGeoPoint before the first rebuild.
		manageLocation();

		Location lastKnown = PlacesActivity.getBestLastKnown(this);

		if (lastKnown != null) {
			myGeoPoint = new GeoPoint((int) (lastKnown.getLatitude() * 1e6),
					(int) (lastKnown.getLongitude() * 1e6));
		} else {
			myGeoPoint = new GeoPoint((int) (CultureApplication.PLACE_LATITUDE * 1e6),
					(int) (CultureApplication.PLACE_LONGITUDE * 1e6));
		}

		Intent data = getIntent();

		// Optional extras: filterCat preselects a category, and startingPoint names a place to pin
		// and show; -1 means none for both.
		filterCategory = data.getLongExtra("filterCat", -1);
		Log.i("", "PLACE CAT: " + filterCategory);

		startingPoint = data.getLongExtra("startingPoint", -1);
		Log.i("PLACES", "starting point: " + startingPoint);

		// With no place to show, the map opens on the app's default place at its default zoom.
		// With one, panning waits for the first ClusterTask.
		if (startingPoint == -1) {

			GeoPoint centerCulture = new GeoPoint(
					(int) (CultureApplication.PLACE_LATITUDE * 1e6),
					(int) (CultureApplication.PLACE_LONGITUDE * 1e6));
			mController.setZoom(CultureApplication.PLACE_ZOOM);
			mController.animateTo(centerCulture);

		}

		// A zoom changes pixel distances between markers, so the clusters are rebuilt; the open
		// popup is hidden on the UI thread because its cluster may no longer exist.
		mapView.setOnZoomListener(new CultureMapView.OnZoomListener() {

			@Override
			public void onZoom(int zoomLevel) {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mapPopup.setVisibility(View.GONE);

					}
				});

				
					if (!noZoomAction) {
						ClusterTask cluster = new ClusterTask();
						cluster.execute();
					} else {
						noZoomAction = false;
					}
				

			}
		});

		myLocationButton = (ImageView) findViewById(R.id.places_mylocation_button);

		myLocationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Before any fix, myGeoPoint holds only a fallback point, so the button does
				// nothing.
				if (receivedLocationData) {
					mController.animateTo(myGeoPoint);
				}

			}
		});

		ImageView settingsButton = (ImageView) findViewById(R.id.places_settings_button);
		
		if(CultureApplication.LOOP_ICON){
			settingsButton.setImageResource(R.drawable.search_white);
		}
		

		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Toggles the sorting panel and marks the button as selected while the panel is
				// open. onKeyDown closes the same panel on back.
				if (sortVisible) {
					sortVisible = false;
					v.setBackgroundResource(R.drawable.bg_clickable_grey);
					findViewById(R.id.places_sorting_container).setVisibility(
							View.GONE);
				} else {
					sortVisible = true;
					v.setBackgroundResource(R.drawable.grey_selection);
					findViewById(R.id.places_sorting_container).setVisibility(
							View.VISIBLE);
				}

			}
		});

		ImageView backButton = (ImageView) findViewById(R.id.places_back_button);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final RelativeLayout mapButton = (RelativeLayout) findViewById(R.id.places_panel_map);
		final RelativeLayout nearbyButton = (RelativeLayout) findViewById(R.id.places_panel_nearby);
		final RelativeLayout topButton = (RelativeLayout) findViewById(R.id.places_panel_top_places);

		mapButton.setBackgroundResource(R.drawable.grey_selection);

		// The three tab buttons share one scheme: set viewState, show the map or the list, and
		// highlight only the pressed tab.
		mapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				viewState = STATE_MAP;
				mapView.setVisibility(View.VISIBLE);
				myLocationButton.setVisibility(View.VISIBLE);
				mapList.setVisibility(View.GONE);

				mapButton.setBackgroundResource(R.drawable.grey_selection);
				nearbyButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				topButton.setBackgroundResource(R.drawable.bg_clickable_grey);
			}
		});

		nearbyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				viewState = STATE_NEARBY;
				nearbyButton.setBackgroundResource(R.drawable.grey_selection);
				mapButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				topButton.setBackgroundResource(R.drawable.bg_clickable_grey);

				mapView.setVisibility(View.GONE);
				mapList.setVisibility(View.VISIBLE);
				myLocationButton.setVisibility(View.GONE);

				// The adapter takes the nearbyPlaces array as it is at the moment of the click. A
				// later rebuild reaches this list only through SearchTask or the first location
				// fix.
				NearbyAdapter listAdapter = new NearbyAdapter(
						PlacesActivity.this, nearbyPlaces, true);

				mapList.setAdapter(listAdapter);

				mapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						Intent placeInfoIntent = new Intent(PlacesActivity.this,
								PlaceInfoActivity.class);
						// The id passed to the click listener is the adapter's item id, taken here
						// to be the place id. The result comes back to onActivityResult.
						placeInfoIntent.putExtra("place_id", id);
						startActivityForResult(placeInfoIntent, PLACE_INFO_INTENT);

					}
				});

			}
		});

		topButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				viewState = STATE_TOP;
				nearbyButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				mapButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				topButton.setBackgroundResource(R.drawable.grey_selection);

				mapView.setVisibility(View.GONE);
				mapList.setVisibility(View.VISIBLE);
				myLocationButton.setVisibility(View.GONE);

				TopListAdapter listAdapter = new TopListAdapter(PlacesActivity.this,
						nearbyPlaces);

				mapList.setAdapter(listAdapter);

				mapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						Intent placeInfoIntent = new Intent(PlacesActivity.this,
								PlaceInfoActivity.class);
						placeInfoIntent.putExtra("place_id", id);
						startActivityForResult(placeInfoIntent, PLACE_INFO_INTENT);

					}
				});

			}
		});

		constructSorting();

		Log.v("PlacesMap", "Previous zoom " + mapView.getZoomLevel());

		
		// Fits the map to the app's configured bounds. The center is the mean of the two corners
		// and the spans are the corner differences, all in microdegrees. For SW (55.0, 12.0) and
		// NE (56.0, 13.0) this gives center (55500000, 12500000) and spans of 1000000 each.
		if (CultureApplication.placesMapBounds != null) {
			
			LatLng SWBounds = CultureApplication.placesMapBounds.southwest;
			LatLng NEBounds = CultureApplication.placesMapBounds.northeast;
	
			double centerLat = ((SWBounds.latitude + NEBounds.latitude) / 2) * 1E6;
			double centerLon = ((SWBounds.longitude + NEBounds.longitude) / 2) * 1E6;
	
			double latSpan = Math.round(Math.abs(SWBounds.latitude - NEBounds.latitude) * 1E6);
			double longSpan = Math.round(Math.abs(SWBounds.longitude - NEBounds.longitude) * 1E6);
			
			double currentLatitudeSpan = mapView.getLatitudeSpan();
			double currentLongitudeSpan = mapView.getLongitudeSpan();
			
			Log.v("PlacesMap", "Current latitude span " + currentLatitudeSpan + ", " + currentLongitudeSpan + ", new: " + latSpan + ", " + longSpan);
			
	
			GeoPoint center = new GeoPoint((int) centerLat, (int) centerLon);
	
			mController.setCenter(center);
			mController.zoomToSpan((int) (1.0 * latSpan), (int) (1.0 * longSpan));
			mapView.invalidate();
		}

	}

	/**
	 * Registers the listener with every enabled provider and takes the newest last-known fix among
	 * them as the current position. If there is none, myGeoPoint falls back to the default place,
	 * but only while no fix has ever arrived, so an earlier real fix is kept.
	 */
	private void manageLocation() {

		// Kept in a field so onResume can register the listener with the same providers again
		// after onPause has removed it.
		providers = mLocationManager.getProviders(true);

		for (String provider : providers) {
			mLocationManager.requestLocationUpdates(provider, 0, 0,
					mLocationListener);
		}

		Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = 0L;
		// With now at Long.MAX_VALUE, time > now cannot hold, so the second branch picks a fix. It
		// keeps the location with the greatest time seen so far, since bestAccuracy stays at
		// Float.MAX_VALUE.
		final long now = Long.MAX_VALUE;

		for (String provider : providers) {

			CultureApplication.LogDebug("Provider " + provider + " has a last known location? "
							+ (mLocationManager.getLastKnownLocation(provider) != null));

			Location location = mLocationManager.getLastKnownLocation(provider);

			if (location != null) {

				float accuracy = location.getAccuracy();
				long time = location.getTime();

				if (time > now && accuracy < bestAccuracy) {
					bestResult = location;
					bestAccuracy = accuracy;
					bestTime = time;
				} else if (time < now && bestAccuracy == Float.MAX_VALUE
						&& time > bestTime) {
					bestResult = location;
					bestTime = time;
				}
			}
		}

		CultureApplication.LogDebug("Found a proper location? "
				+ (bestResult != null));

		// Only a real last-known fix sets receivedLocationData. That decides whether later
		// rebuilds reserve slot 0 for the own-position item.
		if (bestResult != null) {
			myGeoPoint = new GeoPoint((int) (bestResult.getLatitude() * 1e6),
					(int) (bestResult.getLongitude() * 1e6));

			receivedLocationData = true;
		}else if (!receivedLocationData) {
			myGeoPoint = new GeoPoint((int) (CultureApplication.PLACE_LATITUDE* 1e6), 
										(int)(CultureApplication.PLACE_LONGITUDE * 1e6));
		}
	}

	/**
	 * Same selection as manageLocation, but it registers no updates and touches no fields. With no
	 * last-known fix it returns a provider-less Location set to the default place, so the result
	 * is never null.
	 */
	public static Location getBestLastKnown(Context context) {

		// Get the location manager
		LocationManager mLocationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		// Get all providers
		List<String> providers = mLocationManager.getProviders(true);

		// Set up the best location results
		Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = 0;
		final long now = Long.MAX_VALUE;
		for (String provider : providers) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			if (location != null) {
				float accuracy = location.getAccuracy();
				long time = location.getTime();

				// Store result if more accurate and younger
				if (time > now && accuracy < bestAccuracy) {
					bestResult = location;
					bestAccuracy = accuracy;
					bestTime = time;
				} else if (time < now && bestAccuracy == Float.MAX_VALUE
						&& time > bestTime) {
					bestResult = location;
					bestTime = time;
				}
			}
		}

		if (bestResult == null) {
			// Fall back to the default place location
			Location l = new Location("");
			l.setLatitude(CultureApplication.PLACE_LATITUDE);
			l.setLongitude(CultureApplication.PLACE_LONGITUDE);
			return l;
		}
		return bestResult;
	}

	/**
	 * MapActivity requires this method; false reports that no route is drawn.
	 */
	protected boolean isRouteDisplayed() {

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i("PLACES", "R: " + requestCode + "P: " + resultCode);
		
		// Result SHOW_PLACE_RESULT from the place screen switches back to the map tab at zoom 18 and
		// pins the returned place. Setting startingPoint makes the following onResume, which runs after
		// this callback, pan to it.
		if (requestCode == PLACE_INFO_INTENT && resultCode == PlaceInfoActivity.SHOW_PLACE_RESULT) {

			Log.i("PLACES", "PLACE RESULT: 9911");

			viewState = STATE_MAP;
			mapView.setVisibility(View.VISIBLE);
			mapList.setVisibility(View.GONE);
			mController = mapView.getController();
			mController.setZoom(18);

			final RelativeLayout mapButton = (RelativeLayout) findViewById(R.id.places_panel_map);
			final RelativeLayout nearbyButton = (RelativeLayout) findViewById(R.id.places_panel_nearby);
			final RelativeLayout topButton = (RelativeLayout) findViewById(R.id.places_panel_top_places);

			mapButton.setBackgroundResource(R.drawable.grey_selection);
			nearbyButton.setBackgroundResource(R.drawable.bg_clickable_grey);
			topButton.setBackgroundResource(R.drawable.bg_clickable_grey);

			// The own-position item has id -1, so a returned id of -1 matches that item when a fix
			// exists. An id that is not in the array leaves startingPoint unchanged.
			long placeId = data.getLongExtra("place_id", -1);
			for (int i = 0; i < nearbyPlaces.length; i++) {
				if (nearbyPlaces[i].id == placeId) {
					nearbyPlaces[i].pinned = true;
					startingPoint = nearbyPlaces[i].id;
					break;
				}
			}

		}

	}

	/**
	 * toString returns the label, so the spinner's ArrayAdapter shows the tag, while catId goes to
	 * the query filter.
	 */
	private class CatItem {
		String label;
		int catId;

		public CatItem(String label, int id) {
			this.label = label;
			catId = id;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Fills the category and favorites spinners and the search field, and wires each of them to
	 * start a SearchTask. It runs once, from onCreate.
	 */
	private void constructSorting() {

		Uri catsUri = new PlaceCategories().getContentUri();
		Cursor catsCursor = getContentResolver()
				.query(catsUri, new String[] { "cat_id", "tag" },
						"tag NOT NULL", null, null);

		// One extra slot for the "all" entry at position 0, whose catId of -1 means no category
		// filter. Three category rows, for example, give an array of 4.
		final CatItem[] catArray = new CatItem[catsCursor.getCount() + 1];

		catArray[0] = new CatItem(getString(R.string.alle), -1);

		int sortPos = 0;

		if (catsCursor.moveToFirst()) {

			int index = 1;
			do {
				int catInt = catsCursor.getInt(0);
				// Finds the spinner position of the category passed in the intent. If no row
				// matches, sortPos stays 0, which is "all".
				if(filterCategory==catInt){
					sortPos = index;
				}
				catArray[index] = new CatItem(catsCursor.getString(1),
						catsCursor.getInt(0));
				index++;
			} while (catsCursor.moveToNext());
		}

		catsCursor.close();

		Spinner catSpinner = (Spinner) findViewById(R.id.places_spinner_cat);
		Spinner favSpinner = (Spinner) findViewById(R.id.places_spinner_fav);

		final ViewGroup catSortContainer = (ViewGroup) findViewById(R.id.places_sorting_cats);
		final ViewGroup favSortContainer = (ViewGroup) findViewById(R.id.places_sorting_favs);
		EditText searchBar = (EditText) findViewById(R.id.places_search_field);

		// Create an ArrayAdapter using the category array and a default
		// spinner layout
		ArrayAdapter<CatItem> catAdapter = new ArrayAdapter<CatItem>(this,
				R.layout.spinner_row, R.id.spinner_title, catArray);

		catAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
		catSpinner.setAdapter(catAdapter);
		catSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// The first onItemSelected call after setAdapter and setSelection comes from setting
			// up, not from the user, so it is skipped.
			boolean init = true;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (init) {
					init = false;
				} else {
					// Skips callbacks for the position that was already acted on, including the
					// one caused by the programmatic reset in afterTextChanged.
					if (position != spinnerCatHack) {
						spinnerCatHack = position;
						filterCategory = catArray[position].catId;

						SearchTask searchTask = new SearchTask(null, viewState);
						searchTask.execute();

					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		// Selects the intent's category without animation. Because spinnerCatHack already equals
		// it, the listener does not search again for it.
		spinnerCatHack = sortPos;
		catSpinner.setSelection(spinnerCatHack, false);

		// Create an ArrayAdapter using the string array and a default
		// spinner layout
		ArrayAdapter<String> favAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_row, R.id.spinner_title, new String[] {
						getString(R.string.alle), getString(R.string.favoritter) });

		favAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
		favSpinner.setAdapter(favAdapter);
		favSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					boolean init = true;

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Same first-callback skip as the category spinner. Position 0 is "all"
						// and position 1 is favorites only.
						if (init) {
							init = false;
						} else {
							if (position != spinnerFavHack) {
								spinnerFavHack = position;
								// Both cases differ only in onlyFavs; each rebuild uses the
								// current category as well.
								switch (position) {
								case 0:

									onlyFavs = false;

									SearchTask searchTask = new SearchTask(
											null, viewState);
									searchTask.execute();
									break;
								case 1:

									onlyFavs = true;
									SearchTask searchTask2 = new SearchTask(
											null, viewState);
									searchTask2.execute();
									break;
								}

							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		searchBar.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Every edit registers the listener again and takes a fresh last-known position
				// before the search runs.
				manageLocation();

				// Clearing the text resets both spinners to "all" and sets the hack fields first,
				// so the listener ignores these selections. It then reruns an unfiltered rebuild
				// and shows the filters again.
				if (s.toString().length() == 0) {

					// The category spinner is reset to "all", but filterCategory keeps its value
					// here, and the null-filter rebuild below still applies it.
					spinnerFavHack = 0;
					spinnerCatHack = 0;

					Spinner catSpinner = (Spinner) findViewById(R.id.places_spinner_cat);
					catSpinner.setSelection(0, false);

					Spinner favSpinner = (Spinner) findViewById(R.id.places_spinner_fav);
					favSpinner.setSelection(0, false);

					SearchTask searchTask = new SearchTask(null, viewState);
					searchTask.execute();

					catSortContainer.setVisibility(View.VISIBLE);
					favSortContainer.setVisibility(View.VISIBLE);

				} else {

					// A title search ignores the category and favorites filters, so both panels
					// are hidden and both filters are cleared.
					favSortContainer.setVisibility(View.GONE);
					catSortContainer.setVisibility(View.GONE);

					filterCategory = -1;
					onlyFavs = false;

					SearchTask searchTask = new SearchTask(s.toString().trim(),
							viewState);
					searchTask.execute();

				}

			}
		});

	}

	/**
	 * Groups markers by pixel distance at the current zoom and builds a new placesOverlay. It is
	 * synchronized on the activity, like the rebuild and ClusterTask's overlay swap, so a pass
	 * never sees half-built state from those.
	 */
	public synchronized void clusterPlaces() {

		pinnedCount = 0;

		ArrayList<NearbyPlaceItem> markers = new ArrayList<NearbyPlaceItem>(
				Arrays.asList(nearbyPlaces));

		clusteredPlaces = new ArrayList<NearbyPlaceItem>();

		// With a fix, index 0 is the own-position item; it is taken out first so it is never
		// clustered and stays first in the overlay.
		if (markers.size() > 0 && receivedLocationData)
			clusteredPlaces.add(markers.remove(0));

		// Pinned places are always shown as single markers. The loop runs from the end so removals
		// do not shift the indexes still to be visited.
		for (int i = markers.size() - 1; i >= 0; i--) {
			if (markers.get(i).pinned) {

				pinnedCount++;

				NearbyPlaceItem marker = markers.remove(i);
				clusteredPlaces.add(marker);
			}
		}

		// cluster places
		Projection projection = mapView.getProjection();

		// Greedy pass: the first remaining marker becomes a seed and takes every other remaining
		// marker within 200 pixels of it, then the next remaining marker is the seed, until none
		// are left.
		while (markers.size() > 0) {

			// create new cluster
			NearbyPlaceItem marker = markers.remove(0);
			marker.clusteredPlaces = new ArrayList<NearbyPlaceItem>();

			// get current point pixel location
			Point markerPoint = projection.toPixels(marker.geoPoint, null);

			int targetCount = markers.size();
			Random ran = new Random();
			// Runs backward so markers.remove(i) does not move unvisited entries. The distance is
			// measured from the seed only, not from the cluster's center.
			for (int i = targetCount - 1; i >= 0; i--) {
				// get target point pixel location
				NearbyPlaceItem place = markers.get(i);
				Point placePoint = projection.toPixels(place.geoPoint, null);

				// get pixel distance
				int pixels = PointCluster.pixelDistance(placePoint, markerPoint);

				// if within distance
				if (pixels <= 200) {
					// add to cluster
					marker.clusteredPlaces.add(markers.remove(i));
				}

			}

			// The cluster item sits at the mean of the seed and its members. A seed at (55.0,
			// 12.0) with members at (55.2, 12.4) and (55.4, 12.2) gives (55.2, 12.2) and the title
			// "3" followed by the places string.
			if (marker.clusteredPlaces.size() > 0) {

				// set new cluster point at center of all point
				double lats = marker.lat;
				double lons = marker.lon;

				for (int i = 0; i < marker.clusteredPlaces.size(); i++) {

					lats += marker.clusteredPlaces.get(i).lat;
					lons += marker.clusteredPlaces.get(i).lon;

				}

				// Cluster items have id -1 and distance 0, so a pan by place id never lands on a
				// cluster.
				NearbyPlaceItem clusterItem = new NearbyPlaceItem(
						(marker.clusteredPlaces.size() + 1)
								+ " "
								+ getString(R.string.places) + ": ", -1l,
						false, lats / (marker.clusteredPlaces.size() + 1),
						lons / (marker.clusteredPlaces.size() + 1), 0, false,
						false);
				clusterItem.clusteredPlaces.addAll(marker.clusteredPlaces);

				// Clears the seed's own list, so each seed ends up a plain member of the new
				// cluster item's list instead of holding a nested list.
				marker.clusteredPlaces = new ArrayList<NearbyPlaceItem>();
				clusterItem.clusteredPlaces.add(marker);
				clusteredPlaces.add(clusterItem);

			} else {
				// single marker
				clusteredPlaces.add(marker);
			}
		}

		// With nothing to show, no new overlay is built and placesOverlay keeps its previous
		// value; ClusterTask then leaves the map without places.
		if (clusteredPlaces.size() > 0) {
			placesOverlay = new PlacesItemizedOverlay(
					clusteredPlaces.get(0).getMarker(0), this, mapView,
					mapPopup);
			for (NearbyPlaceItem place : clusteredPlaces) {
				placesOverlay.addOverlay(place);
			}
		}

	}

	private void setPlacesOverlay() {

		if (clusteredPlaces.size() > 0) {
			placesOverlay = new PlacesItemizedOverlay(
					clusteredPlaces.get(0).getMarker(0), this, mapView,
					mapPopup);
			for (NearbyPlaceItem place : clusteredPlaces) {
				placesOverlay.addOverlay(place);
			}
		}

		List<Overlay> mapOverlays = mapView.getOverlays();
		mapOverlays.clear();
		if (clusteredPlaces.size() > 0) {
			mapOverlays.add(placesOverlay);
		}
		mapView.invalidate();
	}

	private synchronized void constructRandomNearbyPlaces(long filterCategory,
			String filterString, boolean favsOnly) {

		Random ran = new Random();

		ArrayList<Long> pins = new ArrayList<Long>();

		if (nearbyPlaces != null) {

			for (int i = 0; i < nearbyPlaces.length; i++) {
				if (nearbyPlaces[i].pinned) {
					pins.add(nearbyPlaces[i].id);
				}
			}

			if (startingPoint != -1) {
				pins.add(startingPoint);
			}

		}

		nearbyPlaces = new NearbyPlaceItem[100000
				+ ((receivedLocationData) ? 1 : 0)];

		Location myLocation = new Location("");
		myLocation.setLatitude(myGeoPoint.getLatitudeE6() / 1E6);
		myLocation.setLongitude(myGeoPoint.getLongitudeE6() / 1E6);

		if (receivedLocationData) {
			nearbyPlaces[0] = new NearbyPlaceItem("Du er her", -1, false,
					(myGeoPoint.getLatitudeE6()) / 1E6,
					(myGeoPoint.getLongitudeE6()) / 1E6, 0, true, false);
			nearbyPlaces[0].setRatings(new int[5]);
			nearbyPlaces[0].pinned = true;
		}

		for (int i = ((receivedLocationData) ? 1 : 0); i < nearbyPlaces.length; i++) {

			double lat = 54.838664 + 2.771442999999998 * ran.nextDouble();
			double lon = 7.137680 + 5.822754 * ran.nextDouble();

			Location location = new Location("");
			location.setLatitude(lat);
			location.setLongitude(lon);

			double distance = myLocation.distanceTo(location);

			NearbyPlaceItem newPlace = new NearbyPlaceItem("id: " + i, i,
					false, lat, lon, (int) distance, false, false);
			newPlace.setRatings(new int[] { 1, 1, 1, 1, 1 });

			if (pins.contains((long) i)) {
				newPlace.pinned = true;
			}

			nearbyPlaces[i] = newPlace;
		}

		Arrays.sort(nearbyPlaces, new Comparator<NearbyPlaceItem>() {

			@Override
			public int compare(NearbyPlaceItem a, NearbyPlaceItem b) {
				return a.distance - b.distance;
			}
		});

	}

	/**
	 * Rebuilds nearbyPlaces from the content provider under the given filters. A non-null
	 * filterString wins over category and favorites, and deleted rows, those with negative
	 * place_time_modified, are always left out. Runs on the UI thread from onResume and the
	 * location listener, and on a worker thread from SearchTask.
	 */
	private synchronized void constructNearbyPlaces(long filterCategory,
			String filterString, boolean favsOnly) {

		Cursor placesCursor;
		int count1 = 0;

		boolean showHidden = false;

		// Rows with a negative place_place_id count as hidden and are left out, unless a starting
		// place is being shown.
		String notHiddenSort = " AND place_place_id >= 0";
		String notDeletedSort = " AND place_time_modified >= 0";
		// Showing hidden on start.
		if (startingPoint != -1) {
			showHidden = true;
		}
		
		
		// Pinned ids, plus the starting place, are copied over so pins survive the rebuild. Any
		// new row whose id is in this list comes back pinned.
		ArrayList<Long> pins = new ArrayList<Long>();

		if (nearbyPlaces != null) {

			for (int i = 0; i < nearbyPlaces.length; i++) {
				if (nearbyPlaces[i].pinned) {
					pins.add(nearbyPlaces[i].id);
				}
			}

			if (startingPoint != -1) {
				pins.add(startingPoint);
			}

		}

		// Picks one of the selection clauses: no filter at all; a title LIKE match with the text
		// wrapped in %; favorites of every category; favorites in one category; or one category.
		// The category id is bound as a string argument.
		if (filterString == null && filterCategory == -1 && !favsOnly) {

			ContentResolver resolver = getContentResolver();
			Uri uri = new Places().getContentUri();

			String[] projection = new String[] { "place_place_id",
					"place_title", "place_latitude",
					"place_longitude", "place_ratings_one_star",
					"place_ratings_two_star",
					"place_ratings_three_star",
					"place_ratings_four_star",
					"place_ratings_five_star", "place_cat_id",
					"place_favorite" };

			String selection = "";

			selection = "place_latitude NOT NULL AND "
					+ "place_longitude NOT NULL"  +  ((showHidden) ? "" : notHiddenSort) + notDeletedSort;

			placesCursor = resolver.query(uri, projection, selection,
					new String[0], null);

		} else {

			// The search text goes in as a bound argument, so quotes in it do not change the SQL.
			// A text of "park" matches any title containing "park".
			if (filterString != null) {

				ContentResolver resolver = getContentResolver();
				Uri uri = new Places().getContentUri();

				String[] projection = new String[] { "place_place_id",
						"place_title", "place_latitude",
						"place_longitude", "place_ratings_one_star",
						"place_ratings_two_star",
						"place_ratings_three_star",
						"place_ratings_four_star",
						"place_ratings_five_star", "place_cat_id",
						"place_favorite" };

				String selection = "";

				selection = "place_latitude NOT NULL AND "
						+ "place_longitude NOT NULL AND "
						+ "place_title like ?" +  ((showHidden) ? "" : notHiddenSort) + notDeletedSort;

				placesCursor = resolver.query(uri, projection, selection,
						new String[] { "%" + filterString + "%" }, null);
				
			} else {

				// Favorites with no category filter. Only rows whose place_favorite is exactly 1
				// pass.
				if (favsOnly && filterCategory == -1) {

					ContentResolver resolver = getContentResolver();
					Uri uri = new Places().getContentUri();

					String[] projection = new String[] { "place_place_id",
							"place_title", "place_latitude",
							"place_longitude",
							"place_ratings_one_star",
							"place_ratings_two_star",
							"place_ratings_three_star",
							"place_ratings_four_star",
							"place_ratings_five_star", "place_cat_id",
							"place_favorite" };

					String selection = "";

					selection = "place_latitude NOT NULL AND "
							+ "place_longitude NOT NULL AND "
							+ "place_favorite = 1" +  ((showHidden) ? "" : notHiddenSort) + notDeletedSort;

					placesCursor = resolver.query(uri, projection, selection,
							new String[0], null);

				} else {

					// Here filterCategory is set, so both the category and the favorite flag must
					// match.
					if (favsOnly) {

						ContentResolver resolver = getContentResolver();
						Uri uri = new Places().getContentUri();

						String[] projection = new String[] {
								"place_place_id", "place_title",
								"place_latitude", "place_longitude",
								"place_ratings_one_star",
								"place_ratings_two_star",
								"place_ratings_three_star",
								"place_ratings_four_star",
								"place_ratings_five_star",
								"place_cat_id", "place_favorite" };

						String selection = "";

						selection = "place_latitude NOT NULL AND "
								+ "place_longitude NOT NULL AND "
								+ "place_cat_id NOT NULL AND "
								+ "place_cat_id = ? AND "
								+ "place_favorite = 1" +  ((showHidden) ? "" : notHiddenSort) + notDeletedSort;

						placesCursor = resolver.query(uri, projection,
								selection, new String[] { filterCategory + "" },
								null);

					} else {

						if (!favsOnly) {

							ContentResolver resolver = getContentResolver();
							Uri uri = new Places().getContentUri();

							String[] projection = new String[] {
									"place_place_id", "place_title",
									"place_latitude",
									"place_longitude",
									"place_ratings_one_star",
									"place_ratings_two_star",
									"place_ratings_three_star",
									"place_ratings_four_star",
									"place_ratings_five_star",
									"place_cat_id",
									"place_favorite" };

							String selection = "";

							selection = "place_latitude NOT NULL AND "
									+ "place_longitude NOT NULL AND "
									+ "place_cat_id NOT NULL AND "
									+ "place_cat_id = ?" +  ((showHidden) ? "" : notHiddenSort) + notDeletedSort;

							placesCursor = resolver.query(uri, projection,
									selection,
									new String[] { filterCategory + "" }, null);

						} else {

							ContentResolver resolver = getContentResolver();
							Uri uri = new Places().getContentUri();

							String[] projection = new String[] {
									"place_place_id", "place_title",
									"place_latitude",
									"place_longitude",
									"place_ratings_one_star",
									"place_ratings_two_star",
									"place_ratings_three_star",
									"place_ratings_four_star",
									"place_ratings_five_star",
									"place_cat_id",
									"place_favorite" };

							String selection = "";

							selection = "place_latitude NOT NULL AND "
									+ "place_longitude NOT NULL AND "
									+ "place_cat_id NOT NULL AND "
									+ "place_cat_id = ?" +  ((showHidden) ? "" : notHiddenSort) + notDeletedSort;

							placesCursor = resolver.query(uri, projection,
									selection,
									new String[] { filterCategory + "" }, null);

						}

					}

				}

			}

		}
		
		

		Log.i("PLACES", "cursor retrieved");

		// Column positions follow the projection order above: id 0, title 1, latitude 2, longitude
		// 3, the five rating counts 4 to 8, category 9 and favorite 10.
		int rating1Index = 4;
		int rating2Index = 5;
		int rating3Index = 6;
		int rating4Index = 7;
		int rating5Index = 8;
		int favoriteIndex = 10;

		count1 = placesCursor.getCount();

		// One extra slot is reserved for the own-position item when a fix exists, so cursor rows
		// start at index 1. The array is filled and sorted before it replaces nearbyPlaces, which
		// the UI thread walks meanwhile.
		NearbyPlaceItem[] places = new NearbyPlaceItem[count1
				+ ((receivedLocationData) ? 1 : 0)];

		Location myLocation = new Location("");
		myLocation.setLatitude(myGeoPoint.getLatitudeE6() / 1E6);
		myLocation.setLongitude(myGeoPoint.getLongitudeE6() / 1E6);

		if (receivedLocationData) {
			places[0] = new NearbyPlaceItem("Du er her", -1, false,
					(myGeoPoint.getLatitudeE6()) / 1E6,
					(myGeoPoint.getLongitudeE6()) / 1E6, 0, true, false);
			places[0].setRatings(new int[5]);
			places[0].pinned = true;
		}

		int idIndex = 0;
		int titleIndex = 1;
		int latitudeIndex = 2;
		int longitudeIndex = 3;

		if (placesCursor.moveToFirst()) {

			// Cursor rows fill the array from slot 1 when slot 0 holds the own-position item,
			// otherwise from slot 0, so every slot is filled.
			int index = ((receivedLocationData) ? 1 : 0);

			do {

				// Coordinates are read as strings and parsed, so a non-numeric value throws
				// NumberFormatException out of the rebuild.
				double lat = Double.parseDouble(placesCursor
						.getString(latitudeIndex));
				double lon = Double.parseDouble(placesCursor
						.getString(longitudeIndex));

				Location location = new Location("");
				location.setLatitude(lat);
				location.setLongitude(lon);

				// Distance in meters from the current position, truncated to int; it serves both
				// as the sort key and for the list display.
				double distance = myLocation.distanceTo(location);

				boolean fav;
				// Only a stored 1 counts as a favorite; null and any other value are treated as
				// not favorite.
				if (placesCursor.isNull(favoriteIndex)) {
					fav = false;
				} else if (placesCursor.getInt(favoriteIndex) == 1) {
					fav = true;
				} else {
					fav = false;
				}

				long id = placesCursor.getLong(idIndex);

				NearbyPlaceItem newPlace = new NearbyPlaceItem(
						placesCursor.getString(titleIndex), id, fav, lat, lon,
						(int) distance, false, false);
				newPlace.setRatings(new int[] {
						placesCursor.getInt(rating1Index),
						placesCursor.getInt(rating2Index),
						placesCursor.getInt(rating3Index),
						placesCursor.getInt(rating4Index),
						placesCursor.getInt(rating5Index) });

				if (pins.contains(id)) {
					newPlace.pinned = true;
				}

				places[index] = newPlace;

				index++;
			} while (placesCursor.moveToNext());

		}

		placesCursor.close();

		// With a fix, places sort by distance. The own-position item has distance 0, and the
		// object sort in Arrays.sort is stable, so that item stays at index 0 even when a place
		// also has distance 0. Without a fix, places sort by title.
		Arrays.sort(places, new Comparator<NearbyPlaceItem>() {

			@Override
			public int compare(NearbyPlaceItem a, NearbyPlaceItem b) {
				if (receivedLocationData) {
					return a.distance - b.distance;
				} else {
					return a.title.compareTo(b.title);
				}
			}
		});
		// Published only after the array is full and sorted, so readers never see a partial list.
		nearbyPlaces = places;

	}

	/**
	 * Receives updates from every provider registered in manageLocation and onResume; these
	 * registrations are removed in onPause.
	 */
	private class CultureLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location argLocation) {

			myGeoPoint = new GeoPoint(
					(int) (argLocation.getLatitude() * 1e6),
					(int) (argLocation.getLongitude() * 1e6));

			// With a fix, slot 0 holds the own-position item, which moves to the new fix. Lists and
			// clusters pick it up on their next rebuild. The first fix, when the start had none,
			// rebuilds the places with that item, as onResume does, and shows them in the nearby
			// list and on the map, as a search does.
			if (receivedLocationData) {
				nearbyPlaces[0].geoPoint = myGeoPoint;
			} else {
				receivedLocationData = true;
				constructNearbyPlaces(filterCategory, searchFilter, onlyFavs);
				if (viewState == STATE_NEARBY) {
					mapList.setAdapter(new NearbyAdapter(PlacesActivity.this, nearbyPlaces, true));
				}
				new ClusterTask().execute();
			}

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	}

	/**
	 * Stops location updates while the screen is not in front; onResume registers them again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mLocationManager.removeUpdates(mLocationListener);
		CultureActivity.pauseTimerInActivity(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Uses the provider list saved by the last manageLocation call, so providers enabled since
		// then are not included.
		for (String provider : providers) {

			mLocationManager.requestLocationUpdates(provider, 0, 0,
					mLocationListener);

		}

		// Rebuilds first, so the pin lookup and clustering below work on the current rows,
		// including a starting place that may be hidden.
		constructNearbyPlaces(filterCategory, searchFilter, onlyFavs);

		// A starting place from the intent or from onActivityResult is pinned and panned to once,
		// and then cleared. If its id is not in the rebuilt array, no ClusterTask is started here.
		if (startingPoint != -1) {
			markAsPinnedAndPan(startingPoint);
			startingPoint = -1;
		} else {
			ClusterTask task = new ClusterTask();
			task.execute();
		}

		// On the first resume only, the view opens on the nearby list instead of the map, unless
		// the screen was opened at a starting place to show it on the map.
		if(init && getIntent().getLongExtra("startingPoint", -1) == -1){
			findViewById(R.id.places_panel_nearby).performClick();
			init = false;
		}
		
		CultureActivity.startTimerInActivity(this);
	}

	/**
	 * Clears the pin on the first place with this id. The change shows on the map only after the
	 * next clustering pass.
	 */
	@Override
	public void unMarkAsPinned(long id) {
		for (int i = 0; i < nearbyPlaces.length; i++) {
			if (nearbyPlaces[i].id == id) {
				nearbyPlaces[i].pinned = false;
				break;
			}
		}
	}

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Pins the first place with this id and reclusters, asking the task to tap that place open
	 * afterwards. If the id is not found, nothing happens.
	 */
	@Override
	public void markAsPinnedAndPan(long id) {
		for (int i = 0; i < nearbyPlaces.length; i++) {
			if (nearbyPlaces[i].id == id) {
				nearbyPlaces[i].pinned = true;
				ClusterTask cluster = new ClusterTask(nearbyPlaces[i].id);
				cluster.execute();
				break;
			}
		}
	}

	/**
	 * Runs clusterPlaces on a worker thread, then swaps the map overlay on the UI thread and, if
	 * asked, taps one place open by id.
	 */
	public class ClusterTask extends AsyncTask<Void, Void, Void> {

		/**
		 * -999 means no place to pan to, since -1 is already taken by the own-position and cluster
		 * items.
		 */
		long panId = -999;

		public ClusterTask() {
		}

		public ClusterTask(long panToId) {
			this.panId = panToId;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Reads nearbyPlaces and the map projection off the UI thread.
			clusterPlaces();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Locked on the activity, like clusterPlaces, so a pass running on another task cannot
			// replace clusteredPlaces or placesOverlay during the swap.
			synchronized (PlacesActivity.this) {

				List<Overlay> mapOverlays = mapView.getOverlays();
				mapOverlays.clear();
				// With no places clusterPlaces builds no overlay, and placesOverlay is null or holds
				// the previous pins, so the map is left bare.
				if (clusteredPlaces.size() > 0) {
					mapOverlays.add(placesOverlay);
				}
				mapView.invalidate();

				Log.i("PLACES", "clustered - id: " + panId);

				// A startingPoint that is still pending takes over from the constructor's id and
				// is used only once.
				if (startingPoint != -1) {
					panId = startingPoint;
					startingPoint = -1;
				}

				if (panId != -999) {

					// Recounts pins on the final list, where cluster items are not pinned and the
					// own-position item, with a fix, is.
					pinnedCount = 0;

					for (int i = 0; i < clusteredPlaces.size(); i++) {
						if (clusteredPlaces.get(i).pinned) {
							pinnedCount++;
						}
					}

					// The index into clusteredPlaces matches the overlay's item index because
					// clusterPlaces added them in the same order. Only single places can match,
					// since cluster items have id -1.
					for (int i = 0; i < clusteredPlaces.size(); i++) {
						if (clusteredPlaces.get(i).id == panId) {

							placesOverlay.onTap(i);
							break;
						}
					}
				}

			}
		}
	}

	/**
	 * Like markAsPinnedAndPan, but it starts no clustering; the caller must recluster for the pin
	 * to show.
	 */
	@Override
	public void markAsPinned(long id) {
		for (int i = 0; i < nearbyPlaces.length; i++) {
			if (nearbyPlaces[i].id == id) {
				nearbyPlaces[i].pinned = true;
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.places_menu, menu);
		return true;
	}

	/**
	 * The unpin item clears every pin and reclusters; the satellite item toggles the map's
	 * satellite mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		// Unpinning frees all places to be clustered again, except the own-position item, which is
		// pinned again when there is a fix.
		if (item.getItemId() == R.id.places_menu_unpin) {
			for (int i = 0; i < nearbyPlaces.length; i++) {
				nearbyPlaces[i].pinned = false;
			}

			// After clearing all pins, the own-position item (slot 0, with a fix) is pinned again.
			if (receivedLocationData) {
				nearbyPlaces[0].pinned = true;
			}
			ClusterTask task = new ClusterTask();
			task.execute();

		} else if (item.getItemId() == R.id.places_menu_satellite) {

			if (mapView.isSatellite())
				mapView.setSatellite(false);
			else
				mapView.setSatellite(true);

		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * While the sorting panel is open, back closes it and resets the settings button instead of
	 * leaving the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_BACK && sortVisible) {
			handled = true;
			sortVisible = false;

			ImageView settingsButton = (ImageView) findViewById(R.id.places_settings_button);
			settingsButton.setBackgroundResource(R.drawable.bg_clickable_grey);

			findViewById(R.id.places_sorting_container).setVisibility(View.GONE);

		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * Sets pinned to true on every place whose id is in the given list, so each member of a
	 * cluster shows as its own marker. Then it hides the popup and reclusters.
	 */
	@Override
	public void unPinList(final ArrayList<NearbyPlaceItem> clusterList) {

		for (int i = 0; i < clusterList.size(); i++) {
			for (int j = 0; j < nearbyPlaces.length; j++) {
				if (clusterList.get(i).id == nearbyPlaces[j].id) {
					nearbyPlaces[j].pinned = true;
				}
			}
		}

		mapPopup.setVisibility(View.GONE);

		ClusterTask task = new ClusterTask();
		task.execute();

	}

	@Override
	public void onStart() {
		super.onStart();

		// Starts an analytics session with the application's key; onStop ends it.
		FlurryAgent.onStartSession(this,
				((CultureApplication) getApplication()).getFlurryKey());

	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	/**
	 * Rebuilds the places off the UI thread, prepares the adapter for the list tab that was open
	 * when the task was created, and then applies it together with a new clustering pass.
	 */
	public class SearchTask extends AsyncTask<Void, Void, Void> {

		String filterString;
		final int searchType; /* 1 = map, 2 = nearby, 3 = top */
		TopListAdapter topAdapter;
		NearbyAdapter nearbyAdapter;

		public SearchTask(String filter, int type) {
			this.filterString = filter;
			this.searchType = type;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// A search text replaces the category and favorites filters, as afterTextChanged
			// already cleared them.
			if (filterString == null)
				constructNearbyPlaces(filterCategory, filterString, onlyFavs);
			else
				constructNearbyPlaces(-1, filterString, false);

			// The adapter is built here from the new array; it is attached only in onPostExecute,
			// on the UI thread.
			if (searchType == STATE_NEARBY) {
				nearbyAdapter = new NearbyAdapter(PlacesActivity.this,
						nearbyPlaces, true);
			}

			if (searchType == STATE_TOP) {
				topAdapter = new TopListAdapter(PlacesActivity.this, nearbyPlaces);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			synchronized (this) {

				// Saved so later rebuilds from onResume or the first location fix keep the same
				// search.
				searchFilter = filterString;

				if (searchType == STATE_NEARBY) {
					mapList.setAdapter(nearbyAdapter);
				}

				if (searchType == STATE_TOP) {
					mapList.setAdapter(topAdapter);
				}

				// The map is reclustered even when a list tab is open, so it matches the filter
				// when the user switches back to it.
				new ClusterTask().execute();

			}
		}
	}

	public static class ViewHolder {
		public TextView title;
		public TextView distance;
		public TextView cutoff;

		public View root1, root2;
	}

}
