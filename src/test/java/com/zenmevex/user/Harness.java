package com.zenmevex.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import campus.CampusServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Set;

/** Runs the campus server stand-in at server_url's port and reads what it prints. */
final class Harness {
    static final String TOKEN = "presence-token-1";

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final CampusServer server;

    Harness(Context c) throws IOException {
        server = new CampusServer(URI.create(c.getString(R.string.server_url)).getPort(),
                Set.of(TOKEN), new PrintStream(printed, true));
    }

    void stop() {
        server.stop();
    }

    String printed() {
        return printed.toString();
    }

    /** The first line that the stand-in printed, or prints within 5 s, holding every part. */
    String await(String... parts) throws InterruptedException {
        for (int i = 0; i < 100; i++, Thread.sleep(50))
            for (String line : printed().split("\n"))
                if (Arrays.stream(parts).allMatch(line::contains)) return line;
        throw new AssertionError("no line with " + Arrays.toString(parts) + " in:\n" + printed());
    }

    /** The site turns the feature on; the service starts as the bridge asks for it. */
    static ServiceController<PresenceService> turnOn(MainActivity page, String settings) {
        bridge(page).presence(settings);
        Intent started = shadowOf(page.getApplication()).getNextStartedService();
        assertEquals(PresenceService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(PresenceService.class, started).create().startCommand(0, 1);
    }

    /** window.app, as the site's page sees it. */
    static MainActivity.Bridge bridge(MainActivity a) {
        return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("app");
    }

    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }
}
