/*
 * Builds a ranked list of spot images from the local SpotImages content provider. The list can be
 * limited to one category and to the current user's images. Each row shows the image's rank, star
 * rating, vote count and picture. The constructor does all the querying: it reads each cursor row
 * into a SpotImageObject, computes a score from the five star counts with
 * NearbyPlaceItem.calcScore, totals the votes, then sorts by score, highest first. getView only
 * renders those objects and loads pictures asynchronously through the shared Universal Image
 * Loader instance configured here.
 */
package selrolor.kultur.spots;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.FileCountLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.datatables.SpotImages;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.places.NearbyPlaceItem;
import selrolor.kultur.visitgentofte.R;

@SuppressLint({ "ParserError", "ParserError" })
public class SpotTopListAdapter extends BaseAdapter {

	Context mContext;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	// Filled once in the constructor; it stays empty when the query returns no rows.
	ArrayList<SpotImageObject> spotImageItems = new ArrayList<SpotImageObject>();

	// id holds the parent spot id, while imageId is the image's own id, which getItemId reports.
	private class SpotImageObject
	{
		long id;
		long userId;
		String userName;
		String url;
		long imageId;
		double score;
		int ratings;
	}

	public SpotTopListAdapter(Context context, int category, boolean onlyYou) {
		mContext = context;

		// Configures the process-wide ImageLoader singleton: up to 10 loader threads, a 2 MB FIFO
		// memory cache, and a disc cache of at most 40 files in the app's own cache directory,
		// named by hash code. The display options ask for each picture to be cached on disc.
		imageLoader = ImageLoader.getInstance();
		File cacheDir = StorageUtils.getOwnCacheDirectory(context.getApplicationContext(), CultureApplication.APP_CACHE);
		options = new DisplayImageOptions.Builder()
				.cacheOnDisc()
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext.getApplicationContext())
				.threadPoolSize(10)
				.discCacheFileCount(40)
				.memoryCache(new FIFOLimitedMemoryCache(2 * 1024 * 1024))
				.discCache(new FileCountLimitedDiscCache(cacheDir, 40))
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.build();
		imageLoader.init(config);

		// Category -1 lists every category, and onlyYou keeps the logged-in user's own images, as
		// SpotActivity filters its spots.
		StringBuilder selection = new StringBuilder("1");
		// The selection starts as the always-true "1" so each filter can be appended as " AND
		// ...". args grows in the same order as the ? placeholders: category 3 with onlyYou gives
		// "1 AND spot_image_category = ? AND spot_user_id_for_image = ?" with args ["3", stored
		// user id].
		ArrayList<String> args = new ArrayList<String>();
		if (category != -1) {
			selection.append(" AND spot_image_category = ?");
			args.add(category + "");
		}
		if (onlyYou) {
			selection.append(" AND spot_user_id_for_image = ?");
			args.add(KeyStore.getValue("culture_user_id", "", mContext));
		}
		Cursor spotCursor = mContext.getContentResolver().query(new SpotImages().getContentUri(), null, selection.toString(),
				args.toArray(new String[0]), null);
		// An empty result shows a short toast and leaves the list empty. The cursor is closed on
		// both branches.
		if (!spotCursor.moveToFirst()) {
			Toast.makeText(mContext, mContext.getString(R.string.no_picture_error), Toast.LENGTH_SHORT).show();
			spotCursor.close();
		} else {

			final int idIndex = spotCursor.getColumnIndex("spot_image_parent_id");
			final int imageIdIndex = spotCursor.getColumnIndex("spot_image_id_number");
			final int userIdIndex = spotCursor.getColumnIndex("spot_user_id_for_image");
			final int userNameIndex = spotCursor.getColumnIndex("spot_user_name_for_image");
			final int urlIndex = spotCursor.getColumnIndex("spot_image_url");

			final int stars1Index = spotCursor.getColumnIndex("spot_ratings_one_star");
			final int stars2Index = spotCursor.getColumnIndex("spot_ratings_two_star");
			final int stars3Index = spotCursor.getColumnIndex("spot_ratings_three_star");
			final int stars4Index = spotCursor.getColumnIndex("spot_ratings_four_star");
			final int stars5Index = spotCursor.getColumnIndex("spot_ratings_five_star");

			do {
				SpotImageObject imgObject = new SpotImageObject();
				imgObject.id = spotCursor.getLong(idIndex);
				imgObject.userId = spotCursor.getLong(userIdIndex);
				imgObject.userName = spotCursor.getString(userNameIndex);
				imgObject.url = spotCursor.getString(urlIndex);
				imgObject.imageId = spotCursor.getLong(imageIdIndex);

				// stars[i] holds the count of (i+1)-star ratings, and ratings is their plain sum,
				// so counts 1, 0, 2, 3 and 4 give 10 votes.
				final int stars[] = new int[] { spotCursor.getInt(stars1Index), spotCursor.getInt(stars2Index), spotCursor.getInt(stars3Index),
						spotCursor.getInt(stars4Index), spotCursor.getInt(stars5Index) };
				imgObject.score = NearbyPlaceItem.calcScore(stars);
				imgObject.ratings = stars[0] + stars[1] + stars[2] + stars[3] + stars[4];

				spotImageItems.add(imgObject);
			} while (spotCursor.moveToNext());
			spotCursor.close();

			// Double.compare with its arguments swapped gives descending order, highest score
			// first.
			Collections.sort(spotImageItems, new Comparator<SpotImageObject>() {
				@Override
				public int compare(SpotImageObject item1, SpotImageObject item2) {
					return Double.compare(item2.score, item1.score);
				}
			});
		}
	}

	@Override
	public int getCount() {
		return spotImageItems.size();
	}

	@Override
	public Object getItem(int arg0) {
		return spotImageItems.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		// Returns the image's own id, not the parent spot id stored in id.
		return spotImageItems.get(position).imageId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SpotImageObject item = (SpotImageObject) getItem(position);
		TopViewHolder holder;

		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.score_spot_item_row, null);
			holder = new TopViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.place_image);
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

			holder.number.setText("" + (position + 1));
			// Stars 2 to 5 are reset on every call because rows are recycled, while star1 is
			// always whole. Each later star n turns half once the score passes n-1 and whole once
			// it passes n-0.5. A score of 3.2 gives star2 whole (>1.5), star3 whole (>2.5), star4
			// half (>3) and star5 empty. Exactly 3.0 leaves star4 empty because the tests are
			// strict.
			holder.star1.setImageResource(R.drawable.star_whole);
			holder.star2.setImageDrawable(null);
			holder.star3.setImageDrawable(null);
			holder.star4.setImageDrawable(null);
			holder.star5.setImageDrawable(null);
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
			// Clears the recycled row's old picture first so it is not shown while the new url
			// loads.
			holder.img.setImageBitmap(null);
			imageLoader.displayImage(item.url, holder.img, options);

			// Shows the vote total in parentheses, followed by the localized votes string.
			holder.votes.setText("(" + item.ratings + " " + mContext.getString(R.string.votes) + ")");

		}

		return convertView;
	}

	// Caches the eight row views so getView looks them up only once per inflated row.
	private class TopViewHolder {
		ImageView img;
		ImageView star1;
		ImageView star2;
		ImageView star3;
		ImageView star4;
		ImageView star5;
		TextView votes;
		TextView number;
	}
}
