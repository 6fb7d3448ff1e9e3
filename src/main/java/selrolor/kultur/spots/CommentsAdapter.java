/*
 * Turns the "comments" array of a JSON result into comment records sorted oldest first by creation
 * time, and feeds them to a list view. All parsing happens once in the constructor. After that the
 * adapter only reads its private list, so newer comments need a new adapter. Each row shows the
 * comment text, the username and the creation date.
 */
package selrolor.kultur.spots;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import selrolor.kultur.visitgentofte.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater inflater;
	private ArrayList<CommentObject> commentItems = new ArrayList<CommentObject>();

	/**
	 * Missing fields fall back to the org.json defaults: 0 for longs and an empty string for
	 * strings. If "comments" is absent or is not an array, the exception is logged and the adapter
	 * keeps whatever was parsed before the failure, which may be nothing.
	 */
	public CommentsAdapter(JSONObject resultObject, Context context) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);

		try {
			final JSONArray commentsArray = resultObject.getJSONArray("comments");
			for (int i = 0; i < commentsArray.length(); i++) {
				CommentObject comment = new CommentObject();
				JSONObject jsonComment = commentsArray.getJSONObject(i);
				comment.id = jsonComment.optLong("id");
				comment.text = jsonComment.optString("text");
				comment.timestamp = jsonComment.optLong("timestamp_created");
				comment.username = jsonComment.optString("username");
				comment.userId = jsonComment.optLong("userid");
				commentItems.add(comment);
			}
			// Sorts ascending by timestamp. Equal timestamps compare as 0, and Collections.sort is
			// stable, so such comments keep their JSON order.
			Collections.sort(commentItems, new Comparator<CommentObject>() {
				@Override
				public int compare(CommentObject item1, CommentObject item2) {
					if (item1.timestamp < item2.timestamp) {
						return -1;
					}
					return item1.timestamp == item2.timestamp ? 0 : 1;
				}
			});
		} catch (Exception e) {
			Log.e("", "whatJob", e);
		}

	}

	@Override
	public int getCount() {
		return commentItems.size();
	}

	@Override
	public Object getItem(int arg0) {
		return commentItems.get(arg0);
	}

	/**
	 * Comments have no stable row id, so the position serves as the id.
	 */
	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CommentObject item = (CommentObject) getItem(position);
		CommentsViewHolder holder;

		// A recycled row already carries its holder as its tag, so the three view lookups run only
		// when a row is first inflated.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.list_item_comment, null);

			holder = new CommentsViewHolder();

			holder.textView = (TextView) convertView.findViewById(R.id.commentText);
			holder.usernameView = (TextView) convertView.findViewById(R.id.commentUsername);
			holder.timestampView = (TextView) convertView.findViewById(R.id.commentTimestamp);

			convertView.setTag(holder);
		} else {
			holder = (CommentsViewHolder) convertView.getTag();
		}

		holder.textView.setText(item.text);
		holder.usernameView.setText(item.username);
		// new Date takes milliseconds since the epoch. The result shows as a two-digit day, a dot,
		// the abbreviated month and a four-digit year.
		holder.timestampView.setText(DateFormat.format("dd. MMM yyyy", new Date(item.timestamp)));

		return convertView;
	}

	static class CommentObject {
		long id;
		String text;
		long timestamp;
		String username;
		long userId;

	}

	public static class CommentsViewHolder {
		TextView textView;
		TextView usernameView;
		TextView timestampView;
	}
}
