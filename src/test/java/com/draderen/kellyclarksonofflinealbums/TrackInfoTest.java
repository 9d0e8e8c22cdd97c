/*
 * Checks the track info on every screen: a long press opens a prompt titled with the track, its
 * positive button asks for info, and the answer is either dialog 2 with tag lines or a toast. Tags
 * come from ShadowMediaMetadataRetriever entries placed on the cached file path after
 * AudioCacheService downloads both tracks. The first track then shows the tag values and the
 * second shows blanks. An exception registered for the second file turns its answer into the
 * unable_to_get_track_info toast.
 */
package com.draderen.kellyclarksonofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * A long press on a track, then the prompt's "Track info" button, on each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Host host = new Host();

    @Test
    public void eachScreenShowsTheTagsOfTheDownloadedFileOrWhatItHas() {
        for (Class<? extends AlbumActivity> type : Host.SCREENS) {
            AlbumActivity screen = host.open(type);
            AudioItem tagged = screen.getPlaylist().tracks.get(0);
            AudioItem untagged = screen.getPlaylist().tracks.get(1);
            // Audio472459 shows the year line where every other screen shows the genre, so the
            // expected fourth line depends on the screen.
            String genreOrYear = type == Audio472459.class ? "Year: 1999" : "Genre: Folk";

            // Before any download the info is still shown, with empty artist and album and the
            // fourth line cut to its label.
            assertEquals(lines(untagged, "", "", blank(genreOrYear)), trackInfo(screen, 1));

            AudioCacheService cache = host.service(AudioCacheService.class);
            cache.download(tagged.path, false, false, null);
            cache.download(untagged.path, false, false, null);
            host.run();
            String taggedFile = cache.getCachePath(tagged.path);
            ShadowMediaMetadataRetriever.addMetadata(taggedFile, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
            ShadowMediaMetadataRetriever.addMetadata(taggedFile, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
            ShadowMediaMetadataRetriever.addMetadata(taggedFile, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
            ShadowMediaMetadataRetriever.addMetadata(taggedFile, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            assertEquals(lines(tagged, "Tag Artist", "Tag Album", genreOrYear), trackInfo(screen, 0));
            assertEquals(lines(untagged, "", "", blank(genreOrYear)), trackInfo(screen, 1));

            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache.getCachePath(untagged.path)),
                    new IllegalArgumentException("not audio"));
            assertEquals(host.app.getString(R.string.unable_to_get_track_info), trackInfo(screen, 1));
            host.closeScreens();
        }
    }

    /** Opens the track's prompt, presses "Track info", and answers dialog 2's text or the toast shown. */
    private String trackInfo(AlbumActivity screen, int index) {
        // Reset first so that a toast from an earlier call is not taken for this call's answer.
        ShadowToast.reset();
        RecyclerView tracks = screen.findViewById(R.id.tracks);
        tracks.getChildAt(index).performLongClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        AudioItem item = screen.getPlaylist().tracks.get(index);
        assertEquals(item.title, shadowOf(prompt).getTitle().toString());
        assertEquals(item.description, shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        // Dialog 3 must be gone once the button is handled, whichever way the answer comes.
        assertNull("dialog 3 is still there", shadowOf(screen).getDialogById(3));
        if (ShadowToast.getLatestToast() != null) {
            return ShadowToast.getTextOfLatestToast();
        }
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(info, shadowOf(screen).getDialogById(2));
        return shadowOf(info).getMessage().toString();
    }

    private static String lines(AudioItem item, String artist, String album, String genreOrYear) {
        return "Title: " + item.title + "\nArtist: " + artist + "\nAlbum: " + album + "\n" + genreOrYear + "\nPath: " + item.path;
    }

    private static String blank(String line) {
        // Keeps the label through its colon plus one space: "Year: 1999" has its colon at index 4,
        // so this gives "Year: ".
        return line.substring(0, line.indexOf(':') + 1) + " ";
    }
}
