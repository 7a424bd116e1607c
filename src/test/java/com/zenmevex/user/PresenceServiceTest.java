/*
 * Runs PresenceService under Robolectric: settings reach it through the page's bridge, GPS fixes
 * are simulated with the main looper moved on between them, and each report is read from the lines
 * CampusServer prints. The tests cover the stored settings, arrival with building and grid cell,
 * heartbeats, departures, fixes that must not count, the once-a-day welcome, failed state reports
 * that wait in a queue until max_age, a refused token, loss after long silence, and bufferRing's
 * geometry.
 */
package com.zenmevex.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.Arrays;

// The app's clock (System.currentTimeMillis, seen here as ShadowSystem's) then follows the host's,
// which the tests move.
@Config(instrumentedPackages = "com.zenmevex.user")
@RunWith(RobolectricTestRunner.class)
public class PresenceServiceTest {
    /** A square campus from 52.000 to 52.010 N, 4.000 to 4.010 E; building 7 in its middle. */
    static final String SETTINGS = "{\"on\":true,\"token\":\"" + Harness.TOKEN + "\","
            + "\"url\":\"http://localhost:8765/presence.php\","
            + "\"fence\":[[[52.000,4.000],[52.000,4.010],[52.010,4.010],[52.010,4.000]]],"
            + "\"buildings\":[{\"id\":7,\"ring\":[[52.004,4.004],[52.004,4.007],[52.007,4.007],[52.007,4.004]]}],"
            + "\"grid\":[52.0,4.0,0.001,0.001],\"buffer\":50,\"max_age\":300,\"welcome\":\"Welcome to campus!\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final LocationManager lm = app.getSystemService(LocationManager.class);
    /**
     * The same file the bridge writes; tests read the stored settings and the presence_queue from
     * it.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(PresenceService.PREFS, Context.MODE_PRIVATE);
    private Harness campus;
    private MainActivity page;

    @Before public void open() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // Only the GPS provider is switched on, and every simulated fix comes from it.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        campus = new Harness(app);
        page = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After public void close() {
        campus.stop();
    }

    /** A GPS fix two minutes after the last one (the slow rate outside), ageMs old; accuracy 0 for none. */
    private void fix(double lat, double lng, float accuracy, long ageMs) {
        // 121 s is one second past two minutes, so no fix comes sooner than that rate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // The fix is stamped now on the elapsed clock while setTime below puts it ageMs in the
        // past, so only its wall-clock age varies.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Without setAccuracy, hasAccuracy() stays false, which is how a fix with no accuracy is
        // given.
        if (accuracy > 0) l.setAccuracy(accuracy);
        l.setTime(ShadowSystem.currentTimeMillis() - ageMs);
        shadowOf(lm).simulateLocation(l);
        // Delivers the fix and runs the work it posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void minutes(double m) {
        // Minutes become whole seconds: 1 gives 60, 6 gives 360.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds((long) (m * 60)));
    }

    private String[] reports() {
        // Every line printed so far, oldest first.
        return campus.printed().split("\n");
    }

