package com.zenmevex.user;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (no test: surefire's includes leave it out).
 * It does the launcher's part, with the notification link given as -Dlink=..., if any, and prints
 * the page that MainActivity's WebView shows. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) launcher.putExtra("link", link);
        MainActivity app = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("MainActivity shows " + shadowOf(Harness.web(app)).getLastLoadedUrl());
    }
}
