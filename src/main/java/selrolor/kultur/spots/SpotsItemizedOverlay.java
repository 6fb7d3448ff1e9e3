/*
 * Shows spot markers on a Google map and a popup for the tapped one. Markers come from addOverlay,
 * and draw paints them itself: a bitmap for a single spot, or a coloured box with a count for a
 * cluster. A tap calls showPopup, which fills the shared popup layout, anchors it above the item,
 * pans the map and then makes the popup visible. The SpotClusterMarker callback supplies the
 * context and category and handles pin actions. Any touch on the map hides the popup again.
 */
package selrolor.kultur.spots;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.util.ArrayList;

import selrolor.kultur.datatables.SpotImages;
import selrolor.kultur.visitgentofte.R;

public class SpotsItemizedOverlay extends ItemizedOverlay<SpotPlaceItem> {
    private final static String TAG = "SpotsItemizedOverlay";
    /**
     * Items in overlay order; createItem and size read this list, so populate must run after each
     * change.
     */
    private ArrayList<SpotPlaceItem> mOverlays = new ArrayList<SpotPlaceItem>();

    SpotPlaceItem selectedItem;
    private Drawable marker;
    private Context mContext;
    private MapView mapView;
    private RelativeLayout mapPopup;

    /**
     * Static, so all instances share it; each constructor overwrites it, and draw uses it as the
     * cluster box colour.
     */
    static int spotColor=0;
    private Animation fadeInAnim;
    
    SpotClusterMarker clusterMarker=null;

    /**
     * Leaves the context, map view and popup null; onTouchEvent and showPopup need the
     * four-argument constructor.
     */
    public SpotsItemizedOverlay(Drawable defaultMarker) {
        super(defaultMarker);
    }

    public SpotsItemizedOverlay(Drawable defaultMarker, SpotClusterMarker


    clusterMarker, MapView mapView, RelativeLayout mapPopup) {

        // boundCenterBottom anchors the drawable's bottom centre on the item's point.
        super(boundCenterBottom(defaultMarker));

        this.marker = defaultMarker;
        this.clusterMarker = clusterMarker;

        this.mContext = clusterMarker.getContext();
        this.mapView = mapView;
        this.mapPopup = mapPopup;
        
        spotColor = mContext.getResources().getColor(R.drawable.spot_theme_semi_trans);
        
        fadeInAnim = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
        // Populates the still-empty list so the overlay starts in a valid state before any
        // addOverlay.
        populate();
    }

    public void addOverlay(SpotPlaceItem overlay) {
        // Re-anchors the item's own marker bottom-centre, like the default marker.
        overlay.setMarker(boundCenterBottom(overlay.getMarker(0)));
        mOverlays.add(overlay);
        populate();
    }

    @Override
    protected SpotPlaceItem createItem(int i) {
        return mOverlays.get(i);
    }

    @Override
    public int size() {
        return mOverlays.size();
    }

    @Override
    protected boolean onTap(int index) {
        selectedItem = getItem(index);
        showPopup(selectedItem);
        // Returning false tells the map the tap was not consumed.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // Any touch clears the selection and hides the popup; returning false lets the map keep
        // handling the gesture.
        selectedItem = null;
        mapPopup.setVisibility(View.GONE);

        return false;
    }

