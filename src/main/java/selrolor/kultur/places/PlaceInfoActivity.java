/*
 * Shows one place's details, read from the local places table by the "place_id" extra, and links
 * its buttons to other activities and external apps. onCreate loads the row into fields, fills the
 * description, contact and star views, and hides controls whose data is empty. Favoriting and
 * rating start a JSONTask with a process code and this activity as listener. getRequestObject
 * builds the request body for that code, and parseResult writes the returned place back into the
 * local table and updates the screen. Click handlers and the request builder read the fields that
 * onCreate fills, and setRating must set currentRating before a rating request is built.
 */
package selrolor.kultur.places;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Time;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.cache.disc.impl.FileCountLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

import selrolor.kultur.datamanagers.JSONCallBackListener;
import selrolor.kultur.datamanagers.JSONTask;
import selrolor.kultur.datatables.Events;
import selrolor.kultur.datatables.Places;
import selrolor.kultur.main.CultureActivity;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.visitgentofte.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the JSONCallBackListener for its own JSONTask requests. FAV_PROCESS and
 * RATE_PROCESS pick the branch in getRequestObject and parseResult.
 */
public class PlaceInfoActivity extends CultureActivity implements JSONCallBackListener {
	/**
	 * -1 means no id was passed in the intent; onCreate closes the activity in that case.
	 */
	long placeId = -1;
	String title = null;
	String body = null;
	String imgUrl = null;
	String city = null;
	String link = null;
	String street = null;
	String phone = null;
	String email = null;
	int postCode = -1;
	double lat = -1;
	double lon = -1;
	/**
	 * Mirrors the stored favorite flag. It is replaced by the server's value after a successful
	 * favorite reply, so the next tap asks for the opposite state.
	 */
	boolean favorite = false;
	boolean accessVisible = false;
	String accessImage = null;
	String accessTitle = null;
	String accessText = null;
	String username = "";
	String password = "";
	/**
	 * Set by setRating before the confirm dialog opens, and read when the RATE_PROCESS request
	 * body is built and in the success toast.
	 */
	int currentRating = -1;
	static final int FAV_PROCESS = 1;
	static final int LOGIN_INTENT = 1;
	static final int RATE_PROCESS = 2;
	ImageLoader imageLoader;
	/**
	 * Five vote counts in one-star to five-star order, copied from the place_ratings_* columns. It
	 * stays null when no row matched, and onCreate uses that to detect a missing place.
	 */
	int[] ratings;
	/**
	 * Result code sent back to the calling activity when the user asks to see this place on the
	 * map.
	 */
	public static final int SHOW_PLACE_RESULT = 9911;
	DisplayImageOptions options;

	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.place_item_info);

		// Must run before any displayImage call below, because it configures the shared loader and
		// assigns the imageLoader field.
		setupPictureGetter();

		ImageView backButton = (ImageView) findViewById(R.id.places_back_button);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Intent data = getIntent();
		// Read as a long with -1 as the default, so a missing extra falls into the check below.
		placeId = data.getLongExtra("place_id", -1);
		// Making sure the place id is valid before proceding
		if (placeId == -1) {
			finish();
		} else {

			// The selection is bound by id. The column order of this projection fixes the cursor
			// indexes used below, for example index 13 is place_ratings_one_star and index 22 is
			// place_access_text.
			Cursor c = getContentResolver().query(
					new Places().getContentUri(),
					new String[] { "place_place_id", "place_title",
							"place_text", "place_image_url",
							"place_latitude", "place_longitude", "place_city",
							"place_link_url", "place_postcode",
							"place_favorite", "place_street", "place_tel",
							"place_email", "place_ratings_one_star",
							"place_ratings_two_star", "place_ratings_three_star",
							"place_ratings_four_star", "place_ratings_five_star",
							"place_cat_id", "place_access_visible",
							"place_access_image", "place_access_title", 
							"place_access_text" },
					"place_place_id = ? ",
					new String[] { placeId + "" }, null);
			// With no matching row the place is not stored locally and the screen closes.
			if (c.moveToFirst()) {
				// Indexes 13 to 17 are the star counts in projection order, so ratings[0] holds
				// the one-star votes.
				ratings = new int[] {c.getInt(13), c.getInt(14), c.getInt(15), c.getInt(16), c.getInt(17)};
				title = c.getString(1);
				imgUrl = c.getString(3);
				body = c.getString(2);
				lat = c.getDouble(4);
				lon = c.getDouble(5);
				city = c.getString(6);
				street = c.getString(10);
				phone = c.getString(11);
				email = c.getString(12);
				link = c.getString(7);
				postCode = c.getInt(8);
				// Integer flags are stored as numbers, and any nonzero value counts as true, so 1
				// becomes true and 0 becomes false.
				favorite = c.getInt(9) != 0;
				accessVisible = c.getInt(19) != 0;
				accessImage = c.getString(20);
				accessTitle = c.getString(21);
				accessText = c.getString(22);

				Log.i("", "PLACE CAT: " + c.getLong(18));
			}
			c.close();
			// ratings is assigned only inside the row branch, so null here means no row. The
			// return is needed because finish() does not stop the rest of onCreate, which would
			// otherwise use null fields.
			if (ratings == null) {
				finish();
				return;
			}
			setupRating();
			TextView headline = (TextView) findViewById(R.id.place_desc_text_headline);
			TextView title_header = (TextView) findViewById(R.id.place_header_text);
			TextView headertext = (TextView) findViewById(R.id.place_desc_text_body);
			ImageView headImg = (ImageView) findViewById(R.id.place_head_image);
			ImageView zoom = (ImageView) findViewById(R.id.place_fullsize_image);
			// A null or empty URL gets the bundled default picture and hides the zoom icon.
			// Otherwise the remote image loads into the header and a tap opens the full-size
			// viewer.
			if (imgUrl != null && !imgUrl.equals("")) {
				imageLoader.displayImage(imgUrl, headImg);
				zoom.setImageResource(R.drawable.zoom);
				headImg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(PlaceInfoActivity.this,
								ImageOverviewActivity.class);
						// The viewer receives the title and URL under the keys "imageTitle" and
						// "imageUrl".
						i.putExtra("imageTitle", title);
						i.putExtra("imageUrl", imgUrl);
						startActivity(i);
					}

				});
			} else {
				headImg.setImageResource(R.drawable.place_default);
				headImg.setVisibility(View.VISIBLE);
				zoom.setVisibility(View.GONE);
			}

			// The heart icon shows the current state, so a favorite place shows the remove icon.
			ImageView favImg = (ImageView) findViewById(R.id.place_favorite_heart);
			if (favorite) {
				favImg.setImageResource(R.drawable.btn_removefavorti);
			} else {
				favImg.setImageResource(R.drawable.btn_addfavorit);
			}

			title_header.setText(title);
			headline.setText(title);
			// The body text is rendered as HTML markup, not shown as plain text.
			headertext.setText(Html.fromHtml(body));

			View favButton = findViewById(R.id.favorite_place_container);
			favButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// When the user is not logged in, only the login dialog appears and no request
					// is sent.
					if (!CultureApplication.isLoggedIn()) {
						CultureApplication.loginDialog(PlaceInfoActivity.this);
					} else {
						JSONTask jt;
						// The task text names the action for the current state: the removes string
						// for a favorite, the puts string otherwise.
						if (favorite) {
							jt = new JSONTask(PlaceInfoActivity.this, getString(R.string.removes) + " " + title + " " + getString(R.string.as_favorit) + " " + CultureApplication.username, FAV_PROCESS);
						} else {
							jt = new JSONTask(PlaceInfoActivity.this, getString(R.string.puts) + " " + title + " " + getString(R.string.as_favorit) + " " + CultureApplication.username, FAV_PROCESS);
						}
						jt.execute();
					}
				}

			});

			TextView info_ = (TextView) findViewById(R.id.place_info_place_title);
			info_.setText(title);
			TextView info_street = (TextView) findViewById(R.id.place_info_place_street);
			info_street.setText(street);
			TextView info_city = (TextView) findViewById(R.id.place_info_place_city);
			// Checking to see if there's postcode
			if (postCode == 0) {
				// INVISIBLE keeps the city line's space in the layout, while the empty phone,
				// email and link lines below use GONE and collapse.
				info_city.setVisibility(View.INVISIBLE);
			} else {
				info_city.setText(postCode + " " + city);
			}
			TextView info_phone = (TextView) findViewById(R.id.place_info_place_phone);
			// Checking to see if there's a phone number
			if (phone == null || phone.length() == 0) {
				info_phone.setVisibility(View.GONE);
			} else {
				// The prefix is written directly into the code, so it is not translated like the
				// string resources.
				info_phone.setText("Tlf. " + phone);
			}
			TextView info_email = (TextView) findViewById(R.id.place_info_place_email);
			// Checking to see if there's a email adress
			if (email == null || email.length() == 0) {
				info_email.setVisibility(View.GONE);
			} else {
				info_email.setText("Email. " + email);
			}
			TextView info_link = (TextView) findViewById(R.id.place_info_place_link);
			// Checking to see if there's a link
			if (link == null || link.length() == 0) {
				info_link.setVisibility(View.GONE);
			} else {
				info_link.setText(link);
				// Linkify.ALL turns web addresses, emails, phone numbers and map addresses in the
				// text into tappable links.
				Linkify.addLinks(info_link, Linkify.ALL);
			}

			final View placesDescButton = findViewById(R.id.places_info_desc);
			final View placesInfoButton = findViewById(R.id.places_info_info);
			// The description tab starts as the selected one. Each tab handler below shows its own
			// container, hides the other one, and swaps the two background drawables.
			placesDescButton.setBackgroundResource(R.drawable.grey_selection);
			placesDescButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					placesDescButton
							.setBackgroundResource(R.drawable.grey_selection);

					findViewById(R.id.place_desc_container).setVisibility(
							View.VISIBLE);
					findViewById(R.id.place_info_container).setVisibility(
							View.GONE);

					placesInfoButton
							.setBackgroundResource(R.drawable.bg_clickable_grey);
				}

			});
			placesInfoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					placesInfoButton
							.setBackgroundResource(R.drawable.grey_selection);

					findViewById(R.id.place_info_container).setVisibility(
							View.VISIBLE);
					findViewById(R.id.place_desc_container).setVisibility(
							View.GONE);

					placesDescButton
							.setBackgroundResource(R.drawable.bg_clickable_grey);
				}

			});

			View emailButton = findViewById(R.id.place_info_email_button);
			if (email == null || email.equals("")) {
				emailButton.setVisibility(View.GONE);
			} else {
				emailButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						final Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);

						// ACTION_SEND with EXTRA_EMAIL fills in the recipient field, and the
						// chooser lets the user pick which app sends the mail.
						emailIntent.setType("text/html");
						emailIntent.putExtra(Intent.EXTRA_EMAIL,
								new String[] { email });

						startActivity(Intent.createChooser(emailIntent,
								"Send Email"));
					}

				});
			}

			View callButton = findViewById(R.id.place_info_call_button);
			if (phone == null || phone.equals("")) {
				callButton.setVisibility(View.GONE);
			} else {
				callButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								PlaceInfoActivity.this);
						// Asks for confirmation first. Because setCancelable(false) is set, only
						// Yes or No closes the dialog.
						builder.setMessage(getString(R.string.call_alert) + " "
								+ phone)
								.setCancelable(false)
								.setPositiveButton(getString(R.string.yes),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// ACTION_VIEW with a tel: URI opens the dialer with
												// the number filled in; it does not place the call
												// directly.
												final Intent callIntent = new Intent(
														Intent.ACTION_VIEW);

												callIntent.setData(Uri
														.parse("tel:" + phone));
												startActivity(callIntent);
											}
										})
								.setNegativeButton(getString(R.string.no),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});

						AlertDialog alert = builder.create();

						alert.show();
					}
				});
			}

			

			View eventsButton = findViewById(R.id.place_info_events_button);
			TextView eventsText = (TextView) findViewById(R.id.place_info_events_label);

			// Only future events are counted: the bound start must be later than the current time
			// in milliseconds.
			Time time = new Time();
			time.setToNow();

			// Only the row count is used. With no upcoming events the button is hidden; otherwise
			// its label shows the count through the formatted string resource.
			Cursor eventsCursor = getContentResolver().query(
					new Events().getContentUri(),
					new String[] { "event_parent_place_id", "_id",
							"event_time_start" },
					"event_parent_place_id = ? AND event_time_start > ?",
					new String[] { placeId + "", time.toMillis(true) + "" },
					null);
			int eventCount = eventsCursor.getCount();
			eventsCursor.close();
			if (eventCount == 0) {
				eventsButton.setVisibility(View.GONE);
			} else {
				eventsText.setText(getString(R.string.arrangmenter_s_,
						eventCount));
				eventsButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent callIntent = new Intent(PlaceInfoActivity.this,
								PlaceEventsList.class);
						// The events list receives the id under the key "placeId", which differs
						// from the "place_id" key read in onCreate.
						callIntent.putExtra("placeId", placeId);
						startActivity(callIntent);
					}
				});
			}

			View streetviewButton = findViewById(R.id.place_info_streetview_button);
			streetviewButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Builds a streetview: URI from the stored coordinates.
					Intent intent = new Intent(
							android.content.Intent.ACTION_VIEW, Uri
									.parse("google.streetview:cbll=" + lat + ","
											+ lon + "&cbp=1,99.56,,1,-5.27&mz=21"));

					// Checks whether any installed activity can handle the URI before starting it.
					// If none can, a toast appears instead of startActivity, which would throw an
					// error when no app can take the intent.
					if (getPackageManager().queryIntentActivities(intent, -1)
							.size() == 0) {
						Toast.makeText(PlaceInfoActivity.this,
								getString(R.string.streetview_fail),
								Toast.LENGTH_SHORT).show();
					} else {
						startActivity(intent);
					}
				}

			});

			// The access button is shown only when the stored flag is set. It passes the place
			// title and the three access fields to the access screen.
			if (accessVisible) {
				View accessButton = findViewById(R.id.place_info_access_button);
				accessButton.setVisibility(View.VISIBLE);
				accessButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PlaceInfoActivity.this,
								PlaceAccessActivity.class);
						intent.putExtra("placetitle", title);
						intent.putExtra("imageurl", accessImage);
						intent.putExtra("title", accessTitle);
						intent.putExtra("text", accessText);
						startActivity(intent);
					}

				});
			}

			View destinationButton = findViewById(R.id.place_info_directions_button);
			destinationButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The coordinates are joined as plain doubles; for example, lat 55.75 and lon
					// 12.55 give "daddr=55.75,12.55".
					String destUri = "http://maps.google.com/maps?daddr=" + lat
							+ "," + lon;
					Intent intent = new Intent(
							android.content.Intent.ACTION_VIEW,
							Uri.parse(destUri));
					startActivity(intent);
				}
			});
			View showmapButton = findViewById(R.id.place_info_showmap_button);
			showmapButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// If the "external" extra is missing or false, the activity returns
					// SHOW_PLACE_RESULT with the place id to its caller and closes. If it is true,
					// PlacesActivity starts with the id as "startingPoint".
					if (!getIntent().getBooleanExtra("external", false)) {
						Intent data = new Intent();
						data.putExtra("place_id", placeId);

						setResult(SHOW_PLACE_RESULT, data);
						System.out.println("place_id: " + placeId + " data: "
								+ data);
						finish();
					} else {
						Intent placesIntent = new Intent(
								PlaceInfoActivity.this, PlacesActivity.class);
						placesIntent.putExtra("startingPoint", placeId);
						startActivity(placesIntent);
					}
				}

			});

			// (0,0) counts as having no location, and all three map buttons are hidden. Only both
			// being zero triggers this, so lat 55.7 with lon 0 keeps the buttons.
			if (lat == 0 && lon == 0) {
				Log.i("DEBUG", "no location");
				destinationButton.setVisibility(View.GONE);
				streetviewButton.setVisibility(View.GONE);
				showmapButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets up the singleton loader: 10 loader threads, a weak-reference memory cache, and a disk
	 * cache capped at 40 files in the app's own cache folder, with file names made from hash
	 * codes.
	 */
	private void setupPictureGetter() {
		imageLoader = ImageLoader.getInstance();
		
		
		
		File cacheDir = StorageUtils.getOwnCacheDirectory(
				getApplicationContext(), "UniversalImageLoader/Cache");
		 options = new DisplayImageOptions.Builder()
		        .cacheInMemory()
		        .cacheOnDisc()
		        .build();
		 
		 ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				 getApplicationContext())
	        .threadPoolSize(10)
	        .discCacheFileCount(40)
	        .memoryCache(new WeakMemoryCache())
	        .discCache(new FileCountLimitedDiscCache(cacheDir, 40))
	        .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
	        .build();
		 
		 imageLoader.init(config);
	}

	/**
	 * Star 1 is always whole. Each later star becomes half when the score passes its whole number
	 * and whole when it passes the half after it. For example, a score of 3.2 gives stars 2 and 3
	 * whole, star 4 half, and leaves star 5 with its layout image. Each star also starts a rating
	 * with its own value when tapped.
	 */
	private void setupRating() {
		double rating = NearbyPlaceItem.calcScore(ratings);
		ImageView star1, star2, star3, star4, star5;
		star1 = (ImageView) findViewById(R.id.place_star1);
		star2 = (ImageView) findViewById(R.id.place_star2);
		star3 = (ImageView) findViewById(R.id.place_star3);
		star4 = (ImageView) findViewById(R.id.place_star4);
		star5 = (ImageView) findViewById(R.id.place_star5);

		star1.setImageResource(R.drawable.star_whole);
		if (rating > 1)
			star2.setImageResource(R.drawable.star_half);
		if (rating > 1.5)
			star2.setImageResource(R.drawable.star_whole);
		if (rating > 2)
			star3.setImageResource(R.drawable.star_half);
		if (rating > 2.5)
			star3.setImageResource(R.drawable.star_whole);
		if (rating > 3)
			star4.setImageResource(R.drawable.star_half);
		if (rating > 3.5)
			star4.setImageResource(R.drawable.star_whole);
		if (rating > 4)
			star5.setImageResource(R.drawable.star_half);
		if (rating > 4.5)
			star5.setImageResource(R.drawable.star_whole);
		star1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRating(1);
			}
		});
		star2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRating(2);
			}
		});
		star3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRating(3);
			}
		});
		star4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRating(4);
			}
		});
		star5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRating(5);
			}
		});
	}

	/**
	 * r is stored before the login check, so currentRating holds the last tapped value even when
	 * the login dialog is shown instead. After the user confirms with Yes, a RATE_PROCESS task
	 * starts.
	 */
	public void setRating(final int r) {
		Log.i("DEBUG", "LOGGED IN "
				+ CultureApplication.isLoggedIn());
		currentRating = r;
		if (!CultureApplication.isLoggedIn()) {
			CultureApplication.loginDialog(PlaceInfoActivity.this);
		} else {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						dialog.dismiss();
						JSONTask j = new JSONTask(PlaceInfoActivity.this,
								getString(R.string.sends_rating),
								RATE_PROCESS);
						j.execute();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					getString(R.string.rate_this_place_to) + " "
							+ r + " "
							+ getString(R.string.stars))
					.setPositiveButton(getString(R.string.yes),
							dialogClickListener)
					.setNegativeButton(getString(R.string.no),
							dialogClickListener);
			// A rating of 1 replaces the plural message with the singular star string; for
			// example, r = 3 reads "<rate_this_place_to> 3 <stars>".
			if (r == 1) {
				builder.setMessage(getString(R.string.rate_this_place_to) + " " + r + " " + getString(R.string.star));
			}
			builder.show();
		}
	}

	@Override
	public JSONObject getRequestObject(int process) {
		JSONObject j = null;

		switch (process) {
		case FAV_PROCESS:
			try {
				j = new JSONObject();
				j = JSONTask.putStandardValues(j);
				
				j.put("action", "placeFavorite");
				j.put("id", placeId);
				// Asks for the opposite of the current state; for example, a place that is a
				// favorite now sends false.
				j.put("favorite", !favorite);

			} catch (Exception e) {
				Log.e("JSON", "Login request", e);
				j = null;
			}
			break;
		case RATE_PROCESS:
			try {
				j = new JSONObject();
				j = JSONTask.putStandardValues(j);

				j.put("action", "placeRate");
				j.put("id", placeId);
				// Sends the value from setRating, 1 to 5 when set by a star tap.
				j.put("rating", currentRating);

			} catch (Exception e) {
				Log.e("JSON", "Login request", e);
				j = null;
			}
			break;
		}
		return j;
	}

	@Override
	public void parseResult(JSONObject result, int process, Object parsedData) {
		if (result == null) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.connection_error), 1).show();
		} else {
			Log.i("JSON", result.toString());
			switch (process) {
			case FAV_PROCESS:
				try {
					Log.i("DEBUG_RESULT_PLACE", result.toString());
					
						// The optX getters fall back to defaults for missing keys. getLong and
						// getJSONArray throw instead, so a reply without timestamps or ratings
						// ends in the error toast and the row is not updated.
						int id = 			result.optInt("id");
						int cat_id = 		result.optInt("categoryid");
						String image_url = result.optString("image_url");
						String latitude = 	result.optString("latitude");
						String link = 		result.optString("link");
						String longitude = 	result.optString("longitude");
						String street = 	result.optString("street");
						String city = 		result.optString("city");
						int postcode = 		result.optInt("postcode");
						String tel = 		result.optString("tel");
						String text = 		result.optString("text");
						long timestamp_created = result.getLong("timestamp_created");
						long timestamp_modified = result.getLong("timestamp_modified");
						String title = 		result.optString("title");
						boolean favorite = 	result.optBoolean("favorite");

						ContentValues placesValues = new ContentValues();

						placesValues.put("place_cat_id", cat_id);
						placesValues.put("place_image_url", image_url );
						// The coordinates are read and stored as strings, not doubles.
						placesValues.put("place_latitude", latitude);
						placesValues.put("place_link_url", link );
						placesValues.put("place_longitude", longitude );
						placesValues.put("place_place_id", id);
						placesValues.put("place_street", street );
						placesValues.put("place_city", city );
						placesValues.put("place_postcode", postcode );
						placesValues.put("place_tel", tel );
						placesValues.put("place_text", text);
						placesValues.put("place_time_created", timestamp_created );
						placesValues.put("place_time_modified", timestamp_modified );
						placesValues.put("place_title", title);
						placesValues.put("place_favorite", favorite );
						
						// The array must hold at least five numbers, otherwise getInt(4) throws
						// before the update runs.
						JSONArray ratings = result.getJSONArray("ratings");
						placesValues.put("place_ratings_one_star", ratings.getInt(0) );
						placesValues.put("place_ratings_two_star", ratings.getInt(1) );
						placesValues.put("place_ratings_three_star", ratings.getInt(2) );
						placesValues.put("place_ratings_four_star", ratings.getInt(3) );
						placesValues.put("place_ratings_five_star", ratings.getInt(4) );
						
						int num = getContentResolver().update(new Places().getContentUri(), placesValues, "place_place_id = ?", 
								new String[] {id+""});
						
						// When no local row matches the returned id, the exception sends control
						// to the catch so the user sees the favorite error.
						if(num==0) {
							throw new Exception("Kunne ikke opdatere stedet");
						}
						
						ImageView favImg = (ImageView) findViewById(R.id.place_favorite_heart);
						// The local variable hides the field, so this. is needed to store the
						// server's flag for the next toggle.
						this.favorite = favorite;

						if (favorite) {
							Toast.makeText(
									PlaceInfoActivity.this,
									result.getString("title") + " "
											+ getString(R.string.is_favorit), 1).show();

							favImg.setImageResource(R.drawable.heart_red_medium);
						} else {
							Toast.makeText(
									PlaceInfoActivity.this,
									result.getString("title") + " "
											+ getString(R.string.no_longer_favorit), 1).show();

							favImg.setImageResource(R.drawable.heart_dark);
						}

					

				} catch (Exception e) {
					Log.e("JSON", "Favoriting", e);
					Toast.makeText(PlaceInfoActivity.this,
							getString(R.string.favorit_error), Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case RATE_PROCESS:
				try {
					// Uses the same parsing and update as the favorite branch, so the local row
					// also gets the new vote counts from the reply.
					int id = 			result.optInt("id");
					int cat_id = 		result.optInt("categoryid");
					String image_url = result.optString("image_url");
					String latitude = 	result.optString("latitude");
					String link = 		result.optString("link");
					String longitude = 	result.optString("longitude");
					String street = 	result.optString("street");
					String city = 		result.optString("city");
					int postcode = 		result.optInt("postcode");
					String tel = 		result.optString("tel");
					String text = 		result.optString("text");
					long timestamp_created = result.getLong("timestamp_created");
					long timestamp_modified = result.getLong("timestamp_modified");
					String title = 		result.optString("title");
					boolean favorite = 	result.optBoolean("favorite");

					ContentValues placesValues = new ContentValues();

					placesValues.put("place_cat_id", cat_id);
					placesValues.put("place_image_url", image_url );
					placesValues.put("place_latitude", latitude);
					placesValues.put("place_link_url", link );
					placesValues.put("place_longitude", longitude );
					placesValues.put("place_place_id", id);
					placesValues.put("place_street", street );
					placesValues.put("place_city", city );
					placesValues.put("place_postcode", postcode );
					placesValues.put("place_tel", tel );
					placesValues.put("place_text", text);
					placesValues.put("place_time_created", timestamp_created );
					placesValues.put("place_time_modified", timestamp_modified );
					placesValues.put("place_title", title);
					placesValues.put("place_favorite", favorite );

					JSONArray ratings = result.getJSONArray("ratings");
					placesValues.put("place_ratings_one_star", ratings.getInt(0) );
					placesValues.put("place_ratings_two_star", ratings.getInt(1) );
					placesValues.put("place_ratings_three_star", ratings.getInt(2) );
					placesValues.put("place_ratings_four_star", ratings.getInt(3) );
					placesValues.put("place_ratings_five_star", ratings.getInt(4) );

					int num = getContentResolver().update(new Places().getContentUri(), placesValues, "place_place_id = ?", 
							new String[] {id+""});

					if(num==0) {
						throw new Exception("Kunne ikke opdatere stedet");
					}					

					// The toast reports currentRating, the value sent, not a value from the reply.
					Toast.makeText(
							PlaceInfoActivity.this,
							result.getString("title") + " "
									+ getString(R.string.has_got) + " " + currentRating + " " + getString(R.string.star_rating), Toast.LENGTH_SHORT).show();

				} catch (Exception e) {
					Log.e("JSON", "Favoriting", e);
					Toast.makeText(PlaceInfoActivity.this,
							getString(R.string.could_not_rate), Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}
		}
	}

	@Override
	public Context getContext() {
		return PlaceInfoActivity.this;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts a Flurry analytics session while the activity is visible; onStop ends it.
		FlurryAgent.onStartSession(this, CultureApplication.FLURRY_KEY);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public Object parseResultInBackground(JSONObject result, int process) {
		return null;
	}
}
