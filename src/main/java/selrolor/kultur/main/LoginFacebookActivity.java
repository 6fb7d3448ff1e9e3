package selrolor.kultur.main;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.facebook.Session;

import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.visitgentofte.R;

/**
 * The login of branches with FACEBOOK_LOGIN: the user name and password login of LoginActivity
 * plus a Facebook button, which needs an open Facebook session.
 */
public class LoginFacebookActivity extends LoginActivity {

	@Override
	protected int layoutId() {
		return R.layout.activity_login_facebook;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findViewById(R.id.btn_login_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session == null || !session.isOpened()) {
					Toast.makeText(LoginFacebookActivity.this, R.string.der_kunne_ikke_oprettes_forbindelse, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/** Forgets the stored Facebook token and user id. */
	public static void callFacebookLogout(Context context) {
		CultureApplication.facebookAccessToken = "";
		KeyStore.putValue("culture_facebook_access_token", "", context);
		KeyStore.putValue("culture_facebook_user_id", "", context);
	}
}
