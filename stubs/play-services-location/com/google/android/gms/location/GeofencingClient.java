// Stand-in for Google Play services' GeofencingClient: it logs each circle it is asked to add and
// each removal, and answers with a completed Task. Crossings are Google Play services' part: a run
// or a test plays one by sending the PendingIntent's receiver GeofencingEvent's extras.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GeofencingClient {
    static final String TAG = "Geofencing";

    GeofencingClient(Context context) {}

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        for (Geofence g : request.geofences)
            Log.i(TAG, "add " + g.requestId + " at " + g.latitude + "," + g.longitude
                    + " radius " + g.radius + " m, transitions " + g.transitions
                    + ", initial trigger " + request.initialTrigger);
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent intent) {
        Log.i(TAG, "remove all for " + intent);
        return Tasks.forResult(null);
    }
}
