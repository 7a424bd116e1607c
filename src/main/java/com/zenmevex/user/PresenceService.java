/*
 * Tracks the device against campus fence rings stored in preferences and posts inside, left, lost
 * or off reports to a configured URL with a stored token, running as a foreground location
 * service. Fixes from the location providers or from geofence-trigger intents go through
 * onLocationChanged, which sorts each one as inside, buffer or outside and calls send. A
 * main-thread tick every minute re-pings, declares stale presence lost, or flushes. All network
 * work runs on one single-thread executor, so the preference-backed report queue is read and
 * written in order. A 403 reply turns the feature off, clears the queue and stops the service.
 */
package com.zenmevex.user;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that tracks whether the device is inside the campus fence and reports
 * presence changes to the configured server, queueing reports that could not be delivered.
 */
public class PresenceService extends Service implements LocationListener {

    static final String PREFS = "campus";
    static final int NOTIFICATION_ID = 7;
    static final String CHANNEL = "presence_quiet";
    /**
     * If no fix newer than 10 minutes exists while inside, the tick reports the device as lost.
     */
    static final long STALE_MS = 10L * 60 * 1000;
    static final String CHANNEL_WELCOME = "campus_welcome";
    static final int WELCOME_ID = 8;

    /**
     * Update interval while inside versus outside; the outside rate also waits for 50 m of
     * movement in listen.
     */
    static final long FAST_MS = 30_000, SLOW_MS = 2 * 60_000;
    /**
     * Fixes older than two minutes are ignored outright by onLocationChanged.
     */
    static final long STALE_FIX_MS = 2 * 60_000;
    static final long PING_EVERY_MS = 60_000;
    static final int QUEUE_MAX = 50;

    static boolean isOn(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("presence_on", false);
    }

    private LocationManager locations;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * inBuffer is true while the latest fix sits in the buffer band, which suppresses tick pings.
     */
    private boolean inside, inBuffer;
    private Location last;
    /**
     * Fence rings are arrays of [lat, lng] points; outer holds one buffered copy per fence ring,
     * but only when a positive buffer is configured.
     */
    private final List<double[][]> fence = new ArrayList<>();
    private final List<double[][]> outer = new ArrayList<>();
    private final ExecutorService net = Executors.newSingleThreadExecutor();
    private double[] grid;
    /**
     * Parallel lists: buildingIds.get(i) is the id of the ring buildingRings.get(i).
     */
    private final List<double[][]> buildingRings = new ArrayList<>();
    private final List<Integer> buildingIds = new ArrayList<>();
    /**
     * Starts true because onCreate begins with fast updates; onLocationChanged compares it with
     * the fix result to switch rates.
     */
    private boolean fast = true;
    // Last state reported to the server: 1 inside, 0 left, -1 unknown.
    private int told = -1;
    private long lastPing;
    // Set once the server rejects the token; no further reports are sent.
    private volatile boolean refused;

    @Override public void onCreate() {
        super.onCreate();
        locations = (LocationManager) getSystemService(LOCATION_SERVICE);
        loadFence();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) nm.deleteNotificationChannel("presence_hidden");
        // The quiet channel is created only once; the later deleteNotificationChannel calls remove
        // channel ids that are no longer used.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(channel()) == null) {
            nm.deleteNotificationChannel("presence");
            NotificationChannel ch = new NotificationChannel(channel(), "On-campus count", NotificationManager.IMPORTANCE_MIN);
            ch.setDescription("A quiet note while \"Count me on campus\" is on.");
            ch.setShowBadge(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nm.createNotificationChannel(ch);
        }
        Notification n = notification("Count me on campus is on");
        // On API 29 and later the location foreground type is passed so location access continues
        // while the service runs.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else startForeground(NOTIFICATION_ID, n);
        // Starts fast updates until the first fix shows whether the device is inside.
        listen(true);
        handler.postDelayed(tick, PING_EVERY_MS);
        CampusGeofence.register(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Reloaded on every start so fence, buffer and building changes written by the app apply
        // without recreating the service.
        loadFence();
        // A geofence trigger carries its own fix; use it only if it is newer than the last one.
        if (intent != null && intent.hasExtra("trigger_lat")) {
            Location trig = new Location("geofence");
            trig.setLatitude(intent.getDoubleExtra("trigger_lat", 0));
            trig.setLongitude(intent.getDoubleExtra("trigger_lng", 0));
            // A negative accuracy extra means the trigger gave none, so the Location keeps no
            // accuracy.
            float ta = intent.getFloatExtra("trigger_accuracy", -1);
            if (ta >= 0) trig.setAccuracy(ta);
            trig.setTime(intent.getLongExtra("trigger_time", System.currentTimeMillis()));
            // onLocationChanged still drops the trigger if its time is more than two minutes old.
            if (last == null || trig.getTime() > last.getTime()) onLocationChanged(trig);
        }
        return START_STICKY;
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(tick);
        try { locations.removeUpdates(this); } catch (Exception ignored) {}
        // With the feature switched off the server is told "off"; otherwise only a device still
        // counted inside gets a final "lost". Neither is a "left" report, so neither is queued
        // first.
        if (!refused)
            if (!isOn(this)) send(false, "off");
            else if (inside) send(false, "lost");
        // Queued reports still run; the worker thread ends after them.
        net.shutdown();
        super.onDestroy();
    }

