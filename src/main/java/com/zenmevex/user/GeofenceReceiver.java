package com.zenmevex.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.GeofencingEvent;

/** Fired by the Geofencing API when the user crosses the campus circle.
 *  Starts {@link PresenceService}, passing along the triggering fix. */
public class GeofenceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // Crossings are ignored while presence tracking is off.
        if (!PresenceService.isOn(ctx)) return;
        GeofencingEvent ev = GeofencingEvent.fromIntent(intent);
        if (ev == null || ev.hasError()) return;
        Intent svc = new Intent(ctx, PresenceService.class);
        // Hand the triggering fix's coords, accuracy and wall-clock time to the service.
        Location loc = ev.getTriggeringLocation();
        if (loc != null) {
            svc.putExtra("trigger_lat", loc.getLatitude())
               .putExtra("trigger_lng", loc.getLongitude())
               .putExtra("trigger_accuracy", loc.hasAccuracy() ? loc.getAccuracy() : -1f)
               .putExtra("trigger_time", loc.getTime());
        }
        // A service start from the background may be refused; log it instead of crashing.
        try {
            // From API 26 on, a service started this way must call startForeground promptly or the
            // system stops it.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc);
            else ctx.startService(svc);
        } catch (Exception e) {
            Log.w("ZenmeVex", "could not wake the on-campus count: " + e);
        }
    }
}
