/*
 * Adapter for a ranked list of rated places. It copies the given array, drops the first entry when
 * location data was received, removes places with no ratings and sorts the rest with
 * ScoreComparator. Each row shows the rank, the title, five star images derived from the score and
 * a vote count with a singular or plural word.
 */
package selrolor.kultur.places;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import selrolor.kultur.visitgentofte.R;

public class TopListAdapter extends BaseAdapter {

	Context mContext;
	ArrayList<NearbyPlaceItem> placeItems;
	
	public TopListAdapter(Context context, NearbyPlaceItem[] placeItemsArray) {
		mContext = context;
		// Arrays.asList returns a fixed-size list, so the items are copied into an ArrayList to
		// allow the removals below.
		placeItems = new ArrayList<NearbyPlaceItem>( Arrays.asList(placeItemsArray));
		
		// Drops the own-position item, which is the first element when there is a location fix.
		if (PlacesActivity.receivedLocationData)
			placeItems.remove(0);
		// Walking backwards keeps removals from shifting indices that have not been visited yet.
		for (int i=placeItems.size()-1; i>=0; i--) {
			if (placeItems.get(i).totalRatings == 0) {
				placeItems.remove(i);
			}
		}
		
		Collections.sort(placeItems, new NearbyPlaceItem.ScoreComparator());
		
	}

	@Override
	public int getCount() {
		return placeItems.size();
	}

	@Override
	public Object getItem(int position) {
		return placeItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the place's own id.
		return placeItems.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		NearbyPlaceItem item = (NearbyPlaceItem) getItem(position);
		
		TopViewHolder holder;
		// New rows are inflated once and cache their views in a holder tag; recycled rows reuse
		// that holder.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.score_place_item_row, null);
			holder = new TopViewHolder();
			
			holder.title = (TextView) convertView.findViewById(R.id.place_title);
			holder.star1 = (ImageView) convertView.findViewById(R.id.place_star1);
			holder.star2 = (ImageView) convertView.findViewById(R.id.place_star2);
			holder.star3 = (ImageView) convertView.findViewById(R.id.place_star3);
			holder.star4 = (ImageView) convertView.findViewById(R.id.place_star4);
			holder.star5 = (ImageView) convertView.findViewById(R.id.place_star5);
			holder.votes = (TextView) convertView.findViewById(R.id.place_vote_count);
			holder.number = (TextView) convertView.findViewById(R.id.place_enum);

			convertView.setTag(holder);
			
		} else {
			holder = (TopViewHolder) convertView.getTag();
		}
		
		
		if (item != null) {
			
			// The rank shown is one-based and follows the sorted order.
			holder.number.setText("" + (position+1));
			
			// Every star is reset first because recycled rows keep their old images; the first
			// star is always whole.
			holder.star1.setImageResource(R.drawable.star_whole);
			holder.star2.setImageResource(R.drawable.star_empty);
			holder.star3.setImageResource(R.drawable.star_empty);
			holder.star4.setImageResource(R.drawable.star_empty);
			holder.star5.setImageResource(R.drawable.star_empty);

			// Star k (2 to 5) becomes half when the score exceeds k-1 and whole when it exceeds
			// k-0.5. For example, 3.2 gives stars 2 and 3 whole, star 4 half and star 5 empty, and
			// exactly 2.5 leaves star 3 half.
			if (item.score > 1) {
				holder.star2.setImageResource(R.drawable.star_half);
			} 
			
			if (item.score > 1.5) {
				holder.star2.setImageResource(R.drawable.star_whole);
			}
			
			if (item.score > 2) {
				holder.star3.setImageResource(R.drawable.star_half);
			} 
			
			if (item.score > 2.5) {
				holder.star3.setImageResource(R.drawable.star_whole);
			}
			
			if (item.score > 3) {
				holder.star4.setImageResource(R.drawable.star_half);
			} 
			
			if (item.score > 3.5) {
				holder.star4.setImageResource(R.drawable.star_whole);
			}
			
			if (item.score > 4) {
				holder.star5.setImageResource(R.drawable.star_half);
			} 
			
			if (item.score > 4.5) {
				holder.star5.setImageResource(R.drawable.star_whole);
			}
			
			holder.title.setText(item.title);

			
			// Only a count of exactly one uses the singular word; zero cannot appear here because
			// unrated places were removed.
			if (item.totalRatings == 1) {
				holder.votes.setText("(" + item.totalRatings + " " + mContext.getString(R.string.vote) + ")");	
			} else {
				holder.votes.setText("(" + item.totalRatings + " " + mContext.getString(R.string.votes) + ")");
			}
			
		}
		
		return convertView;
	}

	/**
	 * Caches each row's views so getView avoids repeated findViewById calls.
	 */
	private class TopViewHolder {
		TextView title;
		ImageView star1;
		ImageView star2;
		ImageView star3;
		ImageView star4;
		ImageView star5;
		TextView votes;
		TextView number;
	}
}
