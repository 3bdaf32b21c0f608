/*
 * Runs the app's first screen against a local stub server. The test points AppClass at the server
 * before ChooseLanguagae starts, waits until the catalog version appears in the preferences, draws
 * the window into a bitmap and walks the view tree for its texts. The server is stopped in finally
 * even when a step fails.
 */
package com.quavozo.tales;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import storyserver.StoryServer;

/**
 * The start (README): mvn -B test -Dtest=StartApp. Serves stubs/content on a free loopback port,
 * launches the app through Robolectric at ChooseLanguagae with the main URL set to that server,
 * lets the catalog download finish, saves target/start-screen.png and prints the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StoryServer server = new StoryServer(new File("stubs/content"));
        try {
            // Every data source the shadow player meets gets a 1000 ms length and no preparation
            // delay.
            ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            ((AppClass) RuntimeEnvironment.getApplication()).setMainUrl(server.getMainUrl());
            ChooseLanguagae activity = Robolectric.setupActivity(ChooseLanguagae.class);
            SharedPreferences sp = activity.getSharedPreferences(ChooseLanguagae.MyPREFERENCES, 0);
            // Waits at most 200 rounds of a 50 ms sleep plus 50 ms of main-looper time, about 10 s
            // in all. The version key is stored once the catalog download is done; if it never
            // appears, the screen is saved anyway and "(none)" is printed.
            for (int i = 0; i < 200 && !sp.contains(ChooseLanguagae.version); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("catalog_version: " + sp.getString(ChooseLanguagae.version, "(none)"));
            System.out.println("Screen saved to target/start-screen.png; visible texts:");
            printTexts(screen);
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View v) {
        // Only shown, non-empty TextViews print; groups are walked depth-first in child order.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