    /**
     * Runs on the main looper every PING_EVERY_MS and reschedules itself at the end of each
     * branch.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            boolean fresh = last != null
                    && System.currentTimeMillis() - last.getTime() < STALE_MS;
            if (inside && !fresh) {
                inside = false;
                send(false, "lost");
                update("Location unavailable · not counting");
            } else if (inside && !inBuffer && System.currentTimeMillis() - lastPing >= PING_EVERY_MS - 5_000) {
                send(true, "");
            } else {
                // With nothing else to send, the tick retries any queued reports.
                net.execute(PresenceService.this::flush);
            }
            handler.postDelayed(this, PING_EVERY_MS);
        }
    };

    @Override public void onLocationChanged(Location l) {
        if (System.currentTimeMillis() - l.getTime() > STALE_FIX_MS) return;
        last = l;
        double la = l.getLatitude(), lo = l.getLongitude();
        boolean in = insideFence(la, lo);
        // Fixes in the buffer zone around the fence leave the current state unchanged.
        boolean buffered = !in && insideAny(outer, la, lo);
        inBuffer = buffered;
        if (buffered) return;
        // welcome runs before inside is updated, so it fires only on the transition into the
        // fence.
        if (in && !inside) welcome(l);
        // Sends on entry, and while staying inside re-pings at most about once a minute; send sets
        // lastPing, which holds back the tick's own ping.
        if (in && (!inside || System.currentTimeMillis() - lastPing >= PING_EVERY_MS - 5_000))
            send(true, "", l.getTime());
        // "left" is reported once per exit, and only if the accuracy circle does not reach the
        // fence: with 25 m accuracy, a point 40 m out reports, one 15 m out does not. With no
        // fence rings the distance is Double.MAX_VALUE, so any outside fix reports.
        if (!in && told != 0 && (!l.hasAccuracy() || metresToFence(la, lo) > l.getAccuracy())) {
            send(false, "left", l.getTime());
        }
        // The fast != in check also fixes the update rate when state did not change, e.g. the
        // first fix outside after onCreate's fast start.
        if (in != inside || fast != in) {
            inside = in;
            listen(in);
            update(in ? "On campus · counted" : "Away from campus");
        }
    }

    @Override public void onStatusChanged(String p, int s, Bundle b) {}
    @Override public void onProviderEnabled(String p) {}
    @Override public void onProviderDisabled(String p) {}

    private void listen(boolean in) {
        fast = in;
        try {
            // Earlier requests are removed first so only one interval is registered at a time.
            locations.removeUpdates(this);
            long ms = in ? FAST_MS : SLOW_MS;
            float dist = in ? 0f : 50f;
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
                if (locations.isProviderEnabled(p))
                    locations.requestLocationUpdates(p, ms, dist, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            update("Location permission is off · not counting");
        }
    }

    /** Loads buildings, grid, fence rings and the buffered outer rings from preferences. */
    private void loadFence() {
        fence.clear();
        buildingRings.clear();
        buildingIds.clear();
        grid = null;
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        try {
            // Each building is an object with an int "id" and a "ring" of [lat, lng] pairs; a
            // parse failure stops this block, leaving whatever was already added and grid possibly
            // null.
            JSONArray bl = new JSONArray(sp.getString("presence_buildings", "[]"));
            for (int i = 0; i < bl.length(); i++) {
                JSONArray ring = bl.getJSONObject(i).getJSONArray("ring");
                double[][] r = new double[ring.length()][2];
                for (int j = 0; j < ring.length(); j++) {
                    r[j][0] = ring.getJSONArray(j).getDouble(0);
                    r[j][1] = ring.getJSONArray(j).getDouble(1);
                }
                buildingRings.add(r);
                buildingIds.add(bl.getJSONObject(i).getInt("id"));
            }
            JSONArray g = new JSONArray(sp.getString("presence_grid", "[]"));
            // The grid is used only when it has exactly four numbers: origin lat, origin lng, cell
            // height and cell width in degrees, as whereOnCampus reads them.
            if (g.length() == 4)
                grid = new double[]{g.getDouble(0), g.getDouble(1), g.getDouble(2), g.getDouble(3)};
        } catch (Exception ignored) {}
        try {
            JSONArray fences = new JSONArray(sp.getString("presence_fence", "[]"));
            for (int i = 0; i < fences.length(); i++) {
                JSONArray ring = fences.getJSONArray(i);
                double[][] r = new double[ring.length()][2];
                for (int j = 0; j < ring.length(); j++) {
                    r[j][0] = ring.getJSONArray(j).getDouble(0);
                    r[j][1] = ring.getJSONArray(j).getDouble(1);
                }
                fence.add(r);
            }
        } catch (Exception ignored) {}
        // outer is cleared here rather than with the other lists; it is rebuilt from the freshly
        // parsed fence, or left empty when presence_buffer is zero or missing.
        outer.clear();
        double buf = sp.getFloat("presence_buffer", 0f);
        if (buf > 0) for (double[][] f : fence) outer.add(bufferRing(f, buf));
    }

