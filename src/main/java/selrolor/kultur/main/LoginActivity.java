/*
 * Reads the two fields when the login button is clicked and stores them in fields that
 * getRequestObject sends with the device id. On success parseResult saves the credentials and user
 * id in KeyStore and in CultureApplication, then finishes with RESULT_OK. Creating a user starts
 * RegistrationActivity for a result, and a RESULT_OK from it also ends this screen with RESULT_OK.
 * Subclasses may replace the layout through layoutId, which must still hold the login views.
 */
package selrolor.kultur.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import selrolor.kultur.datamanagers.JSONCallBackListener;
import selrolor.kultur.datamanagers.JSONTask;
import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.visitgentofte.R;

import org.json.JSONObject;

/**
 * Log in with user name and password (web action "login"), or create a user through
 * RegistrationActivity. Either way ends with RESULT_OK and the user's credentials stored.
 */
public class LoginActivity extends CultureActivity implements JSONCallBackListener {
	String username, password;
	static final int LOGIN_PROCESS = 1;
	static final int CREATE_USER_INTENT = 2;

	/** The layout; it must hold the views of R.layout.login. */
	protected int layoutId() {
		return R.layout.login;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId());

		Button loginButton = (Button) findViewById(R.id.login_login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user name is trimmed but the password is sent exactly as typed.
				username = ((EditText) findViewById(R.id.login_username_field)).getText().toString().trim();
				password = ((EditText) findViewById(R.id.login_password_field)).getText().toString();
				// The fields are set before the task starts, because getRequestObject reads them.
				new JSONTask(LoginActivity.this, getString(R.string.logger_ind), LOGIN_PROCESS).execute();
			}
		});

		Button createUserButton = (Button) findViewById(R.id.login_create_user);
		createUserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(LoginActivity.this, RegistrationActivity.class), CREATE_USER_INTENT);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RegistrationActivity has stored the new user's login already
		if (requestCode == CREATE_USER_INTENT && resultCode == RESULT_OK) {
			// Only a RESULT_OK from registration closes the screen; any other result leaves the
			// login form open.
			setResult(RESULT_OK);
			finish();
		}
	}

	/*  *********************************************
	 *  ******************* JSON *******************
	 * ********************************************* */

	@Override
	public JSONObject getRequestObject(int processId) {
		JSONObject jsonParam = null;
		try {
			jsonParam = new JSONObject();
			jsonParam.put("password", password);
			jsonParam.put("username", username);
			jsonParam.put("action", "login");
			// Any failure while building the request is logged and returns null.
			jsonParam.put("deviceId", CultureApplication.deviceId);
		} catch (Exception e) {
			Log.e("JSON", "Login request", e);
			jsonParam = null;
		}
		return jsonParam;
	}

	@Override
	public Object parseResultInBackground(JSONObject json, int processId) {
		return null;
	}

	@Override
	public void parseResult(JSONObject json, int processId, Object result) {
		// A null answer shows a connection error, and an answer without a true "success" shows a
		// wrong-login message. In both cases nothing is stored.
		if (json == null) {
			Toast.makeText(this, R.string.der_kunne_ikke_oprettes_forbindelse, Toast.LENGTH_SHORT).show();
		} else if (json.optBoolean("success")) {
			KeyStore.putValue("culture_username", username, this);
			KeyStore.putValue("culture_password", password, this);
			CultureApplication.username = username;
			CultureApplication.password = password;
			// A missing "id" is stored as the text "-1".
			KeyStore.putValue("culture_user_id", json.optLong("id", -1) + "", this);
			setResult(RESULT_OK);
			finish();
		} else {
			Toast.makeText(this, R.string.brugernavn_eller_password_er_forkert, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public Context getContext() {
		return this;
	}
}
