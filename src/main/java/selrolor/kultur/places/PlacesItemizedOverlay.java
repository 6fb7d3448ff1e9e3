/*
 * Map overlay for NearbyPlaceItem entries that draws single places as centred bitmaps and clusters
 * as filled rectangles showing their member count. Tapping an item opens a popup view anchored
 * just above it. For a cluster the popup lists the members; for a single place it opens the info
 * screen and toggles the pinned state. Pin changes go to the ClusterMarker callback, which also
 * supplies the Context. Any touch on the map hides the popup and clears the selection. addOverlay
 * calls populate after each add, so the base class sees new items through createItem and size.
 */
package selrolor.kultur.places;

import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.util.ArrayList;

import selrolor.kultur.visitgentofte.R;

public class PlacesItemizedOverlay extends ItemizedOverlay<NearbyPlaceItem> {

	private static final String TAG = "PlacesItemizedOverlay";
	private Context mContext;

	private RelativeLayout mapPopup;
	private MapView mapView;
	private Animation fadeInAnim;

	private Drawable marker;

	/**
	 * Backing list read by createItem and size; populate must follow any change so the base class
	 * picks it up.
	 */
	private ArrayList<NearbyPlaceItem> mOverlays = new ArrayList<NearbyPlaceItem>();

	NearbyPlaceItem selectedItem;
	ClusterMarker clusterMarker = null;

	/**
	 * Static, so every instance shares it, and each full constructor overwrites it.
	 */
	static int placeColor = 0;

	/**
	 * This constructor leaves clusterMarker, mContext, mapView and mapPopup null, and onTouchEvent
	 * and showPopup read those fields.
	 */
	public PlacesItemizedOverlay(Drawable defaultMarker) {
		super(defaultMarker);

	}

	public PlacesItemizedOverlay(Drawable defaultMarker,
			ClusterMarker clusterMarker, MapView mapView,
			RelativeLayout mapPopup) {
		// boundCenterBottom sets the drawable bounds so the marker's bottom centre sits on the
		// item's point.
		super(boundCenterBottom(defaultMarker));

		marker = defaultMarker;
		this.clusterMarker = clusterMarker;
		// The Context comes from the callback, so clusterMarker must be non-null here.
		this.mContext = clusterMarker.getContext();
		placeColor = mContext.getResources().getColor(
				R.drawable.green_places_semi_trans);

		this.mapView = mapView;
		this.mapPopup = mapPopup;
		fadeInAnim = AnimationUtils.loadAnimation(mContext,
				android.R.anim.fade_in);
		// Populating the still-empty list leaves the base class ready before any item is added.
		populate();
	}

	public void addOverlay(NearbyPlaceItem overlay) {
		// Each item's own marker gets the same bottom-centre bounds as the default marker.
		overlay.setMarker(boundCenterBottom(overlay.getMarker(0)));
		mOverlays.add(overlay);
		populate();
	}

	@Override
	protected NearbyPlaceItem createItem(int i) {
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
		// Returning false reports the tap as not handled by this overlay.
		return (false);
	}

