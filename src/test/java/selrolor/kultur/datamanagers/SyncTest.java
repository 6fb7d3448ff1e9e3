/*
 * Drives the app's background sync end to end against the stub server. Each test finishes the
 * first-run download, fires the scheduled alarm's PendingIntent and waits for either the success
 * toast or a failure signal. Server-side changes are made before the alarm fires. Results are read
 * back through the content provider, the key store, and Robolectric's alarm, notification and
 * toast shadows. The tests cover the alarm's time, rescheduling on boot and reset, notification
 * days, keeping the last sync time on failure, and upgrading a version-3 database.
 */
package selrolor.kultur.datamanagers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import selrolor.kultur.AppTest;
import selrolor.kultur.datatables.ArticleModel;
import selrolor.kultur.datatables.DataTable;
import selrolor.kultur.datatables.DataTableArray;
import selrolor.kultur.datatables.EventCategories;
import selrolor.kultur.datatables.Events;
import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.frontpage_promotion.FrontPageFullScrollable;
import selrolor.kultur.roskilde.R;
import stubserver.CultureServer;

/** The daily sync alarm, the delta `all`, the upserts and the notification. */
public class SyncTest extends AppTest {

    /**
     * The success toast; waiting for it marks the end of a sync.
     */
    private static final String SYNCED = "Indholdet er opdateret";

    /** After the first run the alarm fires the delta sync, which applies the server's changes and notifies. */
    @Test
    public void dailyAlarmSyncsServerChangesAndNotifies() throws Exception {
        firstRun();
        ScheduledAlarm alarm = nextAlarm();
        // The first-run download set this alarm, and it must fall at the stored sync time.
        assertAtSyncTime(alarm);

        server.putEvent(newEvent());
        server.deleteEvent("5002");
        // Sending the alarm's operation runs the sync as the alarm itself would.
        alarm.operation.send();
        runUntil(() -> ShadowToast.showedToast(SYNCED));

        List<Long> ids = eventIds();
        assertTrue(ids.contains(5100L));
        assertFalse(ids.contains(5002L));
        // The expected count after 5100 is added to and 5002 removed from the first-run data.
        assertEquals(16, ids.size());
        Notification notification = notifications().getNotification(1);
        assertEquals("Ingen nye invitationer", notification.extras.getString(Notification.EXTRA_TITLE));
        notification.contentIntent.send();
        // The PendingIntent starts the activity through the main looper, so the looper is idled
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(FrontPageFullScrollable.class.getName(), opened.getComponent().getClassName());
        // A finished sync schedules the next day's alarm.
        assertAtSyncTime(nextAlarm());
    }

