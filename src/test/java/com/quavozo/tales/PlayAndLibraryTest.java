/*
 * Robolectric tests of the story player and the library screen. play prepares a stored English
 * story, optionally deletes some of its files, and opens XMLParser with the same lang extra
 * StoryDet sends after a download. The tests then drive pages, sound and the text panel through
 * the static XMLParser.mPlayer and the activity's views. page finds a pager page by its position,
 * and bytes reads the stub sounds for comparison. The library test fills DatabaseHelper directly
 * and checks the grid and the launch intent.
 */
package com.quavozo.tales;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.quavozo.tales.other.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Playing a story (XMLParser) and My Library. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayAndLibraryTest {

    @After
    public void tearDown() {
        Support.stop();
    }

    private static XMLParser play(String id, String... missing) throws Exception {
        Support.start("eng").setStoryId(id);
        Support.placeStory(id, "eng");
        // Deleting after placing lets a test play a story with chosen files absent.
        for (String file : missing) new File(Support.external(), id + "/" + file).delete();
        XMLParser a = Robolectric.buildActivity(XMLParser.class,
                new Intent().putExtra("lang", "no")).setup().get();
        Support.idle();
        return a;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The pager's view of page n, found by its place in the strip. */
    private static View page(XMLParser a, int n) {
        ViewPager vp = (ViewPager) a.findViewById(R.id.viewPager);
        for (int i = 0; i < vp.getChildCount(); i++)
            if (vp.getChildAt(i).getLeft() == n * vp.getWidth()) return vp.getChildAt(i);
        throw new AssertionError("no page " + n);
    }

    private static byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void playsPageByPage() throws Exception {
        XMLParser a = play("tale001");
        String sounds = "stubs/content/stories/tale001/sounds/eng/";
        // temp.mp3 holds the current page's sound; its bytes are compared with the stub file for
        // each page.
        File temp = new File(Support.external(), "tale001/temp.mp3");
        assertEquals("A thirsty crow found a pot with only a little water at the bottom.", a.storyText.getText().toString());
        assertNotNull(((android.widget.ImageView) page(a, 0).findViewById(R.id.imageView1)).getDrawable());
        assertArrayEquals(bytes(sounds + "01.mp3"), Files.readAllBytes(temp.toPath()));
        MediaPlayer first = XMLParser.mPlayer;
        assertTrue(first.isPlaying());

        // Ending page 1's sound moves the story to page 2, with new text, new temp bytes and a
        // different MediaPlayer.
        shadowOf(first).invokeCompletionListener();
        Support.idle();
        assertEquals("He dropped pebbles into the pot until the water rose. Then he drank and flew away.",
                a.storyText.getText().toString());
        assertArrayEquals(bytes(sounds + "02.mp3"), Files.readAllBytes(temp.toPath()));
        assertNotSame(first, XMLParser.mPlayer);
        assertTrue(XMLParser.mPlayer.isPlaying());
        assertEquals(0, Support.openFiles(new File(Support.external(), "tale001")));

        View image = page(a, 1).findViewById(R.id.imageView1);
        // Tapping the page image toggles the sound: the first tap pauses, the second resumes.
        image.performClick();
        assertFalse(XMLParser.mPlayer.isPlaying());
        image.performClick();
        assertTrue(XMLParser.mPlayer.isPlaying());

        View panel = a.findViewById(R.id.popup_window);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The button toggles the story text panel between VISIBLE and GONE.
        a.findViewById(R.id.show_popup_button).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        a.findViewById(R.id.show_popup_button).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        a.onBackPressed();
        // Polls up to 50 times at 100 ms, about 5 s, because temp.mp3 need not be gone yet when
        // onBackPressed returns.
        for (int i = 0; i < 50 && temp.exists(); i++) Thread.sleep(100);
        assertFalse(temp.exists());
        assertTrue(a.isFinishing());
    }

    @Test
    public void storyPlaysWithoutItsImagesOrAPageSound() throws Exception {
        // idata.dat is deleted, so the story runs without its images.
        XMLParser a = play("tale001", "idata.dat");
        assertEquals("A thirsty crow found a pot with only a little water at the bottom.", a.storyText.getText().toString());
        // Replaces the sound archive with one holding only 01.mp3 before page 2 is reached, so
        // page 2 finds no sound.
        try (ZipOutputStream sounds = new ZipOutputStream(new FileOutputStream(new File(Support.external(), "tale001/sdata_eng.dat")))) {
            sounds.putNextEntry(new ZipEntry("01.mp3")); // page 2 has no sound
            sounds.write(bytes("stubs/content/stories/tale001/sounds/eng/01.mp3"));
        }
        shadowOf(XMLParser.mPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(1);
        Support.idle();
        assertTrue(a.storyText.getText().toString().startsWith("He dropped pebbles"));
        // Tapping the image of a page with no sound must not throw, and back must still finish the
        // activity.
        page(a, 1).findViewById(R.id.imageView1).performClick();
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backgroundMusicOnlyForPaidStories() throws Exception {
        // tale003 must start background music and tale001 must not; Support.stop runs between the
        // two plays.
        assertTrue(play("tale003").backPlayer.isPlaying());
        Support.stop();
        assertFalse(play("tale001").backPlayer.isPlaying());
    }

    @Test
    public void libraryListsStoredStoriesAndOpensOne() throws Exception {
        AppClass app = Support.start("eng");
        MyLibrary empty = Robolectric.buildActivity(MyLibrary.class).setup().get();
        TextView noData = (TextView) empty.findViewById(R.id.noData);
        assertEquals(empty.getString(R.string.noDownload), noData.getText().toString());
        assertEquals(View.VISIBLE, noData.getVisibility());

        DatabaseHelper db = new DatabaseHelper(app);
        // Both rows share the id tale001 but differ in language, and both must appear, in the
        // order they were added.
        db.addStory(new Story("tale001", "The Thirsty Crow", "0", "eng"));
        db.addStory(new Story("tale001", "તરસ્યો કાગડો", "0", "guj"));
        MyLibrary a = Robolectric.buildActivity(MyLibrary.class).setup().get();
        Support.idle();
        GridView grid = (GridView) a.findViewById(R.id.gridView1);
        assertEquals(2, grid.getChildCount());
        assertEquals("The Thirsty Crow", text(grid.getChildAt(0), R.id.tv));
        assertEquals("તરસ્યો કાગડો", text(grid.getChildAt(1), R.id.tv));
        // A price of "0" is shown as Free.
        assertEquals("Free", text(grid.getChildAt(1), R.id.price));

        // The second row carries guj, so the click sets the story id on AppClass and starts
        // XMLParser with lang guj.
        grid.getChildAt(1).performClick();
        assertEquals("tale001", app.getStoryId());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(XMLParser.class.getName(), next.getComponent().getClassName());
        assertEquals("guj", next.getStringExtra("lang"));
    }
}