	/**
	 * Runs for every touch on the map, so each touch hides the popup and clears the selection;
	 * returning false leaves the event to the map for panning and zooming.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {

		selectedItem = null;
		mapPopup.setVisibility(View.GONE);

		return (false);
	}

	private void showPopup(final NearbyPlaceItem place) {

		Log.i("PLACES", "create popup for: " + place.id);

		// The tapped item's marker replaces the stored one, and its height is used below to lift
		// the popup anchor.
		marker = place.getMarker(0);

		Projection projection = mapView.getProjection();

		GeoPoint point = place.getPoint();

		// The same popup view is reused on every tap, so it is detached first; adding a view that
		// still has a parent would throw.
		mapView.removeView(mapPopup);
		mapPopup.setVisibility(View.GONE);

		TextView title = (TextView) mapPopup.findViewById(R.id.place_title);
		title.setText(place.title);

		final ImageView pinnerView = (ImageView) mapPopup
				.findViewById(R.id.place_pinner);

		final ListView clusterItemList = (ListView) mapPopup
				.findViewById(R.id.place_list);

		// A non-empty clusteredPlaces list makes this a cluster popup with a member list and an
		// unpin-all button, and no click action on the popup itself.
		if (place.clusteredPlaces.size() > 0) {
			clusterItemList.setVisibility(View.VISIBLE);
			
			ClusterItemAdapter clusterAdapter = new ClusterItemAdapter(mContext, place.clusteredPlaces);
			clusterItemList.setAdapter(clusterAdapter);
			
			clusterItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int pos, long id) {
					// Passes the row id reported by the list's adapter to the callback.
					clusterMarker.markAsPinnedAndPan(id);
				}
			});

			pinnerView.setImageResource(R.drawable.unpin_all_icon);
			pinnerView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					clusterMarker.unPinList(place.clusteredPlaces);
				}
			});

			// Clears a click listener left over from an earlier single-place popup on this shared
			// view.
			mapPopup.setOnClickListener(null);
		} else {

			clusterItemList.setVisibility(View.GONE);

			// For a single place, tapping the popup opens the info screen for its id and marks it
			// pinned.
			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(mContext,
							PlaceInfoActivity.class);
					intent.putExtra("place_id", place.id);
					mContext.startActivity(intent);
					
					clusterMarker.markAsPinned(place.id);
				}
			};

			mapPopup.setOnClickListener(listener);

			// The icon shows the pinned flag as it stands when the popup opens.
			if (place.pinned) {
				pinnerView.setImageResource(R.drawable.pin_icon);
			} else {
				pinnerView.setImageResource(R.drawable.unpinned_icon);
			}

			pinnerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// place.pinned is read at click time and is not changed here; invalidate
					// redraws the map so the new pin state can show.
					if (place.pinned) {
						pinnerView.setImageResource(R.drawable.unpinned_icon);
						clusterMarker.unMarkAsPinned(place.id);
						mapView.invalidate();
						Toast.makeText(mContext,
								mContext.getString(R.string.un_pinned),
								Toast.LENGTH_SHORT).show();
					} else {
						pinnerView.setImageResource(R.drawable.pin_icon);
						clusterMarker.markAsPinned(place.id);
						mapView.invalidate();
						Toast.makeText(mContext,
								mContext.getString(R.string.pinned),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		Point p = new Point();

		// Example: an item at pixel (200, 500) with a 48-pixel marker gives an anchor at (200,
		// 452), just above the marker's top.
		projection.toPixels(point, p);
		p.offset(0, -marker.getIntrinsicHeight());

		GeoPoint bPlace = projection.fromPixels(p.x, p.y);

		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		// The popup is 80% of the screen width, for example 864 pixels on a 1080-pixel screen, and
		// its bottom centre is placed at the anchor.
		MapView.LayoutParams params = new MapView.LayoutParams(
				(int) (width * 0.80), MapView.LayoutParams.WRAP_CONTENT,
				bPlace, MapView.LayoutParams.BOTTOM_CENTER);

		mapPopup.setLayoutParams(params);

		mapView.addView(mapPopup);

		mapView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		// The popup stays hidden until the pan animation finishes, and is then shown.
		Runnable animRun = new Runnable() {

			@Override
			public void run() {

				mapPopup.setVisibility(View.VISIBLE);
				Log.i("PLACES", "show popup for: " + place.id);
			}
		};

		// pan so the popup sits in the upper part of the screen
		Projection proj = mapView.getProjection();
		Point popPoint = new Point();
		proj.toPixels(point, popPoint);
		// Centring the map on a point height/6 pixels above the item leaves the item that far
		// below the centre, for example 320 pixels on a 1920-pixel screen.
		popPoint.offset(0, -(height / 6));
		GeoPoint target = proj.fromPixels(popPoint.x, popPoint.y);

		mapView.getController().animateTo(target, animRun);
	}

	/**
	 * Skips the shadow pass and draws every item itself, using the paint shared through
	 * NearbyPlaceItem, with the text size scaled by screen density.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();

		Point placePoint;
		placePoint = new Point();

		NearbyPlaceItem.mPaint.setStyle(Paint.Style.FILL);
		NearbyPlaceItem.mPaint
				.setTextSize(25.0f * PlacesActivity.densityMultiplier);

		for (int i = 0; i < size(); i++) {

			NearbyPlaceItem place = getItem(i);
			projection.toPixels(place.geoPoint, placePoint);

			if (place.isCluster() == false) {
				// draw single place
				NearbyPlaceItem.mPaint.setColor(Color.parseColor("#FFFFFFFF"));

				// The bitmap is centred on the point on both axes, not bottom-anchored like the
				// marker bounds.
				canvas.drawBitmap(
						place.getBitmap(),
						placePoint.x - (place.getBitmap().getWidth() / 2),
						placePoint.y - (place.getBitmap().getHeight() / 2),
						NearbyPlaceItem.mPaint);

			} else {// draw cluster

				NearbyPlaceItem.mPaint.setColor(placeColor);
				projection.toPixels(place.geoPoint, placePoint);

				float tLength = NearbyPlaceItem.mPaint
						.measureText("" + place.clusteredPlaces.size());

				// The box is the count's text width plus sidePadding on each side, and the text
				// size plus endsPadding above and below. For example, a text width of 30 at x 100
				// with padding 10 gives left 75 and right 125.
				Rect r = new Rect(
						(int) (placePoint.x - (tLength / 2.0f))
								- PlacesActivity.sidePadding,
						(int) (placePoint.y - (NearbyPlaceItem.mPaint
								.getTextSize() / 2.0f))
								- PlacesActivity.endsPadding,
						(int) (placePoint.x + (tLength / 2.0f))
								+ PlacesActivity.sidePadding,
						(int) (placePoint.y + (NearbyPlaceItem.mPaint
								.getTextSize() / 2.0f))
								+ PlacesActivity.endsPadding);

				canvas.drawRect(r, NearbyPlaceItem.mPaint);

				NearbyPlaceItem.mPaint.setColor(Color.parseColor("#FFFFFFFF"));

				Rect bounds = new Rect();
				NearbyPlaceItem.mPaint.getTextBounds(""
						+ place.clusteredPlaces.size(), 0, (""
						+ place.clusteredPlaces.size()).length(), bounds);

				// The glyph height is measured from the actual text bounds, so drawing the
				// baseline at y + tHeight/2 centres the digits vertically in the box.
				int tHeight = bounds.bottom - bounds.top;

				canvas.drawText("" + place.clusteredPlaces.size(),
						placePoint.x - (tLength / 2.0f), placePoint.y
								+ (tHeight / 2), NearbyPlaceItem.mPaint);
			}
		}
	}

	/**
	 * Callback supplied by the map host. It applies pin changes for single places, cluster members
	 * and whole clusters, and it provides the Context.
	 */
	interface ClusterMarker {

		public void markAsPinned(long id);

		public void markAsPinnedAndPan(long id);

		public void unMarkAsPinned(long id);

		public void unPinList(ArrayList<NearbyPlaceItem> clusteredPlaces);

		public Context getContext();
	}

}
