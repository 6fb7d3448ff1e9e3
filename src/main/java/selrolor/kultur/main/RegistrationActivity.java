/*
 * Handles sign-up. It reads and checks the username, email and repeated password fields, and
 * requires the terms radio button to be checked. It then starts a JSONTask with this activity as
 * its JSONCallBackListener. getRequestObject builds the request body from the values
 * validateAndSet stored in the fields. parseResult shows any server errors, or on success saves
 * the credentials and finishes with RESULT_OK.
 */
package selrolor.kultur.main;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.Iterator;
import java.util.regex.Pattern;

import selrolor.kultur.datamanagers.JSONCallBackListener;
import selrolor.kultur.datamanagers.JSONTask;
import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.visitgentofte.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistrationActivity extends CultureActivity implements JSONCallBackListener{
	Context mContext;	
	String username, email, password;
	static final int REG_PROCESS = 1;
	/**
	 * Lets the single terms radio button be unchecked again. It is true only after a click that
	 * did not change the checked state.
	 */
	boolean hack = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.registration); 
		mContext = this;
		
		// cancel-button
		ImageView backButton = (ImageView) findViewById(R.id.uc_back_button);
		backButton.setOnClickListener (new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		

		final RadioButton radioButton = (RadioButton) findViewById(R.id.register_accept_terms);
		final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.register_accept_group);
				
		// Traced clicks: when a click checks the button, the change listener runs before onClick
		// and clears hack, so onClick sets it true. A second click leaves the button checked, so
		// onClick sees hack true and clears the group.
		View.OnClickListener radioClickListener = new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	
		        if(v.getId() == radioGroup.getCheckedRadioButtonId() && hack) {
		            radioGroup.clearCheck();
		        } else {
		        	hack = true;
		        }
		    }
		};
		
		CompoundButton.OnCheckedChangeListener radioCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
			 
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	// Resets on every state change, including the one caused by clearCheck(), so the
		    	// next click starts over.
		    	hack = false;
		    }
		};
		radioButton.setOnCheckedChangeListener(radioCheckChangeListener);
		radioButton.setOnClickListener(radioClickListener);

		
		// accept button
		Button regButton = (Button) findViewById(R.id.uc_user_create);
		regButton.setOnClickListener (new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				boolean valid = validateAndSet();
				if(valid){
					if (!radioButton.isChecked()){
						Toast.makeText(mContext, R.string.accepter_brugerbetingelserne_for_at_oprette_dig, Toast.LENGTH_SHORT).show();
					} else {							 				
						// REG_PROCESS is passed back as processId to the callbacks below; the two
						// JSON callbacks here ignore it.
						JSONTask regTask = new JSONTask(RegistrationActivity.this, getString(R.string.opretter_bruger), REG_PROCESS);
						regTask.execute();
					}
				}
			}
		});
		radioButton.setText(Html.fromHtml(getString(R.string.accept_disclaimer_link)));
		radioButton.setMovementMethod(LinkMovementMethod.getInstance());
		
	}

	/**
	 * Checks are made in order and stop at the first failure, which shows one toast and returns
	 * false. username and email may be overwritten even when validation fails later, but password
	 * is set only when every check passes.
	 */
	private boolean validateAndSet() {
		boolean result = false;
		EditText userNameField = (EditText) findViewById(R.id.uc_username_field);
		username = userNameField.getText().toString().trim();
		if (username.length()<2){
			Toast.makeText(this, R.string.brugernavn_skal_v_re_mindst_to_karakterer, Toast.LENGTH_SHORT).show();			
		} else {
			EditText emailField = (EditText) findViewById(R.id.uc_email_field);
			email = emailField.getText().toString().trim();
			Pattern emailPattern = Pattern
					.compile("^([a-zA-Z0-9_.-])+@([a-zA-Z0-9_.-])+\\.([a-zA-Z])+([a-zA-Z])+");
			if (!emailPattern.matcher(email.trim()).matches()){
				Toast.makeText(this, R.string.ugyldig_email, Toast.LENGTH_SHORT).show();
			} else {

				EditText password1Field = (EditText) findViewById(R.id.uc_password_field);
				EditText password2Field = (EditText) findViewById(R.id.uc_repeat_password_field);
				String password1 = password1Field.getText().toString();
				String password2 = password2Field.getText().toString();
				// Passwords are not trimmed, so spaces count toward the four-character minimum.
				if(!password1.equals(password2)){
					Toast.makeText(this, R.string.adgangskoderne_er_ikke_ens, Toast.LENGTH_SHORT).show();
				} else if (password1.length() < 4){
					Toast.makeText(this, R.string.adgangskoden_skal_indeholde_mindst_fire_tegn, Toast.LENGTH_SHORT).show();
				} else {
					password = password1;
					result = true;
				}
			}
		}
		return result;
	}

	/*  *********************************************
	 *  ******************* JSON *******************
	 * ********************************************* */

	@Override
	public JSONObject getRequestObject(int processId) {
		// If building the object throws, null is returned instead of a half-filled request.
		JSONObject jsonParam = null;
		try {
			jsonParam = new JSONObject();
			jsonParam.put("password", password);
			jsonParam.put("username", username);
			jsonParam.put("email", email);
			jsonParam.put("action", "signup");
			jsonParam.put("deviceId",CultureApplication.deviceId);
		} catch (Exception e) {
			Log.e("JSON", "Login request" , e);
			jsonParam = null;
		}
		return jsonParam;
	}


	@Override
	public Object parseResultInBackground(JSONObject json, int processId) {
	
		// Returns null; parseResult never reads its result argument.
		return null;
	}


	@Override
	public void parseResult(JSONObject json, int processId, Object result) {
		try {
			// An "errors" array takes priority over "success": its messages are shown and the
			// method returns. A null json makes this line throw, which is caught and shown as the
			// generic failure toast.
			JSONArray errors = json.optJSONArray("errors");
			if (errors!=null) {
				String totalError = "";
				// Each value of each error object is appended with a blank line after it. For
				// example [{"a":"X"},{"b":"Y"}] gives "X\n\nY\n\n".
				for (int i=0;i<errors.length();i++){
					JSONObject errorJSON  = (JSONObject)errors.get(i);
					Iterator<String> keys = errorJSON.keys();
					
					while (errorJSON.keys().hasNext()){						
						String key =   keys.next().toString();					
						String value = errorJSON.getString(key);
						totalError = totalError + value + "\n\n";								
						keys.remove();
					}				
				}
				Log.i("ROSKILDEERROR", "errorString: " + totalError );
				
				Toast.makeText(this, totalError , Toast.LENGTH_SHORT).show();
				return;
			}

		} catch (Exception e) {
			Log.e("JSON", "Reg error", e);	
			String errorString = getString(R.string.uh_ndterbar_fejl_i_registrering_pr_v_venligst_senere); 
			Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
			return;
		}

		// optBoolean yields false when "success" is missing, which leads to the generic failure
		// toast.
		boolean valid = json.optBoolean("success");

		if(valid){
			KeyStore.putValue("culture_username", username, this);
			KeyStore.putValue("culture_password", password, this);
			CultureApplication.username = username;
			CultureApplication.password = password;
			// A missing "id" is stored as the string "-1".
			KeyStore.putValue("culture_user_id", json.optLong("id", -1)+"", this);
			setResult(RESULT_OK);
			finish();
		} else {
			String errorString = getString(R.string.uh_ndterbar_fejl_i_registrering_pr_v_venligst_senere); 
			Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
		}

	}	

	@Override
	public Context getContext() {
		return this;
	}



}