    /** New events in subscribed categories are counted; "never" and another weekday post nothing. */
    @Test
    public void notificationCountsNewInvitationsOnTheChosenDays() throws Exception {
        firstRun();
        ContentValues subscribe = new ContentValues();
        subscribe.put("subscribed", true);
        app.getContentResolver().update(new EventCategories().getContentUri(), subscribe, "parent = ?", new String[]{"1"});
        Time now = new Time();
        now.setToNow();
        // Maps Time.weekDay (Sunday 0 to Saturday 6) onto the stored scheme of Monday 2 to
        // Saturday 7 and Sunday 8. otherDay is the next day, wrapping 8 to 2. On a Wednesday,
        // weekDay 3 gives today 4 and otherDay 5.
        int today = now.weekDay == 0 ? 8 : now.weekDay + 1, otherDay = today == 8 ? 2 : today + 1;
        // Storing today's day lets this sync post its notification.
        KeyStore.putValue("DO_NOT_NOTIFY", today + "", app);
        server.putEvent(newEvent());
        sync();
        Notification notification = notifications().getNotification(1);
        assertEquals("1 ny invitation", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 nyt arrangement i dine kategorier", notification.extras.getString(Notification.EXTRA_TEXT));

        // Each pass first clears the earlier notification, so the null check sees only that pass's
        // sync. It then stores "1" (never) or another weekday.
        for (String setting : new String[]{"1", otherDay + ""}) {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            KeyStore.putValue("DO_NOT_NOTIFY", setting, app);
            sync();
            assertNull(setting, notifications().getNotification(1));
        }
    }

    /** Boot sets the alarm again, and a reset without a sync time cancels it. */
    @Test
    public void bootReschedulesAndNoSyncTimeCancels() throws Exception {
        firstRun();
        nextAlarm();
        // getNextScheduledAlarm removed the first-run alarm, so the queue is empty before the boot
        // broadcast.
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertAtSyncTime(shadowOf(alarms()).peekNextScheduledAlarm());

        // An hour and minute of -1 mean there is no sync time.
        KeyStore.putValue("sync_hour", "-1", app);
        KeyStore.putValue("sync_minute", "-1", app);
        app.sendBroadcast(new Intent("selrolor.kultur.roskilde.RESET_ALARM"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
    }

    /** A failed sync leaves the last good sync's time, so the next one asks for all changes since then. */
    @Test
    public void failedSyncKeepsTheLastGoodSyncTime() throws Exception {
        firstRun();
        String lastGood = KeyStore.getValue("all_last_updated", "", app);
        // The restarted server must take the same port, as the app keeps the URL it first used.
        int port = new URL(server.url()).getPort();
        server.stop();
        nextAlarm().operation.send();
        // A failed sync shows no success toast; its RESET_ALARM broadcast marks that it has ended.
        runUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().endsWith("RESET_ALARM")));
        assertEquals(lastGood, KeyStore.getValue("all_last_updated", "", app));

        server = CultureServer.start(port);
        sync();
        // Compared as numbers, since the key store holds the time as a string.
        assertTrue(Long.parseLong(KeyStore.getValue("all_last_updated", "", app)) > Long.parseLong(lastGood));
    }

    /** A failed "fetch everything again" leaves the last good sync's time as well. */
    @Test
    public void failedRefetchKeepsTheLastGoodSyncTime() throws Exception {
        firstRun();
        String lastGood = KeyStore.getValue("all_last_updated", "", app);
        server.stop();
        Activity refetch = Robolectric.buildActivity(GetContentActivity.class,
                new Intent(app, GetContentActivity.class).putExtra("justFetch", true)).setup().get();
        // The cancel button showing marks the failed fetch as ended.
        runUntil(() -> refetch.findViewById(R.id.cdialog_cancel_button).getVisibility() == View.VISIBLE);
        assertEquals(lastGood, KeyStore.getValue("all_last_updated", "", app));
    }

    /** A database an older version left at version 3 is upgraded, so the first-run download fills it. */
    @Test
    public void version3DatabaseIsUpgradedForTheFirstRun() throws Exception {
        SQLiteDatabase old = app.openOrCreateDatabase(CultureContentProvider.DATABASE_NAME, 0, null);
        // Recreates each table except the articles without the newer columns. The pattern cuts a
        // comma, a listed column name and its type, so ", place_email TEXT" disappears.
        for (DataTable table : DataTableArray.tables)
            if (!(table instanceof ArticleModel))
                old.execSQL(table.getTableCreate().replaceAll(",\\s*(event_is_new|event_organizer_link|event_more_link|event_is_promoted|place_email|place_access_\\w+|time_subscribed) \\w+", ""));
        // Version 3 makes the provider run its upgrade when it opens the database.
        old.setVersion(3);
        old.close();
        firstRun();
        assertFalse(eventIds().isEmpty());
    }

    /** Fires the scheduled alarm and waits for the sync's toast. */
    private void sync() throws Exception {
        // Clears earlier toasts, so a previous sync's message cannot end the wait at once.
        ShadowToast.reset();
        nextAlarm().operation.send();
        runUntil(() -> ShadowToast.showedToast(SYNCED));
    }

    private static JsonObject newEvent() {
        return JsonParser.parseString("{id: 5100, categoryid: 2001, placeid: 101, day: 2, start: '19:00',"
                + " title: 'Sommerjazz i parken', text: 'Gratis koncert.', price: 0, price_text: 'Gratis',"
                + " type: 'Voksne', typeid: 1}").getAsJsonObject();
    }

    /** The alarm falls at the stored sync hour and minute (plus one second), within the next day. */
    private void assertAtSyncTime(ScheduledAlarm alarm) {
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Stored values are compared as strings, so "7" must match 7 with no leading zero.
        assertEquals(KeyStore.getValue("sync_hour", "", app), at.get(Calendar.HOUR_OF_DAY) + "");
        assertEquals(KeyStore.getValue("sync_minute", "", app), at.get(Calendar.MINUTE) + "");
        assertEquals(1, at.get(Calendar.SECOND));
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // 86_401_000 ms is one day plus the one second past the minute.
        assertTrue(ahead > 0 && ahead <= 86_401_000L);
    }

    private ScheduledAlarm nextAlarm() {
        // Unlike peekNextScheduledAlarm, this takes the alarm off the shadow's list.
        ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertNotNull(alarm);
        return alarm;
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private List<Long> eventIds() {
        List<Long> ids = new ArrayList<>();
        // Reads the event id column of every row in the events table.
        Cursor c = app.getContentResolver().query(new Events().getContentUri(), new String[]{Events.EVENT_ID}, null, null, null);
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }
}
