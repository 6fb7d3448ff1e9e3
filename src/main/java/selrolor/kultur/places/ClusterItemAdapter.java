/*
 * Feeds a ListView with one numbered row per place in the given list. Each row shows the title,
 * plus a favourite icon only for favourites. Rows are reused through a small holder that keeps
 * their two views.
 */
package selrolor.kultur.places;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import selrolor.kultur.visitgentofte.R;

/*
 * Adapter class used for list display. Takes an array list of places and builds a list for display in ListView
 */
public class ClusterItemAdapter extends BaseAdapter {

	Context mContext;

	/**
	 * The caller's list itself, not a copy, so changes the caller makes to it change what the
	 * adapter reports.
	 */
	ArrayList<NearbyPlaceItem> places;

	public ClusterItemAdapter(Context ctx, ArrayList<NearbyPlaceItem> places) {
		mContext = ctx;
		this.places = places;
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
		return places.get(arg0).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		NearbyPlaceItem item = (NearbyPlaceItem) getItem(position);
		ViewHolder holder;

		if (convertView == null) {

			convertView = View.inflate(mContext, R.layout.cluster_list_row, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.place_title);
			holder.favIcon = (ImageView) convertView.findViewById(R.id.place_favorite);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (item != null) {
			// Numbering is one-based, so the row at position 0 shows "1. " before the title.
			holder.title.setText((position + 1) + ". " + item.title);

			// Both branches set visibility because a reused row may still show the previous
			// place's icon.
			if (item.favorite) {
				holder.favIcon.setVisibility(View.VISIBLE);
			} else {
				holder.favIcon.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	static class ViewHolder {

		TextView title;
		ImageView favIcon;
	}

}
