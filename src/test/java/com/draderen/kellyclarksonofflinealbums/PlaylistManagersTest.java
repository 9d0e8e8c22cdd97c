/*
 * Checks how each screen's PlaylistManager service answers start intents, for every screen in
 * Host.SCREENS: the first broadcast it sends back and the STATUS extra on it, both under that
 * screen's own action and extra prefixes. Answers are caught by lists from Host.record that are
 * set up before each send. The managers' stored status is read through a static helper found by
 * reflection. The cases are a normal load checked against the album's string resources, files that
 * are missing, not a playlist or unnamed, and work that arrives after a cancel.
 */
package com.draderen.kellyclarksonofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Each album's PlaylistManager, through the intents that its screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    private final Host host = new Host();

    @Test
    public void eachManagerLoadsBackTheSavedExpansionWithItsTracksThenFindsItStale() {
        Resources resources = host.app.getResources();
        for (Class<? extends AlbumActivity> type : Host.SCREENS) {
            AlbumActivity screen = host.open(type);
            // Closing at once leaves the screen object only as a source of its playlist, ids and
            // prefixes; everything after that reaches the manager by intent.
            host.closeScreens();
            // Maps the screen class to its resource stem: Audio472455 drops its first five letters
            // to give 472455, so the names become audio472455_files, audio472455_titles and so on.
            String album = "audio" + type.getSimpleName().substring(5);
            String[] files = resources.getStringArray(host.resource("array", album + "_files"));
            String[] titles = resources.getStringArray(host.resource("array", album + "_titles"));
            String[] descriptions = resources.getStringArray(host.resource("array", album + "_descriptions"));
            String[] trackTypes = resources.getStringArray(host.resource("array", album + "_track_types"));

            Playlist loaded = screen.getPlaylist();
            assertEquals(type.getSimpleName(), loaded.id);
            assertEquals(resources.getString(host.resource("string", album + "_name")), loaded.name);
            assertEquals(resources.getString(host.resource("string", album + "_artist")), loaded.artist);
            assertEquals(resources.getString(host.resource("string", album + "_description")), loaded.description);
            assertEquals(files.length, loaded.tracks.size());
            for (int i = 0; i < files.length; i++) {
                AudioItem track = loaded.tracks.get(i);
                // Joining the four fields lets one assertion compare a whole track, and a failure
                // shows both rows side by side.
                assertEquals(files[i] + titles[i] + descriptions[i] + trackTypes[i],
                        track.path + track.title + track.description + track.type);
            }
            assertEquals(PlaylistStatus.FRESH, storedStatus(screen));

            // The pause, then a max age of 1 millisecond, makes the saved expansion older than
            // allowed, so a load of the same file must be refused as STALE.
            Host.pause(5);
            assertAnswer(screen, send(screen, screen.loadIntent(screen.playlistFilename())
                    .putExtra(screen.extraPrefix() + "MAX_AGE_MILLISECS", 1L)), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        }
    }

    @Test
    public void missingUnreadableAndUnnamedFilesAreNotLoaded() throws Exception {
        try (OutputStream out = host.app.openFileOutput("broken.playlist", 0)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        for (Class<? extends AlbumActivity> type : Host.SCREENS) {
            AlbumActivity screen = host.open(type);
            host.closeScreens();
            assertAnswer(screen, send(screen, screen.loadIntent("missing.playlist")), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
            assertEquals(PlaylistStatus.NOT_FOUND, storedStatus(screen));
            assertAnswer(screen, send(screen, screen.loadIntent("broken.playlist")), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
            // An empty file name is answered with ERROR rather than PLAYLIST_NOT_LOADED, though
            // the status is still ERROR_LOADING.
            assertAnswer(screen, send(screen, screen.loadIntent("")), "ERROR", PlaylistStatus.ERROR_LOADING);
        }
    }

    @Test
    public void aCancelledManagerEndsItsLoadAndExpansionAsCancelled() {
        for (Class<? extends AlbumActivity> type : Host.SCREENS) {
            AlbumActivity screen = host.open(type);
            host.closeScreens();
            // The manager is built directly rather than started by intent, so onStartCommand and
            // onHandleIntent run on the same instance in a fixed order: cancel first, then the
            // work.
            Object manager = Robolectric.buildService(screen.managerClass().asSubclass(android.app.Service.class)).create().get();
            List<Intent> answers = record(screen);
            ReflectionHelpers.callInstanceMethod(manager, "onStartCommand",
                    ClassParameter.from(Intent.class, new Intent(screen.actionPrefix() + "action.CANCEL", null, host.app, screen.managerClass())),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 1));
            // a load and an expansion that were under way when the cancel came
            handle(manager, screen.loadIntent(screen.playlistFilename()));
            assertAnswer(screen, answers, "ERROR", PlaylistStatus.CANCELLED_LOADING);
            answers.clear();
            handle(manager, new Intent(screen.actionPrefix() + "action.EXPAND", null, host.app, screen.managerClass()));
            assertAnswer(screen, answers, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        }
    }

    private List<Intent> record(AlbumActivity screen) {
        String broadcast = screen.actionPrefix() + "broadcast.";
        return host.record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_EXPANDED",
                broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
    }

    /**
     * The recorder is set up before startService so that broadcasts sent while Host runs the
     * queued work are caught.
     */
    private List<Intent> send(AlbumActivity screen, Intent intent) {
        List<Intent> answers = record(screen);
        host.app.startService(intent);
        host.run();
        return answers;
    }

    /**
     * Calls the worker method at once on this instance, then runs whatever it queued so its
     * broadcasts arrive.
     */
    private void handle(Object manager, Intent intent) {
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        host.run();
    }

    /** The first answer is the broadcast named, with the status given. */
    private static void assertAnswer(AlbumActivity screen, List<Intent> answers, String broadcast, PlaylistStatus status) {
        assertTrue(screen.getClass().getSimpleName() + " gave no answer", !answers.isEmpty());
        assertEquals(screen.actionPrefix() + "broadcast." + broadcast, answers.get(0).getAction());
        assertEquals(status.name(), answers.get(0).getStringExtra(screen.extraPrefix() + "STATUS"));
    }

    /** The status that the manager's own helper reads from its stored state. */
    private PlaylistStatus storedStatus(AlbumActivity screen) {
        Class<?> manager = screen.managerClass();
        // Managers name this helper either readStatus or getStatus; both take a ContextWrapper and
        // are called statically with the app.
        String helper = ReflectionHelpers.hasMethod(manager, "readStatus", ContextWrapper.class) ? "readStatus" : "getStatus";
        return ReflectionHelpers.callStaticMethod(manager, helper, ClassParameter.from(ContextWrapper.class, host.app));
    }
}
