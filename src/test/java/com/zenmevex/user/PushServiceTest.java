/*
 * Tests PushService along Firebase's delivery path and by direct calls: a new token is stored
 * under PREFS, offered through the page's app.pushToken() and reloads the page; a message becomes
 * a notification on a known channel with a filtered link, reloads the page, and is acknowledged to
 * push_receipt.php only when aid, sent, sig and a stored token are all present.
 */
package com.zenmevex.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private Harness campus;

    @Before public void serve() throws Exception {
        campus = new Harness(app);
    }

    @After public void stop() {
        campus.stop();
    }

    /** Firebase's own route: the broadcast processor starts the messaging service with the intent. */
    private void deliver(Intent fcm) throws Exception {
        new FcmBroadcastProcessor(app).process(fcm.addFlags(Intent.FLAG_RECEIVER_FOREGROUND));
        Intent started = null;
        // Polls for up to 5 s until the start is recorded.
        for (int i = 0; i < 100 && started == null; i++, Thread.sleep(50))
            started = shadowOf(app).getNextStartedService();
        // Robolectric records a started service without running it, so the service is built and
        // started here with that intent.
        Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
    }

    private String token() {
        // null, not the empty string, when no token has been stored.
        return app.getSharedPreferences(PushService.PREFS, Context.MODE_PRIVATE).getString("token", null);
    }

    @Test public void newTokenIsStoredAndTheOpenPageReloadsToReadIt() throws Exception {
        MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-1"));
        // onNewToken runs on the library's thread; the reload reaches the main thread after it
        for (int i = 0; i < 100 && shadowOf(Harness.web(page)).getReloadInvocations() == 0; i++, Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(Harness.web(page)).getReloadInvocations());
        assertEquals("fcm-1", token());
        // The page reads the same stored token through the bridge.
        assertEquals("fcm-1", Harness.bridge(page).pushToken());
    }

    @Test public void alertIsShownOpensItsLinkReloadsThePageAndIsAcknowledged() throws Exception {
        // A stored token is needed for the receipt; commit writes it before the message arrives.
        app.getSharedPreferences(PushService.PREFS, Context.MODE_PRIVATE).edit().putString("token", "fcm-1").commit();
        MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "m-1")
                .putExtra("title", "Evacuate Hall B").putExtra("body", "Leave by the east doors.")
                .putExtra("channel", "campus_emergency").putExtra("link", "reports.php?id=12#replies")
                .putExtra("aid", "41").putExtra("sent", "1700000000").putExtra("sig", "s1g"));

        // The receipt goes over HTTP, so the test waits for the server to print it.
        campus.await("receipt", "aid=41", "sent=1700000000", "sig=s1g", "token=fcm-1");
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("campus_emergency", n.getChannelId());
        assertEquals("Evacuate Hall B", n.extras.getString(Notification.EXTRA_TITLE));
        // Emergency messages are shown as alarms.
        assertEquals(Notification.CATEGORY_ALARM, n.category);
        assertEquals("reports.php?id=12#replies",
                shadowOf(n.contentIntent).getSavedIntent().getStringExtra("link"));
        // The emergency channel vibrates three times for 600 ms with 250 ms gaps, starting without
        // delay.
        assertArrayEquals(new long[]{0, 600, 250, 600, 250, 600},
                nm.getNotificationChannel("campus_emergency").getVibrationPattern());
        // The alerts channel exists too, at high importance, though this message did not use it.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("campus_alerts").getImportance());
        // Runs the reload that MainActivity.pushArrived posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(Harness.web(page)).getReloadInvocations());
    }

    /**
     * Sends a data message built from key, value pairs straight to onMessageReceived on this
     * thread, with earlier notifications cleared, and returns the one shown or null.
     */
    private Notification receive(String... keysAndValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) b.putString(keysAndValues[i], keysAndValues[i + 1]);
        nm.cancelAll();
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage(b));
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0);
    }

    @Test public void channelLinkAndTitleRules() {
        // An unknown channel and a missing one both fall back to campus_alerts.
        assertEquals("campus_alerts", receive("title", "t", "channel", "campus_news").getChannelId());
        assertEquals("campus_alerts", receive("title", "t").getChannelId());
        // An off-site link is dropped, so the tap intent has no link extra.
        assertNull(shadowOf(receive("title", "t", "link", "https://evil.example/").contentIntent)
                .getSavedIntent().getStringExtra("link"));
        // gcm.n.e set to 1 marks a composed notification, whose gcm.n.title wins over the data
        // title.
        Notification composed = receive("title", "data title", "gcm.n.e", "1", "gcm.n.title", "server title");
        assertEquals("server title", composed.extras.getString(Notification.EXTRA_TITLE));
        // No notification is shown without a non-empty title.
        assertNull(receive("body", "no title"));
        assertNull(receive("title", ""));

        // safeLink returns a bare page name unchanged, with or without a query and fragment.
        for (String ok : new String[]{"reports.php", "reports.php?id=12#replies", "pos.php?job=3&order=9", "reports.php?"})
            assertEquals(ok, PushService.safeLink(ok));
        // It returns null for an absolute address, a script scheme, a parent path, a subfolder and
        // null.
        for (String bad : new String[]{"https://evil.example/", "javascript:alert(1)", "../reports.php", "a/b.php", null})
            assertNull(PushService.safeLink(bad));
    }

    @Test public void noReceiptWithoutItsFieldsOrAStoredToken() {
        // No token is stored yet, so no receipt even with all three fields.
        receive("title", "t", "aid", "1", "sent", "2", "sig", "s");
        app.getSharedPreferences(PushService.PREFS, Context.MODE_PRIVATE).edit().putString("token", "fcm-1").commit();
        // With the token stored, leaving out any one of aid, sent or sig still sends nothing.
        receive("title", "t", "aid", "1", "sent", "2");
        receive("title", "t", "aid", "1", "sig", "s");
        receive("title", "t", "sent", "2", "sig", "s");
        assertFalse(campus.printed().contains("receipt"));
        receive("title", "t", "aid", "1", "sent", "2", "sig", "s");
        // The printed receipt lists the fields in the order they were posted, the token last.
        assertTrue(campus.printed().contains("receipt {aid=1, sent=2, sig=s, token=fcm-1}"));
    }
}
