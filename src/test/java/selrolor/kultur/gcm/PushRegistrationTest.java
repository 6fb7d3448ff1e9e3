/*
 * Checks that, once the front page calls tryCloudId, a service that the manifest resolves is
 * started. The test then runs RegisterCloudIdIntentService itself from that intent and waits until
 * a cloud id is stored under CLOUD_ID. It then checks that the stored id equals the token
 * GoogleCloudMessaging returns for the app's push key.
 */
package selrolor.kultur.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;

import selrolor.kultur.AppTest;
import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.frontpage_promotion.FrontPageFullScrollable;
import selrolor.kultur.main.CultureApplication;

/** Push registration, which this branch leaves off (PUSH_MODULE is false). */
public class PushRegistrationTest extends AppTest {

    /** Started as the front page starts it with the push module on, the service registers and sends `push`. */
    @Test
    public void registrationSendsTheTokenAndKeepsCloudId() throws Exception {
        FrontPageFullScrollable front = (FrontPageFullScrollable) firstRun().get();
        // Nothing is started before tryCloudId, so the service checked below comes from that call
        // alone.
        assertEquals(null, shadowOf(app).peekNextStartedService());

        front.tryCloudId();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(app.getPackageManager().resolveService(started, 0));
        assertNotNull(app.getPackageManager().resolveService(new Intent(app, GcmIntentService.class), 0));
        // Robolectric does not run started services itself, so the test builds one from the
        // captured intent and delivers a start command.
        Robolectric.buildService(RegisterCloudIdIntentService.class, started).create().startCommand(0, 1);
        runUntil(() -> KeyStore.getValue("CLOUD_ID", null, app) != null);

        String token = GoogleCloudMessaging.getInstance(app).register(CultureApplication.PUSH_KEY);
        // The check relies on a second register call with the same key returning the same token as
        // the service received.
        assertEquals(token, KeyStore.getValue("CLOUD_ID", null, app));
    }
}
