/*
 * Follows the geofence path: presence settings given to the page's bridge register one circle
 * around the fence polygon, a crossing sent to the PendingIntent registered for GeofenceReceiver
 * starts PresenceService, and the service reports arrival to CampusServer through Harness. It also
 * checks how circleAround fits or rejects a ring, and that nothing starts without a geofencing
 * event or while the feature is off.
 */
package com.zenmevex.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CampusGeofenceTest {
    /** A diamond around 52.0 N, 4.005 E whose north and south tips lie about 300 m out. */
    static final String SETTINGS = "{\"on\":true,\"token\":\"" + Harness.TOKEN + "\","
            + "\"url\":\"http://localhost:8765/presence.php\","
            + "\"fence\":[[[52.0027,4.005],[52.0,4.008],[51.9973,4.005],[52.0,4.002]]]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private Harness campus;
    private MainActivity page;

    /**
     * Permissions come first: with all three granted, presenceChanged starts the service at once
     * instead of calling requestPermissions, which these tests never answer.
     */
    @Before public void open() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        campus = new Harness(app);
        // setup runs onCreate, which builds the WebView and adds the bridge that Harness.bridge
        // reads back.
        page = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After public void close() {
        campus.stop();
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /** Google Play services' part: it fills the crossing into the app's registered PendingIntent. */
    private void cross(int transition, Location where) throws Exception {
        // FLAG_NO_CREATE looks up the PendingIntent the app already made for GeofenceReceiver
        // instead of making a new one.
        PendingIntent registered = PendingIntent.getBroadcast(app, 0, new Intent(app, GeofenceReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        registered.send(app, 0, new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_LOCATION, where));
        // Delivers the broadcast to GeofenceReceiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void turningOnRegistersTheCircleAndOffRemovesIt() {
        Harness.turnOn(page, SETTINGS);
        shadowOf(Looper.getMainLooper()).idle();
        // The circle is centred on the diamond's middle, and its 340 m radius reaches past the
        // tips, 0.0027° of latitude or about 300 m out.
        assertTrue(logged("Geofencing", "add campus at 52.0,4.005 radius 340."));
        assertTrue(logged("ZenmeVex", "campus geofence ready (340 m)"));

        // Called on the main thread, the bridge's runOnUiThread runs presenceChanged at once, so
        // the removal is logged without idling.
        Harness.bridge(page).presence("{\"on\":false}");
        assertTrue(logged("Geofencing", "remove"));
    }

    @Test public void aCrossingWakesTheServiceWhichReportsArrival() throws Exception {
        Harness.turnOn(page, SETTINGS);
        Location at = new Location("fused");
        at.setLatitude(52.0);
        at.setLongitude(4.005);
        at.setAccuracy(12);
        at.setTime(System.currentTimeMillis());
        cross(Geofence.GEOFENCE_TRANSITION_ENTER, at);

        // Harness.turnOn already took the first recorded start, so this one is the receiver's,
        // carrying the crossing's 12 m accuracy.
        Intent wake = shadowOf(app).getNextStartedService();
        assertEquals(12f, wake.getFloatExtra("trigger_accuracy", -1), 0);
        // Robolectric only records the start, so the test runs the service with the receiver's
        // intent, start id 2 after turnOn's 1.
        Robolectric.buildService(PresenceService.class, wake).create().startCommand(0, 2);
        // at= is the fix time in seconds and the closing brace shows it is the report's last
        // field; on campus: 1 means the server accepted the token.
        campus.await("presence 200", "inside=1", "at=" + at.getTime() / 1000 + "}", "on campus: 1");
    }

    @Test public void circleRulesAndNoWakeWhileOffOrWithoutAnEvent() throws Exception {
        // Two points 0.0007° either side of 52.0 along 4.005 give that centre and a radius of 150.
        double[] small = CampusGeofence.circleAround("[[[52.0007,4.005],[51.9993,4.005]]]");
        assertArrayEquals(new double[]{52.0, 4.005, 150}, small, 1e-9);
        assertNull(CampusGeofence.circleAround("[]"));
        assertNull(CampusGeofence.circleAround("[[[52.0,4.0],"));
        assertNull(CampusGeofence.circleAround("[[[\"north\",4.0]]]"));

        Harness.turnOn(page, SETTINGS);
        // A bare broadcast with no geofencing extras starts no service.
        app.sendBroadcast(new Intent(app, GeofenceReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        Harness.bridge(page).presence("{\"on\":false}");
        // With the feature off, even a real crossing wakes nothing.
        cross(Geofence.GEOFENCE_TRANSITION_ENTER, new Location("fused"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
