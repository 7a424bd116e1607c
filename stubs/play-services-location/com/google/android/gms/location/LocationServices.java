// Stand-in for Google Play services' location API (com.google.android.gms:play-services-location),
// which can't register a geofence without the Google Play services app: only what the app calls.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }
}
