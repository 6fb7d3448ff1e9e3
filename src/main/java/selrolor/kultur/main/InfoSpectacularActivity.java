/*
 * Shows a three-page info screen with a back button, a version label and three tabs. Tapping a tab
 * moves the ViewPager to page 0, 1 or 2. Each page change shows only the matching arrow and hides
 * the soft keyboard on every page except index 2. The pages come from InfoPagerAdapter, built with
 * this activity.
 */
package selrolor.kultur.main;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import selrolor.kultur.frontpage_promotion.InfoPagerAdapter;
import selrolor.kultur.visitgentofte.R;

public class InfoSpectacularActivity extends CultureActivity {

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        super.setContentView(R.layout.info_spectacular);

        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView versionText = (TextView)findViewById(R.id.text_version_number);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Example: versionName "1.4" with versionCode 12 shows "v: 1.4 (12)". If the lookup
            // fails, the label is hidden.
            String version = pInfo.versionName + " (" + pInfo.versionCode + ")";
            versionText.setText("v: " + version);
        }catch (Exception e) {
            versionText.setVisibility(View.GONE);
        }

        final ViewPager infoPager = (ViewPager) findViewById(R.id.info_pager);
        InfoPagerAdapter uAdapter = new InfoPagerAdapter(this);
        infoPager.setAdapter(uAdapter);

        infoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The input manager is fetched once, when the listener is created, and reused on each
            // page change.
            final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            @Override
            public void onPageSelected(int arg0) {
                // All three arrows are hidden first, then the arrow for the selected page is
                // shown, so only one is visible. An index outside 0 to 2 leaves all of them
                // hidden.
                findViewById(R.id.info_arrow1).setVisibility(View.INVISIBLE);
                findViewById(R.id.info_arrow2).setVisibility(View.INVISIBLE);
                findViewById(R.id.info_arrow3).setVisibility(View.INVISIBLE);
                if (arg0 == 0) {findViewById(R.id.info_arrow1).setVisibility(View.VISIBLE);
                }
                if (arg0 == 1 ) {
                    findViewById(R.id.info_arrow2).setVisibility(View.VISIBLE);
                }
                if (arg0 == 2 ) {
                    findViewById(R.id.info_arrow3).setVisibility(View.VISIBLE);
                }
                // The keyboard stays up only on page 2. HIDE_NOT_ALWAYS leaves it open if it was
                // shown with SHOW_FORCED.
                if (arg0 != 2) {
                    View view = getCurrentFocus();
                    if (view != null) {
                        Log.v("DevLog", "Hiding soft input");
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Do nothing
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // Do nothing
            }
        });

        // setCurrentItem fires onPageSelected only when the page actually changes. The initial
        // page fires nothing, so the arrow state at startup comes from the layout.
        findViewById(R.id.category1).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                infoPager.setCurrentItem(0);
            }
        });

        findViewById(R.id.category2).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                infoPager.setCurrentItem(1);
            }
        });

        findViewById(R.id.category3).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                infoPager.setCurrentItem(2);
            }
        });
    }
}
