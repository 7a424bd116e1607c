package com.zenmevex.user;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a WebView shell around the campus site. A notification's "link" extra opens that
 * page of the site; the page talks to the app through the JavaScript interface "app".
 */
public class MainActivity extends Activity {

    static final int ASK_PRESENCE = 1;

    /** The activity that is open, if any: push events reload its page. */
    private static volatile MainActivity open;

    private WebView web;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Links of the site stay in the app.
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new Bridge(), "app");
        setContentView(web);
        show(getIntent());
        open = this;
    }

    // The notifications reopen this activity with CLEAR_TOP / SINGLE_TOP.
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        show(intent);
    }

    @Override protected void onDestroy() {
        if (open == this) open = null;
        super.onDestroy();
    }

    /** Opens the notification's page, or the site's home page for no link or a rejected one. */
    private void show(Intent intent) {
        String link = PushService.safeLink(intent.getStringExtra("link"));
        web.loadUrl(getString(R.string.server_url) + (link == null ? "" : link));
    }

    /** A new push token: an open page picks it up through app.pushToken(). */
    static void pushTokenChanged() {
        reload();
    }

    /** A push alert arrived: an open page refreshes. */
    static void pushArrived() {
        reload();
    }

    private static void reload() {
        MainActivity a = open;
        if (a != null) a.runOnUiThread(() -> a.web.reload());
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        if (code == ASK_PRESENCE && PresenceService.isOn(this) && located()) startPresence();
    }

    private boolean located() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void startPresence() {
        Intent svc = new Intent(this, PresenceService.class);
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(svc);
        else startService(svc);
    }

    /** Turns "Count me on campus" on or off after the page has stored its settings. */
    private void presenceChanged() {
        if (!PresenceService.isOn(this)) {
            // onDestroy reports "off" to the server.
            stopService(new Intent(this, PresenceService.class));
            CampusGeofence.remove(this);
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String p : new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Build.VERSION.SDK_INT >= 33 ? Manifest.permission.POST_NOTIFICATIONS : null})
            if (p != null && checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        if (missing.isEmpty()) startPresence();
        else requestPermissions(missing.toArray(new String[0]), ASK_PRESENCE);
    }

    /** window.app in the site's pages. Its methods run on the WebView's own thread. */
    final class Bridge {
        @JavascriptInterface public String pushToken() {
            return getSharedPreferences(PushService.PREFS, MODE_PRIVATE).getString("token", "");
        }

        /** The site's "Count me on campus" settings; keys the json leaves out stay as they are. */
        @JavascriptInterface public void presence(String json) {
            SharedPreferences.Editor e = getSharedPreferences(PresenceService.PREFS, MODE_PRIVATE).edit();
            try {
                JSONObject o = new JSONObject(json);
                if (o.has("on")) e.putBoolean("presence_on", o.getBoolean("on"));
                if (o.has("token")) e.putString("presence_token", o.getString("token"));
                if (o.has("url")) e.putString("presence_url", o.getString("url"));
                if (o.has("fence")) e.putString("presence_fence", o.getJSONArray("fence").toString());
                if (o.has("buildings")) e.putString("presence_buildings", o.getJSONArray("buildings").toString());
                if (o.has("grid")) e.putString("presence_grid", o.getJSONArray("grid").toString());
                if (o.has("buffer")) e.putFloat("presence_buffer", (float) o.getDouble("buffer"));
                if (o.has("max_age")) e.putLong("presence_max_age", o.getLong("max_age"));
                if (o.has("welcome")) e.putString("presence_welcome", o.getString("welcome"));
            } catch (Exception ex) {
                Log.w("ZenmeVex", "presence settings not taken: " + ex);
                return;
            }
            e.commit();
            runOnUiThread(MainActivity.this::presenceChanged);
        }
    }
}
