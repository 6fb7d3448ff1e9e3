/*
 * Shows spots from the Spots content provider either as clustered pins on a map or as a sorted
 * list, filtered by the category or "mine" choice in the launching intent. onCreate sets up views
 * and location, then constructSpots reads the provider into the volatile spotPlaces array.
 * ClusterTask runs clusterSpots off the UI thread to group nearby pins by screen distance, and its
 * onPostExecute swaps the new overlay onto the map. Location fixes, content changes, zooms, menu
 * actions and pin requests from the overlay each rebuild spotPlaces, recluster, or both.
 * clusterSpots, constructSpots and onPostExecute share spotPlaces, clusteredPlaces and
 * spotsOverlay under the activity's lock.
 */
package selrolor.kultur.spots;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

import selrolor.kultur.datamanagers.GetContentActivity;
import selrolor.kultur.datamanagers.PopupManager;
import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.datatables.SpotImages;
import selrolor.kultur.datatables.Spots;
import selrolor.kultur.frontpage_promotion.FrontPageFullScrollable;
import selrolor.kultur.main.CultureActivity;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.places.CultureMapView;
import selrolor.kultur.places.PointCluster;
import selrolor.kultur.ui.StyleViewFactory;
import selrolor.kultur.visitgentofte.R;

/**
 * The overlay calls back into this activity through SpotClusterMarker, for example unPinList when
 * a cluster is expanded.
 */
public class SpotActivity extends MapActivity implements SpotsItemizedOverlay.SpotClusterMarker {

    /**
     * Values for viewState: STATE_MAP shows the map view and STATE_LIST shows the list.
     */
    private static final int STATE_MAP = 1;
    private static final int STATE_LIST = 2;
    
    /**
     * Static display metrics, overwritten in each onCreate.
     */
    static int displayWidth = 0;
    static int displayHeight = 0;
    static float densityMultiplier = 0;
    /**
     * Five density-independent pixels in real pixels, so a density of 2.0 gives 10.
     */
    public static int sidePadding = 0;
    public static int endsPadding = 0;
    
    // Google Maps key goes here
    private static final String GOOGLE_MAP_API_KEY_DEBUG = "YOUR_GOOGLE_MAPS_API_KEY";                
    
    CultureMapView mapView;
    MapController mController;
    LocationManager mLocationManager;
    SpotLocationListener mLocationListener;
    List<String> providers;
    /**
     * Static, so it is reset in each onCreate. While true, slot 0 of spotPlaces holds the
     * own-position item.
     */
    static boolean receivedLocationData;
    /**
     * Replaced as a whole by constructSpots and read by UI handlers and by clusterSpots on the
     * task thread.
     */
    volatile SpotPlaceItem[] spotPlaces;
    GeoPoint myGeoPoint;
    int viewState = STATE_MAP;
    Context mContext;
    boolean onlyFavs = false;
    ListView mapList;
    RelativeLayout mapPopup;
    ContentResolver resolver;
    long filterCategory = -1;
    /**
     * A spot id to pin and pan to, or -1 for none. onResume and onPostExecute consume it and reset
     * it to -1.
     */
    long startingPoint = -1;
    SpotsItemizedOverlay spotsOverlay;
    boolean noZoomAction = true;
    /**
     * -1 means no category filter in constructSpots.
     */
    long categoryId = -1;
    boolean onlyYou;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    MyContentObserver contentObserver = new MyContentObserver();
    /**
     * Output of clusterSpots. Its index order matches the overlay's item order, which
     * onPostExecute relies on to tap the right item.
     */
    ArrayList<SpotPlaceItem> clusteredPlaces;
    int pinnedCount = 0;
    
	@SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// A previous instance may have left this true, so the new instance starts without a fix.
    	receivedLocationData = false;
    	
    	// Using custom LayoutInflater with font.
        if (CultureApplication.FONT != null && CultureApplication.BOLD_FONT != null) {
            LayoutInflater inflater = getLayoutInflater();
            // An inflater accepts a factory only once, so it is set only when none is there yet.
            if (inflater.getFactory() == null) {
                LayoutInflater.Factory factory = StyleViewFactory.getInstance();
                inflater.setFactory(factory);
            } 
        }

