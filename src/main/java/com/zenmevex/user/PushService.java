package com.zenmevex.user;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Receives push notifications and stores the device token.
 */
public class PushService extends FirebaseMessagingService {

    /**
     * These ids key channels the user has tuned. Renaming one creates a new channel with default
     * settings.
     */
    static final String CHANNEL_ALERTS    = "campus_alerts";
    static final String CHANNEL_EMERGENCY = "campus_emergency";
    static final String PREFS            = "campus_push";

    @Override
    public void onNewToken(String token) {
        // Persist it immediately and tell the activity the token changed.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("token", token).apply();
        MainActivity.pushTokenChanged();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        // A server-composed notification arrives as a "notification" object; its
        // title/body take precedence over the data fields.
        RemoteMessage.Notification n = message.getNotification();
        String title = (n != null && n.getTitle() != null) ? n.getTitle() : d.get("title");
        String body  = (n != null && n.getBody()  != null) ? n.getBody()  : d.get("body");
        // Nothing displayable: no notification is shown.
        if (title == null || title.isEmpty()) return;

        // Only a genuine emergency uses the emergency channel; any other or
        // unknown channel value falls back to a normal campus alert.
        String channel = CHANNEL_EMERGENCY.equals(d.get("channel"))
                ? CHANNEL_EMERGENCY : CHANNEL_ALERTS;
        // Allow-list the deep link: only a bare local page, e.g. reports.php,
        // reports.php?id=12#replies, or pos.php?job=3&order=9, while rejecting
        // URLs or traversal such as https://evil.example/, javascript:, or ../.
        String link = safeLink(d.get("link"));

        // On API 26+ the channel must exist before notify or nothing is shown. Re-creating an
        // existing channel keeps its importance and the user's settings.
        createChannels(this);
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (link != null) open.putExtra("link", link);
        // The millisecond clock with the sign bit cleared serves as both the PendingIntent request
        // code and the notification id. Each notification therefore gets its own intent, so
        // FLAG_UPDATE_CURRENT doesn't overwrite an earlier link, and doesn't replace an earlier
        // notification. Two messages within the same millisecond would share both.
        int reqCode = (int) (System.currentTimeMillis() & 0x7fffffff);
        PendingIntent pi = PendingIntent.getActivity(this, reqCode, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder nb = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, channel)
                : new Notification.Builder(this);
        nb.setSmallIcon(R.drawable.ic_notify)
          .setColor(getColor(R.color.brand))
          .setContentTitle(title)
          .setContentText(body)
          .setStyle(new Notification.BigTextStyle().bigText(body))
          .setAutoCancel(true)
          .setContentIntent(pi)
          // Emergency -> alarm category, everything else -> message category.
          .setCategory(CHANNEL_EMERGENCY.equals(channel)
                  ? Notification.CATEGORY_ALARM : Notification.CATEGORY_MESSAGE);
        // Below API 26 there are no channels, so priority and defaults stand in for the channel's
        // importance.
        if (Build.VERSION.SDK_INT < 26) nb.setPriority(Notification.PRIORITY_HIGH)
                                          .setDefaults(Notification.DEFAULT_ALL);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Without a NotificationManager nothing is shown, but pushArrived and the receipt still
        // run.
        if (nm != null) nm.notify(reqCode, nb.build());
        MainActivity.pushArrived();
        // Acknowledge delivery to the server.
        sendReceipt(d);
    }

    /** Acknowledge delivery to the server; a network failure simply skips it. */
    private void sendReceipt(Map<String, String> d) {
        String aid  = d.get("aid");
        String sent = d.get("sent");
        String sig  = d.get("sig");
        String tok  = getSharedPreferences(PREFS, MODE_PRIVATE).getString("token", "");
        // A receipt needs all three data fields and a stored token; otherwise nothing is sent.
        if (aid == null || sent == null || sig == null || tok.isEmpty()) return;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection)
                    new URL(getString(R.string.server_url) + "push_receipt.php")
                            .openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String body = "aid=" + URLEncoder.encode(aid, "UTF-8")
                    + "&sent=" + URLEncoder.encode(sent, "UTF-8")
                    + "&sig=" + URLEncoder.encode(sig, "UTF-8")
                    + "&token=" + URLEncoder.encode(tok, "UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code makes the request complete. The status itself is ignored
            // and there is no retry.
            c.getResponseCode();
        } catch (Exception e) {
            Log.w("ZenmeVex", "push receipt not sent: " + e);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Returns link if it is a bare local page ("name.php", optionally with a
     *  simple query and/or #hash), else null. */
    static String safeLink(String link) {
        if (link == null) return null;
        // matches() needs the whole string to fit. A lowercase or underscore name with no slash,
        // colon or extra dot means "../", "https:" and "javascript:" fail. An empty query such as
        // "reports.php?" passes.
        return link.matches("[a-z_]+\\.php(\\?[A-Za-z0-9_=&%-]*)?(#[A-Za-z0-9_-]+)?") ? link : null;
    }

    static void createChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        NotificationChannel a = new NotificationChannel(CHANNEL_ALERTS, "Campus alerts",
                NotificationManager.IMPORTANCE_HIGH);
        a.setDescription("Announcements, events, security advisories and updates on your reports.");
        a.setLightColor(ctx.getColor(R.color.brand));
        NotificationChannel e = new NotificationChannel(CHANNEL_EMERGENCY, "Emergency alerts",
                NotificationManager.IMPORTANCE_HIGH);
        e.setDescription("Urgent campus emergencies, such as evacuations.");
        e.enableVibration(true);
        // The pattern has no initial delay, then three 600 ms buzzes separated by 250 ms pauses.
        e.setVibrationPattern(new long[]{0, 600, 250, 600, 250, 600});
        e.setLightColor(Color.RED);
        e.enableLights(true);
        nm.createNotificationChannel(a);
        nm.createNotificationChannel(e);
    }
}
