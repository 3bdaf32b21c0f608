package com.quavozo.tales;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import storyserver.StoryServer;

/**
 * Test set-up shared by the tests: the stand-in story server with the app pointed at it, the
 * host's media information, AsyncTasks run on the test thread, and files placed as the app's
 * downloads leave them.
 */
class Support {

    static StoryServer server;

    static AppClass start(String language) throws Exception {
        server = new StoryServer(new File("stubs/content"));
        AppClass app = (AppClass) RuntimeEnvironment.getApplication();
        app.setMainUrl(server.getMainUrl());
        app.setSelect(language);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BaseActivity.isLaunch = false;
        return app;
    }

    static void stop() {
        server.stop();
    }

    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static File external() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /** Downloads a file of the server's /files/ into external files, as the app names it. */
    static File fetch(String path) throws Exception {
        String main = server.getMainUrl();
        File file = new File(external(), path);
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(main.substring(0, main.indexOf("/api_new")) + "/files/" + path).openStream();
                FileOutputStream out = new FileOutputStream(file)) {
            IOUtils.copy(in, out);
        }
        return file;
    }

    /** How many of the process's open files have a path that starts with path. */
    static long openFiles(File path) throws IOException {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).startsWith(path.getPath());
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    /** A story as StoryDet leaves it on disk, with the sound of one language. */
    static void placeStory(String id, String language) throws Exception {
        fetch(id + "/new.xml");
        fetch(id + "/idata.dat");
        fetch(id + "/" + id + "_icon.png");
        fetch(id + "/sdata_" + language + ".dat");
    }
}