    /**
     * Pushes a ring of lat/lng points outward by the given number of metres.
     */
    static double[][] bufferRing(double[][] ring, double metres) {
        int n = ring.length;
        // A closing point equal to the first is dropped, so the result is an open ring of distinct
        // points; fewer than three points returns the input unchanged.
        if (n > 1 && ring[0][0] == ring[n - 1][0] && ring[0][1] == ring[n - 1][1]) n--;
        if (n < 3) return ring;
        double latMean = 0;
        for (int i = 0; i < n; i++) latMean += ring[i][0];
        latMean /= n;
        // Degrees are scaled to approximate metres on a flat plane: x from longitude, shrunk by
        // the cosine of the mean latitude, and y from latitude.
        double mx = 111320 * Math.cos(Math.toRadians(latMean)), my = 110574;
        double[][] p = new double[n][2];
        for (int i = 0; i < n; i++) { p[i][0] = ring[i][1] * mx; p[i][1] = ring[i][0] * my; }
        double twice = 0;
        // Twice the signed area; a positive value means counter-clockwise order, and flip makes
        // outward() return the outside normal in either order.
        for (int i = 0; i < n; i++) { double[] a = p[i], b = p[(i + 1) % n]; twice += a[0] * b[1] - b[0] * a[1]; }
        double flip = twice > 0 ? 1 : -1;
        double[][] outRes = new double[n][2];
        for (int i = 0; i < n; i++) {
            double[] ein = outward(p[(i - 1 + n) % n], p[i], flip);
            double[] eout = outward(p[i], p[(i + 1) % n], flip);
            double sx = ein[0] + eout[0], sy = ein[1] + eout[1], sl = Math.hypot(sx, sy);
            double bx, by;
            if (sl < 1e-9) { bx = ein[0]; by = ein[1]; } else { bx = sx / sl; by = sy / sl; }
            // Each vertex moves along the bisector of its two edge normals by metres divided by
            // the cosine of the half-angle. For a 90° corner and 10 m, the dot is 0.707, so it
            // moves 14.1 m. The 0.35 floor caps sharp spikes at about 2.86 times the buffer.
            double d = metres / Math.max(0.35, ein[0] * bx + ein[1] * by);
            outRes[i][0] = (p[i][1] + by * d) / my;
            outRes[i][1] = (p[i][0] + bx * d) / mx;
        }
        return outRes;
    }

    private static double[] outward(double[] a, double[] b, double flip) {
        double dx = b[0] - a[0], dy = b[1] - a[1], len = Math.hypot(dx, dy);
        // A zero-length edge yields a zero normal instead of dividing by zero.
        if (len == 0) len = 1;
        return new double[]{flip * dy / len, -flip * dx / len};
    }

