package selrolor.kultur;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.frontpage_promotion.FrontPageFullScrollable;
import selrolor.kultur.main.CultureApplication;
import stubserver.CultureServer;

/**
 * Runs the app as it starts: the manifest's application and launcher activity, pointed at the
 * replacement web service in stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** JSONTask keeps the first WEBSERVICE_URL it sees, so every test's server takes one port. */
    private static int port;
    protected CultureServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = CultureServer.start(port);
        port = Integer.parseInt(server.url().replaceAll(".*:(\\d+)/.*", "$1"));
        app = RuntimeEnvironment.getApplication();
        // On a device the framework's clock and the app's System.currentTimeMillis() are one clock;
        // Robolectric starts its own at 1970, while the server's events are relative to now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Android creates the manifest's providers as the process starts; Robolectric waits for
        // their first use, and RoskildeContentProvider sets the tables' authority as it loads.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        CultureApplication.WEBSERVICE_URL = server.url();
        CultureApplication.GEOCODE_URL = server.geocodeUrl();
    }

    @After
    public void stopServer() {
        server.stop();
        // The next test's app starts as a new process would: logged out, its onCreate adding the features.
        CultureApplication.platformFeatures.clear();
        CultureApplication.username = "";
        CultureApplication.password = "";
        CultureApplication.sessionKey = "";
        // Nor is a front page of this test left with its slider running.
        if (FrontPageFullScrollable.instance != null) {
            FrontPageFullScrollable.instance.finish();
        }
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER intent resolves to. */
    @SuppressWarnings("unchecked")
    protected ActivityController<Activity> launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        Class<Activity> launcher = (Class<Activity>) Class.forName(info.activityInfo.name);
        return Robolectric.buildActivity(launcher, main).setup();
    }

    /** Launches the app and waits until its first-run download has stored key "0". */
    protected ActivityController<Activity> firstRun() throws ClassNotFoundException {
        ActivityController<Activity> front = launch();
        runUntil(() -> "1".equals(KeyStore.getValue("0", "0", app)));
        return front;
    }

    /** Runs the main looper, letting its clock and background work go on, until done holds. */
    public static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One request to the server's JSON endpoint, as another device would send it. */
    protected JSONObject post(JSONObject request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url()).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers a user through the server's signup action; returns its id. */
    protected long signUp(String username, String password) throws Exception {
        JSONObject reply = post(new JSONObject().put("action", "signup").put("username", username)
                .put("password", password).put("email", username + "@example.dk"));
        if (!reply.optBoolean("success")) {
            throw new AssertionError(reply.toString());
        }
        return reply.getLong("id");
    }

    /** What a login leaves behind, as LoginActivity stores it. */
    protected void logIn(String username, String password, long userId) {
        CultureApplication.username = username;
        CultureApplication.password = password;
        KeyStore.putValue("culture_username", username, app);
        KeyStore.putValue("culture_password", password, app);
        KeyStore.putValue("culture_user_id", "" + userId, app);
    }

    /** The first view below view that shows the text. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** GPS switched on, with no fix unless one is set. */
    protected ShadowLocationManager gps() {
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return location;
    }

    protected static Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** The map shows the given point at its centre, to a pixel. */
    protected static void assertCentredOn(MapView map, double lat, double lon) {
        Point at = map.getProjection().toPixels(new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6)), null);
        assertTrue(at + " on the map", Math.abs(at.x - map.getWidth() / 2) <= 1 && Math.abs(at.y - map.getHeight() / 2) <= 1);
    }

    /** The activity that the given one started last, built and resumed. */
    protected Activity next(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(activityClass(started), started).setup().get();
    }

    @SuppressWarnings("unchecked")
    protected static Class<Activity> activityClass(Intent intent) {
        try {
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
