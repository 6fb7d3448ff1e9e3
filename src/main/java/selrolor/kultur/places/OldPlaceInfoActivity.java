/*
 * Shows one locally stored place, looked up by the "place_id" intent extra, and lets the user mark
 * it as a favourite or rate it through server requests. onCreate copies the place's row from the
 * Places content provider into fields, fills in the views and wires the buttons. The favourite and
 * star buttons start a JSONTask with FAV_PROCESS or RATE_PROCESS. getRequestObject builds the
 * request from the shared fields placeId, favorite and currentRating. parseResult writes the
 * returned place data back into the same provider row and updates the heart icon and the favorite
 * field.
 */
package selrolor.kultur.places;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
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
import selrolor.kultur.datatables.Places;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.main.LoginActivity;
import selrolor.kultur.visitgentofte.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class OldPlaceInfoActivity extends Activity implements JSONCallBackListener {
	
	/**
	 * Stays -1 when the intent has no "place_id" extra; onCreate treats -1 as "no place" and
	 * finishes.
	 */
	long placeId = -1;
	String title = null;
	String body = null;
	String imgUrl = null;
	String city = null;
	String link = null;
	String street = null;
	String phone = null;
	/**
	 * postCode, lat and lon keep -1 only until a matching row is read; after that they hold the
	 * stored values.
	 */
	int postCode = -1;
	double lat = -1;
	double lon = -1;
	/**
	 * Starts from the stored row and is later replaced by the server's answer, so the next
	 * favourite request always asks for the opposite of the state shown.
	 */
	boolean favorite = false;
	/**
	 * Result code returned to the caller when "show on map" is chosen and the activity was not
	 * opened with the "external" extra.
	 */
	public static final int SHOW_PLACE_RESULT = 9911;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	
	/**
	 * Request code for the login screen started from the favourite dialog.
	 */
	static final int LOGIN_INTENT = 1;
	
	String username = "";
	String password = "";
	
	/**
	 * Vote counts for one to five stars, in that order. It stays null when no row matches placeId,
	 * and onCreate uses that to finish.
	 */
	int[] ratings;

	/**
	 * Process ids passed to JSONTask; getRequestObject and parseResult switch on them to tell a
	 * favourite call from a rating call.
	 */
	static final int FAV_PROCESS = 1;
	static final int RATE_PROCESS = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.place_item_info);
		// Configures the shared loader before any displayImage call below uses imageLoader and
		// options.
		setupImageLoader();
		
		// add back action to on-screen back button
		final ImageView backButton = (ImageView) findViewById(R.id.places_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OldPlaceInfoActivity.this.finish();
			}
		});
		
		// Retrieve item id from the intent
		Intent data = getIntent();
		// -1 is both the default and the "missing" value checked just below.
		placeId = data.getLongExtra("place_id", -1);
		
		// finish this activity if no id was supplied
		if(placeId == -1) {
			// finish() does not leave onCreate, so the whole set-up sits in the else branch.
			finish();
		} else {
			
			// retrieve information about the place
			Cursor placeCursor = getContentResolver().query(new Places().getContentUri(), 
					new String[]{
						"place_place_id",
						"place_title",
						"place_text",
						"place_image_url",
						"place_latitude",
						"place_longitude",
						"place_city",
						"place_link_url",
						"place_postcode",
						"place_favorite",
						"place_street",
						"place_tel",
						"place_ratings_one_star",
						"place_ratings_two_star",
						"place_ratings_three_star",
						"place_ratings_four_star",
						"place_ratings_five_star",
					}, 
					
					"place_place_id = ? ", new String[]{placeId+""}, null);
			
			//set fields to the retrieved data
			if(placeCursor.moveToFirst()) {
				ratings = new int[5];
				
				// Indexes 12–16 are the five rating columns, one to five stars, e.g. getInt(14) is
				// the three-star count.
				ratings[0] = placeCursor.getInt(12);
				ratings[1] = placeCursor.getInt(13);
				ratings[2] = placeCursor.getInt(14);
				ratings[3] = placeCursor.getInt(15);
				ratings[4] = placeCursor.getInt(16);
				
				title = placeCursor.getString(1);
				imgUrl = placeCursor.getString(3);
				body = placeCursor.getString(2);
				lat = placeCursor.getDouble(4);
				lon = placeCursor.getDouble(5);
				city = placeCursor.getString(6);
				street = placeCursor.getString(10);
				phone = placeCursor.getString(11);
				link = placeCursor.getString(7);
				postCode = placeCursor.getInt(8);
				// The favourite flag is stored as an integer, so any non-zero value counts as
				// true.
				favorite = placeCursor.getInt(9) != 0;
			}
			
			// The cursor is closed before any early return, so it is released on both the found
			// and not-found paths.
			placeCursor.close();
			
			// finish this activity if the place is not stored locally
			if(ratings == null) {
				finish();
				return;
			}
			
			// Needs ratings to be non-null, which the check above guarantees.
			setupRating();
			
			// fetch the different elements from the current view
			final TextView headLine = (TextView) findViewById(R.id.place_desc_text_headline);
			final TextView topTitle = (TextView) findViewById(R.id.place_header_text);
			TextView bodyView = (TextView) findViewById(R.id.place_desc_text_body);
			
			final ImageView placeImg = (ImageView) findViewById(R.id.place_head_image);
			
			// A null or empty URL hides the header image instead of asking the loader for it.
			if(imgUrl == null || imgUrl.equals("")) {
				placeImg.setVisibility(View.GONE);
			} else {
				
				imageLoader.displayImage(imgUrl, placeImg, options);
			}
			
			final ImageView heartView = (ImageView) findViewById(R.id.place_favorite_heart);
			if(favorite)
				heartView.setImageResource(R.drawable.heart_red_medium);
			else
				heartView.setImageResource(R.drawable.heart_dark);
			
			// set the title and body of the current place
			topTitle.setText(title);
			headLine.setText(title);
			// The body is stored as HTML markup, so it is rendered through Html.fromHtml, not set
			// as plain text.
			bodyView.setText(Html.fromHtml(body));
			
			
			View favButton = findViewById(R.id.favorite_place_container);
			
			favButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Login is judged from the credentials held in CultureApplication. If either
					// one is empty, a dialog offers the login screen instead of sending a request.
					if(CultureApplication.username.equals("") || CultureApplication.password.equals("")) {
						Dialog d = new AlertDialog.Builder(OldPlaceInfoActivity.this)
						 .setTitle(R.string.must_be_logged_in_headline1)
						 .setMessage(R.string.must_be_logged_in_message1)
						 .setPositiveButton(R.string.login_create, new DialogInterface.OnClickListener() {
					 			@Override
					 			public void onClick(DialogInterface dialog, int whichButton) {
					 				Intent loginIntent = new Intent(OldPlaceInfoActivity.this, LoginActivity.class);
					 				startActivityForResult(loginIntent, LOGIN_INTENT);
					 			}
						 })
					     .setNegativeButton(R.string.annuller, new DialogInterface.OnClickListener() {
				 			@Override
				 			public void onClick(DialogInterface dialog, int whichButton) {
				 				dialog.dismiss();
				 			}
					     })
					     .create();
						d.show();
					} else {
						JSONTask favTask;
						// The current favorite state picks which of the two string resources
						// labels the task. The request itself sends !favorite in getRequestObject.
						if(favorite) {
							favTask = new JSONTask(OldPlaceInfoActivity.this, getString(R.string.rm_fav_for, title, CultureApplication.username), FAV_PROCESS);
						} else {
							favTask = new JSONTask(OldPlaceInfoActivity.this, getString(R.string.set_fav_for, title, CultureApplication.username), FAV_PROCESS);
						}
						favTask.execute();
					}
				}
			});
			
			TextView infoHeadline = (TextView) findViewById(R.id.place_info_place_title);
			infoHeadline.setText(title);
			
			TextView infostreet = (TextView) findViewById(R.id.place_info_place_street);
			infostreet.setText(street);
			
			TextView cityInfo = (TextView) findViewById(R.id.place_info_place_city);
			// Post code and city are joined with one space, e.g. 1234 and "Town" give "1234 Town".
			cityInfo.setText(postCode+" "+city);
			
			TextView phoneInfo = (TextView) findViewById(R.id.place_info_place_phone);
			// An empty or missing phone number hides the phone line completely.
			if(phone == null || phone.length() == 0) {
				phoneInfo.setVisibility(View.GONE);
			} else {
				phoneInfo.setText("Tlf. "+phone);
			}
			
			TextView linkInfo = (TextView) findViewById(R.id.place_info_place_link);
			if(link == null || link.length() == 0)
				linkInfo.setVisibility(View.GONE);
			else {
				linkInfo.setText(link);
				// Linkify makes the link text clickable, for web addresses as well as any phone or
				// e-mail patterns it contains.
				Linkify.addLinks(linkInfo, Linkify.ALL);
			}
			
			
			final View placesDescButton = findViewById(R.id.places_info_desc);
			final View placesInfoButton = findViewById(R.id.places_info_info);
			
			// The description tab starts selected. Each tab's click handler shows its own
			// container, hides the other one and swaps the two backgrounds.
			placesDescButton.setBackgroundResource(R.drawable.grey_selection);
			placesDescButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					placesDescButton.setBackgroundResource(R.drawable.grey_selection);
					findViewById(R.id.place_desc_container).setVisibility(View.VISIBLE);
					findViewById(R.id.place_info_container).setVisibility(View.GONE);
					
					placesInfoButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				}
			});
			
			placesInfoButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					placesInfoButton.setBackgroundResource(R.drawable.grey_selection);
					findViewById(R.id.place_info_container).setVisibility(View.VISIBLE);
					findViewById(R.id.place_desc_container).setVisibility(View.GONE);
					
					placesDescButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				}
			});
			
			// grey out the call text if there is no phone number, otherwise enable the call button
			View callButton = findViewById(R.id.place_info_call_button);
			// Without a number the call button gets no click listener, so tapping it does nothing
			// and only its text is greyed.
			if(phone == null || phone.equals("")) {
				TextView callText = (TextView) findViewById(R.id.place_info_call_text);
				callText.setTextColor(Color.parseColor("#ACACAC"));
			} else {
				
				callButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent callIntent = new Intent(Intent.ACTION_VIEW);
						// ACTION_VIEW with a tel: URI opens the dialer with the number filled in,
						// rather than placing the call.
						callIntent.setData(Uri.parse("tel:"+phone));
						startActivity(callIntent);
					}
				});
			}
			
			View streetviewButton = findViewById(R.id.place_info_streetview_button);
			
			streetviewButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Street view is opened from the stored latitude and longitude taken from the
					// row.
					Intent streetView = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("google.streetview:cbll="+lat+","+lon+"&cbp=1,99.56,,1,-5.27&mz=21"));
					startActivity(streetView);
					
				}
			});
			
			View destinationButton = findViewById(R.id.place_info_directions_button);
			
			destinationButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Directions use the place's coordinates as the destination address, e.g. lat
					// 55.7 and lon 12.5 give "daddr=55.7,12.5".
					String url = "http://maps.google.com/maps?daddr="+lat+","+lon;
					Intent intent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(url));
					startActivity(intent);
				}
			});
			
			View showmapButton = findViewById(R.id.place_info_showmap_button);
			showmapButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// With "external" set, a PlacesActivity is started and centred on this place.
					// Otherwise the place id goes back to the caller with SHOW_PLACE_RESULT and
					// this screen closes.
					if(getIntent().getBooleanExtra("external", false))	
					{
						Intent mapIntent = new Intent(OldPlaceInfoActivity.this, PlacesActivity.class);
						mapIntent.putExtra("startingPoint", placeId);
						startActivity(mapIntent);
					} else {
						Intent data = new Intent();
						data.putExtra("place_id", placeId);
						setResult(SHOW_PLACE_RESULT, data);
						finish();
					}
				}
			});
		}
		
	}
	
	@Override
	public Object parseResultInBackground(JSONObject result, int processId) {
		return null;
	}
	
	/**
	 * Sets up the library's shared ImageLoader with an app-specific cache directory: ten loader
	 * threads, weak in-memory caching and a disk cache of at most 40 files named by hash code. The
	 * display options cache each image both in memory and on disc.
	 */
	private void setupImageLoader() {
		imageLoader = ImageLoader.getInstance();
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplication(),
				CultureApplication.APP_CACHE);

		options = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplication())
		.threadPoolSize(10)
		.discCacheFileCount(40)
		.memoryCache(new WeakMemoryCache())
		.discCache(new FileCountLimitedDiscCache(cacheDir, 40))
		.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
		.build();

		imageLoader.init(config);

	}
	
	/**
	 * Draws the average from the stored vote counts as five stars, using half-star steps, and
	 * makes each star send a rating.
	 */
	private void setupRating() {
		// The score from calcScore is compared against fixed thresholds below.
		double ratingValPre = NearbyPlaceItem.calcScore(ratings);
		
		ImageView star1 = (ImageView) findViewById(R.id.place_star1);
		ImageView star2 = (ImageView) findViewById(R.id.place_star2);
		ImageView star3 = (ImageView) findViewById(R.id.place_star3);
		ImageView star4 = (ImageView) findViewById(R.id.place_star4);
		ImageView star5 = (ImageView) findViewById(R.id.place_star5);
		
		// The first star is always shown whole, whatever the score.
		star1.setImageResource(R.drawable.star_whole);
		
		// Each later star is set to half once the score passes its whole number and to whole once
		// it passes the next .5. A later check overrides an earlier one for the same star. For a
		// score of 3.2: star2 is whole (>1.5), star3 is whole (>2.5), star4 is half (>3), and
		// star5 keeps its layout image. Stars are not redrawn after a rating is sent.
		if(ratingValPre > 1)
			star2.setImageResource(R.drawable.star_half);
		
		if(ratingValPre > 1.5)
			star2.setImageResource(R.drawable.star_whole);
		
		if(ratingValPre > 2)
			star3.setImageResource(R.drawable.star_half);
		
		if(ratingValPre > 2.5)
			star3.setImageResource(R.drawable.star_whole);
		
		if(ratingValPre > 3)
			star4.setImageResource(R.drawable.star_half);
		
		if(ratingValPre > 3.5)
			star4.setImageResource(R.drawable.star_whole);
		
		if(ratingValPre > 4)
			star5.setImageResource(R.drawable.star_half);
		
		if(ratingValPre > 4.5)
			star5.setImageResource(R.drawable.star_whole);
		
		// Each star's listener passes its own position as the rating value, so star1 gives 1 and
		// star5 gives 5.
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
	 * The rating chosen last, read by getRequestObject for RATE_PROCESS and by the success toast.
	 * It is -1 until a star is tapped.
	 */
	int currentRating = -1;
	
	public void setRating(int numStars) {
		// Stored before the dialog opens, so a later confirmation sends this value even though the
		// request is built elsewhere.
		currentRating = numStars;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        // Only "yes" starts the network request. "No" just closes the dialog, and
		        // currentRating keeps the tapped value.
		        case DialogInterface.BUTTON_POSITIVE:
		        	dialog.dismiss();
		        	JSONTask ratingTask;
		            ratingTask = new JSONTask(OldPlaceInfoActivity.this, getString(R.string.sender_bed_mmelse), RATE_PROCESS);
		            ratingTask.execute();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		        	dialog.dismiss();
		            break;
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		//TODO: Localize this
		builder.setMessage("Bedï¿½m dette sted til "+numStars+" stjerner")
		    .setPositiveButton("Ja", dialogClickListener)
		    .setNegativeButton("Nej", dialogClickListener);
		// For exactly one star, the message set above is replaced by a second text with a
		// different ending.
		if(numStars==1)
			builder.setMessage("Bedï¿½m dette sted til "+numStars+" stjerne");
		builder.show();
	}

	@Override
	public JSONObject getRequestObject(int processId) {
		JSONObject result = null;
		switch (processId) {
		case FAV_PROCESS:
			try {
				JSONObject jsonRequest = new JSONObject();			

				jsonRequest.put("password", CultureApplication.password);
				jsonRequest.put("username", CultureApplication.username);
				jsonRequest.put("deviceId", CultureApplication.deviceId);
				jsonRequest.put("action", "placeFavorite");
				jsonRequest.put("id", placeId);
				// Sends the opposite of the current state, so the request toggles the favourite.
				jsonRequest.put("favorite", !favorite);
				result = jsonRequest;
			} catch (Exception e) {
				Log.e("JSON", "Login request", e);
			}
			break;
		case RATE_PROCESS:
			try {
				JSONObject jsonRequest = new JSONObject();			

				jsonRequest.put("password", CultureApplication.password);
				jsonRequest.put("username", CultureApplication.username);
				jsonRequest.put("deviceId", CultureApplication.deviceId);
				jsonRequest.put("action", "placeRate");
				jsonRequest.put("id", placeId);
				// currentRating holds the star count from the last confirmed dialog.
				jsonRequest.put("rating", currentRating);
				result = jsonRequest;
			} catch (Exception e) {
				Log.e("JSON", "Login request", e);
			}
			break;
		default:
			break;
		}
		return result;
	}

	@Override
	public void parseResult(JSONObject result, int processId, Object obj) {
		if(result == null) {
			Toast.makeText(getApplicationContext(), R.string.der_kunne_ikke_oprettes_forbindelse, Toast.LENGTH_LONG).show();
		} else {
			Log.i("JSON", result.toString());
			switch (processId) {
			case FAV_PROCESS:
				JSONObject obj2 = result;
				try {
					// retrieve place data
					int id = obj2.optInt("id");
					// optInt and optString fall back to 0 or an empty string for missing keys. The
					// timestamps use getLong and the ratings use getJSONArray, so a missing one of
					// those throws and ends in the catch block.
					int categoryId = obj2.optInt("categoryid");
					String image_url = obj2.optString("image_url");
					String latitude = obj2.optString("latitude");
					String link = obj2.optString("link");
					String longitude = obj2.optString("longitude");
					String street = obj2.optString("street");
					String city = obj2.optString("city");
					int postcode = obj2.optInt("postcode");
					String tel = obj2.optString("tel");
					String text = obj2.optString("text");
					long timestampCreated = obj2.getLong("timestamp_created");
					long timestampModified = obj2.getLong("timestamp_modified");
					String title = obj2.optString("title");
					boolean favorite = obj2.optBoolean("favorite");
					
					// put place data in ContentValues to update the db
					ContentValues cValues = new ContentValues();
					
					cValues.put("place_cat_id", categoryId);
					cValues.put("place_image_url", image_url);
					cValues.put("place_latitude", latitude);
					cValues.put("place_link_url", link);
					cValues.put("place_longitude", longitude);
					cValues.put("place_place_id", id);
					cValues.put("place_street", street);
					cValues.put("place_city", city);
					cValues.put("place_postcode", postcode);
					cValues.put("place_tel", tel);
					cValues.put("place_text", text);
					cValues.put("place_time_created", timestampCreated);
					cValues.put("place_time_modified", timestampModified);
					cValues.put("place_title", title);
					cValues.put("place_favorite", favorite);
					
					JSONArray ratings = obj2.getJSONArray("ratings");
					// The ratings array must have at least five entries, one to five stars in
					// order. A shorter array throws on getInt and the update is skipped.
					cValues.put("place_ratings_one_star", ratings.getInt(0));
					cValues.put("place_ratings_two_star", ratings.getInt(1));
					cValues.put("place_ratings_three_star", ratings.getInt(2));
					cValues.put("place_ratings_four_star", ratings.getInt(3));
					cValues.put("place_ratings_five_star", ratings.getInt(4));
					
					// update the row with new data
					int rowsUpdated = getContentResolver().update(new Places().getContentUri(), cValues, "place_place_id = ?", new String[]{id+""});
					// A response for a place with no local row updates nothing. That is turned
					// into an exception so the failure toast appears.
					if(rowsUpdated == 0)
						throw new Exception("Kunne ikke opdatere stedet");
					
					final ImageView heartView = (ImageView) findViewById(R.id.place_favorite_heart);
					
					// The field is only changed after the database update succeeds, so on failure
					// the screen and the next toggle keep the old state.
					this.favorite = favorite;
					
					if(favorite) {
						// The toast uses the title from the response, not the stored title field.
						Toast.makeText(this, result.getString("title") + " er nu tilfï¿½jet som favorit.\n\nStedets arrangementer kommer nu med i dine invitation under MIN PROFIL.", Toast.LENGTH_LONG).show();
						heartView.setImageResource(R.drawable.heart_red_medium);
					} else {
						Toast.makeText(this, result.getString("title") + " er ikke lï¿½ngere favorit.\n\nStedets arrangementer kommer kun i invitationer under MIN PROFIL, hvis de har rigtig underkategori.", Toast.LENGTH_LONG).show();
						heartView.setImageResource(R.drawable.heart_dark);
					}
				} 
				catch (Exception e) {
					// some of the needed fields were missing or the update failed
					Log.e("JSON", "Favoriting", e);
					Toast.makeText(this, "Kunne ikke ï¿½ndre favorit-status", Toast.LENGTH_SHORT).show();
				}
				break;
			// Writes the same full record as the favourite branch, so the returned vote counts
			// replace the stored ones. The stars on screen stay as drawn in onCreate.
			case RATE_PROCESS:
				
				JSONObject obj3 = result;
				try {
					// retrieve place data
					int id = obj3.optInt("id");
					int categoryId = obj3.optInt("categoryid");
					String image_url = obj3.optString("image_url");
					String latitude = obj3.optString("latitude");
					String link = obj3.optString("link");
					String longitude = obj3.optString("longitude");
					String street = obj3.optString("street");
					String city = obj3.optString("city");
					int postcode = obj3.optInt("postcode");
					String tel = obj3.optString("tel");
					String text = obj3.optString("text");
					long timestampCreated = obj3.getLong("timestamp_created");
					long timestampModified = obj3.getLong("timestamp_modified");
					String title = obj3.optString("title");
					boolean favorite = obj3.optBoolean("favorite");
					
					// put place data in ContentValues to update the db
					ContentValues cValues = new ContentValues();
					
					cValues.put("place_cat_id", categoryId);
					cValues.put("place_image_url", image_url);
					cValues.put("place_latitude", latitude);
					cValues.put("place_link_url", link);
					cValues.put("place_longitude", longitude);
					cValues.put("place_place_id", id);
					cValues.put("place_street", street);
					cValues.put("place_city", city);
					cValues.put("place_postcode", postcode);
					cValues.put("place_tel", tel);
					cValues.put("place_text", text);
					cValues.put("place_time_created", timestampCreated);
					cValues.put("place_time_modified", timestampModified);
					cValues.put("place_title", title);
					cValues.put("place_favorite", favorite);
					
					JSONArray ratings = obj3.getJSONArray("ratings");
					cValues.put("place_ratings_one_star", ratings.getInt(0));
					cValues.put("place_ratings_two_star", ratings.getInt(1));
					cValues.put("place_ratings_three_star", ratings.getInt(2));
					cValues.put("place_ratings_four_star", ratings.getInt(3));
					cValues.put("place_ratings_five_star", ratings.getInt(4));
					
					// update the row with new data
					int rowsUpdated = getContentResolver().update(new Places().getContentUri(), cValues, "place_place_id = ?", new String[]{id+""});
					if(rowsUpdated == 0)
						throw new Exception("Kunne ikke opdatere stedet");
					
					// The confirmation shows the response title and currentRating, e.g. "Title
					// <has_got> 4 <star_rating>" after rating 4.
					Toast.makeText(this, result.getString("title")+" "+getString(R.string.has_got)+" "+currentRating+" "+getString(R.string.star_rating), Toast.LENGTH_SHORT).show();
					
				} 
				catch (Exception e) {
					// some of the needed fields were missing or the update failed
					Log.e("JSON", "Favoriting", e);
					Toast.makeText(this, getString(R.string.could_not_rate), Toast.LENGTH_SHORT).show();
				}
				
				break;
			}
		}
	}

	@Override
	public Context getContext() {
		return this;
	}
	
	// ================================================================
	//                     Administrative overrides
	// ================================================================ 
	
	@Override
	public void onStart() {
		super.onStart();
		// The FlurryAgent session starts in onStart and ends in onStop, so each visible period of
		// the activity counts as one session.
		FlurryAgent.onStartSession(this, CultureApplication.FLURRY_KEY);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