    	// Inflated after the factory is installed, so the layout's views are created through it.
    	super.setContentView(R.layout.spot);
    	mContext = this;
    	resolver = getContentResolver();
    	// With descendants enabled, changes under child URIs of the spots URI also call
    	// constructSpots.
    	resolver.registerContentObserver(new Spots().getContentUri(), true, contentObserver);
    	
    	final SpotCategory spotCat;
    	// POS_NONE and POS_MINE build categories with id -1. Any other position indexes
    	// SPOT_CATEGORIES directly, so it must be in range.
    	if (getIntent().getIntExtra("spotCatPos", 0) == SpotCategory.POS_NONE) {
    		spotCat = new SpotCategory(false, -1, R.string.alle_spots, R.drawable.spot_alle);
    	} else if (getIntent().getIntExtra("spotCatPos", 0) == SpotCategory.POS_MINE) {
    		spotCat = new SpotCategory(true, -1, R.string.mine_spots, R.drawable.spot_alle);
    	} else {
    		spotCat = CultureApplication.SPOT_CATEGORIES[getIntent().getIntExtra("spotCatPos", 0)];
    	}
    	
    	TextView headLine = (TextView) findViewById(R.id.spot_header_text);
    	// categoryId and onlyYou are the two filters that constructSpots applies.
    	categoryId = spotCat.id;
    	onlyYou = spotCat.onlyMe;
    	
    	headLine.setText(spotCat.stringRes);
    	
    	// Help is shown only for the "mine" view or the unfiltered view.
    	if (onlyYou) {
    		PopupManager.helpMessage("HELP_MY_SPOTS", this, true);
    	} else if (categoryId == -1) {
    		PopupManager.helpMessage("HELP_ALL_SPOTS", this, true);
    	}
    	    	
    	mapList = (ListView) findViewById(R.id.spot_listview);
    	// The list shows this text whenever its adapter has no rows.
    	mapList.setEmptyView(findViewById(R.id.spot_emptytext));
    	
    	mapPopup = (RelativeLayout) getLayoutInflater().inflate(R.layout.spots_map_popup, mapView, false);
    	// Display.getSize exists only from API 13, so older devices use the deprecated getters.
    	if (Build.VERSION.SDK_INT < 13) {
    		Display display = getWindowManager().getDefaultDisplay(); 
    		displayWidth = display.getWidth();  // deprecated
    		displayHeight = display.getHeight();  // deprecated
    	} else {
	    	Display display = getWindowManager().getDefaultDisplay(); 
	    	Point size = new Point();
	    	display.getSize(size);
	    	displayWidth = size.x;
	    	displayHeight = size.y;
    	}
    	densityMultiplier = getResources().getDisplayMetrics().density;
    	sidePadding = (int) (5.0f * densityMultiplier);
    	endsPadding = (int) (5.0f * densityMultiplier);
    	
    	// These bitmaps and the paint are static on SpotPlaceItem, so they must be set before any
    	// item is drawn.
    	SpotPlaceItem.defaultBitmap = BitmapFactory.decodeResource(getResources(),
    			  R.drawable.map_pin_red);
    	SpotPlaceItem.myselfBitmap = BitmapFactory.decodeResource(getResources(),
  			  R.drawable.map_circle_center);
    	SpotPlaceItem.mPaint = new Paint();
    	SpotPlaceItem.mPaint.setAntiAlias(true);

        
        mapView = (CultureMapView)findViewById(R.id.spot_mapview);
        mapView.setBuiltInZoomControls(true);
        mController = mapView.getController();
        
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new SpotLocationListener();
        
         // Zoom is set before spots are built, because clusterSpots projects to pixels at whatever
         // zoom is current.
         mController.setZoom(CultureApplication.PLACE_ZOOM);
        
        // Must run before constructSpots, which measures distances from myGeoPoint.
        manageLocation();
        constructSpots();
        
        GeoPoint placeCenter;
        // GeoPoint takes integer microdegrees, so 55.75 becomes 55750000.
        placeCenter = new GeoPoint((int) (CultureApplication.PLACE_LATITUDE * 1E6), 
				(int) (CultureApplication.PLACE_LONGITUDE * 1E6));
		mController.setZoom(CultureApplication.PLACE_ZOOM);
		mController.animateTo(placeCenter);
		
