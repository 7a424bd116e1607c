// Stand-in for Google Play services' GeofencingEvent. It reads a crossing from the plain extras
// named here, which whoever plays Google Play services' part puts on the receiver's intent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

public class GeofencingEvent {
    /** int: Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT; any other value is an error. */
    public static final String EXTRA_TRANSITION = "gms.location.transition";
    /** Location: the fix that triggered the transition. */
    public static final String EXTRA_LOCATION = "gms.location.triggering_location";

    private final int transition;
    private final Location location;

    private GeofencingEvent(int transition, Location location) {
        this.transition = transition;
        this.location = location;
    }

    /** null for an intent that carries no geofence transition. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TRANSITION)) return null;
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1),
                (Location) intent.getParcelableExtra(EXTRA_LOCATION));
    }

    public boolean hasError() {
        return transition != Geofence.GEOFENCE_TRANSITION_ENTER
                && transition != Geofence.GEOFENCE_TRANSITION_EXIT;
    }

    public Location getTriggeringLocation() {
        return location;
    }
}
