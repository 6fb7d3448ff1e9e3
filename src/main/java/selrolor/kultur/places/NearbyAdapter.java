package selrolor.kultur.places;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import selrolor.kultur.visitgentofte.R;

/*
 * Adapter class used for list display. Takes an array list of places and builds a list for display in ListView
 */
public class NearbyAdapter extends BaseAdapter {

	Context mContext;

	ArrayList<Object> places = new ArrayList<Object>();

	/**
	 * A section row in the list. The second value is the index in the source array of the first
	 * place under this header, or 0 for the no-location row.
	 */
	private class HeaderItem {

		HeaderItem(String t, int m) {
			headerText = t;
			meters = m;
		}

		String headerText;
		int meters;
	}

	boolean excludeSelf = false;

	/**
	 * Upper bounds in meters, in ascending order. Places beyond the last bound, 50 km, go under a
	 * single closing header.
	 */
	int[] cutoffs = { 50, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 2000, 3000, 4000, 5000, 10000, 15000, 20000, 30000, 35000, 50000 };

	/**
	 * This default constructor excludes nothing
	 * @param ctx
	 * @param places
	 */
	public NearbyAdapter(Context ctx, NearbyPlaceItem[] places) {
		this(ctx, places, false);
	}

	/**
	 * Constructor that excludes current item
	 * @param ctx
	 * @param items
	 * @param exclude
	 */
	public NearbyAdapter(Context ctx, NearbyPlaceItem[] items, boolean exclude) {
		mContext = ctx;
		excludeSelf = exclude;

		// The own-position item is only in slot 0 when there is a location fix.
		int skip = excludeSelf && PlacesActivity.receivedLocationData ? 1 : 0;

		int currentMaxMeterDistance = 0;
		int nextCutoffIndex = 0;

		// Cutoffs define distance ranges that will be displayed as header items
		currentMaxMeterDistance = cutoffs[nextCutoffIndex];

		// Null input, or input with no place after the skipped own-position item, leaves the list
		// empty, without even a header.
		if (items == null || items.length <= skip) {
			return;
		}

		// Do not point out any headers if we should not display any location
		// data
		if (!PlacesActivity.receivedLocationData) {
			// Without location data, one "no location" row tops the list and no range headers
			// follow.
			places.add(new HeaderItem(mContext.getResources().getString(R.string.no_location), 0));
		}

		// Find the first cutoff that covers the nearest place
		while (items[skip].distance > currentMaxMeterDistance) {
			nextCutoffIndex++;
			if (nextCutoffIndex > cutoffs.length - 1) {
				currentMaxMeterDistance = Integer.MAX_VALUE;
				break;
			}
			currentMaxMeterDistance = cutoffs[nextCutoffIndex];
		}

		//Don't display headers when no location data is available
		if (PlacesActivity.receivedLocationData) {
			if (currentMaxMeterDistance == Integer.MAX_VALUE) { // handle all far far away
				// The last cutoff in km: 50000 / 1000 = 50.
				places.add(new HeaderItem(mContext.getString(R.string.mere_end_x_kilometer_vk,cutoffs[cutoffs.length - 1] / 1000), skip));
			} else if (currentMaxMeterDistance >= 1000) {
				// From 1000 m up, the bound is shown in whole km, so 2000 shows as 2.
				places.add(new HeaderItem(mContext.getString(R.string.in_range) + " " + currentMaxMeterDistance / 1000 + " " + mContext.getString(R.string.km), skip));
			} else {
				places.add(new HeaderItem(mContext.getString(R.string.in_range) + " " + currentMaxMeterDistance + " " + mContext.getString(R.string.meters), skip));
			}
		}

		//Add items to the list and update the headers
		for (int i = skip; i < items.length; i++) {

			// Bounds are inclusive, so a place at exactly 300 m stays in the 300 m section.
			if (items[i].distance <= currentMaxMeterDistance) {
				places.add(items[i]);
			} else {

				// Empty ranges are skipped, giving one header per occupied range: after 300 m, a
				// place at 1800 m jumps straight to 2000.
				while (items[i].distance > currentMaxMeterDistance) {
					nextCutoffIndex++;
					if (nextCutoffIndex > cutoffs.length - 1) {
						currentMaxMeterDistance = Integer.MAX_VALUE;
						break;
					}
					currentMaxMeterDistance = cutoffs[nextCutoffIndex];
				}

				if (PlacesActivity.receivedLocationData) {
					if (currentMaxMeterDistance == Integer.MAX_VALUE) { // handle all far far away
						places.add(new HeaderItem(mContext.getString(R.string.mere_end_x_kilometer_vk,cutoffs[cutoffs.length - 1] / 1000), i));
					} else {
						if (currentMaxMeterDistance >= 1000) {
							places.add(new HeaderItem(mContext.getString(R.string.in_range) + " " + currentMaxMeterDistance / 1000 + " " + mContext.getString(R.string.km), i));
						} else {
							places.add(new HeaderItem(mContext.getString(R.string.in_range) + " " + currentMaxMeterDistance + " " + mContext.getString(R.string.meters), i));
						}
					}
				}
				
				places.add(items[i]);
			}

		}
	}

	@Override
	public int getCount() {
		return places.size();
	}

	@Override
	public Object getItem(int arg0) {
		return places.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {

		// Header rows get -1 and any other object gets -2. A cluster place also has id -1.
		return places.get(arg0) instanceof HeaderItem ? -1 : places.get(arg0) instanceof NearbyPlaceItem ? ((NearbyPlaceItem) places.get(arg0)).id : -2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Object thisItem = getItem(position);
		PlacesActivity.ViewHolder holder;

		// Every row holds both a header root and an item root. One is shown and the other hidden,
		// so a recycled row can serve either kind.
		if (convertView == null) {

			convertView = View.inflate(mContext, R.layout.nearby_item_row, null);
			holder = new PlacesActivity.ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.nearby_title);
			holder.distance = (TextView) convertView.findViewById(R.id.nearby_distance);
			holder.cutoff = (TextView) convertView.findViewById(R.id.nearby_cutoff);

			holder.root1 = convertView.findViewById(R.id.header_root);
			holder.root2 = convertView.findViewById(R.id.item_root);
			convertView.setTag(holder);
		} else {
			holder = (PlacesActivity.ViewHolder) convertView.getTag();
		}

		if (thisItem != null) {

			if (thisItem instanceof NearbyPlaceItem) {
				holder.root1.setVisibility(View.GONE);
				holder.root2.setVisibility(View.VISIBLE);
				NearbyPlaceItem nItem = (NearbyPlaceItem) thisItem;
				holder.title.setText(nItem.title);
				// Example: 1234 shows as "1 km 234 m", and 850 shows as "850 m".
				int kms = (int) Math.floor(nItem.distance / 1000d);
				int ms = nItem.distance % 1000;
				if (!PlacesActivity.receivedLocationData) {
					holder.distance.setText("");
				} else {
					if (kms == 0) {
						holder.distance.setText(ms + " m");
					} else {
						holder.distance.setText(kms + " km " + ms + " m");
					}
				}

			} else {
				holder.root1.setVisibility(View.VISIBLE);
				holder.root2.setVisibility(View.GONE);

				HeaderItem hItem = (HeaderItem) thisItem;
				holder.cutoff.setText(hItem.headerText);
			}
		}
		return convertView;
	}

}
