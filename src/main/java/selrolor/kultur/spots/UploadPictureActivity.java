/*
 * Shows a photo handed over in CapturePicActivity.picData, lets the user rotate it, title it and
 * optionally pick a category, then creates a spot and uploads the picture. onCreate decodes the
 * bytes into a downsampled, rotated mBitmap and starts listening for a location fix. The upload
 * button starts a JSONTask with REQUEST_UPDATE, for which getRequestObject builds a request from
 * the location, a reverse-geocoded address, the title and the category. parseResult reads the
 * returned upload URL, and UploadPictureTask sends mBitmap as JPEG and then refreshes content and
 * finishes. mBitmap, categoryId, activeTitle and addressTitle are shared between the UI listeners
 * and these callbacks.
 */
package selrolor.kultur.spots;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import selrolor.kultur.datamanagers.ContentManager;
import selrolor.kultur.datamanagers.JSONCallBackListener;
import selrolor.kultur.datamanagers.JSONTask;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.visitgentofte.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadPictureActivity extends Activity implements JSONCallBackListener {
	SpotLocationListener	locationListener;
	LocationManager			mLocationManager;
	List<String>			providers;
	Bitmap					mBitmap;
	Context					mContext;
	JSONTask				requestUpload;
	/**
	 * -1 means no choice made yet, -2 means the "no category" entry was picked, and only values of
	 * 0 or more are sent to the server.
	 */
	long					categoryId			= -1;
	String					activeTitle			= "";
	boolean reportRoadHole = false;

	static final int		REQUEST_UPDATE		= 1;
	Location				requestedLocation;
	CharSequence[]			catItems			= null;
	String addressTitle="";

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.upload_pic);
		try {
			mContext = this;
			manageLocation();

			// Copies the static buffer and then clears the static reference, so this activity
			// holds the only copy of the photo bytes.
			byte[] picData = new byte[CapturePicActivity.picData.length];
			System.arraycopy(CapturePicActivity.picData, 0, picData, 0, CapturePicActivity.picData.length);
			CapturePicActivity.picData = null;
			final ImageView picView = (ImageView) findViewById(R.id.spot_picture_preview);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode only fills outWidth and outHeight, which calculateInSampleSize uses
			// before the real decode.
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeByteArray(picData, 0, picData.length, options);

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int screenWidth = 600;
			int screenheight = 600;
			try {
				Point size = new Point();
				display.getSize(size);
				screenWidth = size.x;
				screenheight = size.y;
			} catch (NoSuchMethodError e) {
				// getSize is unavailable on older platforms
				screenWidth = display.getWidth(); // deprecated
				screenheight = display.getHeight(); // deprecated
			}
			// The decode target is capped at 600 by 600 pixels whatever the screen size, to limit
			// bitmap memory.
			if (screenWidth > 600)
				screenWidth = 600;
			if (screenheight > 600)
				screenheight = 600;
			options.inSampleSize = calculateInSampleSize(options, screenWidth, screenheight);
			options.inJustDecodeBounds = false;

			mBitmap = BitmapFactory.decodeByteArray(picData, 0, picData.length, options);

			// Rotate bitmap by 90 degrees, whether or not it came from the gallery.
			if (!getIntent().getBooleanExtra("fromGallery", false)) {
				Matrix matrix = new Matrix();
				matrix.postRotate(90);

				mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
			} else {
				Matrix matrix = new Matrix();
				matrix.postRotate(90);

				mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
			}
			picView.setImageBitmap(mBitmap);
			TextView rotateButton = (TextView) findViewById(R.id.spot_rotate_button);
			// Each tap rotates the current bitmap a further 90 degrees, replacing mBitmap, so the
			// upload sends whatever orientation is shown.
			rotateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, false);
					picView.setImageBitmap(mBitmap);
				}
			});

			View back = findViewById(R.id.spot_back_button);
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setResult(RESULT_OK);
					finish();
				}
			});

			// Finishes without calling setResult, so the caller gets Android's default
			// RESULT_CANCELED, unlike the back button.
			View retake = findViewById(R.id.spot_retake);
			retake.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

			View upload = findViewById(R.id.spot_upload);
			upload.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activeTitle = ((EditText)findViewById(R.id.spot_upload_title)).getText().toString();
					// A title is required unless reportRoadHole is set, and a category choice is
					// required only when more than two categories exist.
					if (activeTitle.equals("") && !reportRoadHole) {
						Toast.makeText(mContext, mContext.getString(R.string.name_spot), Toast.LENGTH_SHORT).show();
						return;
					}
					if (CultureApplication.SPOT_CATEGORIES.length > 2 && categoryId == -1) {
						Toast.makeText(mContext, mContext.getString(R.string.choose_category), Toast.LENGTH_SHORT).show();
						return;
					}
					requestUpload = new JSONTask(UploadPictureActivity.this, mContext.getString(R.string.creates_spot), REQUEST_UPDATE);
					requestUpload.execute();
				}
			});

			View category = findViewById(R.id.spot_bottom_category_assignment);
			if(CultureApplication.SPOT_CATEGORIES.length > 2) {
				category.setVisibility(View.VISIBLE);
				ArrayList<CharSequence> spotCats = new ArrayList<CharSequence>();
				// Entry 0 is always the "no category" item, followed by every category whose id is
				// not -1.
				spotCats.add(getString(R.string.ingen_kategori));
				for (int i = 0; i < CultureApplication.SPOT_CATEGORIES.length; i++) {
					if (CultureApplication.SPOT_CATEGORIES[i].id!=-1) {
						spotCats.add(getString(CultureApplication.SPOT_CATEGORIES[i].stringRes));
					}
				}
				catItems = new CharSequence[spotCats.size()];
				spotCats.toArray(catItems);

				TextView katText = (TextView) findViewById(R.id.spot_category_text);
				katText.setText(getString(R.string.select_category));
				categoryId = -1;

				category.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(getString(R.string.select_cat));

						builder.setItems(catItems, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								TextView katText = (TextView) findViewById(R.id.spot_category_text);
								katText.setText(new StringBuilder(getString(R.string.category_selector)).append(" ").append(catItems[which]).toString());
								// Choosing entry 0 sets -2, which passes the upload check but
								// keeps categoryid out of the request. Other positions are used as
								// indexes into SPOT_CATEGORIES.
								if (which == 0) {
									categoryId = -2;
								} else {
									categoryId = CultureApplication.SPOT_CATEGORIES[which].id;
								}
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			} else {
				category.setVisibility(View.GONE);
			}
		} catch (OutOfMemoryError e) {
			Log.e("Img", "error", e);
			if (mLocationManager != null)
				mLocationManager.removeUpdates(locationListener);
			CapturePicActivity.picData = null;
			System.gc();
			Toast.makeText(mContext, getString(R.string.couldnt_handle_spot), Toast.LENGTH_SHORT).show();
			finish();
		} catch (Exception e) {
			Log.e("Img", "eror", e);
			if (mLocationManager != null)
				mLocationManager.removeUpdates(locationListener);
			CapturePicActivity.picData = null;
			System.gc();
			Toast.makeText(mContext, getString(R.string.couldnt_handle_spot), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@SuppressLint("ParserError")
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}

	/**
	 * Registers one listener on every enabled provider with zero minimum time and distance;
	 * providers is kept for onResume.
	 */
	private void manageLocation() {
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new SpotLocationListener();

		providers = mLocationManager.getProviders(true);
		for (String provider : providers) {
			mLocationManager.requestLocationUpdates(provider, 0, 0, locationListener);
		}
	}

	/**
	 * Keeps the first fix it gets and then unregisters itself from all providers; getRequestObject
	 * polls hasLocation and reads location.
	 */
	public class SpotLocationListener implements LocationListener {
		boolean		hasLocation	= false;
		Location	location	= null;

		@Override
		public void onLocationChanged(Location location) {
			this.location = location;
			hasLocation = true;
			mLocationManager.removeUpdates(locationListener);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}

	@Override
	public JSONObject getRequestObject(int processId) {
		try {
			JSONObject request = new JSONObject();
			switch (processId) {
			case REQUEST_UPDATE:
				Location location;
				float[] latLon = getIntent().getFloatArrayExtra("latLon");
				// Without a latLon extra, this blocks the calling thread polling once a second;
				// because the check is <= 15000 it can sleep up to 16 times, about 16 seconds,
				// before giving up.
				if (latLon == null) {
					long timeWaited = 0;
					long maxWait = 15 * 1000;
					while (!locationListener.hasLocation && timeWaited <= maxWait) {
						Thread.sleep(1000);
						timeWaited += 1000;
					}
					location = locationListener.location;
				} else {
					location = new Location("");
					// Converting the float through its string form keeps the float's short decimal
					// form, so 55.7f becomes 55.7 rather than 55.70000076.
					location.setLatitude(Double.parseDouble(latLon[0] + ""));
					location.setLongitude(Double.parseDouble(latLon[1] + ""));
				}
				if (location == null) {
					Log.i("SPOT", "Location null");
					return null;
				}

				double lat = location.getLatitude();
				double lon = location.getLongitude(); 
				Log.i("SPOT", "lat : " + lat+ "lon : " + lon);
				// Reverse-geocodes the coordinates in Danish and keeps the first result's
				// formatted_address, which also appears in the upload toasts.
				String url = CultureApplication.GEOCODE_URL + "?latlng=" + lat + "," + lon + "&sensor=false&language=da";
				JSONObject addressObject = JSONTask.getJSONObject(url);
				JSONArray results = addressObject.getJSONArray("results");
				addressTitle = ((JSONObject) results.get(0)).getString("formatted_address");
				Log.i("SPOT", addressObject.toString());
				// The standard values are added first so that the fields put below are added on
				// top of them.
				request = JSONTask.putStandardValues(request);
				if (categoryId >= 0) {
					request.put("categoryid", categoryId);
				}
				request.put("longitude", lon);
				request.put("latitude", lat);
				request.put("address", addressTitle);
				request.put("title", activeTitle);
				request.put("action", "pictureInfo");
				break;
			default:
				break;
			}
			Log.i("SPOT", request.toString());
			return request;
		} catch (Exception e) {
			Log.i("SPOT", "request error", e);
		}
		return null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops updates while paused; onResume re-registers on the providers saved in
		// manageLocation, which must have run in onCreate first.
		mLocationManager.removeUpdates(locationListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (String provider : providers) {
			mLocationManager.requestLocationUpdates(provider, 0, 0, locationListener);
		}
	}

	@Override
	public void parseResult(JSONObject resultObject, int processId, Object parsedData) {
		if(resultObject == null) {
			Toast.makeText(mContext, getString(R.string.coudlnt_create_spot),Toast.LENGTH_LONG).show();
			return;
		} else{
			Log.i("SPOT", resultObject.toString());
			try {
				JSONObject alert = resultObject.optJSONObject("Alert");
				if (alert != null) {
					String msg = alert.getString("message");
					Log.i("WEBSERVICE", "ERROR" + msg);
					Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
					return;
				}
			} catch (Exception e) {
				Log.e("SPOT", "upload error123", e);
			}
			try {
				String t = "upload_url";
				// Strip escaping backslashes from the returned URL
				String uploadUrl = resultObject.getString(t).replaceAll("\\\\", "");
				UploadPictureTask uploadTask = new UploadPictureTask(uploadUrl);
				uploadTask.execute();
			} catch (Exception e) {
				Log.e("SPOT", "upload error", e);
				Toast.makeText(mContext, getString(R.string.coudlnt_create_spot), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public Object parseResultInBackground(JSONObject resultObject, int processId) {
		return null;
	}

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Shows a blocking progress dialog, compresses mBitmap to JPEG at quality 75 in the
	 * background, and posts the bytes to the URL given by the server.
	 */
	public class UploadPictureTask extends AsyncTask<Void, Void, String> {
		Dialog	dialog;
		String	url;

		public UploadPictureTask(String uploadURL) {
			url = uploadURL;
			Log.i("SPOT", "uploading to: " + url);
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(mContext, "", getString(R.string.uploading_spot), true);
		}

		@Override
		protected String doInBackground(Void... params) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);

			return JSONTask.uploadPicture(url, baos.toByteArray());
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// Only a trimmed response body of exactly "200" counts as success, which triggers a
			// content refresh; both outcomes return RESULT_OK and close the activity.
			if (result != null && result.trim().equals("200")) {
				// The duration value 1 equals Toast.LENGTH_LONG.
				Toast.makeText(mContext, new StringBuilder(getString(R.string.spot_uploaded)).append(": ").append(addressTitle).append("\n\n").append(getString(R.string.updating)).toString(), 1).show();
				ContentManager cm = new ContentManager(mContext, false);
				cm.retrieveCultureData();
				setResult(RESULT_OK);
				finish();
			} else{
				Toast.makeText(mContext, new StringBuilder(getString(R.string.coudltn_upload_nearby)).append(" ").append(addressTitle).append(".\n\n").append(getString(R.string.check_connection)).toString(), 1).show();
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// An analytics session runs from onStart to onStop, paired with onEndSession below.
		FlurryAgent.onStartSession(this, CultureApplication.FLURRY_KEY);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
