/*
 * Drives StoryTabActivity, its Popular, Free and Paid fragment tabs, the navigation drawer, the
 * exit dialog and the menu's update against the local story server. setUp starts that server with
 * English selected and downloads the catalog archive into external files, where the tabs read it.
 * Helpers open the activity and wait for the tab loads, find a tab's view by fragment class, and
 * turn its grid into strings. Tests then tap tiles, drawer items and menu items and check the
 * activities that get started, the dialogs and the stored preferences.
 */
package com.quavozo.tales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavozo.tales.other.AlertFragment;
import com.quavozo.tales.other.DatabaseHelper;
import com.quavozo.tales.other.Download;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Story tabs, the navigation drawer, the exit dialog and the update from the menu. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    AppClass app;

    @Before
    public void setUp() throws Exception {
        app = Support.start("eng");
        Support.fetch("catalog_en.dat");
    }

    @After
    public void tearDown() {
        Support.stop();
    }

    /**
     * setupActivity runs create, start and resume. The idle that follows lets the results the tab
     * loads post to the main looper fill the grids.
     */
    private StoryTabActivity openTabs() {
        StoryTabActivity activity = Robolectric.setupActivity(StoryTabActivity.class);
        Support.idle();
        return activity;
    }

    /**
     * A tab whose fragment isn't attached fails the test with the fragment class's name instead of
     * a NullPointerException.
     */
    private View tab(StoryTabActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * One string per laid-out child of the grid, as "title | price", with " | check" added when
     * the check mark is visible. For example, a downloaded free story gives "The Thirsty Crow |
     * Free | check".
     */
    private List<String> tiles(View tab) {
        GridView grid = (GridView) tab.findViewById(R.id.gridView1);
        List<String> tiles = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            tiles.add(((TextView) tile.findViewById(R.id.tv)).getText() + " | "
                    + ((TextView) tile.findViewById(R.id.price)).getText()
                    + (tile.findViewById(R.id.check).getVisibility() == View.VISIBLE ? " | check" : ""));
        }
        return tiles;
    }

    /**
     * The tile is picked by its child index in the grid. The result is the next started activity,
     * or null if the click started none.
     */
    private Intent tap(StoryTabActivity activity, Class<? extends Fragment> type, int tile) {
        ((GridView) tab(activity, type).findViewById(R.id.gridView1)).getChildAt(tile).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tabsListTheirPartOfTheCatalog() throws Exception {
        // tale001 is marked downloaded and its English sound is placed on disk, so its Free tile
        // shows the check while the others don't.
        new DatabaseHelper(app).downloadStatus(new Download("tale001", "downloaded"));
        Support.fetch("tale001/sdata_eng.dat");
        StoryTabActivity activity = openTabs();
        assertEquals(Arrays.asList("The Fox and the Grapes | Free", "The Tortoise and the Hare | Free"),
                tiles(tab(activity, PopularClass.class)));
        assertEquals(Arrays.asList("The Thirsty Crow | Free | check", "The Lion and the Mouse | Free"),
                tiles(tab(activity, FreeClass.class)));
        assertEquals(Arrays.asList("The Ant and the Grasshopper | Rs 10", "The Monkey and the Crocodile | Rs 15"),
                tiles(tab(activity, PaidClass.class)));
        // Counts descriptors under /proc/self/fd whose target is the catalog archive. Zero means
        // the tabs closed it after reading, though this only works on Linux hosts.
        assertEquals(0, Support.openFiles(new File(Support.external(), "catalog_en.dat")));
    }

    @Test
    public void tappingATileOpensWhatTheStoryNeeds() throws Exception {
        DatabaseHelper helper = new DatabaseHelper(app);
        // tale005 has only Gujarati sound while the app is in English, and tale003 has English
        // sound. This sets up the three outcomes the taps below expect: a fresh download, a
        // sound-only download and a direct play.
        helper.downloadStatus(new Download("tale005", "downloaded"));
        Support.fetch("tale005/sdata_guj.dat");
        helper.downloadStatus(new Download("tale003", "downloaded"));
        Support.fetch("tale003/sdata_eng.dat");
        StoryTabActivity activity = openTabs();

        // A story with no download record opens StoryDet with sound "no". The tap also records the
        // story id on the application.
        Intent get = tap(activity, FreeClass.class, 1);
        assertEquals(StoryDet.class.getName(), get.getComponent().getClassName());
        assertEquals("The Lion and the Mouse", get.getStringExtra("name"));
        assertEquals("no", get.getStringExtra("sound"));
        assertEquals("tale002", app.getStoryId());

        // Opens StoryDet with sound "yes", so StoryDet fetches only the missing language's sound.
        Intent sound = tap(activity, PopularClass.class, 0);
        assertEquals(StoryDet.class.getName(), sound.getComponent().getClassName());
        assertEquals("yes", sound.getStringExtra("sound"));

        // A story whose sound for the current language is present skips StoryDet and starts
        // XMLParser directly.
        Intent play = tap(activity, PaidClass.class, 0);
        assertEquals(XMLParser.class.getName(), play.getComponent().getClassName());
        assertEquals("no", play.getStringExtra("lang"));
        assertEquals("tale003", app.getStoryId());
    }

    @Test
    public void tabsWithoutCatalogSayNoStory() {
        // With the catalog deleted, every tab falls back to the noStory string.
        new File(Support.external(), "catalog_en.dat").delete();
        StoryTabActivity activity = openTabs();
        String noStory = activity.getString(R.string.noStory);
        for (Class<? extends Fragment> type : Arrays.asList(PopularClass.class, FreeClass.class, PaidClass.class)) {
            assertEquals(noStory, ((TextView) tab(activity, type).findViewById(R.id.noData)).getText().toString());
        }
    }

    @Test
    public void tabsLeftBeforeTheyLoadDoNotCrash() {
        new File(Support.external(), "catalog_en.dat").delete();
        List<Runnable> loads = new ArrayList<Runnable>();
        // Load tasks are collected here instead of being run, so the activity can be torn down
        // before any of them finishes.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<StoryTabActivity> tabs = Robolectric.buildActivity(StoryTabActivity.class).setup();
        Support.idle();
        // One load per tab, three in all.
        assertEquals(3, loads.size());
        tabs.pause().stop().destroy();
        // The loads run after destroy. The test passes as long as running them and draining the
        // looper throws nothing.
        loads.forEach(Runnable::run);
        Support.idle();
    }

    @Test
    public void drawerSwitchesLanguageAndOpensScreens() {
        StoryTabActivity activity = openTabs();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        // Drawer positions 3 and 4 open Settings and MyLibrary while the tabs stay open. Position
        // 1 switches the language to Gujarati, restarts StoryTabActivity and finishes the current
        // one.
        shadowOf(drawer).performItemClick(3);
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(drawer).performItemClick(4);
        assertEquals(MyLibrary.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());

        shadowOf(drawer).performItemClick(1);
        assertEquals(StoryTabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("guj", app.getSelect());
        // A fresh tabs activity shows the catalog in the new language, with Gujarati titles and
        // prices.
        assertEquals(Arrays.asList("તરસ્યો કાગડો | મફત", "સિંહ અને ઉંદર | મફત"), tiles(tab(openTabs(), FreeClass.class)));
    }

    @Test
    public void backClosesTheDrawerThenAsksToExit() {
        StoryTabActivity activity = openTabs();
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START, false);
        // With the drawer open, back closes it and must not show the exit dialog.
        activity.onBackPressed();
        // Twenty 50 ms steps advance the clock by one second. computeScroll moves the drawer's
        // slide on each step, because idling the looper alone doesn't advance it.
        for (int frame = 0; frame < 20; frame++) { // the frames of the closing slide
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawerLayout.computeScroll();
        }
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof AlertFragment));

        // The second back, with the drawer closed, adds an AlertFragment, and its positive button
        // finishes the activity.
        activity.onBackPressed();
        Support.idle();
        AlertFragment exit = (AlertFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AlertFragment).findFirst().get();
        ((AlertDialog) exit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Support.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuUpdateSaysLatestOrAsksThenReopensTabs() {
        SharedPreferences sp = app.getSharedPreferences(BaseActivity.MyPREFERENCES, 0);
        // Stored version "1" matches the server's, so the menu update only says the app is up to
        // date.
        sp.edit().putString(BaseActivity.version, "1").commit();
        StoryTabActivity activity = openTabs();
        shadowOf(activity).clickMenuItem(R.id.update_data);
        Support.idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("You have already latest update."));

        // With "0" stored, the update dialog appears. Confirming it downloads the catalog, stores
        // "1" and restarts the tabs.
        sp.edit().putString(BaseActivity.version, "0").commit();
        shadowOf(activity).clickMenuItem(R.id.update_data);
        Support.idle();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Available", shadowOf(update).getTitle());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Support.idle();
        assertEquals("1", sp.getString(BaseActivity.version, null));
        assertEquals(StoryTabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedUpdateKeepsTheOldVersion() {
        SharedPreferences sp = app.getSharedPreferences(BaseActivity.MyPREFERENCES, 0);
        sp.edit().putString(BaseActivity.version, "0").commit();
        File catalog = new File(Support.external(), "catalog_en.dat");
        catalog.delete();
        // A folder now sits at the catalog's path, so writing the archive fails. The stored
        // version must stay "0", so the update is offered again later.
        catalog.mkdir(); // the archive can't be written
        StoryTabActivity activity = openTabs();
        shadowOf(activity).clickMenuItem(R.id.update_data);
        Support.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Support.idle();
        assertEquals("0", sp.getString(BaseActivity.version, null));
    }
}
