/*
 * Builds the list of favourite places for the invitations screen. The places are sorted by
 * distance from the device's best last known location and split into distance bands, with a header
 * row before each band. The constructor first runs constructNearbyPlaces, which fills and sorts
 * the nearbyPlaces array from the places content provider. It then runs composeData, which walks
 * that sorted array and mixes HeaderItem objects in with the places in the places list behind the
 * adapter. When neither invitations activity has received location data, the places are sorted by
 * title and a single no-location header replaces the bands.
 */
package selrolor.kultur.invitations;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import selrolor.kultur.datatables.Places;
import selrolor.kultur.places.NearbyPlaceItem;
import selrolor.kultur.places.PlacesActivity;
import selrolor.kultur.visitgentofte.R;

public class InvitationsFavAdapter extends BaseAdapter {
	/**
	 * Header row; composeData passes as meters the index in nearbyPlaces of the first place under
	 * the header, or 0 for the no-location header, not a distance.
	 */
	private class HeaderItem {
		String headerText;
		int meters;
		HeaderItem(String head, int distance) {
			headerText = head;
			meters = distance;
		}
	}
	
	
	Context mContext;
	boolean excludeSelf = false;
	
	ArrayList<Object> places;
	NearbyPlaceItem[] nearbyPlaces;
	
	/**
	 * Ascending band limits in metres. composeData only moves forward through them, so this array
	 * must stay ascending and the places must be sorted by distance for each place to land in the
	 * right band.
	 */
	int[] cutoffs = new int[] {50, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 2000, 3000, 4000, 5000, 10000, 15000, 20000, 30000, 35000, 50000};
	public InvitationsFavAdapter(Context context) {
		mContext = context;
		constructNearbyPlaces();
		composeData();
	}
	/**
	 * Rebuilds places from nearbyPlaces, so constructNearbyPlaces must have run first; an empty
	 * array returns right after the list is reset, leaving an empty adapter with no header at all.
	 */
	public void composeData() {
		places = new ArrayList<Object>();
		int i = 0;
		/* Place incoming 'nearby' items into a nice list by cutoffs */
		int ind = 0; 
		int cutoff = cutoffs[ind];
		if (nearbyPlaces.length == 0) {
			return;
		}
		if ((!InvitationsActivityNew.receivedLocationData) && (!InvitationsActivity.receivedLocationData)) {
			places.add(new HeaderItem(mContext.getResources().getString(R.string.no_location), 0));
		}
		
		// Moves to the first limit at or above the first place's distance; past the last limit the
		// band becomes open-ended with Integer.MAX_VALUE. For example, a first place at 130 m
		// skips 50 and 100 and stops at 200.
		while (nearbyPlaces[i].distance > cutoff) {
				ind++;
				if (ind > cutoffs.length - 1) {
					cutoff = Integer.MAX_VALUE;
					break;
				}
				cutoff = cutoffs[ind];	
			}
			Log.v("Jordan", "InvitationsActivityNew.receivedLocationData: " + InvitationsActivityNew.receivedLocationData);
			Log.v("Jordan", "InvitationsActivity.receivedLocationData: " + InvitationsActivity.receivedLocationData);
			// Header for the first place's band, added before the loop; the loop then adds that
			// place without another header because its distance is now within cutoff.
			if ((InvitationsActivityNew.receivedLocationData) || (InvitationsActivity.receivedLocationData)) {
					// The open band reads more_than plus the last limit in km (50000 / 1000 = 50);
					// limits of 1000 and up are shown in whole km by integer division, smaller
					// ones in metres.
					if (cutoff == Integer.MAX_VALUE) {
						places.add(new HeaderItem(mContext.getString(R.string.more_than) + " " + cutoffs[cutoffs.length - 1] / 1000 + " " + mContext.getString(R.string.kilo_away), i));
					}
					else if (cutoff >= 1000) {
						places.add(new HeaderItem(mContext.getString(R.string.in_range) + " " + cutoff / 1000 + " " + mContext.getString(R.string.km), i));
					}
					else {
						places.add(new HeaderItem(mContext.getString(R.string.in_range) + " " + cutoff + " " + mContext.getString(R.string.meters), i));
					}
				}
		// A place beyond the current limit moves the band forward and gets a header before
		// it; other places join the current band.
		for (i = 0; i < nearbyPlaces.length; i++) {
			if (nearbyPlaces[i].distance > cutoff) {
		
			// Same advance as before the loop, and ind is never reset, so bands only grow. With
			// distances 30, 120, 130 and 2500 this gives a 50 m header before 30, a 200 m header
			// before 120 with 130 joining that band, then a 3 km header before 2500.
			while (nearbyPlaces[i].distance > cutoff) {
				ind++;
				if (ind > cutoffs.length - 1) {
					cutoff = Integer.MAX_VALUE;
					break;
				}
				cutoff = cutoffs[ind];	
			}
			// Without location data the band still advances but no header is written, so all
			// places follow the single no-location header in title order.
			if ((InvitationsActivityNew.receivedLocationData) || (InvitationsActivity.receivedLocationData)) {
					if (cutoff == Integer.MAX_VALUE) {
						places.add(new HeaderItem(mContext.getString(R.string.more_than) + " " + cutoffs[cutoffs.length - 1] / 1000 + " " + mContext.getString(R.string.kilo_away), i));
					}
					else if (cutoff >= 1000) {
						places.add(new HeaderItem(mContext.getString(R.string.in_range) + " " + cutoff / 1000 + " " + mContext.getString(R.string.km), i));
					}
					else {
						places.add(new HeaderItem(mContext.getString(R.string.in_range) + " " + cutoff + " " + mContext.getString(R.string.meters), i));
					}
				}
			places.add(nearbyPlaces[i]);
			} else {
				places.add(nearbyPlaces[i]);
			}
		}
	}
	@Override
	public int getCount() {
		return places.size();
	}