    private static boolean insideAny(List<double[][]> rings, double la, double lo) {
        for (double[][] r : rings) if (insideRing(r, la, lo)) return true;
        return false;
    }

    /**
     * Distance in metres from the point to the nearest fence edge.
     */
    private double metresToFence(double la, double lo) {
        // The point is the origin of a local metre plane; each edge, including the closing edge
        // from the last point to the first, is measured to its nearest point.
        double mx = 111320 * Math.cos(Math.toRadians(la)), my = 110574, best = Double.MAX_VALUE;
        for (double[][] f : fence)
            for (int i = 0, j = f.length - 1; i < f.length; j = i++) {
                double ax = (f[j][1] - lo) * mx, ay = (f[j][0] - la) * my, bx = (f[i][1] - lo) * mx, by = (f[i][0] - la) * my;
                double ex = bx - ax, ey = by - ay, d2 = ex * ex + ey * ey;
                // t is the projection of the origin onto the edge, clamped to [0, 1] so the
                // nearest point stays on the segment; a degenerate edge uses its endpoint.
                double t = d2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * ex + ay * ey) / d2));
                best = Math.min(best, Math.hypot(ax + t * ex, ay + t * ey));
            }
        return best;
    }

    private boolean insideFence(double la, double lo) {
        for (double[][] f : fence) if (insideRing(f, la, lo)) return true;
        return false;
    }

    private static boolean insideRing(double[][] f, double la, double lo) {
        boolean in = false;
        for (int i = 0, j = f.length - 1; i < f.length; j = i++) {
            double xi = f[i][0], yi = f[i][1], xj = f[j][0], yj = f[j][1];
            // Even-odd crossing test: for each edge that spans the point's longitude, it counts
            // crossings whose latitude is above the point. An odd count means inside. A repeated
            // closing point forms an edge that never spans, so closed and open rings behave alike.
            if ((yi > lo) != (yj > lo) && la < (xj - xi) * (lo - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    /**
     * Builds the &building / &cell part of a report for the given fix.
     */
    private String whereOnCampus(Location point) {
        if (point == null) return "";
        double la = point.getLatitude(), lo = point.getLongitude();
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < buildingRings.size(); i++)
            if (insideRing(buildingRings.get(i), la, lo)) { where.append("&building=").append(buildingIds.get(i)); break; }
        if (grid != null)
            where.append("&cell=")
                    .append((long) Math.floor((la - grid[0]) / grid[2])).append(":")
                    .append((long) Math.floor((lo - grid[1]) / grid[3]));
        return where.toString();
    }

    private void send(boolean inside, String why) {
        send(inside, why, System.currentTimeMillis());
    }

    /**
     * Reports a presence state. State changes are queued before sending so they are not lost;
     * other reports are sent directly when the queue is empty.
     */
    private void send(boolean inside, String why, long at) {
        boolean change;
        // Entering counts as a change only if the server was not already told 1; when outside,
        // only "left" is a change, while "lost" and "off" are not.
        if (inside) change = told != 1;
        else change = why.equals("left");
        long now = System.currentTimeMillis();
        if (inside) lastPing = now;
        if (inside) told = 1; else if (why.equals("left")) told = 0;
        String body = "&inside=" + (inside ? "1" : "0") + (why.isEmpty() ? "" : "&why=" + why)
                + (inside ? whereOnCampus(last) : "");
        // The timestamp is clamped to now and sent in seconds, so a fix dated ahead of the device
        // clock never gets a future time.
        long epoch = Math.min(at, now) / 1000;
        net.execute(() -> {
            if (change) {
                save(body, epoch);
                flush();
            } else if (queue().length() == 0) {
                post(body);
            } else flush();
        });
    }

    private JSONArray queue() {
        try {
            return new JSONArray(getSharedPreferences(PREFS, MODE_PRIVATE).getString("presence_queue", "[]"));
        } catch (Exception e) { return new JSONArray(); }
    }

    private void save(String body, long epoch) {
        JSONArray q = queue();
        try { q.put(new JSONObject().put("f", body).put("at", epoch)); } catch (Exception ignored) {}
        // Keep only the newest QUEUE_MAX entries.
        JSONArray keep = new JSONArray();
        // Example: 50 stored entries plus this one make 51, so copying starts at index 1 and the
        // oldest is dropped.
        for (int i = Math.max(0, q.length() - QUEUE_MAX); i < q.length(); i++) keep.put(q.opt(i));
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("presence_queue", keep.toString()).apply();
    }

    // Sends queued reports in order; stops at the first failure and drops entries older than the max age.
    private void flush() {
        JSONArray q = queue();
        if (q.length() == 0) return;
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Age limit in seconds, one day by default; an entry older than this is dropped without
        // being sent.
        long maxAge = sp.getLong("presence_max_age", 86400);
        long now = System.currentTimeMillis() / 1000;
        JSONArray remaining = new JSONArray();
        boolean blocked = false;
        for (int i = 0; i < q.length(); i++) {
            JSONObject e = q.optJSONObject(i);
            if (e == null) continue;
            if (!blocked) {
                long at = e.optLong("at", now);
                if (now - at <= maxAge) {
                    // The stored time goes out as an "at" field so the server can place a delayed
                    // report.
                    int code = post(e.optString("f") + "&at=" + at);
                    if (code != 200) {
                        // On 403 the queue is not rewritten here; post has already scheduled
                        // clearing it on the main thread.
                        if (code == 403) return;
                        remaining.put(e);
                        // After the first failure this entry and all later ones are kept unsent,
                        // so order is kept: with [a, b, c], if a succeeds and b fails, [b, c]
                        // remains.
                        blocked = true;
                        continue;
                    }
                }
            } else remaining.put(e);
        }
        sp.edit().putString("presence_queue", remaining.toString()).apply();
    }

    /**
     * Posts a report with the stored token and returns the HTTP status, or -1 if it could not be sent.
     */
    private int post(String body) {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        String token = sp.getString("presence_token", "");
        String url = sp.getString("presence_url", "");
        // Returns -1 without a request when no token or URL is set or after a 403, so flush keeps
        // entries queued.
        if (token.isEmpty() || url.isEmpty() || refused) return -1;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(10000);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] out = ("token=" + URLEncoder.encode(token, "UTF-8") + body).getBytes(StandardCharsets.UTF_8);
            try (OutputStream s = c.getOutputStream()) { s.write(out); }
            int code = c.getResponseCode();
            if (code == 403) {
                // Token rejected: turn the feature off and stop.
                handler.post(() -> {
                    refused = true;
                    sp.edit().putBoolean("presence_on", false).putString("presence_queue", "[]").apply();
                    update("Turn \"Count me on campus\" on again in the app");
                    stopSelf();
                });
            }
            return code;
        } catch (Exception ignored) {
            return -1;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private void welcome(Location l) {
        // Fixes reported as worse than 80 m are not trusted to greet.
        if (l.hasAccuracy() && l.getAccuracy() > 80f) return;
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // At most one welcome per day.
        if (today.equals(sp.getString("welcome_day", ""))) return;
        // The day is stored before posting, so a failure later in this method still counts as
        // today's welcome.
        sp.edit().putString("welcome_day", today).apply();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL_WELCOME) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_WELCOME, "Campus welcome",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("A short hello the first time each day you arrive on campus.");
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }
        // Request code WELCOME_ID keeps this PendingIntent apart from the ongoing notification's
        // code 0, so neither replaces the other's extras.
        PendingIntent tap = PendingIntent.getActivity(this, WELCOME_ID,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("link", "campus_map.php"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_WELCOME) : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_notify)
                .setColor(getColor(R.color.brand))
                .setContentTitle(sp.getString("presence_welcome", "Welcome to Brookfield!"))
                .setContentText("You're on campus. Have a great day! Tap to see the campus map.")
                .setAutoCancel(true)
                .setContentIntent(tap);
        // The welcome removes itself after two hours on API 26 and later.
        if (Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(7_200_000);
        nm.notify(WELCOME_ID, b.build());
    }

    // Updates the ongoing notification only while it is still shown.
    private void update(String what) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        boolean shown = false;
        for (StatusBarNotification s : nm.getActiveNotifications()) if (s.getId() == NOTIFICATION_ID) shown = true;
        // On API 33 and later the note is not ongoing and can be swiped away; this check keeps a
        // status change from bringing it back.
        if (shown) nm.notify(NOTIFICATION_ID, notification(what));
    }

    private Notification notification(String what) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, channel())
                : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(what)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_MIN)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setOngoing(Build.VERSION.SDK_INT < 33)
                .setContentIntent(open);
        return b.build();
    }

    static String channel() {
        return CHANNEL;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
