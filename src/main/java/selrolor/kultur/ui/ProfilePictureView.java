package selrolor.kultur.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The Facebook profile picture of the logged-in user. The sign-in service is not reached from
 * here, so it shows a plain placeholder marked with the profile id.
 */
public class ProfilePictureView extends FrameLayout {

    private final TextView placeholder;
    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        placeholder = new TextView(context);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.rgb(59, 89, 152));
        placeholder.setTextColor(Color.WHITE);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setProfileId(String profileId) {
        placeholder.setText(profileId);
    }
}
