/*
 * Registers the device with GCM on the service's worker thread, using CultureApplication.PUSH_KEY
 * as the sender id, and hands the resulting id to the application through registerCloudId.
 */
package selrolor.kultur.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import selrolor.kultur.main.CultureApplication;

public class RegisterCloudIdIntentService extends IntentService {
    public RegisterCloudIdIntentService() {
        super("RegisterCloudIdIntentService");
    }

    public RegisterCloudIdIntentService(String name) {
        super("RegisterCloudIdIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String CLOUD_ID = gcm.register(CultureApplication.PUSH_KEY);
            Log.i("CLOUD_ID", "CLOUD_ID:" + CLOUD_ID);

            ((CultureApplication) getApplication()).registerCloudId(CLOUD_ID);
        } catch (Exception exc) {
            // Any failure is reported to the application as a null id, so the application is still
            // called back when registration fails.
            Log.e("", "", exc);
            ((CultureApplication) getApplication()).registerCloudId(null);
        }
    }
}
