// Stand-in for Google Play services' GeofencingRequest: the geofences to add and the initial trigger.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;
    public static final int INITIAL_TRIGGER_EXIT = 2;

    final List<Geofence> geofences;
    final int initialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = geofences;
        this.initialTrigger = initialTrigger;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        /**
         * Starts at 0; Google Play services defaults to enter plus dwell.
         */
        private int initialTrigger;

        public Builder setInitialTrigger(int trigger) { initialTrigger = trigger; return this; }

        public Builder addGeofence(Geofence g) { geofences.add(g); return this; }

        /**
         * Accepts an empty list, where Google Play services throws.
         */
        public GeofencingRequest build() { return new GeofencingRequest(geofences, initialTrigger); }
    }
}
