/*
 * Sends FileDownloader its download and cancel intents through Host and checks the local
 * broadcasts it answers with. It also checks the file written under the app's cache folder and the
 * error messages. The field answers records every FileDownloader broadcast from the test's start,
 * and answered() reduces them to the action names after the prefix. The last test calls
 * FileFetcher.fetch directly to check its reads in steps and its early stop.
 */
package com.draderen.kellyclarksonofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * FileDownloader's downloads and cancels, through its intents, against the stand-in audio host.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String BROADCAST = "com.draderen.kellyclarksonofflinealbums.FileDownloader.broadcast.";
    private static final String EXTRA = "com.draderen.kellyclarksonofflinealbums.extra.";

    private final Host host = new Host();
    /**
     * Built as a field, so the receiver is registered before any test sends an intent.
     */
    private final List<Intent> answers = host.record(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
            BROADCAST + "DOWNLOADED", BROADCAST + "ERROR", BROADCAST + "CANCELLED");
    /**
     * The default target file; download() sets its path as TO_PATH.
     */
    private final File to = new File(host.app.getCacheDir(), "track.mp3");

    @Test
    public void aTrackDownloadsToItsPathWithProgressAndAnExistingFileIsTakenAsDownloaded() throws Exception {
        host.app.startService(download(Host.AUDIO_HOST + "471013/low-water.mp3"));
        host.run();
        byte[] track = Files.readAllBytes(new File("stubs/audio-host/471013/low-water.mp3").toPath());
        // PROGRESS is the second answer, and it reports both the total and the progress at the
        // track's full byte count.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), answered());
        assertEquals(track.length, answers.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(track.length, answers.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(to.getAbsolutePath(), answers.get(2).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(track, Files.readAllBytes(to.toPath()));

        answers.clear();
        // With OVERWRITE false and the file already present, the missing url is never fetched: the
        // only answer is DOWNLOADED, with no DOWNLOADING or ERROR.
        host.app.startService(download(Host.AUDIO_HOST + "471013/no-such-track.mp3").putExtra(EXTRA + "OVERWRITE", false));
        host.run();
        assertEquals(List.of("DOWNLOADED"), answered());

        // into a folder, under the name that the url gives
        host.app.startService(download(Host.AUDIO_HOST + "471013/low-water.mp3").putExtra(EXTRA + "TO_PATH", to.getParent()));
        host.run();
        // The last answer's TO_PATH is the folder joined with the url's last path segment.
        assertEquals(new File(to.getParent(), "low-water.mp3").getPath(), answers.get(answers.size() - 1).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aMissingUrlAFailedStatusAndAnHtmlAnswerEndInErrorWithAMessage() {
        // With no FROM_URI, ERROR comes at once, before any DOWNLOADING.
        host.app.startService(download(null));
        host.run();
        assertError(List.of("ERROR"), host.app.getString(R.string.error_invalid_parameters));

        host.app.startService(download(Host.AUDIO_HOST + "471013/no-such-track.mp3"));
        host.run();
        assertError(List.of("DOWNLOADING", "ERROR"), "HTTP 404");

        // The folder url answers with HTML, which UNACCEPTABLE_MIME_TYPES rejects, and no file is
        // left behind.
        host.app.startService(download(Host.AUDIO_HOST + "471013/"));
        host.run();
        assertError(List.of("DOWNLOADING", "ERROR"), "Unacceptable content type text/html");
        assertFalse(to.exists());
    }

    @Test
    public void onlyACancelForTheRunningDownloadNotOlderThanItEndsItAsCancelled() throws Exception {
        try (Host.HeldTrack held = new Host.HeldTrack(); Host.HeldTrack next = new Host.HeldTrack()) {
            // The download is marked with TIMESTAMP 1000; waiting for the first answer makes sure
            // DOWNLOADING has been sent before the cancels arrive.
            host.app.startService(download(held.url).putExtra(EXTRA + "TIMESTAMP", 1000L));
            host.until(() -> !answers.isEmpty(), 5000);
            // A cancel for another url, even with a newer timestamp, and one for this url at 999,
            // older than the download, both leave it running.
            host.app.startService(cancel(held.url + "?other", 2000L));
            host.app.startService(cancel(held.url, 999L));
            host.runFor(300);
            assertEquals(List.of("DOWNLOADING"), answered());
            held.release();
            host.run();
            // Once released it finishes with two PROGRESS answers, as the held length is one byte
            // past a single step.
            assertEquals(List.of("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), answered());

            answers.clear();
            host.app.startService(download(next.url).putExtra(EXTRA + "TIMESTAMP", 1000L));
            host.until(() -> !answers.isEmpty(), 5000);
            // A cancel with the same url and the same timestamp ends the download as CANCELLED.
            host.app.startService(cancel(next.url, 1000L));
            // Gives the cancel time to land while the bytes are still held back.
            host.runFor(300);
            next.release();
            host.run();
            assertEquals(List.of("DOWNLOADING", "CANCELLED"), answered());

            // a cancel with no extras, for whatever runs
            answers.clear();
            host.app.startService(new Intent("com.draderen.kellyclarksonofflinealbums.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
            host.run();
            // The extra-less cancel answers CANCELLED alone, with no DOWNLOADING before it.
            assertEquals(List.of("CANCELLED"), answered());
        }
    }

    @Test
    public void theFetcherReadsInStepsAndStopsWhenItsCallbackSaysSo() throws Exception {
        List<Long> steps = new ArrayList<>();
        long[] total = new long[1];
        // A 1000-byte buffer makes each callback come after 1000 more bytes.
        FileFetcher.fetch(Host.AUDIO_HOST + "472452/tether.mp3", to, "audio/*", List.of("text/html"), new FileFetcher.ProgressCallback() {
            @Override
            public int getBufferSize() {
                return 1000;
            }

            @Override
            public boolean onProgress(long bytes) {
                steps.add(bytes);
                // Returning true at 2000 stops the fetch: two callbacks, at 1000 and 2000, and the
                // file holds only those 2000 bytes.
                return bytes >= 2000;
            }

            @Override
            public void setTotalBytes(long totalBytes) {
                total[0] = totalBytes;
            }
        });
        // setTotalBytes gets the whole track's length even though only part of it was read.
        assertEquals(new File("stubs/audio-host/472452/tether.mp3").length(), total[0]);
        assertEquals(List.of(1000L, 2000L), steps);
        assertEquals(2000, to.length());
    }

    /**
     * A download to the default path that asks for audio and refuses HTML; url may be null, to
     * test the missing-url error.
     */
    private Intent download(String url) {
        return new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "TO_PATH", to.getPath()).putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
    }

    /**
     * A cancel naming the url and the timestamp it applies to.
     */
    private Intent cancel(String url, long timestamp) {
        return new Intent("com.draderen.kellyclarksonofflinealbums.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TIMESTAMP", timestamp);
    }

    private List<String> answered() {
        List<String> names = new ArrayList<>();
        for (Intent answer : answers) {
            names.add(answer.getAction().substring(BROADCAST.length()));
        }
        return names;
    }

    /**
     * Checks the answers so far, matches the last one's ERROR_MESSAGE by prefix, then clears the
     * answers for the next case.
     */
    private void assertError(List<String> answered, String message) {
        assertEquals(answered, answered());
        String error = answers.get(answers.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE");
        assertTrue(error, error.startsWith(message));
        answers.clear();
    }
}