    private void showPopup(final SpotPlaceItem pItem) {
        Log.i("PLACES", "create popup for: " + pItem.id);

        final SpotPlaceItem place = pItem;

        // Stores the tapped item's marker, whose height later lifts the popup anchor above the
        // pin.
        marker = place.getMarker(0);

        final Projection projection = mapView.getProjection();
        final GeoPoint point = place.getPoint();
        
        // Detaches the single shared popup view so it can be added again below; a view can have
        // only one parent.
        mapView.removeView(mapPopup);

        mapPopup.setVisibility(View.GONE);

        final TextView title = (TextView) mapPopup.findViewById(R.id.spot_title);
        final ImageView pinnerView = (ImageView) mapPopup.findViewById(R.id.spot_pinner);
        
        if (place.isMe)
            pinnerView.setVisibility(View.GONE);
        else 
            pinnerView.setVisibility(View.VISIBLE);
            
        final ListView clusterItemList = (ListView) mapPopup.findViewById(R.id.spot_list);

        // A place with clustered places gets the list, an eye button and a count title; otherwise
        // it is handled as a single spot.
        if (place.clusteredPlaces.size()>0){
	        clusterItemList.setVisibility(View.VISIBLE);
	        SpotClusterItemAdapter adapter = new SpotClusterItemAdapter(mContext,place.clusteredPlaces);
	        clusterItemList.setAdapter(adapter);
	        clusterItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int pos,
						long id) {
					// id is the adapter's row id for the clicked row.
					clusterMarker.markAsPinnedAndPan(id);										
				}
        	});
            
            pinnerView.setImageResource(R.drawable.white_eye);
            pinnerView.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					
					// The eye button opens the info screen with every clustered id and the current
					// category.
					Intent viewAllIntent = new Intent(SpotsItemizedOverlay.this.mContext, SpotInfoActivity.class);
					long[] spotsIds = new long[place.clusteredPlaces.size()];
							
					for (int i = 0; i < place.clusteredPlaces.size(); i++) {
											
						spotsIds[i] = place.clusteredPlaces.get(i).id;
					}
					viewAllIntent.putExtra("spotIds", spotsIds);
					viewAllIntent.putExtra("categoryId", clusterMarker.getCategory());
					SpotsItemizedOverlay.this.mContext.startActivity(viewAllIntent);						
				}
            });
            
	        long[] spotsIds = new long[place.clusteredPlaces.size()];
			
			for (int i = 0; i < place.clusteredPlaces.size(); i++) {
			
				 spotsIds[i] = place.clusteredPlaces.get(i).id;
		    }

	        // Title reads as count, spots label, place title and places label; the count comes
	        // from getSpotCount.
	        title.setText(getSpotCount(spotsIds) + " "+mContext.getString(R.string.spots)+" - " + place.title+" "+mContext.getString(R.string.places)+":");        
            // In the cluster case a tap on the popup body does nothing.
            mapPopup.setOnClickListener(null);
        }
        
        else {
        	
        	clusterItemList.setVisibility(View.GONE);
 
        	// Tapping a single spot's popup opens its info screen and then pins it.
        	final View.OnClickListener listener = new View.OnClickListener() {
            	public void onClick(View v) {
    				Intent intent = new Intent(SpotsItemizedOverlay.this.mContext, SpotInfoActivity.class);
    				intent.putExtra("spotIds", new long[]{place.id});
    				intent.putExtra("categoryId", clusterMarker.getCategory());
    				SpotsItemizedOverlay.this.mContext.startActivity(intent);
    				clusterMarker.markAsPinned(place.id);
            	}
            };    	
            title.setText(getSpotCount(new long[]{place.id}) + " "+mContext.getString(R.string.spots)+" - " + place.title);   
            mapPopup.setOnClickListener(listener);
            
        	if (place.pinned)
        		pinnerView.setImageResource(R.drawable.pin_icon);
        	else
        		pinnerView.setImageResource(R.drawable.unpinned_icon);
	        pinnerView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Each click reads place.pinned afresh; this handler does not write the flag
	            	// itself, only the icon and the marker callbacks.
	            	if (place.pinned) {
	            		pinnerView.setImageResource(R.drawable.unpinned_icon);
	            		clusterMarker.unMarkAsPinned(place.id);
	            		mapView.invalidate();
	            	}	
	            	else {
	            		pinnerView.setImageResource(R.drawable.pin_icon);
	            		clusterMarker.markAsPinned(place.id);
	            		mapView.invalidate();
	            	}	
	            }
	        });
        }

        final Point p = new Point();
        projection.toPixels(point, p);
        // Screen y grows downward, so subtracting the marker height moves the anchor to the top of
        // the pin.
        p.offset(0, -marker.getIntrinsicHeight());
        final GeoPoint bPlace = projection.fromPixels(p.x, p.y);

        // Setup the LayoutParams for this View which will be added as a "child" View to the MapView.
        // Align the view bottom-center above the Marker.
            
        final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                
        final int width = metrics.widthPixels, height = metrics.heightPixels;
        
        // Popup width is 80% of the screen width, for example 864 px on a 1080 px screen; its
        // height wraps its content.
        final MapView.LayoutParams mapLayoutParams = new MapView.LayoutParams(
                (int)(width * 0.8), MapView.LayoutParams.WRAP_CONTENT, bPlace,
                MapView.LayoutParams.BOTTOM_CENTER);

        mapPopup.setLayoutParams(mapLayoutParams);

        mapView.addView(mapPopup);

        mapView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        
	    // Runs when the pan animation ends, so the popup appears only after the map stops.
	    final Runnable animRun = new Runnable() {	        
	        public void run() {
	            mapPopup.setVisibility(View.VISIBLE);
	            Log.i("PLACES", "show popup for: "+place.id);
	        }
	    };
	    
	    // pan so the popup sits a sixth of the screen height above the item
	    final Projection proj = mapView.getProjection();
	    
	    final Point tPoint = new Point();
	    proj.toPixels(point, tPoint);

		// The map is centred on a point height/6 above the item, so the item ends that far below
		// centre. For example, on a 1200 px tall screen the offset is 200 px.
		tPoint.offset(0, -(height / 6));

	    final GeoPoint mapTarget = proj.fromPixels(tPoint.x, tPoint.y);
		final MapController controller = mapView.getController();
	    
	    controller.animateTo(mapTarget, animRun);

    }
    
	/**
	 * Builds an SQL list such as "(3, 7)" from the ids; the replace swaps the trailing comma for
	 * ")". It returns the number of SpotImages rows whose parent id is in that list.
	 */
	private int getSpotCount(long[] spotsIds) { 
			
		StringBuilder spotsString = new StringBuilder("(");
		for (int i=0; i<spotsIds.length; i++) {
			spotsString.append(spotsIds[i]+", ");
		}
		spotsString.replace(spotsString.length()-2, spotsString.length()-1, ")");
        Cursor spotCursor = mContext.getContentResolver().query(new SpotImages().getContentUri(), new String[]
        	    {"spot_image_parent_id"}, "spot_image_parent_id" + " in "+spotsString.toString(), null, null);        
        
		// getCount gives the row total without stepping through the rows.
		int spotsCount = spotCursor.getCount();  // fast view of count
		
		spotCursor.close();
		
		return spotsCount;
	}
	

	/**
	 * No super call, so this replaces ItemizedOverlay's marker drawing. Only the non-shadow pass
	 * draws.
	 */
	public void draw(Canvas canvas, MapView mapView,
			boolean shadow)
	{
			// Only the non-shadow pass draws.
			if (shadow) {
				return;
			}
			Projection projection = mapView.getProjection();
			Point drawPoint = new Point();
			SpotPlaceItem.mPaint.setStyle(Paint.Style.FILL);
			// All items share one static Paint, so style, size and colour are set before each use.
			SpotPlaceItem.mPaint.setTextSize(25 * SpotActivity.densityMultiplier);

			for (int i = 0; i < size(); i++)
			{
				SpotPlaceItem place = getItem(i);
				projection.toPixels(place.geoPoint, drawPoint);
				if (!place.isCluster()) {
					SpotPlaceItem.mPaint.setColor(Color.parseColor("#FFFFFFFF"));
					// The bitmap is centred on the item's point by offsetting half its width and
					// height.
					canvas.drawBitmap(place.getBitmap(),
							drawPoint.x - place.getBitmap().getWidth() / 2,
							drawPoint.y - place.getBitmap().getHeight() / 2,
							SpotPlaceItem.mPaint);
				}
 
				else {
					
                    SpotPlaceItem.mPaint.setColor(spotColor); 
					projection.toPixels(place.geoPoint, drawPoint);
					float tLength = SpotPlaceItem.mPaint.measureText("" + place.clusteredPlaces.size());					 
					// Box around the count text: width is the text width plus twice sidePadding,
					// height is the text size plus twice endsPadding. Both are centred on the
					// point.
					Rect r = new Rect((int)(drawPoint.x-tLength/2)-SpotActivity.sidePadding,(int)(drawPoint.y-SpotPlaceItem.mPaint.getTextSize()/2)-SpotActivity.endsPadding,(int)(drawPoint.x+tLength/2)+SpotActivity.sidePadding,(int)(drawPoint.y+SpotPlaceItem.mPaint.getTextSize()/2)+SpotActivity.endsPadding);
					canvas.drawRect(r, SpotPlaceItem.mPaint);
					
					SpotPlaceItem.mPaint.setColor(Color.parseColor("#FFFFFFFF"));
					Rect bounds = new Rect();
					SpotPlaceItem.mPaint.getTextBounds(""+place.clusteredPlaces.size(), 0, (""+place.clusteredPlaces.size()).length(), bounds);
					int tHeight = bounds.bottom - bounds.top; 
					// Text baseline is set half the glyph height below the point, which centres
					// the digits vertically in the box.
					canvas.drawText("" + place.clusteredPlaces.size(), drawPoint.x-tLength/2, drawPoint.y+tHeight/2, SpotPlaceItem.mPaint);
				}
			}	
			
	}
	
	
	/**
	 * Callback the host supplies for the context, the category id and pin changes made from the
	 * popup.
	 */
	interface SpotClusterMarker { 
		Context getContext();
		long getCategory();
		void unPinList(ArrayList<SpotPlaceItem> ls);
		void markAsPinned(long placeID);
		void unMarkAsPinned(long placeID);
		void markAsPinnedAndPan(long placeID);
		
	}

}
