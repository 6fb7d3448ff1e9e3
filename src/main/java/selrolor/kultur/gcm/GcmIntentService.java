/*
 * Turns incoming GCM intents into a local notification. onHandleIntent reads the message type and
 * extras, and for three known types passes a text built from the extras to sendNotification.
 * sendNotification pulls a title out of JSON embedded in that text, checks the push setting in
 * KeyStore, and posts a notification that opens the news activity.
 */
package selrolor.kultur.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.visitgentofte.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 */
public class GcmIntentService extends IntentService {

    /**
     * Both constructors give the worker thread the same fixed name, and the name argument is
     * ignored. Android needs the no-argument form to create the service itself.
     */
    public GcmIntentService(String name) {
        super("GcmIntentServiceThisted");
    }

    public GcmIntentService() {
        super("GcmIntentServiceThisted");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Intents with no extras are dropped. Any message type other than the three checked below
        // is also ignored, and no notification is posted for it.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification(
                        "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // A normal message is sent on as "Received: " plus the bundle text, so the JSON
                // lookup in sendNotification sees whatever follows the first '=' in that text.
                Log.i("", "Completed work @ " + SystemClock.elapsedRealtime());
                // Post notification of received message.

                sendNotification("Received: " + extras.toString());
                Log.i("", "Received: " + extras.toString());
            }
        }
    }

    private void sendNotification(String msg) {
        Log.i("DEBUG_PUSH", msg);

        // Only the first JSON value after the first '=' is parsed. If msg has no '=', nothing is
        // parsed.
        String[] bundlePart = msg.split("=", 2);

        // message stays empty when no JSON object is found, or when the object lacks a "Message"
        // key (getString throws and the catch absorbs it). The notification is then still posted,
        // with an empty title.
        String message = "";
        try {
            // Any text following that JSON value is ignored.
            if (bundlePart.length > 1) {
                // Example: for msg `Received: Bundle[{data={"Message":"Hi"}}]`, the text after the
                // first '=' starts with `{"Message":"Hi"}`, nextValue reads only that object, and
                // the title becomes Hi.
                Object value = new JSONTokener(bundlePart[1]).nextValue();
                if (value instanceof JSONObject) {
                    message = ((JSONObject) value).getString("Message");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Any stored value for this key turns push notifications off
        boolean push = KeyStore.getValue("PUSH_ACTIVE", null, this) != null ? false : true;

        if (push)
        {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            try {
                // The target activity is looked up by name at run time. If that class is absent,
                // the exception is logged and no notification is shown.
                Class<?> ourClass = Class.forName("selrolor.kultur.specialFrontpage.NewsActivity");
                Intent myIntent = new Intent(this, ourClass);
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, myIntent, 0);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(message)
                                .setAutoCancel(true);


                mBuilder.setContentIntent(contentIntent);
                // The notification id is always 0, so each new notification replaces the previous
                // one instead of stacking. Auto-cancel removes it once it is tapped.
                mNotificationManager.notify(0, mBuilder.getNotification());
            } catch (ClassNotFoundException e) {
                Log.i("DEBUG_PUSH", "class not found exception");
                e.printStackTrace();
            }

        }
    }
}
