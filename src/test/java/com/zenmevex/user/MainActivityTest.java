/*
 * Checks that MainActivity loads server_url plus a notification's link, both when created and
 * through onNewIntent, and falls back to the site root when PushService.safeLink rejects the link.
 */
package com.zenmevex.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Equals server_url in the test build; Harness listens on its port.
     */
    static final String SITE = "http://localhost:8765/";

    @Test public void notificationLinkOpensItsPageFreshOrOpen() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("link", "reports.php?id=12#replies")).setup();
        assertEquals(SITE + "reports.php?id=12#replies", shadowOf(Harness.web(c.get())).getLastLoadedUrl());

        c.newIntent(new Intent().putExtra("link", "campus_map.php"));
        assertEquals(SITE + "campus_map.php", shadowOf(Harness.web(c.get())).getLastLoadedUrl());

        // An absolute address fails safeLink, so only server_url is loaded, with nothing appended.
        c.newIntent(new Intent().putExtra("link", "https://example.org/"));
        assertEquals(SITE, shadowOf(Harness.web(c.get())).getLastLoadedUrl());
    }
}
