/*
 * Runs StoryDet under Robolectric against the local story server that Support.start launches. Each
 * test builds the activity with a name and sound extra and taps its Get button. It then checks
 * three results: what landed in the app's external files folder, the rows DatabaseHelper holds,
 * and which activity was started next. tearDown clears the static billing ownership and stops that
 * server, so no test inherits another's state.
 */
package com.quavozo.tales;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.vending.billing.InAppBilling;
import com.quavozo.tales.other.Constants;
import com.quavozo.tales.other.DatabaseHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Getting a story: StoryDet's Get button downloads a story and opens it. */
@RunWith(RobolectricTestRunner.class)
public class StoryDetTest {

    /**
     * The owned set in InAppBilling is static, so an item marked owned in one test would stay
     * owned in the next unless it is cleared here.
     */
    @After
    public void tearDown() {
        InAppBilling.setOwned(Constants.ITEM_ANT_GRASSHOPPER, false);
        Support.stop();
    }

    /**
     * The story id goes on the application object, not in the intent, and is set before setup() so
     * it is already there when the activity is created, started and resumed.
     */
    private static StoryDet open(AppClass app, String id, String name, String sound) {
        app.setStoryId(id);
        Intent i = new Intent().putExtra("name", name).putExtra("sound", sound);
        return Robolectric.buildActivity(StoryDet.class, i).setup().get();
    }

    /**
     * AsyncTasks run inline on the test thread, because Support.start overrides their executor.
     * Support.idle then drains the main looper five times, so results the download posts back are
     * applied before the test checks anything.
     */
    private static void tap(StoryDet a) {
        a.findViewById(R.id.download).performClick();
        Support.idle();
    }

    /**
     * Returns null when no dialog has been shown. Callers call contains on the result, so a
     * missing dialog fails the test with a NullPointerException.
     */
    private static String alertText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /**
     * File.list gives null for a folder that doesn't exist, so a missing folder and an empty one
     * both count as nothing downloaded.
     */
    private static boolean nothingIn(String id) {
        String[] files = new File(Support.external(), id).list();
        return files == null || files.length == 0;
    }

    @Test
    public void freeStoryIsDownloadedRecordedAndPlayed() throws Exception {
        StoryDet a = open(Support.start("eng"), "tale001", "The Thirsty Crow", "no");
        tap(a);
        // new.xml is served unchanged, so it is compared byte for byte with the source. The other
        // three files are only checked for content, since the server builds some of them as zips
        // on each request.
        File dir = new File(Support.external(), "tale001");
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/stories/tale001/new.xml").toPath()),
                Files.readAllBytes(new File(dir, "new.xml").toPath()));
        for (String f : new String[] {"idata.dat", "tale001_icon.png", "sdata_eng.dat"})
            assertTrue(f, new File(dir, f).length() > 0);
        DatabaseHelper db = new DatabaseHelper(a);
        assertTrue(db.getCount("tale001") > 0);
        List<Story> rows = db.getAllStories();
        assertEquals(1, rows.size());
        Story s = rows.get(0);
        assertEquals("tale001", s.getStId());
        assertEquals("The Thirsty Crow", s.getStTitle());
        assertEquals("0", s.getStPrice());
        assertEquals("eng", s.getStLanguage());
        // getNextStartedActivity removes the intent it returns from the queue, so later calls in
        // the same test only see intents started after this one.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(XMLParser.class.getName(), next.getComponent().getClassName());
        assertEquals("no", next.getStringExtra("lang"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void paidStoryNeedsOwnershipAndNetwork() throws Exception {
        // Taps the same activity three times. The first, with the item not owned, shows a purchase
        // alert. The second, owned but offline, shows an internet alert. The third, owned and
        // online, downloads the story. Neither failing tap may write files or rows or start an
        // activity.
        StoryDet a = open(Support.start("eng"), "tale003", "The Ant and the Grasshopper", "no");
        tap(a);
        assertTrue(alertText().contains("purchase"));
        assertTrue(nothingIn("tale003"));
        assertTrue(new DatabaseHelper(a).getAllStories().isEmpty());
        assertNull(shadowOf(a).getNextStartedActivity());

        InAppBilling.setOwned(Constants.ITEM_ANT_GRASSHOPPER, true);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online NetworkInfo is kept here so it can be restored before the third tap.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(a);
        assertTrue(alertText().contains("internet connection"));
        assertTrue(nothingIn("tale003"));
        assertTrue(new DatabaseHelper(a).getAllStories().isEmpty());
        assertNull(shadowOf(a).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(online);
        tap(a);
        assertTrue(new File(Support.external(), "tale003/sdata_eng.dat").length() > 0);
        // "10" is the price the server reads for tale003 from its catalog's eng.xml.
        assertEquals("10", new DatabaseHelper(a).getAllStories().get(0).getStPrice());
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void soundOnlyFetchesTheNewLanguage() throws Exception {
        AppClass app = Support.start("guj");
        // The story is already on disk with English sound. new.xml is deleted so that, if StoryDet
        // fetched the whole story again, the file would reappear; the assert below it checks that
        // it doesn't.
        Support.placeStory("tale002", "eng");
        File dir = new File(Support.external(), "tale002");
        assertTrue(new File(dir, "new.xml").delete());
        StoryDet a = open(app, "tale002", "સિંહ અને ઉંદર", "yes");
        tap(a);
        assertTrue(new File(dir, "sdata_guj.dat").length() > 0);
        assertFalse(new File(dir, "new.xml").exists());
        Story s = new DatabaseHelper(a).getAllStories().get(0);
        assertEquals("guj", s.getStLanguage());
        assertEquals("no", shadowOf(a).getNextStartedActivity().getStringExtra("lang"));
    }
}
