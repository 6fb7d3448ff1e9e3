package selrolor.kultur.main;

import android.content.Context;

public class LoginFacebookActivity extends CultureActivity {
    public static void callFacebookLogout(Context context) {
    }
}