	@Override
	public Object getItem(int position) {
		return places.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Headers report id -1, places their database id, anything else -2.
		return places.get(position) instanceof HeaderItem ? -1 : places.get(position) instanceof NearbyPlaceItem ? ((NearbyPlaceItem) places.get(position)).id : -2 ;
	}

	/**
	 * One row layout holds both a header part and an item part, and each call sets both
	 * visibilities because a recycled convertView may have shown the other kind of row. The holder
	 * type comes from PlacesActivity and is stored as the view tag on first inflation.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		View v = null;
		
		PlacesActivity.ViewHolder holder;
		if (convertView == null) {
			v = View.inflate(mContext, R.layout.inv_fav_item_row, null);
			holder = new PlacesActivity.ViewHolder();
			holder.title = (TextView) v.findViewById(R.id.nearby_title);
			holder.distance = (TextView) v.findViewById(R.id.nearby_distance);
			holder.cutoff = (TextView) v.findViewById(R.id.nearby_cutoff);
			holder.root1 = v.findViewById(R.id.header_root);
			holder.root2 = v.findViewById(R.id.item_root);
			v.setTag(holder);

		} else {
			v = convertView;
			holder = (PlacesActivity.ViewHolder) v.getTag();
		}
		if (item != null) {
			if (item instanceof NearbyPlaceItem) {
				holder.root1.setVisibility(View.GONE);
				holder.root2.setVisibility(View.VISIBLE);
				NearbyPlaceItem nItem = (NearbyPlaceItem) item;
				holder.title.setText(nItem.title);
				// Splits the whole-metre distance: 2345 gives 2 km and 345 m, shown as "2 km 345
				// m", and below 1000 only the metres show. With no location data the distance text
				// is cleared.
				int kms = (int) Math
						.floor((double) nItem.distance / (double) 1000);
				int ms = nItem.distance % 1000;
				if ((!InvitationsActivityNew.receivedLocationData) && (!InvitationsActivity.receivedLocationData)) {
					holder.distance.setText("");
				}
				else if (kms == 0) {
					holder.distance.setText(ms + " m");
				} else {
					holder.distance.setText(kms + " km " + ms + " m");
				}
			} else {
				holder.root1.setVisibility(View.VISIBLE);
				holder.root2.setVisibility(View.GONE);
				HeaderItem hItem = (HeaderItem) item;
				holder.cutoff.setText(hItem.headerText);
			}
		}
		return v;
	}
	/**
	 * Queries only favourite places that have both coordinates. keyIndex, titleIndex, latiIndex,
	 * longIndex and fav are positions in this projection (fav = 10 is place_favorite), so
	 * reordering the columns means updating them. Distances are measured from
	 * PlacesActivity.getBestLastKnown and truncated to whole metres by the int cast. The method is
	 * synchronized on the adapter, so two calls on one adapter cannot fill nearbyPlaces at the
	 * same time.
	 */
	public synchronized void constructNearbyPlaces() {
		
	Cursor cursor = mContext.getContentResolver().query(new Places().getContentUri(),
				new String[] { "place_place_id", "place_title",
						"place_latitude", "place_longitude",
						"place_ratings_one_star", "place_ratings_two_star",
						"place_ratings_three_star",
						"place_ratings_four_star",
						"place_ratings_five_star", "place_cat_id", "place_favorite"},
						"place_latitude NOT NULL AND place_longitude NOT NULL AND place_favorite = 1", null, null);
		Log.i("PLACES", "cursor retrieved");
		nearbyPlaces = new NearbyPlaceItem[cursor.getCount()];
		Location lastKnown = PlacesActivity.getBestLastKnown(mContext);
		if (cursor.moveToFirst()) {
			int ind = 0;
			int keyIndex = 0;
			int titleIndex = 1;
			int latiIndex = 2;
			int longIndex = 3;
			int fav = 10;
			do {
				// Coordinates are read as strings and parsed, so a non-numeric value throws
				// NumberFormatException.
				double latitude = Double.parseDouble(cursor.getString(latiIndex));
				double longitude = Double.parseDouble(cursor.getString(longIndex));
				Location placeLocation = new Location("");
				placeLocation.setLatitude(latitude);
				placeLocation.setLongitude(longitude);
				double distance = lastKnown.distanceTo(placeLocation);
				
				/* Favourite conversion */
				boolean isFav;
				// A null favourite column counts as not favourite; only exactly 1 counts as
				// favourite.
				if (cursor.isNull(fav)) {
					isFav = false;
				} else {
					if (cursor.getInt(fav) == 1) {
						isFav = true;
					} else {
						isFav = false;
					}
				}
				
				long key = cursor.getLong(keyIndex);
				NearbyPlaceItem newPlace = new NearbyPlaceItem(cursor.getString(titleIndex), key, isFav, latitude, longitude, (int) distance,  false, false);
				nearbyPlaces[ind] = newPlace;
				ind++;
			} while (cursor.moveToNext());
		}
		cursor.close();
		// This order drives the banding in composeData: ascending distance when either activity
		// has location data, otherwise title order. The distances are non-negative ints, so
		// subtracting them cannot overflow.
		Arrays.sort(nearbyPlaces, new Comparator<NearbyPlaceItem>() {
			@Override
			public int compare(NearbyPlaceItem lhs,
					NearbyPlaceItem rhs) {
				if ((!InvitationsActivityNew.receivedLocationData)&& (!InvitationsActivity.receivedLocationData)) {
					return lhs.title.compareTo(rhs.title);
				}
				return lhs.distance - rhs.distance;
			}
			
		});
	}
	
}
