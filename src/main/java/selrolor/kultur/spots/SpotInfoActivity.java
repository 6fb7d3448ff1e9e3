/*
 * Works in one of two modes. With "topList" it shows SpotTopListAdapter for the category, and
 * clicking a row looks up the image's spot and opens this activity again for that one spot.
 * Otherwise it builds an SQL IN selection over "spotIds", with an optional category condition, and
 * loads the matching spot images newest first into SpotImageAdapter. The header shows the spot's
 * title for a single spot or the count of spots. Each image row shows its rating and opens the
 * full-size image or its comments.
 */
package selrolor.kultur.spots;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import selrolor.kultur.datatables.SpotImages;
import selrolor.kultur.datatables.Spots;
import selrolor.kultur.main.CultureActivity;
import selrolor.kultur.places.ImageOverviewActivity;
import selrolor.kultur.places.NearbyPlaceItem;
import selrolor.kultur.visitgentofte.R;

/**
 * Shows the images of the spots in "spotIds" (narrowed to "categoryId" unless it is -1), or with
 * "topList" every image by score. An image opens full size, its comments button its comments.
 */
public class SpotInfoActivity extends CultureActivity {

	ListView imageList;
	ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.spot_item_info);

		findViewById(R.id.spot_back_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		TextView header = (TextView) findViewById(R.id.spot_header_text);
		imageList = (ListView) findViewById(R.id.spot_gridview);
		imageList.setEmptyView(findViewById(R.id.spot_emptytext));

		// This branch returns early, so the selection, header lookup and ImageLoader setup below
		// run only in the spot mode.
		if (getIntent().getBooleanExtra("topList", false)) {
			header.setText(R.string.top);
			imageList.setAdapter(new SpotTopListAdapter(this, (int) getIntent().getLongExtra("categoryId", -1), false));
			imageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The top list's row id is the image id; its spot is shown.
					Cursor spotCursor = getContentResolver().query(new SpotImages().getContentUri(),
							new String[] { "spot_image_parent_id" }, "spot_image_id_number = ?", new String[] { id + "" }, null);
					if (spotCursor.moveToFirst()) {
						Intent spotIntent = new Intent(SpotInfoActivity.this, SpotInfoActivity.class);
						spotIntent.putExtra("spotIds", new long[] { spotCursor.getLong(0) });
						startActivity(spotIntent);
					}
					spotCursor.close();
				}
			});
			return;
		}

		long[] spotIds = getIntent().getLongArrayExtra("spotIds");
		long categoryId = getIntent().getLongExtra("categoryId", -1);

		// One argument per spot id plus one for the category. For example, spotIds {4, 7} and
		// categoryId 2 give "spot_image_parent_id IN (?,?) AND spot_image_category = ?" with the
		// arguments "4", "7" and "2".
		String[] args = new String[spotIds.length + (categoryId != -1 ? 1 : 0)];
		StringBuilder selection = new StringBuilder("spot_image_parent_id IN (");
		for (int i = 0; i < spotIds.length; i++) {
			selection.append(i == 0 ? "?" : ",?");
			args[i] = spotIds[i] + "";
		}
		selection.append(")");
		if (categoryId != -1) {
			selection.append(" AND spot_image_category = ?");
			args[spotIds.length] = categoryId + "";
		}

		// One spot shows its title, if found; otherwise the header reads the spot count followed
		// by the spots text.
		if (spotIds.length == 1) {
			Cursor spotCursor = getContentResolver().query(new Spots().getContentUri(), new String[] { "spot_title" },
					"spot_id = ?", new String[] { spotIds[0] + "" }, null);
			if (spotCursor.moveToFirst()) {
				header.setText(spotCursor.getString(0));
			}
			spotCursor.close();
		} else {
			header.setText(spotIds.length + " " + getString(R.string.spots));
		}

		// ImageLoader is a shared instance, so it is set up only the first time; later screens
		// reuse it.
		imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}

		Cursor imageCursor = getContentResolver().query(new SpotImages().getContentUri(),
				new String[] { "_id", "spot_image_id_number", "spot_image_title", "spot_user_name_for_image", "spot_image_url",
						"spot_ratings_one_star", "spot_ratings_two_star", "spot_ratings_three_star", "spot_ratings_four_star",
						"spot_ratings_five_star" },
				selection.toString(), args, "spot_time_created DESC");
		// Ties the cursor to the activity's life cycle so it is closed with the screen.
		startManagingCursor(imageCursor);
		imageList.setAdapter(new SpotImageAdapter(this, imageCursor));
	}

	/**
	 * Binds the image cursor's columns by position: 1 is the image id, 2 the title, 3 the user
	 * name, 4 the url and 5 to 9 the counts of one- to five-star ratings.
	 */
	private class SpotImageAdapter extends CursorAdapter {

		SpotImageAdapter(Context context, Cursor cursor) {
			super(context, cursor, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return getLayoutInflater().inflate(R.layout.spot_image_view, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// These values are final because the click listeners below capture them. Because row
			// views are reused, the listeners are set again on every bind.
			final long imageId = cursor.getLong(1);
			final String title = cursor.getString(2);
			final String url = cursor.getString(4);
			int[] stars = new int[5];
			for (int i = 0; i < 5; i++) {
				stars[i] = cursor.getInt(5 + i);
			}
			// The total number of votes is the sum of the five counts. For example, {0, 0, 1, 2,
			// 1} gives 4 votes, and 0 votes shows the no-votes text instead of a score.
			int votes = stars[0] + stars[1] + stars[2] + stars[3] + stars[4];

			((TextView) view.findViewById(R.id.gallery_spot_text)).setText(title);
			((TextView) view.findViewById(R.id.spot_username)).setText(cursor.getString(3));
			((TextView) view.findViewById(R.id.gallery_spot_rating_text)).setText(votes == 0 ? getString(R.string.no_votes)
					: String.format("%.1f", NearbyPlaceItem.calcScore(stars)) + " (" + votes + " " + getString(R.string.votes) + ")");

			ImageView image = (ImageView) view.findViewById(R.id.spot_image);
			imageLoader.displayImage(url, image);
			image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent full = new Intent(SpotInfoActivity.this, ImageOverviewActivity.class);
					full.putExtra("imageTitle", title);
					full.putExtra("imageUrl", url);
					startActivity(full);
				}
			});
			view.findViewById(R.id.spot_comments_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent comments = new Intent(SpotInfoActivity.this, CommentsActivity.class);
					comments.putExtra("parentId", imageId);
					comments.putExtra("parentName", title);
					startActivity(comments);
				}
			});
		}
	}
}
