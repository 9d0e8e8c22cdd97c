/*
 * Opens album screens through a shared Host, clicks track rows and lets Host run the work they
 * queue. It then reads the private player inside AudioService through its Robolectric shadow to
 * check its data source and that it has started. A track clicked before any download ends up
 * playing from the path AudioCacheService gives for its url. A track downloaded beforehand plays
 * from that path with no FileDownloader start, then the second track follows from its url.
 */
package com.draderen.kellyclarksonofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * A tap on a track plays it through AudioService, from the album's cache when it is there.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final Host host = new Host();

    @Test
    public void aTrackNotYetDownloadedPlaysFromItsFileOnceDownloaded() {
        AlbumActivity screen = host.open(Audio472455.class);
        String url = screen.getPlaylist().tracks.get(2).path;
        ((RecyclerView) screen.findViewById(R.id.tracks)).getChildAt(2).performClick();
        host.run();
        assertPlaying(host.service(AudioCacheService.class).getCachePath(url));
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCacheAtOnceAndTheNextTrackFollowsFromItsUrl() {
        AlbumActivity screen = host.open(Audio471013.class);
        Playlist playlist = screen.getPlaylist();
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.download(playlist.tracks.get(0).path, false, false, null);
        host.run();
        // Emptying the start record here leaves only what the click itself starts, so the check
        // below can tell a new download from the one just made.
        host.started.clear();

        ((RecyclerView) screen.findViewById(R.id.tracks)).getChildAt(0).performClick();
        host.run();
        assertFalse(host.started.contains("FileDownloader"));
        assertPlaying(cache.getCachePath(playlist.tracks.get(0).path));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertPlaying(playlist.tracks.get(1).path);
    }

    private void assertPlaying(String source) {
        // player is a private field read by reflection, so renaming it in AudioService breaks this
        // helper.
        MediaPlayer player = ReflectionHelpers.getField(host.service(AudioService.class), "player");
        assertEquals(DataSource.toDataSource(source), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }
}
