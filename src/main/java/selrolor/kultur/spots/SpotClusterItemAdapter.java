/*
 * Lists the places grouped into one map cluster as numbered titles. The adapter keeps the caller's
 * list itself rather than a copy. Changes the caller makes to that list therefore appear in the
 * rows the next time they are drawn.
 */
package selrolor.kultur.spots;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import selrolor.kultur.visitgentofte.R;

public class SpotClusterItemAdapter extends BaseAdapter {

	Context mContext;
	ArrayList<SpotPlaceItem> places;

	public SpotClusterItemAdapter(Context context, ArrayList<SpotPlaceItem> clusteredPlaces) {
		mContext = context;
		places = clusteredPlaces;
	}

	@Override
	public int getCount() {
		return places.size();
	}

	@Override
	public Object getItem(int arg0) {
		return places.get(arg0);
	}

	/**
	 * Returns the place's own id, so ids stay tied to places even if the list order changes.
	 */
	@Override
	public long getItemId(int position) {
		return places.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SpotPlaceItem item = (SpotPlaceItem) getItem(position);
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

			// Numbering is 1-based, so position 0 shows as "1. Title". The favorite icon is hidden
			// on every row that has an item.
			holder.title.setText((position + 1) + ". " + item.title);
			holder.favIcon.setVisibility(View.GONE);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView title;
		ImageView favIcon;

	}

}
