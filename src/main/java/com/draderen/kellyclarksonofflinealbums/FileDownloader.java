/*
 * Runs downloads one at a time on the IntentService worker thread: onHandleIntent reads the source
 * URI, destination path and options from intent extras, then downloadFile holds a Wi-Fi lock while
 * FileFetcher.fetch writes the file. Local broadcasts report DOWNLOADING, PROGRESS, DOWNLOADED,
 * ERROR or CANCELLED, carrying the triggering intent's extras. Cancel intents are acted on in
 * onStartCommand on the main thread, so they take effect while a download is still running. They
 * set the volatile flags read by the worker and the cancelled flag of ProgressTracker, whose
 * onProgress hands that flag back to the fetcher. currentUri and timestamp record the running
 * request so a cancel can be matched against it.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A service that downloads a file from a given url and stores it in a certain location.
 */
public class FileDownloader extends IntentService {

    /**
     * Volatile because it is written on the main thread (onStartCommand, onDestroy) and read on
     * the worker thread after downloadFile returns, to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /** Set when a cancel intent has already answered CANCELLED for the running download. */
    private volatile boolean cancelAnswered;
    /**
     * URI of the request onHandleIntent is working on; onStartCommand compares a cancel's URI
     * against it and puts it in the CANCELLED broadcast.
     */
    private volatile String currentUri;
    /**
     * TIMESTAMP extra of the running request, 0 when absent; a cancel stamped earlier than this is
     * ignored.
     */
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Created anew for each real fetch in downloadFile; onStartCommand and onDestroy set its
     * cancelled flag directly, and it is null before the first fetch.
     */
    ProgressTracker progressTracker;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Downloads a file.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent baseIntent) {
        // Validate
        if (fromUri == null || toPath == null) {
            // Null means nothing to report as downloaded; onHandleIntent already sends ERROR for
            // these cases before calling here.
            return null;
        }
        File toFile = new File(toPath);

        // Get file name if destination is actually a directory
        if (toFile.isDirectory()) {
            // URLUtil.guessFileName derives a name from the URI, for example a path ending in
            // /track.mp3 gives track.mp3, which is then placed inside the directory.
            String suggestedFileName = URLUtil.guessFileName(fromUri, null, null);
            if (suggestedFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, suggestedFileName);
        }

        // Do not overwrite existing file
        if (!overwrite && toFile.exists()) {
            // An existing file counts as success without fetching, so no DOWNLOADING broadcast is
            // sent but onHandleIntent still sends DOWNLOADED unless a cancel arrived.
            return toFile;
        }

        // Acquire wifi lock
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "Andromo-" + FileDownloader.class.getSimpleName());
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many acquires happened.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // Only logged; the download proceeds without the lock held.
                    e.printStackTrace();
                }
            }
            // Download file
            String absolutePath = toFile.getAbsolutePath();
            broadcastDownloading(fromUri, absolutePath, baseIntent);
            // The tracker gets a copy of the request intent so its PROGRESS broadcasts carry the
            // same extras.
            progressTracker = new ProgressTracker(fromUri, new Intent(baseIntent));
            // The tracker is the progress callback, and each onProgress call returns its cancelled
            // flag to the fetcher.
            FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressTracker);
            // If the fetch returns after a cancel, the file is still returned here; onHandleIntent
            // checks cancelled before treating it as downloaded.
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            // An I/O failure becomes an ERROR broadcast with the exception message, and the method
            // falls through to return null.
            broadcastError(fromUri, e.getMessage(), baseIntent);
        } finally {
            // In finally so the lock is dropped on success, on I/O error, and on any other
            // exception leaving the try.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * The URI passed in is currentUri, which is null if no download has started on this instance.
     */
    private void broadcastCancelled(String fromUri, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.kellyclarksonofflinealbums.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel of whatever is running may come with no extras.
        if (baseIntent != null && baseIntent.getExtras() != null) {
            intent.putExtras(baseIntent.getExtras());
        }
        intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.kellyclarksonofflinealbums.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            intent.putExtras(baseIntent.getExtras());
        }
        intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.FROM_URI", fromUri);
        intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, since every broadcast helper and
        // ProgressTracker send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any running tracker, so the next progress callback returns
        // true.
        this.cancelled = true;
        if (progressTracker != null) {
            progressTracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; queued behind a download, it is no download.
        if ("com.draderen.kellyclarksonofflinealbums.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in fields, not locals, so onStartCommand on the main thread can match a cancel
        // against the running request.
        currentUri = intent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.draderen.kellyclarksonofflinealbums.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypesList = intent.getStringArrayListExtra("com.draderen.kellyclarksonofflinealbums.extra.UNACCEPTABLE_MIME_TYPES");
        // With the extra absent an existing file is fetched again; only an explicit false keeps
        // it.
        boolean overwrite = intent.getBooleanExtra("com.draderen.kellyclarksonofflinealbums.extra.OVERWRITE", true);

        if (currentUri == null || toPath == null) {
            // A missing URI or path ends the request with ERROR; the URI in it may be null.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Download
        File toFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypesList, overwrite, intent);

        // Report a cancellation that happened while downloading
        if (cancelled) {
            // Checked before the success branch so a download cut short reports CANCELLED, not
            // DOWNLOADED, once.
            if (!cancelAnswered) {
                broadcastCancelled(currentUri, intent);
            }
            return;
        }
        if (toFile != null) {
            // toFile is null after an I/O error, which already sent ERROR, so nothing more is sent
            // then.
            broadcastDownloaded(currentUri, toFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.draderen.kellyclarksonofflinealbums.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.FROM_URI");
                long time = intent.getLongExtra("com.draderen.kellyclarksonofflinealbums.extra.TIMESTAMP", 0L);
                // Passes when either stamp is 0 or the cancel is not older than the running
                // request: a cancel stamped 1000 against a download stamped 2000 fails, one
                // stamped 2000 or later passes.
                boolean timestampCheckPassed = (time == 0L || timestamp == 0L || !(time < timestamp));
                // A cancel with no URI stops whatever is running; one with a URI must be
                // non-empty, equal currentUri and pass the time check, so a cancel for a different
                // or earlier request does nothing.
                if (uri == null || ((uri.length() > 0) && uri.equals(currentUri) && timestampCheckPassed)) {
                    this.cancelled = true;
                    if (progressTracker != null) {
                        progressTracker.cancelled = true;
                    }
                    // Records that CANCELLED is being sent here so onHandleIntent does not send it
                    // a second time when downloadFile returns.
                    cancelAnswered = true;
                    broadcastCancelled(currentUri, intent);
                    // Asks the service to stop; when it stops, onDestroy runs and IntentService
                    // quits its worker looper, so requests still queued are not handled.
                    stopSelf();
                }
            }

        }
        // Every intent, cancels included, still goes onto the IntentService queue, which is why
        // onHandleIntent skips the CANCEL action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sent once per real fetch, before the tracker exists, with the absolute destination path.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.kellyclarksonofflinealbums.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            intent.putExtras(baseIntent.getExtras());
        }
        intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.FROM_URI", fromUri);
        intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after an uncancelled fetch finishes, or when an existing file is kept because overwrite
     * is false.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.kellyclarksonofflinealbums.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            intent.putExtras(baseIntent.getExtras());
        }
        intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.FROM_URI", fromUri);
        intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callback for one fetch: it stores the total size, picks the buffer size from it, and turns
     * each progress report into a PROGRESS broadcast while handing back the cancel flag.
     */
    private final class ProgressTracker implements FileFetcher.ProgressCallback {

        private String url;
        private long totalBytes;
        private Intent baseIntent;
        /**
         * Set by onStartCommand and onDestroy; once true, onProgress stops broadcasting and
         * returns true.
         */
        boolean cancelled;

        ProgressTracker(String uri, Intent intent) {
            this.url = uri;
            this.baseIntent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, never below 2097152 bytes: 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 gives 500,000 and is raised to 2097152; before
            // setTotalBytes the total is 0 and the floor applies.
            return Math.max(((int) (totalBytes * 0.05)), 2097152);
        }

        @Override
        public final boolean onProgress(long bytes) {
            if (!cancelled) {

                Intent intent = new Intent();
                intent.setAction("com.draderen.kellyclarksonofflinealbums.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (baseIntent != null) {
                    intent.putExtras(baseIntent.getExtras());
                }
                intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.FROM_URI", url);
                intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.PROGRESS_BYTES", bytes);
                intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // Returned on every call, so a cancel shows up to the fetcher at its next progress
            // report.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Read by later getBufferSize calls and included as TOTAL_BYTES in each PROGRESS
            // broadcast.
            this.totalBytes = totalBytes;
        }
    }
}
