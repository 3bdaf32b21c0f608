/*
 * Robolectric tests of ChooseLanguagae at start. Each test launches the activity and then reads
 * the catalog version it stores in preferences, the dialogs it shows and the catalog archive in
 * the external files folder. network sets or clears the active network that NetworkUtil reads. A
 * stored version of "1" after a launch means the catalog was fetched; a missing or unchanged
 * version means it was not.
 */
package com.quavozo.tales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The start: catalog version check, first download, the auto-update rule, choosing a language. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    AppClass app;
    SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        app = Support.start("");
        sp = app.getSharedPreferences(ChooseLanguagae.MyPREFERENCES, 0);
    }

    @After
    public void tearDown() {
        Support.stop();
    }

    private ChooseLanguagae launch() {
        ChooseLanguagae activity = Robolectric.setupActivity(ChooseLanguagae.class);
        Support.idle();
        return activity;
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network, which NetworkUtil reports as NO_INTERNET; any
        // other type sets a connected network of that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void firstStartDownloadsTheCatalog() throws Exception {
        launch();
        assertEquals("1", sp.getString(ChooseLanguagae.version, null));
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is the download's progress dialog, already dismissed once the download
        // ended.
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        try (ZipFile catalog = new ZipFile(new File(Support.external(), "catalog_en.dat"))) {
            assertNotNull(catalog.getEntry("eng.xml"));
            assertNotNull(catalog.getEntry("tale001.png"));
        }
    }

    @Test
    public void failedDownloadIsFetchedAgainAtTheNextStart() {
        File catalog = new File(Support.external(), "catalog_en.dat");
        // A folder at the archive's path makes the write fail, so no version is stored, and once
        // the folder is gone the next launch fetches the catalog again.
        catalog.mkdir(); // the archive can't be written
        launch();
        assertFalse(sp.contains(ChooseLanguagae.version));
        catalog.delete();
        launch();
        assertEquals("1", sp.getString(ChooseLanguagae.version, null));
    }

    @Test
    public void unreachableServerLeavesTheCatalogAsItIs() {
        // With Support stopped before the launch, no version is stored.
        Support.stop();
        launch();
        assertFalse(sp.contains(ChooseLanguagae.version));
    }

    @Test
    public void newerVersionAsksByDefaultAndUpdatesOnRequest() {
        // An older stored version opens the Update Available dialog and keeps "0" until its
        // positive button is clicked.
        sp.edit().putString(ChooseLanguagae.version, "0").commit();
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Available", shadowOf(dialog).getTitle());
        assertEquals("0", sp.getString(ChooseLanguagae.version, null));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Support.idle();
        assertEquals("1", sp.getString(ChooseLanguagae.version, null));
    }

    @Test
    public void autoUpdateRulesDownloadWithoutAsking() {
        // Rule 2 leaves version 0 until the network is Wi-Fi, then updates. Rule 1 updates on
        // mobile data too, with no Update dialog, since the latest dialog is the progress one.
        sp.edit().putString(ChooseLanguagae.version, "0").putInt(ChooseLanguagae.auto_id, 2).commit();
        launch();
        assertEquals("Wi-Fi only waits on mobile data", "0", sp.getString(ChooseLanguagae.version, null));

        network(ConnectivityManager.TYPE_WIFI);
        launch();
        assertEquals("1", sp.getString(ChooseLanguagae.version, null));

        sp.edit().putString(ChooseLanguagae.version, "0").putInt(ChooseLanguagae.auto_id, 1).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        launch();
        assertEquals("1", sp.getString(ChooseLanguagae.version, null));
        assertTrue("no Update dialog", ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void choosingALanguageNeedsTheCatalog() {
        network(-1);
        ChooseLanguagae activity = launch();
        // With no network, the start shows the connection alert.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("You don't seem to have an active internet connection."));

        // Without a stored catalog version, button2 only shows an alert: no activity starts and no
        // archive is written.
        activity.findViewById(R.id.button2).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Please active your internet connection"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(Support.external(), "catalog_en.dat").exists());

        // Once a version is stored, button2 selects guj, opens BaseActivity and finishes.
        sp.edit().putString(ChooseLanguagae.version, "1").commit();
        activity.findViewById(R.id.button2).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("guj", app.getSelect());
        assertTrue(activity.isFinishing());
    }
}
