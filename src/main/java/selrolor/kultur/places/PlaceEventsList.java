/*
 * Looks up the place's title by place_place_id for the header, then lists that place's events
 * through EventCompressAdapter. Clicking an event row opens EventInfoActivity with the row id as
 * "tableId".
 */
package selrolor.kultur.places;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import selrolor.kultur.datatables.Places;
import selrolor.kultur.events.EventCompressAdapter;
import selrolor.kultur.events.EventInfoActivity;
import selrolor.kultur.main.CultureActivity;
import selrolor.kultur.visitgentofte.R;

/**
 * The upcoming events of one place (extra "placeId"), under the place's title. A row opens the
 * event screen.
 */
public class PlaceEventsList extends CultureActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_placeeventslist);

		// A missing extra gives -1; the title query then finds no row and the header keeps its
		// layout text.
		long placeId = getIntent().getLongExtra("placeId", -1);

		findViewById(R.id.places_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Cursor c = getContentResolver().query(new Places().getContentUri(),
				new String[] { "place_title" }, "place_place_id = ?",
				new String[] { placeId + "" }, null);
		if (c.moveToFirst()) {
			((TextView) findViewById(R.id.place_header_text)).setText(c.getString(0));
		}
		c.close();

		ListView list = (ListView) findViewById(R.id.places_listview);
		// The adapter is given the place id and chooses the rows; both the header rows and the
		// event rows come from it.
		list.setAdapter(new EventCompressAdapter(this, placeId));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header rows have negative ids; event rows carry the Events row id.
				if (id >= 0) {
					Intent i = new Intent(PlaceEventsList.this, EventInfoActivity.class);
					i.putExtra("tableId", id);
					startActivity(i);
				}
			}
		});
	}
}
