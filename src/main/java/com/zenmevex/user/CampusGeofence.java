package com.zenmevex.user;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import org.json.JSONArray;

/** A single circle registered with the platform Geofencing API around the
 *  presence fence stored in prefs. ENTER/EXIT transitions are delivered to
 *  {@link GeofenceReceiver}. Fences that can't be reduced to a circle are
 *  skipped. */
final class CampusGeofence {

    /**
     * Fixed request ID, so registering again replaces the previous circle instead of adding a
     * second one.
     */
    private static final String ID = "campus";

    private CampusGeofence() {}

    private static PendingIntent intent(Context c) {
        Intent i = new Intent(c, GeofenceReceiver.class);
        // Geofence broadcasts must be MUTABLE (31+) — the OS copies transition
        // details into it.
        return PendingIntent.getBroadcast(c, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
    }

    /** Register the circle for the fence in prefs. No-op without location
     *  permission or without a reducible fence. */
    static void register(Context c) {
        if (c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences p = c.getSharedPreferences("campus", Context.MODE_PRIVATE);
        // The "[]" default has no vertices, so circleAround returns null and nothing is
        // registered.
        double[] circle = circleAround(p.getString("presence_fence", "[]"));
        if (circle == null) return;
        try {
            GeofencingClient gc = LocationServices.getGeofencingClient(c);
            Geofence fence = new Geofence.Builder()
                .setRequestId(ID)
                .setCircularRegion(circle[0], circle[1], (float) circle[2])
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setNotificationResponsiveness(60000) // ask for ≤1-min delivery
                .build();
            // The initial trigger makes the OS report the current inside/outside state as soon as
            // the fence is added, not only on a later crossing.
            GeofencingRequest req = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT)
                .addGeofence(fence).build();
            // The result arrives asynchronously and is only logged; register never reports failure
            // to its caller.
            gc.addGeofences(req, intent(c))
                .addOnSuccessListener(v -> Log.i("ZenmeVex",
                    "campus geofence ready (" + Math.round(circle[2]) + " m)"))
                .addOnFailureListener(e -> Log.w("ZenmeVex", "geofence not added: " + e));
        } catch (SecurityException | IllegalStateException e) {
            Log.w("ZenmeVex", "geofence not added: " + e);
        }
    }

    /** Drop the circle. */
    static void remove(Context c) {
        try {
            // Removes every geofence tied to this PendingIntent; any failure is ignored.
            LocationServices.getGeofencingClient(c).removeGeofences(intent(c));
        } catch (Exception ignored) {}
    }

    /** [lat, lng, radiusM] — the mean of the fence's vertices plus the distance
     *  to the farthest vertex, in metres, padded. null when the fence is
     *  missing, malformed or has no vertices. */
    static double[] circleAround(String fenceJson) {
        try {
            // Expects an array of rings, each an array of [lat, lng] pairs.
            JSONArray rings = new JSONArray(fenceJson);
            double lat = 0, lng = 0;
            int n = 0;
            // Every vertex of every ring weighs equally, so a repeated closing vertex pulls the
            // mean toward itself.
            for (int r = 0; r < rings.length(); r++) {
                JSONArray ring = rings.getJSONArray(r);
                for (int i = 0; i < ring.length(); i++) {
                    lat += ring.getJSONArray(i).getDouble(0);
                    lng += ring.getJSONArray(i).getDouble(1);
                    n++;
                }
            }
            // Guards the division below when all rings are empty.
            if (n == 0) return null;
            lat /= n; lng /= n;
            double max = 0;
            float[] d = new float[1];
            // A second pass is needed because the centre is only known after the first.
            for (int r = 0; r < rings.length(); r++) {
                JSONArray ring = rings.getJSONArray(r);
                for (int i = 0; i < ring.length(); i++) {
                    Location.distanceBetween(lat, lng, ring.getJSONArray(i).getDouble(0),
                                             ring.getJSONArray(i).getDouble(1), d);
                    // With the farthest vertex 80 m away the radius is 150 m (80 + 40 is under the
                    // minimum); at 300 m it is 340 m.
                    max = Math.max(max, d[0]);
                }
            }
            // Pad by 40 m, with a 150 m minimum radius.
            return new double[]{ lat, lng, Math.max(150.0, max + 40.0) };
        } catch (Exception e) {
            // Any parse error, including a non-numeric coordinate, yields null, so register does
            // nothing.
            return null;
        }
    }
}
