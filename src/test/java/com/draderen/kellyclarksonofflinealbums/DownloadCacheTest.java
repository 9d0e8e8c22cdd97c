/*
 * Drives AudioCacheService through Host and checks its cache files, cache maps, notification and
 * local broadcasts. Tracks are started by tapping a row on an album screen, by calling the service
 * directly, or by sending it intents. Host.run lets the started services work until all is quiet.
 * Host.HeldTrack keeps a download under way, so a cancel or a cache change can land in the middle
 * of it. Calling newCacheService and newProcess between opens shows what outlasts a restart: only
 * what the saved cache file holds.
 */
package com.draderen.kellyclarksonofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService's downloads, cache files and deletes, through the album screen, its binder and its intents.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

    /**
     * Prefix of the service's local broadcast actions; each test appends the action's name, such
     * as STATUS_CHANGE or DELETED.
     */
    private static final String BROADCAST = "com.draderen.kellyclarksonofflinealbums.AudioCache.broadcast.";
    /**
     * Prefix of the extra keys that both the service and the downloader put in their intents.
     */
    private static final String EXTRA = "com.draderen.kellyclarksonofflinealbums.extra.";

    private final Host host = new Host();

    @Test
    public void aTappedTrackDownloadsIntoTheAlbumsCacheWithItsProgressInTheNotification() {
        AlbumActivity screen = host.open(Audio471013.class);
        String url = screen.getPlaylist().tracks.get(0).path;
        List<String> progress = new ArrayList<>();
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // Listens to FileDownloader's own PROGRESS broadcast, with the DEFAULT category as
        // Host.record also adds.
        IntentFilter downloaderProgress = new IntentFilter("com.draderen.kellyclarksonofflinealbums.FileDownloader.broadcast.PROGRESS");
        downloaderProgress.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the notification on each progress broadcast, so the list holds what was shown at
        // each step, not just the final state.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX)
                        + " " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }, downloaderProgress);
        // Registered before the tap, so the QUEUED change is not missed.
        List<Intent> changes = host.record(BROADCAST + "STATUS_CHANGE");

        ((RecyclerView) screen.findViewById(R.id.tracks)).getChildAt(0).performClick();
        host.run();
        File file = new File(host.service(AudioCacheService.class).getCachePath(url));
        assertTrue(file.exists());
        assertEquals(new File("stubs/audio-host/471013/harbour-lights.mp3").length(), file.length());
        // The list holds a single entry at the file's full length, with the file's name as the
        // notification text.
        assertEquals(List.of(file.length() + "/" + file.length() + " " + file.getName()), progress);
        // Only the changes whose FILE extra is this url, in the order they were broadcast.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(changes, url));
        assertTrue(AudioCacheService.getCache("Audio471013.cache").isInCache(url));
        // The download notification is gone once the download has ended.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aReopenedScreenFindsTheTrackInTheSavedCacheFileUntilItIsDeleted() {
        AlbumActivity screen = host.open(Audio472457.class);
        String url = screen.getPlaylist().tracks.get(1).path;
        ((RecyclerView) screen.findViewById(R.id.tracks)).getChildAt(1).performClick();
        host.run();
        // Closing the screens, replacing the service and clearing the in-memory maps leave only
        // the saved cache file, so the next open must find the track there.
        host.closeScreens();
        host.newCacheService();
        host.newProcess();

        host.open(Audio472457.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isInCache(url));
        File file = new File(cache.getCachePath(url));
        assertTrue(file.exists());

        // Recording begins before the delete, so its broadcast is caught.
        List<Intent> deleted = host.record(BROADCAST + "DELETED");
        // deleteCachedFile returns true right away; the file's removal and the broadcast are
        // checked only after run.
        assertTrue(cache.deleteCachedFile(url));
        host.run();
        assertFalse(file.exists());
        assertFalse(cache.isInCache(url));
        // The DELETED broadcast names the removed file's path under TO_PATH.
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aCachedTrackIsNotDownloadedAgainAndACancelledOrFailedDownloadEndsInItsStatus() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Selects the cache file first, and runs until quiet, so the downloads below are recorded
        // in it.
        cache.changeCache("Audio472459.cache");
        host.run();
        String track = Host.AUDIO_HOST + "472459/greenhouse.mp3";
        List<Intent> answers = host.record(BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR");
        // The first call fills the cache; started is then cleared so the second call's starts can
        // be checked on their own.
        cache.download(track, false, false, null);
        host.run();
        host.started.clear();
        cache.download(track, false, false, null);
        host.run();
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", answers.get(0).getAction());
        // The second call is answered with ALREADY_IN_CACHE, leaves no FileDownloader entry in
        // started, and shows no notification.
        assertFalse(host.started.contains("FileDownloader"));
        assertNull(shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));

        String missing = Host.AUDIO_HOST + "472459/no-such-track.mp3";
        cache.download(missing, false, false, null);
        host.run();
        // A 404 from the host ends the item in ERROR, and the ERROR broadcast's FILE extra carries
        // the HTTP message.
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(missing).status);
        assertTrue(answers.get(1).getStringExtra(EXTRA + "FILE").startsWith("HTTP 404"));

        // try-with-resources closes the held track's server even when an assertion fails.
        try (Host.HeldTrack held = new Host.HeldTrack()) {
            cancelledDownload(cache, held);
            // The cancelled item stays CANCELLED and is not counted as cached.
            assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(held.url).status);
            assertFalse(cache.isInCache(held.url));
        }
    }

    @Test
    public void aForcedDownloadAndADownloadAfterACancelledOneFetchTheWholeTrackAgain() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.changeCache("Audio472455.cache");
        host.run();
        String track = Host.AUDIO_HOST + "472455/far-shore.mp3";
        List<Intent> changes = host.record(BROADCAST + "STATUS_CHANGE");
        cache.download(track, false, false, null);
        host.run();
        changes.clear();
        // With true as the second argument, the cached track goes through all three statuses again
        // and the file ends at full length.
        cache.download(track, true, false, null);
        host.run();
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(changes, track));
        assertEquals(new File("stubs/audio-host/472455/far-shore.mp3").length(), new File(cache.getCachePath(track)).length());

        try (Host.HeldTrack held = new Host.HeldTrack()) {
            cancelledDownload(cache, held);
            changes.clear();
            // After a cancel, a plain download starts over: the file ends at exactly LENGTH, with
            // no bytes left from the cancelled attempt.
            cache.download(held.url, false, false, null);
            host.run();
            assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(changes, held.url));
            assertEquals(Host.HeldTrack.LENGTH, new File(cache.getCachePath(held.url)).length());
        }
    }

    @Test
    public void anOldCacheFileIsMergedInOnceAndAnotherCacheFileRecordsItsDownloadAndLoadsOnEachRequest() throws Exception {
        // Writes a cache file named old.cache through AudioCacheMap itself, with one flagged
        // entry, before the service has loaded it.
        String old = Host.AUDIO_HOST + "472461/eddy.mp3";
        AudioCacheMap oldMap = new AudioCacheMap(null);
        oldMap.setPath(old, "/old/eddy.mp3");
        oldMap.setFlag(old, true);
        oldMap.write(host.app, "old.cache");
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.changeCache("Audio472461.cache");
        host.run();
        // The item is set to ERROR first, yet after the merge it still counts as cached.
        cache.setItemStatus(old, CacheItem.CacheStatus.ERROR);

        // Loading old.cache merges its entry into the current cache and deletes the file.
        cache.loadCacheIfNotFound("old.cache");
        host.run();
        assertTrue(cache.isInCache(old));
        assertFalse(host.app.getFileStreamPath("old.cache").exists());
        host.started.clear();
        // With old.cache merged and deleted, a second request starts no service.
        cache.loadCacheIfNotFound("old.cache");
        host.run();
        assertTrue(host.started.isEmpty());

        try (Host.HeldTrack held = new Host.HeldTrack()) {
            cache.download(held.url, false, false, null);
            // Waits until the download is running, then switches the current cache before the held
            // bytes arrive.
            host.until(() -> cache.getCacheItem(held.url).status == CacheItem.CacheStatus.DOWNLOADING, 5000);
            cache.changeCache("Audio471013.cache");
            held.release();
            host.run();
            // The finished download is recorded in the cache file it started under,
            // Audio472461.cache, not in the one that was current when it ended.
            assertFalse(cache.isInCache(held.url));
            assertTrue(AudioCacheMap.read(host.app, "Audio472461.cache").isInCache(held.url));

            // a cache file that isn't current loads on each request
            List<Intent> loaded = host.record(BROADCAST + "LOADED");
            // Two LOAD_CACHE intents for a file that is not current give two LOADED broadcasts, so
            // the file is read again on each request.
            for (int i = 0; i < 2; i++) {
                host.app.startService(new Intent("com.draderen.kellyclarksonofflinealbums.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                        .putExtra(EXTRA + "FILENAME", "Audio472461.cache"));
                host.run();
            }
            assertEquals(2, loaded.size());
            assertTrue(AudioCacheService.getCache("Audio472461.cache").isInCache(held.url));
        }
    }

    /**
     * Starts a held download, waits for DOWNLOADING, and cancels it. It gives the cancel 300 ms to
     * act while the bytes are held, then releases the rest and runs until quiet.
     */
    private void cancelledDownload(AudioCacheService cache, Host.HeldTrack held) {
        cache.download(held.url, false, false, null);
        host.until(() -> cache.getCacheItem(held.url).status == CacheItem.CacheStatus.DOWNLOADING, 5000);
        cache.cancelDownload(held.url);
        host.runFor(300);
        held.release();
        host.run();
    }

    /**
     * Keeps the status-change broadcasts whose FILE extra equals key and returns their STATUS
     * values in order.
     */
    private static List<String> statuses(List<Intent> changes, String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent change : changes) {
            if (key.equals(change.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(change.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }
}
