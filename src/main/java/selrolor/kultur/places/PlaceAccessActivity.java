/*
 * Shows a place's access details: it reads a header title, a section title, body text and an
 * optional image URL from the launching intent, and fills the views with them, while a back button
 * closes the screen. Only when the image URL is non-empty does it make the image container
 * visible, configure the shared Universal Image Loader singleton through setupPictureGetter, and
 * load the picture, with a spinner shown while loading. setupPictureGetter has to run before
 * displayImage, because it is what assigns imageLoader and options.
 */
package selrolor.kultur.places;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.impl.FileCountLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

import selrolor.kultur.main.CultureActivity;
import selrolor.kultur.visitgentofte.R;

public class PlaceAccessActivity extends CultureActivity {
	/**
	 * Holds the activity itself, used as the Context when building the loader configuration and
	 * cache directory.
	 */
	Context mContext;
	/**
	 * Stays null unless an image URL is present, because it is only assigned in
	 * setupPictureGetter.
	 */
	ImageLoader imageLoader;
	DisplayImageOptions options;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.activity_place_access);
        mContext = this;
        
        Intent intent = getIntent();
        String PlaceTitle = intent.getStringExtra("placetitle");
        String ImageUrl = intent.getStringExtra("imageurl");
        String Title = intent.getStringExtra("title");
        String Text = intent.getStringExtra("text");
        findViewById(R.id.places_back_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		TextView headerTitle = (TextView) findViewById(R.id.place_header_text);
		headerTitle.setText(PlaceTitle);        
		
		TextView title = (TextView) findViewById(R.id.access_title);
		TextView text = (TextView) findViewById(R.id.access_text);
		
		ImageView image = (ImageView) findViewById(R.id.access_image);
		View imageContainer = findViewById(R.id.image_container);
		final ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
		
		title.setText(Title);
		text.setText(Text);
		
		// These logs only report the URL; TextUtils.isEmpty below treats both null and "" as
		// empty, while the equals check matches only "".
		Log.i("DEBUG", "imageUrl: " + ImageUrl);
		if ("".equals(ImageUrl)) {
			Log.i("DEBUG", "imageUrl is empty");
		}
		
        if(TextUtils.isEmpty(ImageUrl)) {
            Log.i("DEBUG", "imageUrl is null or empty");
        }
        
        // Without a URL the container keeps whatever visibility the layout gives it.
        if(!TextUtils.isEmpty(ImageUrl)) {
        	imageContainer.setVisibility(View.VISIBLE);
        	setupPictureGetter();
        	// The spinner is final so the anonymous listener can reach it; it is hidden on failure
        	// and on completion, but a cancelled load leaves it as it is.
        	imageLoader.displayImage(ImageUrl, image, options, new ImageLoadingListener() { 
				@Override 
				public void onLoadingStarted(String imageUri, View view) { 
					spinner.setVisibility(View.VISIBLE); 
				} 
				@Override 
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) { 
					spinner.setVisibility(View.GONE); 
				} 
				@Override 
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) { 
					spinner.setVisibility(View.GONE); 
				} 
				@Override 
				public void onLoadingCancelled(String imageUri, View view) { 
				} 
			});
        	   
		}
        
	}
	
	/**
	 * Builds a loader setup with in-memory and on-disc caching, ten loading threads, a
	 * weak-reference memory cache and a disc cache capped at 40 files named by hash code, then
	 * initialises the singleton with it on each call.
	 */
	private void setupPictureGetter() {
		imageLoader = ImageLoader.getInstance();

		// The cache folder is created under the app's own cache directory at the given relative
		// path.
		File cacheDir = StorageUtils.getOwnCacheDirectory(mContext,
				"UniversalImageLoader/SushiGuide");
		options = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				mContext).threadPoolSize(10).discCacheFileCount(40)
				.memoryCache(new WeakMemoryCache())
				.discCache(new FileCountLimitedDiscCache(cacheDir, 40))
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.build();
		imageLoader.init(config);
	}
	
    
}