    @Test public void bridgeTurnsTheFeatureOnAndOff() throws Exception {
        ServiceController<PresenceService> svc = Harness.turnOn(page, SETTINGS);
        assertTrue(prefs.getBoolean("presence_on", false));
        assertEquals(Harness.TOKEN, prefs.getString("presence_token", null));
        assertEquals(50f, prefs.getFloat("presence_buffer", 0), 0);
        assertEquals(300, prefs.getLong("presence_max_age", 0));
        // The grid is kept as the array's JSON text, where 52.0 and 4.0 are written as 52 and 4.
        assertEquals("[52,4,0.001,0.001]", prefs.getString("presence_grid", null));
        // The running service is in the foreground under NOTIFICATION_ID.
        assertEquals(PresenceService.NOTIFICATION_ID, shadowOf(svc.get()).getLastForegroundNotificationId());

        Harness.bridge(page).presence("{\"on\":false}");
        assertFalse(PresenceService.isOn(app));
        assertEquals(Harness.TOKEN, prefs.getString("presence_token", null));
        // presenceChanged calls stopService, which Robolectric only records; destroying the
        // service by hand is what sends the why=off report awaited below.
        assertEquals(PresenceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        svc.destroy();
        campus.await("presence 200", "token=" + Harness.TOKEN, "inside=0", "why=off");
    }

    @Test public void arrivalHeartbeatAndDepartureReachTheServer() throws Exception {
        Harness.turnOn(page, SETTINGS);
        // 52.0055, 4.0055 lies inside the square and inside building 7's ring; each coordinate is
        // 0.0055 past the grid origin, 5.5 steps of 0.001, which gives cell 5:5.
        fix(52.0055, 4.0055, 10, 0);
        campus.await("presence 200", "inside=1", "building=7", "cell=5:5", "at=", "on campus: 1");
        Notification welcome = shadowOf(nm).getNotification(PresenceService.WELCOME_ID);
        assertEquals("Welcome to campus!", welcome.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the welcome opens the site's campus map page.
        assertEquals("campus_map.php", shadowOf(welcome.contentIntent).getSavedIntent().getStringExtra("link"));
        // 52.03 is 0.02° or about 2.2 km north of the square's edge.
        fix(52.03, 4.005, 10, 0);
        campus.await("presence 200", "inside=0", "why=left", "on campus: 0");
        String heartbeat = reports()[1];
        assertTrue(heartbeat, heartbeat.contains("inside=1, building=7, cell=5:5} on campus: 1"));
    }

    @Test public void fixesThatDoNotCountAndTheWelcomeOnceADay() throws Exception {
        Harness.turnOn(page, SETTINGS);
        fix(52.0055, 4.0055, 100, 0);       // in, but too rough for the welcome
        campus.await("inside=1");
        assertNull(shadowOf(nm).getNotification(PresenceService.WELCOME_ID));
        fix(51.99973, 4.005, 0, 0);         // 30 m out: in the 50 m buffer ring
        fix(51.99928, 4.005, 100, 0);       // 80 m out, within its own accuracy
        fix(52.03, 4.005, 10, 3 * 60_000);  // far out, but three minutes old
        fix(52.04, 4.005, 10, 0);
        // The departure carries the time of the fix at 52.04, the first far fix that is both fresh
        // and 10 m accurate.
        campus.await("why=left", "at=" + ShadowSystem.currentTimeMillis() / 1000 + "}");
        fix(52.0055, 4.0055, 10, 0);
        // Back inside with a 10 m accuracy, the welcome appears; the rough arrival earlier gave
        // none.
        assertNotNull(shadowOf(nm).getNotification(PresenceService.WELCOME_ID));
        nm.cancel(PresenceService.WELCOME_ID);
        fix(52.03, 4.005, 10, 0);
        // A second arrival the same day brings no welcome.
        fix(52.0055, 4.0055, 10, 0);
        campus.await("inside=1", "at=" + ShadowSystem.currentTimeMillis() / 1000 + "}");
        assertNull(shadowOf(nm).getNotification(PresenceService.WELCOME_ID));
        // state changes are queued and carry their time; heartbeats between them do not
        String[] r = Arrays.stream(reports()).filter(l -> l.contains("at=")).toArray(String[]::new);
        // Five state changes in order, in, left, in, left, in, so even indexes are arrivals and
        // odd ones departures.
        assertEquals(5, r.length);
        for (int i = 0; i < 5; i++) assertTrue(r[i], r[i].contains(i % 2 == 0 ? "inside=1" : "why=left"));
    }

    @Test public void failedReportsWaitInOrderUntilTooOld() throws Exception {
        // With the server down from the start, the arrival and departure both fail and are kept
        // with their own times.
        campus.stop();
        Harness.turnOn(page, SETTINGS);
        fix(52.0055, 4.0055, 10, 0);
        long arrived = ShadowSystem.currentTimeMillis() / 1000;
        fix(52.03, 4.005, 10, 0);
        long left = ShadowSystem.currentTimeMillis() / 1000;
        campus = new Harness(app);
        // After a minute the queue reaches the new server in order, arrival first.
        minutes(1);
        campus.await("why=left", "at=" + left + "}");
        String[] r = reports();
        assertTrue(r[0], r[0].contains("inside=1") && r[0].contains("at=" + arrived + "}"));

        // Down again: this arrival is queued, and six minutes on, past the 300 s max_age, the
        // queue holds nothing.
        campus.stop();
        fix(52.0055, 4.0055, 10, 0);
        minutes(6);                         // past max_age, 300 s
        // The report thread runs behind the clock: once a flush past max_age has dropped the
        // arrival, no earlier flush can still be posting it when the server comes back.
        for (int i = 0; i < 100 && !"[]".equals(prefs.getString("presence_queue", null)); i++) Thread.sleep(50);
        assertEquals("[]", prefs.getString("presence_queue", null));
        campus = new Harness(app);
        minutes(2);
        campus.await("inside=1");           // the next heartbeat, sent directly
        // No at= line at all: the dropped arrival never arrives, and heartbeats carry no time.
        assertFalse(campus.printed().contains("at="));
    }

    @Test public void aRefusedTokenTurnsTheFeatureOff() throws Exception {
        // The server accepts only Harness.TOKEN, so this token is answered with 403.
        ServiceController<PresenceService> svc = Harness.turnOn(page, SETTINGS.replace(Harness.TOKEN, "revoked"));
        fix(52.0055, 4.0055, 10, 0);
        campus.await("presence 403", "token=revoked");
        // Polls up to 5 s, idling the main looper each round, until the feature reads off.
        for (int i = 0; i < 100 && PresenceService.isOn(app); i++, Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PresenceService.isOn(app));
        // The refusal also empties the queue, and the service stops itself.
        assertEquals("[]", prefs.getString("presence_queue", null));
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    }

    @Test public void lostAfterTenMinutesWithoutAFix() throws Exception {
        Harness.turnOn(page, SETTINGS);
        fix(52.0055, 4.0055, 10, 0);
        // Nine minutes after the only fix there is no lost report; twelve minutes in there is one.
        minutes(9);
        assertFalse(campus.printed().contains("why=lost"));
        minutes(3);
        campus.await("presence 200", "inside=0", "why=lost", "on campus: 0");
    }

    @Test public void bufferRingPushesASquareOutwardEitherWay() {
        // Rings are lat,lng pairs; the counter-clockwise one repeats its first point, which
        // bufferRing drops, leaving four corners.
        double[][] ccw = {{0, 0}, {0, 0.001}, {0.001, 0.001}, {0.001, 0}, {0, 0}};
        double[][] cw = {{0, 0}, {0.001, 0}, {0.001, 0.001}, {0, 0.001}};
        double[][] out = PresenceService.bufferRing(ccw, 10);
        assertEquals(4, out.length);
        // the corner at the origin moves 10 m south and 10 m west
        assertArrayEquals(new double[]{-10 / 110574.0, -10 / 111320.0}, out[0], 1e-7);
        // The clockwise ring gives the same outward corner, so winding does not change which side
        // grows.
        assertArrayEquals(out[2], PresenceService.bufferRing(cw, 10)[2], 1e-9);
        assertArrayEquals(new double[]{0.001 + 10 / 110574.0, 0.001 + 10 / 111320.0}, out[2], 1e-7);
    }
}
