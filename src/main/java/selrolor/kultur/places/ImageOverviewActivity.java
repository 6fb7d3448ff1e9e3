/*
 * Shows one image or web page named by the launching intent in a WebView under a titled header,
 * with a back button that closes the screen. With the "isBrowser" extra set, the URL loads
 * directly and the header takes the "color" extra. Otherwise the image is wrapped in a page that
 * stretches it to full width. A spinner stays up until a page finishes loading, and a Flurry
 * session spans onStart to onStop.
 */
package selrolor.kultur.places;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.visitgentofte.R;

public class ImageOverviewActivity extends Activity {

    private static final String TAG = "ImageOverviewActivity";
    Context mContext;

    DisplayImageOptions options;
    ImageLoader imageLoader;

    ProgressBar spinner;
    String imageUrl;
    String imageTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_overview);

        RelativeLayout headerContainer = (RelativeLayout) findViewById(R.id.place_header_container);

        spinner = (ProgressBar) findViewById(R.id.spinner);

        Intent itemData = getIntent();
        // Every input comes from intent extras: a missing imageUrl or imageTitle gives null, and
        // isBrowser defaults to false.
        imageUrl = itemData.getStringExtra("imageUrl");
        imageTitle = itemData.getStringExtra("imageTitle");
        boolean isBrowser = itemData.getBooleanExtra("isBrowser", false);
        // Only presence matters: any non-null value switches the header to the event colour on the
        // image path.
        String fromEvent = itemData.getStringExtra("fromEvents");

        ImageView backButton = (ImageView) findViewById(R.id.places_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = (TextView) findViewById(R.id.place_header_text);
        title.setText(imageTitle);

        WebView imageViewer = (WebView) findViewById(R.id.art_webview);

        // A wide viewport plus overview mode fit the page to the screen width at first, and the
        // built-in zoom controls let the user zoom in from there.
        imageViewer.getSettings().setJavaScriptEnabled(true);
        imageViewer.getSettings().setLoadWithOverviewMode(true);
        imageViewer.getSettings().setUseWideViewPort(true);
        imageViewer.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        imageViewer.setScrollbarFadingEnabled(false);
        imageViewer.getSettings().setBuiltInZoomControls(true);
        imageViewer.setPadding(0, 0, 0, 0);

        imageViewer.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps followed links inside this WebView
                // instead of handing them to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Runs for every finished page load, so later loads hide an already hidden spinner
                // again.
                spinner.setVisibility(View.GONE);
            }

        });

        if (isBrowser) {
            // The default colour is looked up even when the extra is present, and it applies only
            // when the caller passed no colour.
            int color = itemData.getIntExtra("color", getResources().getColor(R.drawable.event_theme));
            headerContainer.setBackgroundColor(color);
            imageViewer.loadUrl(imageUrl);
        } else {

            if (fromEvent != null) {
                headerContainer.setBackgroundColor(getResources().getColor(R.drawable.event_theme));
            }

            String encodedUrl = null;
            Uri uri = Uri.parse(imageUrl);
            try {
                encodedUrl = URLEncoder.encode(imageUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Log.i(TAG, "imageurl :" + encodedUrl);
            Log.i(TAG, "imageurl :" + imageUrl);
            Log.i(TAG, "imageuri :" + uri);

            getWindowManager().getDefaultDisplay().getWidth();

            // The 100% width makes the image as wide as the viewport whatever its pixel size;
            // imageUrl goes into src exactly as given.
            String html = "<html><head</head><body><img width=\"100%\" src=\"" + imageUrl + "\"></body></html>";
            imageViewer.loadData(html, "text/html", "utf-8");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starting here and ending in onStop ties the analytics session to the time the screen is
        // visible.
        FlurryAgent.onStartSession(this, CultureApplication.FLURRY_KEY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
