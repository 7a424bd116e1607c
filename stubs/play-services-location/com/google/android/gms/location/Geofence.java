// Stand-in for Google Play services' Geofence: a circle and the transitions that it reports.
package com.google.android.gms.location;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    final String requestId;
    final double latitude, longitude;
    final float radius;
    final int transitions;

    private Geofence(Builder b) {
        requestId = b.requestId;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
        transitions = b.transitions;
    }

    public static final class Builder {
        private String requestId;
        private double latitude, longitude;
        private float radius;
        private int transitions;

        public Builder setRequestId(String id) { requestId = id; return this; }

        public Builder setCircularRegion(double lat, double lng, float radiusMetres) {
            latitude = lat; longitude = lng; radius = radiusMetres; return this;
        }

        /**
         * Ignores the duration; Google Play services expires the geofence after it.
         */
        public Builder setExpirationDuration(long ms) { return this; }

        public Builder setTransitionTypes(int types) { transitions = types; return this; }

        public Builder setNotificationResponsiveness(int ms) { return this; }

        /**
         * Checks nothing; Google Play services throws on an unset request ID or region.
         */
        public Geofence build() { return new Geofence(this); }
    }
}