    	// Grouping is measured in screen pixels, so every zoom change reclusters.
    	mapView.setOnZoomListener(new CultureMapView.OnZoomListener() {
			
			public void onZoom(int zoom) {
				// Called on CultureMapView's Timer thread, so the popup is hidden on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						mapPopup.setVisibility(View.GONE);
					}
				});
				new ClusterTask().execute();
			}
		});
    	
        final ImageView myLocationButton = (ImageView) findViewById(R.id.spot_mylocation_button);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button does nothing until a real fix has arrived.
				if (receivedLocationData) {
					mController.animateTo(myGeoPoint);
				}
			}
        });
        
        ImageView backButton = (ImageView) findViewById(R.id.spot_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
        });
        
        final RelativeLayout mapButton = (RelativeLayout) findViewById(R.id.spot_panel_map);
		final RelativeLayout listButton = (RelativeLayout) findViewById(R.id.spot_panel_list);
		final RelativeLayout topButton = (RelativeLayout) findViewById(R.id.spot_panel_top);
        mapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewState = STATE_MAP;
				myLocationButton.setVisibility(View.VISIBLE);
				mapList.setVisibility(ListView.GONE);
				findViewById(R.id.spot_emptytext).setVisibility(TextView.GONE);
				mapView.setVisibility(CultureMapView.VISIBLE);
				
				mapButton.setBackgroundResource(R.drawable.grey_selection);
				listButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				topButton.setBackgroundResource(R.drawable.bg_clickable_grey);
			}
        });
        
        listButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewState = STATE_LIST;
				myLocationButton.setVisibility(View.INVISIBLE);
				mapList.setVisibility(ListView.VISIBLE);
				mapView.setVisibility(CultureMapView.GONE);
				
				mapButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				listButton.setBackgroundResource(R.drawable.grey_selection);
				topButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				
				// The adapter is built from the spotPlaces array that is current at the moment of
				// the click.
				SpotsNearbyAdapter spotsAdapter = new SpotsNearbyAdapter(
  				      mContext, spotPlaces, true);
				mapList.setAdapter(spotsAdapter);
				mapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent viewSpot = new Intent(SpotActivity.this, SpotInfoActivity.class);
						// The row id the adapter reports is sent as a one-element spotIds array.
						viewSpot.putExtra("spotIds", new long[] {id});
						startActivity(viewSpot);
					}
				});
				
			}
        });
        
        topButton.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View v) {
  				  Intent spotTopIntent = new Intent(v.getContext(), SpotInfoActivity.class);
                  spotTopIntent.putExtra("topList", true);
  				  startActivity(spotTopIntent);
  			}
        });
        
        final RelativeLayout uploadButton = (RelativeLayout) findViewById(R.id.spot_panel_upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uploading needs a login. The login result comes back through onActivityResult.
				if (!CultureApplication.isLoggedIn()) {
					CultureApplication.loginDialog(SpotActivity.this);
				} else {
					Intent getPictureIntent = new Intent(v.getContext(), CapturePicActivity.class);
                    startActivity(getPictureIntent);
				}
			}
        });
        
        final RelativeLayout infoButton = (RelativeLayout) findViewById(R.id.spot_panel_info);
        infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
                  Intent getPictureIntent = new Intent(v.getContext(), SpotHelpActivity.class);
                  startActivity(getPictureIntent);
			}
        });
        
       // performClick runs the same handler as a tap, so viewState, visibility and panel
       // backgrounds are all set up.
       if (CultureApplication.SPOT_NO_CATEGORIES) {
    	   mapButton.performClick();
       } else {
    	   listButton.performClick();
       }
       
       // Stored bounds override the earlier centre. With SW at (55.70, 12.50) and NE at (55.80,
       // 12.60), the centre is (55750000, 12550000) and each span is 100000 microdegrees.
       if (CultureApplication.spotMapBounds != null) {
    	 	LatLng SWBounds = CultureApplication.spotMapBounds.southwest;
    	 	LatLng NEBounds = CultureApplication.spotMapBounds.northeast;

    	    double centerLat = (SWBounds.latitude + NEBounds.latitude ) / 2 * 1E6;
    	    double centerLon = (SWBounds.longitude + NEBounds.longitude ) / 2 * 1E6;
    	    
    	    double latSpan = Math.round(Math.abs(SWBounds.latitude - NEBounds.latitude) * 1E6);
    	    double longSpan = Math.round(Math.abs(SWBounds.longitude - NEBounds.longitude) * 1E6);
    	    
    	    double latitudeSpan = mapView.getLatitudeSpan();
    	    double longitudeSpan = mapView.getLongitudeSpan();
    	    
    	    GeoPoint center = new GeoPoint((int) centerLat, (int) centerLon);
    	    mController.setCenter(center);
    	    // zoomToSpan picks a zoom level at which the given spans fit on screen.
    	    mController.zoomToSpan((int) (1.0 * latSpan),
    	            (int) (1.0 * longSpan));
    	    
    	    mapView.invalidate();
       }
}

	/**
	 * A login result (request code 1, CultureApplication.loginDialog's) starts a content fetch.
	 * When that fetch (FrontPageFullScrollable.GET_EVERYTHING_AGAIN_INTENT) returns, this activity
	 * restarts with CLEAR_TOP so it is rebuilt from the new data.
	 */
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		if (requestCode == FrontPageFullScrollable.GET_EVERYTHING_AGAIN_INTENT && responseCode == Activity.RESULT_OK) {
			Intent myIntent = getIntent();  
	   	 	myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
	   	 	startActivity(myIntent);
			finish();
		}
		
		if (requestCode == 1 && responseCode == Activity.RESULT_OK) {
			Intent getEverythingAnew = new Intent(this, GetContentActivity.class);
			getEverythingAnew.putExtra("justFetch", true);
			startActivityForResult(getEverythingAnew, FrontPageFullScrollable.GET_EVERYTHING_AGAIN_INTENT);
		}
	}
	
    private void manageLocation() {
    	// Only enabled providers are listed. The list is kept so that onResume can register with
    	// the same providers again.
    	providers = mLocationManager.getProviders(true);
    	for (String provider : providers) {
    		// A zero minimum time and distance asks for every update the provider produces.
    		mLocationManager.requestLocationUpdates(provider, 0, 0,
                mLocationListener);
    	}
    	
    	// Last-known fixes are compared by time and accuracy. With minTime at Long.MAX_VALUE, the
    	// second branch decides, so the newest fix wins: fixes at times 1000 and 2000 yield the
    	// one at 2000.
    	long minTime = Long.MAX_VALUE;
    	float bestAccuracy = Float.MAX_VALUE;
    	Location bestResult = null;
    	long bestTime = 0;
    	
    	for (String provider : providers) {
    		Location location = mLocationManager.getLastKnownLocation(provider);

    		if (location != null) {
    	          float accuracy = location.getAccuracy();
    	          long time = location.getTime();

    	          if (time > minTime && accuracy < bestAccuracy) {
    	              bestResult = location;
    	              bestAccuracy = accuracy;
    	              bestTime = time;
    	          }
    	          else if (time < minTime &&
    	              bestAccuracy == Float.MAX_VALUE && time > bestTime){
    	              bestResult = location;
    	              bestTime = time;
    	          }
    	     }
    	}	

    	// Degrees are scaled to microdegrees and truncated toward zero by the int cast.
    	if (bestResult != null) {
    		myGeoPoint = new GeoPoint((int) (bestResult.getLatitude() * 1E6),
        			(int) (bestResult.getLongitude() * 1E6));
    		receivedLocationData = true;
    	} else if (!receivedLocationData){
            myGeoPoint = new GeoPoint((int) (CultureApplication.PLACE_LATITUDE * 1E6), 
    				(int) (CultureApplication.PLACE_LONGITUDE * 1E6));
    	}
    }
    
    
    
    /**
     * Runs on the task's background thread. The activity lock keeps constructSpots and
     * onPostExecute from seeing half-built lists.
     */
    public synchronized void clusterSpots() {
    	pinnedCount = 0;
    	
    	// Works on a copy, so removing markers never touches spotPlaces.
    	ArrayList<SpotPlaceItem> markers = new ArrayList<SpotPlaceItem>(Arrays.asList(spotPlaces));
    	clusteredPlaces = new ArrayList<SpotPlaceItem>();
    	
    	// The own-position item is added first and never clustered, so it becomes overlay item 0.
    	if (markers.size() > 0 && receivedLocationData) {
    		clusteredPlaces.add(markers.remove(0));
    	}
    	
    	// Pinned spots go out unclustered. Walking backwards lets remove(i) run without shifting
    	// the indexes still to visit.
    	for (int i = markers.size() - 1; i >= 0; i--) {
    		if (markers.get(i).pinned) {
    			pinnedCount ++;
    			SpotPlaceItem marker =  markers.remove(i);
    			clusteredPlaces.add(marker);
    		}
    	}
    	
    	int i;
    	// The projection reflects the current zoom and centre, so the same spots cluster
    	// differently at each zoom level.
    	Projection projection = mapView.getProjection();
    	
    	// Greedy pass: the first remaining marker takes every remaining marker within 200 pixels
    	// of it, and the taken markers leave the pool.
    	while (markers.size() > 0) {
    		SpotPlaceItem marker = markers.remove(0);
    		marker.clusteredPlaces = new ArrayList<SpotPlaceItem>();
    		Point markerPoint = projection.toPixels(marker.geoPoint, null);
    				
    		for (i = markers.size() - 1; i >= 0 ; i--) {
    			SpotPlaceItem place = markers.get(i);
    			Point placePoint = projection.toPixels(place.geoPoint, null);
    			int pixels = PointCluster.pixelDistance(placePoint, markerPoint);
    			if (pixels <= 200) {
    				marker.clusteredPlaces.add(markers.remove(i));
    			}
    		}
    		
    		// For a seed plus two neighbours, the new item is titled "3" and sits at the mean of
    		// the three latitudes and of the three longitudes.
    		if (marker.clusteredPlaces.size() > 0) {
    			double lats = marker.lat;
    			double lons = marker.lon;
    					
    			for (i = 0; i < marker.clusteredPlaces.size(); i++) {
    				lats += marker.clusteredPlaces.get(i).lat;
    				lons += marker.clusteredPlaces.get(i).lon;
    			}
    			
    			// Cluster items get id -1, so the id match in onPostExecute finds only unclustered
    			// spots.
    			SpotPlaceItem clusterItem = new SpotPlaceItem("" + (marker.clusteredPlaces.size() + 1), -1, lats 
    					/ (marker.clusteredPlaces.size() + 1) , lons / (marker.clusteredPlaces.size() + 1), 0, false, false);
    			clusterItem.clusteredPlaces.addAll(marker.clusteredPlaces);
    			// The seed's own list is emptied and the seed is appended last, so each cluster
    			// holds a flat list of real spots.
    			marker.clusteredPlaces = new ArrayList<SpotPlaceItem>();
    			clusterItem.clusteredPlaces.add(marker);
    			clusteredPlaces.add(clusterItem);
    			
    		} else {
    			clusteredPlaces.add(marker);
    		}
    	}
    	
    	// With no items, no new overlay is built and spotsOverlay keeps its previous value. The
    	// first item's marker drawable becomes the overlay default.
    	if (clusteredPlaces.size() > 0) {
    		spotsOverlay = 
    	    	new SpotsItemizedOverlay(clusteredPlaces.get(0).getMarker(0), this, mapView, mapPopup);
    		for (SpotPlaceItem place : clusteredPlaces) {
    			spotsOverlay.addOverlay(place);
    		}
    	}
    }
    
    /**
     * Runs on whichever thread calls it: UI callbacks or the observer's notifying thread.
     */
    private synchronized void constructSpots() {	
    	ArrayList<Long> pins = new ArrayList<Long>();
    	// Pins from the previous array are carried over by id. On the first call spotPlaces is
    	// null, so nothing starts pinned.
    	if (spotPlaces != null) {
    		
    		for (int i = 0; i < spotPlaces.length; i++) {
    			if (spotPlaces[i].pinned) {
    				pins.add(spotPlaces[i].id);
    			}
    		}
    		
    		if (startingPoint != -1) {
    			pins.add(startingPoint);
    		}
    		
    	}
    	
    	// Only spots with both coordinates present are read.
    	Cursor spotCursor = resolver.query(new Spots().getContentUri(),
				new String[] { "spot_id", "spot_title", "spot_lat", "spot_lon"}, 
				"spot_lat NOT NULL AND spot_lon NOT NULL", new String[] {}, null);
    		
		ArrayList<SpotPlaceItem> tempSpots = new ArrayList<SpotPlaceItem>();
		
		Log.i("SPOTS", "cursor retrieved");
		
		double lat;
		double lon;
		Location myLocation = new Location("");
		myLocation.setLatitude(myGeoPoint.getLatitudeE6()/ 1E6);
		myLocation.setLongitude(myGeoPoint.getLongitudeE6()/ 1E6);
		long id = -1;
		Location location;
		double distance;
		Cursor childImagesCursor ;
		int count;
		
		// The own-position item goes in at index 0 with distance 0. The stable sort keeps it ahead
		// of real spots that also round to 0.
		if (receivedLocationData) {
			tempSpots.add(new SpotPlaceItem("Du er her", -1, myGeoPoint.getLatitudeE6()/ 1E6,
					myGeoPoint.getLongitudeE6()/1E6, 0, true, false));
			tempSpots.get(0).pinned = true;
		}
			
		if (spotCursor.moveToFirst()) {
				int idIndex = 0;
				int titleIndex = 1;
				int latitudeIndex = 2;
				int longitudeIndex = 3;
				
				// The current user's id from KeyStore, used by the "mine" filter.
				String yourUserId = KeyStore.getValue("culture_user_id", "", mContext); 
				
				
			do {
				// Coordinates are stored as text. A non-numeric value throws NumberFormatException
				// here.
				lat = Double.parseDouble(spotCursor.getString(latitudeIndex));
		    	lon = Double.parseDouble(spotCursor.getString(longitudeIndex));
		    	location = new Location("");
		    	location.setLatitude(lat);
		    	location.setLongitude(lon);
		    	// distanceTo returns meters, later truncated to int for SpotPlaceItem.
		    	distance = myLocation.distanceTo(location);
		    	id = spotCursor.getLong(idIndex);
		    	
		    	// The "mine" filter keeps a spot only if at least one of its images carries the
		    	// current user's id. This costs one query per spot.
		    	if (onlyYou) {
		    		childImagesCursor = resolver.query(new SpotImages().getContentUri(), 
		    				new String[] { "spot_image_parent_id", 
		    									   "spot_user_id_for_image"}, 
		    				"spot_image_parent_id = ? AND spot_user_id_for_image = ?", 
		    				new String[] { id + "", yourUserId}, null);
					
		    		count = childImagesCursor.getCount();
					childImagesCursor.close();
		       		
		    		if (count == 0 ) {
						// Inside do-while, continue jumps to the moveToNext test, so the cursor
						// still advances.
						continue;
					}
		    	}
		    	
		    	// The category filter keeps a spot only if one of its images is in categoryId. It
		    	// can apply together with the "mine" filter.
		    	if (categoryId != -1) {
		    		childImagesCursor = resolver.query(new SpotImages().getContentUri(), 
		    				new String[] { "spot_image_parent_id", 
		    									   "spot_user_id_for_image"}, 
		    				"spot_image_parent_id = ? AND spot_image_category = ?", 
		    				new String[] { id + "", categoryId + ""}, null); 
					
		    		count = childImagesCursor.getCount();
					childImagesCursor.close();
		    		if (count == 0) {
		    			continue;
		    		}
		    	}
		    	
				SpotPlaceItem newPlace = new SpotPlaceItem(spotCursor.getString(titleIndex), id,
						lat, lon, (int) distance, false, false);
				
				// Restores a pin kept from the previous build or from startingPoint.
				if (pins.contains(id)) {
					newPlace.pinned = true;
				}
				
				tempSpots.add(newPlace);
			} while (spotCursor.moveToNext());
		}
			
		spotCursor.close();
		// The array is filled and sorted before it replaces spotPlaces, which the UI thread walks
		// meanwhile.
		SpotPlaceItem[] spots = new SpotPlaceItem[tempSpots.size()];
		tempSpots.toArray(spots);
		// With a fix, spots sort by ascending distance in meters (120 before 450). Without one,
		// they sort by title.
		Arrays.sort(spots, new Comparator<SpotPlaceItem>() {
			public int compare(SpotPlaceItem place1, SpotPlaceItem place2) {
				if (receivedLocationData) {
					return place1.distance - place2.distance;
				} else {
					return place1.title.compareTo(place2.title);
				}
		}
		});
		// A single volatile write publishes the finished array to other threads.
		spotPlaces = spots;
		
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
		// Stops updates while hidden. onResume registers again.
		mLocationManager.removeUpdates(mLocationListener);

    	CultureActivity.pauseTimerInActivity(this);
     }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Reuses the provider list from onCreate, so providers enabled since then are not added.
    	for (String provider : providers) {
    		mLocationManager.requestLocationUpdates(provider, 0, 0,
                mLocationListener);
    	}
    	
    	// Provider data may have changed while paused, so the array is rebuilt before clustering.
    	constructSpots();
    	
    	if (startingPoint != -1) {
    		markAsPinnedAndPan(startingPoint);
    		startingPoint = -1;
    	} else {
    		new ClusterTask().execute();
    	}
     
    	CultureActivity.startTimerInActivity(this);
    }

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
    
    private class SpotLocationListener implements LocationListener {

		public void onLocationChanged(Location location) {
			// Every update replaces myGeoPoint, which later distance measurements use.
			myGeoPoint = new GeoPoint((int) (location.getLatitude() * 1E6),
	    			(int) (location.getLongitude() * 1E6));
			
			if (spotPlaces == null || spotPlaces.length == 0) {
				// The array is only rebuilt here, not reclustered.
				constructSpots();
			} else if (receivedLocationData && spotPlaces[0] != null) {
				// With a fix, slot 0 holds the own-position item and only its geoPoint moves. Its
				// lat/lon, distance and the sort order
				// stay as they were until the next rebuild.
				spotPlaces[0].geoPoint = myGeoPoint;
			} else if (!receivedLocationData) {
				// The first fix, when the start had none, rebuilds and reclusters the spots with the
				// own-position item, as onResume does.
				receivedLocationData = true;
				constructSpots();
				new ClusterTask().execute();
			}
		}

		public void onProviderDisabled(String provider) {
			
		}

		public void onProviderEnabled(String provider) {
			
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
    	
    }

    /**
     * Clears the pin on the first match only and does not recluster. The map changes at the next
     * ClusterTask.
     */
    public void unMarkAsPinned(long id) {
    	for (int i = 0; i < spotPlaces.length; i++) {
			if (spotPlaces[i].id == id) {
				spotPlaces[i].pinned = false;
				break;
			}
		}
   }
    
    public Context getContext() {
		return this;
	}

	public void markAsPinnedAndPan(long id) {
		// The cluster task taps the pinned spot once clustering is done.
		for (int i = 0; i < spotPlaces.length; i++) {
			if (spotPlaces[i].id == id) {
				spotPlaces[i].pinned = true;
				// The id travels to onPostExecute, which taps this spot after clustering.
				new ClusterTask(spotPlaces[i].id).execute();
				break;
			}
		}
	}


	/**
	 * Like unMarkAsPinned, this takes effect only at the next clustering.
	 */
	public void markAsPinned(long id) {
		for (int i = 0; i < spotPlaces.length; i++) {
			if (spotPlaces[i].id == id) {
				spotPlaces[i].pinned = true;
				break;
			}
		}
	}
	
	/**
	 * panId -999 means no spot is tapped after clustering.
	 */
	public class ClusterTask extends AsyncTask<Void, Void, Void> {

		long panId = -999;
		
		public ClusterTask() {			
		}
		
		public ClusterTask(long panToId) {
			panId = panToId;
		}
		
		@Override
		protected Void doInBackground(Void... array) {
			// clusterSpots takes the activity lock on this background thread.
			SpotActivity.this.clusterSpots();
			return null;
		}
		
	  	protected void onPostExecute(Void voidResult) {
	  		// Holding the lock stops a concurrent clusterSpots from swapping spotsOverlay or
	  		// clusteredPlaces during the swap.
	  		synchronized (SpotActivity.this) {	
	  		List<Overlay> mapOverlays = SpotActivity.this.mapView.getOverlays();

	  		// All overlays are removed, so only the latest spots overlay remains on the map.
	  		mapOverlays.clear();
	  		
	  		if (SpotActivity.this.spotsOverlay != null) {
	  			mapOverlays.add(SpotActivity.this.spotsOverlay);
	  		}
	  		
	  		mapView.invalidate();
	  		
	  		Log.i("PLACES", "clustered - id: " + panId);
	  		
	  		// A pending startingPoint overrides the id given to the constructor.
	  		if (startingPoint != -1) {
	  			panId = startingPoint;
	  			startingPoint = -1;
	  		}
	  		
	  		if (panId != -999) {
	  			// The count is recalculated from the final list.
	  			pinnedCount = 0;
	    		for (int i = 0; i < clusteredPlaces.size(); i++) {
	    			if (clusteredPlaces.get(i).pinned) {
	    				pinnedCount ++;
	    			}
	    		}
	  			// Overlay index i equals list index i because items were added in list order. Only
	  			// top-level items with real ids can match.
	  			for (int i = 0; i < clusteredPlaces.size(); i++) {
	  				if (clusteredPlaces.get(i).id == panId) {		
	  	    			if (spotsOverlay != null) {
	  						
	  						spotsOverlay.onTap(i);
	  					}
	  					break;
	  				}
	  			}
	  			
	  		}
	  		
		}
	  		
	  	}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.places_menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    if (item.getItemId() == R.id.places_menu_unpin) {
    		// Clears every pin, then pins slot 0 again. That slot is the own-position item with a
    		// fix, or otherwise the first spot in sort order.
    		for (int i = 0; i < spotPlaces.length; i++) {
    			spotPlaces[i].pinned = false;
    		}

	    	if (spotPlaces.length > 0) {
	    		spotPlaces[0].pinned = true;
	    	}
	    		
	    	new ClusterTask().execute();   
	    	
	    	return true;
	    } else if (item.getItemId() == R.id.places_menu_satellite) {
	    	// Toggles between satellite and map imagery.
	    	if (mapView.isSatellite()) {
	    		mapView.setSatellite(false);
	    	} else {
	    		mapView.setSatellite(true);
	    	}
	    	return true;
	    } else {
	    	return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void unPinList(ArrayList<SpotPlaceItem> clusteredPlaces) {
  		// Sets pinned to true for every spot in the given list, matched by id, so after
  		// reclustering each shows as its own pin.
  		for (int i = 0; i < clusteredPlaces.size(); i++) {
  			for (int j = 0; j < spotPlaces.length; j++) {
    			if (clusteredPlaces.get(i).id == spotPlaces[j].id) {	
        			spotPlaces[j].pinned = true;
   				}
    		}
  		}
  		
  		// The popup is hidden before the reclustered overlay replaces the one it belonged to.
  		mapPopup.setVisibility(View.GONE);
  		new ClusterTask().execute();
	}
	
	public void onStart() {
	    super.onStart();
	    // An analytics session spans each start/stop pair.
	    FlurryAgent.onStartSession(this, CultureApplication.FLURRY_KEY);
	}

	public void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
	    // Matches the registration in onCreate, so the observer stops calling constructSpots after
	    // destruction.
	    resolver.unregisterContentObserver(contentObserver);
	    super.onDestroy();
	}

	public long getCategory() {
		return categoryId;
	}

	private class MyContentObserver extends ContentObserver {
		  public MyContentObserver() { 
		    // With no Handler, onChange runs on the thread that delivers the notification, not the
		    // UI thread.
		    super(null);
		  }

		  @Override
		  public boolean deliverSelfNotifications() {
		    // Changes this app makes itself also trigger a rebuild.
		    return true;
		  }

		  @Override
		  public void  onChange(boolean selfChange) {
		    super.onChange(selfChange);
		    Log.i("OBSERVER", "change: " + selfChange);
		    // Only the array is rebuilt here. Pins on the map change at the next clustering.
		    constructSpots();
		  }
		}
	}
