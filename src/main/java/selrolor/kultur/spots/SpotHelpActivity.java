/*
 * Shows the spots help screen. The raw resource spots_info is read as text and rendered as HTML
 * into the intro view. Linkify then makes every link kind it recognizes clickable: web addresses,
 * email, phone numbers and map addresses. The back button just finishes the activity.
 */
package selrolor.kultur.spots;

import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import selrolor.kultur.main.CultureActivity;
import selrolor.kultur.main.InfoActivity;
import selrolor.kultur.visitgentofte.R;

public class SpotHelpActivity extends CultureActivity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.spot_help_screen);

		ImageView backButton = (ImageView) findViewById(R.id.info_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SpotHelpActivity.this.finish();
			}
		});

		TextView intro = (TextView) findViewById(R.id.info_screen_intro);
		String introText = InfoActivity.readRawTextFile(this, R.raw.spots_info);
		intro.setText(Html.fromHtml(introText));
		Linkify.addLinks(intro, Linkify.ALL);
	}
}
