/*
 * Opens each album screen twice through Host and checks what it shows each time. The first open
 * must list the album's titles, set the album's name as the title, start the screen's EXPAND
 * action, load a cover, and drop the track adapter when closed. After Host.started is cleared, the
 * second open must list the same titles while starting only the LOAD action. Each album's
 * resources are looked up by names built from the screen class's simple name.
 */
package com.draderen.kellyclarksonofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreensTest {

    private final Host host = new Host();

    @Test
    public void eachScreenShowsItsAlbumExpandedTheFirstTimeAndLoadedFromItsFileAfter() {
        for (Class<? extends AlbumActivity> screen : Host.SCREENS) {
            // Drops the first five characters of the class name, so Audio471013 gives
            // "audio471013", the prefix of that album's name and titles resources.
            String album = "audio" + screen.getSimpleName().substring(5);
            String[] titles = host.app.getResources().getStringArray(host.resource("array", album + "_titles"));

            AlbumActivity first = host.open(screen);
            assertEquals(host.app.getString(host.resource("string", album + "_name")), first.getTitle().toString());
            assertArrayEquals(titles, shownTracks(first));
            assertTrue(host.started.contains(first.actionPrefix() + "action.EXPAND"));
            ImageView cover = first.findViewById(R.id.cover);
            // The cover appears only after setup, so Host keeps running the started work until the
            // drawable is set or all has been quiet for two seconds.
            host.until(() -> cover.getDrawable() != null, 2000);
            assertNotNull(screen.getSimpleName() + " shows no cover", cover.getDrawable());
            host.closeScreens();
            assertNull(((RecyclerView) first.findViewById(R.id.tracks)).getAdapter());

            // Cleared so that the next check sees only what the second open starts.
            host.started.clear();
            AlbumActivity again = host.open(screen);
            assertArrayEquals(titles, shownTracks(again));
            // Exactly one start, the LOAD action, and no EXPAND this time.
            assertEquals(List.of(again.actionPrefix() + "action.LOAD"), host.started);
            host.closeScreens();
        }
    }

    /**
     * Reads the text of each row the RecyclerView has laid out, so rows that are not bound are not
     * counted; every row view must be a TextView.
     */
    static String[] shownTracks(AlbumActivity screen) {
        RecyclerView tracks = screen.findViewById(R.id.tracks);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < tracks.getChildCount(); i++) {
            shown.add(((TextView) tracks.getChildAt(i)).getText().toString());
        }
        return shown.toArray(new String[0]);
    }
}
