/*
 * Adapts a list of places into rows grouped under distance headers, using the fixed bands in
 * cutoffs. The constructor builds the flat places list once; headers and places sit side by side
 * in it. getView then shows one of two sections of the same row layout depending on the entry
 * type. Place rows also show a count of image rows looked up in SpotImages.
 */
package selrolor.kultur.spots;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import selrolor.kultur.datatables.SpotImages;
import selrolor.kultur.visitgentofte.R;

public class SpotsNearbyAdapter extends BaseAdapter {

	Context mContext;
	ArrayList<Object> places = new ArrayList<Object>();
	LayoutInflater inflater;
	ContentResolver mResolver;
	boolean excludeSelf = false;
	
    /**
     * Upper band limits compared against each place's distance; values of 1000 and above are
     * labelled in kilometres by integer division, so 2000 shows as 2.
     */
    int cutoffs[] = {50, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 2000, 3000, 4000, 5000, 10000, 15000, 20000, 30000, 35000, 50000};
	
	public SpotsNearbyAdapter(Context context, SpotPlaceItem[] places) {
		this(context, places, false);
	}

	public SpotsNearbyAdapter(Context context, SpotPlaceItem[] placesArray, boolean excludeSelf) {
		
		mContext = context;
		inflater = LayoutInflater.from(mContext);		
		mResolver = mContext.getContentResolver();
		this.excludeSelf = excludeSelf;
		
		// Start index into placesArray; excludeSelf with a known location skips the first element.
		int j=0;

		if (excludeSelf && SpotActivity.receivedLocationData)
			j+=1;
		
		int cutoffIndex = 0;
		
		int currentCutOff = cutoffs[cutoffIndex];
		
		// An empty array leaves the list empty, with not even the no-location header.
		if (placesArray.length==0)
			return;
		
		if (!SpotActivity.receivedLocationData) 
			this.places.add(new HeaderItem(mContext.getResources().getString(R.string.no_location), 0));

			// advance to the first distance band that contains the first place
			while ((j<placesArray.length) && (placesArray[j].distance>currentCutOff)) {

				// Bands only move forward, so the input must be sorted by ascending distance; a
				// nearer place after a farther one joins the farther band. Once past the last
				// limit the band becomes Integer.MAX_VALUE, labelled as more than 50.
				cutoffIndex++;

				if ( cutoffIndex > cutoffs.length-1 )
				{
					currentCutOff = Integer.MAX_VALUE;
					break;
				}
				else
				{
					currentCutOff = cutoffs[cutoffIndex];
				}
			}
			
			// Without location data only the single no-location header is added, and every place
			// follows it.
			if (SpotActivity.receivedLocationData) {
                
				if (currentCutOff==Integer.MAX_VALUE)
					places.add(new HeaderItem(mContext.getString(R.string.more_than)+" "+cutoffs[cutoffs.length-1]/1000+" "+mContext.getString(R.string.kilo_away), j));
				
				else if (currentCutOff>=1000) 
					places.add(new HeaderItem(mContext.getString(R.string.in_range)+" "+currentCutOff/1000+" "+mContext.getString(R.string.km), j));
				
				else 
					places.add(new HeaderItem(mContext.getString(R.string.in_range)+" "+currentCutOff+" "+mContext.getString(R.string.meters), j));				
			}
		
		// Empty bands get no header. For example, distances 30, 80 and 250 produce headers for 50,
		// 100 and 300 m, each followed by one place.
		for (; j<placesArray.length; j++) {
			
			// A place at or below the current limit joins the current band with no new header.
			if (placesArray[j].distance<=currentCutOff)
				places.add(placesArray[j]);

			else {				
				
				// Advances through cutoffs until the place fits; after MAX_VALUE every later place
				// stays in the last band with no further header.
				while ((placesArray[j].distance>currentCutOff)) {

					cutoffIndex++;

					if ( cutoffIndex > cutoffs.length-1 )
					{
						currentCutOff = Integer.MAX_VALUE;
						break;
					}
					else
					{
						currentCutOff = cutoffs[cutoffIndex];
					}
				}
				
				if (SpotActivity.receivedLocationData) {
                    
					if (currentCutOff==Integer.MAX_VALUE)
						places.add(new HeaderItem(mContext.getString(R.string.more_than)+" "+cutoffs[cutoffs.length-1]/1000+" "+mContext.getString(R.string.kilo_away), j));
					
					else if (currentCutOff>=1000) 
						places.add(new HeaderItem(mContext.getString(R.string.in_range)+" "+currentCutOff/1000+" "+mContext.getString(R.string.km), j));
					
					else 
						places.add(new HeaderItem(mContext.getString(R.string.in_range)+" "+currentCutOff+" "+mContext.getString(R.string.meters), j));				
				}
				
				places.add(placesArray[j]);

			}

			
		}			

	}

	public int getCount() {
		return places.size();
	}

	public Object getItem(int position) {
		return places.get(position);
	}

	@Override
	public long getItemId(int position) {

    	// Headers get id -1 and places their own id; -2 covers any other entry type.
    	return places.get(position) instanceof HeaderItem  ? -1L 	:
               places.get(position) instanceof SpotPlaceItem  ? ((SpotPlaceItem) places.get(position)).id : -2L;

	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		
		final Object item = getItem(i);
		
		ViewHolder holder;
		
		// Inflates once per recycled row and caches the child views in the tag; reused rows fetch
		// the holder instead.
		if (view == null) {
			view = inflater.inflate(R.layout.spot_item_row, viewgroup, false);

			holder = new ViewHolder();

			holder.title = (TextView) view.findViewById(R.id.spot_title);          
			holder.childCount = (TextView) view.findViewById(R.id.spot_childs_count);  
			holder.cutoff = (TextView) view.findViewById(R.id.spot_cutoff);
			holder.root1 = view.findViewById(R.id.header_root);
			holder.root2 = view.findViewById(R.id.item_root);

			view.setTag(holder);
			
		} else {
			holder = (ViewHolder) view.getTag();
		}

		if (item != null) {

					if (item instanceof SpotPlaceItem) {
						holder.root1.setVisibility(View.GONE);
						holder.root2.setVisibility(View.VISIBLE);
						SpotPlaceItem nItem = (SpotPlaceItem) item;
						holder.title.setText(nItem.title);

	                    // Queries on every bind and counts SpotImages rows whose parent id equals
	                    // this place's id.
	                    Cursor imgCursor = mResolver.query(new SpotImages().getContentUri(), new String[]{"spot_image_parent_id"}, "spot_image_parent_id"
								+ " = ?", new String[]{nItem.id+""}, null);
	
						int count = imgCursor.getCount(); // fast view of count
						imgCursor.close();
						
						holder.childCount.setText(""+count);					
	
					}
					else {
						// Header rows hide the place section and show only the band label.
						holder.root1.setVisibility(View.VISIBLE);
						holder.root2.setVisibility(View.GONE);
						HeaderItem hItem = (HeaderItem) item;
        				holder.cutoff.setText(hItem.string);
					}
			}

		return view;

	}
	
	static class ViewHolder {
		View root1;
		View root2;
		TextView title, childCount, cutoff;
	}

    private class HeaderItem {

        /**
         * The int stored is the array index where the band starts, or 0 for the no-location
         * header; nothing here reads it.
         */
        HeaderItem (String str, int i) { string=str; meters = i;};
    	String string; 
    	int meters;
    }

}
