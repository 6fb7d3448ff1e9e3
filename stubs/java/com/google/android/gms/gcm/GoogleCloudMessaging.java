// Stand-in for Google Play services' GoogleCloudMessaging: no push service is contacted; register
// hands out a token made here, the same one for repeated calls on one app.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final Map<Context, GoogleCloudMessaging> INSTANCES =
            new WeakHashMap<Context, GoogleCloudMessaging>();

    private final String packageName;
    private final Map<String, String> tokens = new HashMap<String, String>();

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    /** One instance per application context. */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        GoogleCloudMessaging gcm = INSTANCES.get(app);
        if (gcm == null) {
            gcm = new GoogleCloudMessaging(app);
            INSTANCES.put(app, gcm);
        }
        return gcm;
    }

    /**
     * Unlike the library, whose register is a blocking network call that must not run on the main
     * thread, this stub accepts a main-thread call and returns at once.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String senders = String.join(",", senderIds);
        String token = tokens.get(senders);
        if (token == null) {
            token = packageName + ":" + senders + ":" + UUID.randomUUID();
            tokens.put(senders, token);
        }
        return token;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
