/*
 * Keeps one in-memory audio cache map as the current one and coordinates the services around it
 * through local broadcasts: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver
 * read and write named cache files, and AudioCacheUpdater records downloads that finished for a
 * cache file other than the current one. The receivers registered in onCreate turn those services'
 * results into status changes on the map, update the pending-download set and activeCount, and
 * re-broadcast them as AudioCache.* actions. download() enters the foreground and raises
 * activeCount, and each finished, cancelled or failed download lowers it. When the count reaches
 * zero, the service saves if anything changed and leaves the foreground. A static registry shares
 * maps by cache filename, and loadingFilename and savingFilename keep a second load or save of the
 * same name from starting.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides the broadcast plumbing, implements CacheController, so callers bound through onBind can
 * query and change the current map directly.
 */
public class AudioCacheService
        extends Service implements CacheController {
    /**
     * Handles results from AudioCacheUpdater, which writes a download into a cache file that was
     * not current when the download finished. SAVED fires any autoplay intent and broadcasts
     * DOWNLOADED in every case. If the key is still pending here, SAVED also lowers activeCount.
     * CANCELLED and ERROR only do the pending bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String action = paramIntent.getAction();
            if ("com.draderen.kellyclarksonofflinealbums.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.PATH");
                    // Autoplay runs before the bookkeeping. A cancelled PendingIntent is swallowed
                    // so the download is still reported.
                    if (paramIntent.getBooleanExtra("com.draderen.kellyclarksonofflinealbums.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = paramIntent.getParcelableExtra("com.draderen.kellyclarksonofflinealbums.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }
                    // Only keys in pendingDownloads lower activeCount. A key that is not pending
                    // still gets its DOWNLOADED broadcast so listeners learn of the file.
                    if(isDownloadPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            // The set is dropped to null when empty. isDownloadPending treats null
                            // as "nothing pending" and addPendingDownload recreates it.
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // The count is clamped at zero because keys can also enter
                        // pendingDownloads through the DOWNLOADING broadcast, which does not raise
                        // activeCount. On the last finished download the map is saved if changed,
                        // and stopForeground(true) also removes the download notification.
                        activeCount -= 1;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.draderen.kellyclarksonofflinealbums.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.KEY");
                if ((key != null) && (key.length() > 0) && (isDownloadPending(key))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeCount -= 1;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.draderen.kellyclarksonofflinealbums.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.KEY");
                if ((key != null) && (key.length() > 0) && (isDownloadPending(key))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeCount -= 1;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes. With MERGE_AND_DELETE, started by
     * loadCacheIfNotFound, the loaded map is folded into the current cache and the file is
     * deleted. Without it, a load of the current file installs the map as the current cache. Only
     * the normal mode uses and clears loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String str1 = paramIntent.getAction();
            String str2;
            if ("com.draderen.kellyclarksonofflinealbums.AudioCacheLoader.broadcast.LOADED".equals(str1)) {
                str1 = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.FILENAME");
                if ((str1 != null) && (str1.length() > 0))
                {
                    if (paramIntent.getBooleanExtra("com.draderen.kellyclarksonofflinealbums.extra.MERGE_AND_DELETE", false))
                    {
                        // Merging the current file into itself would delete the file that holds
                        // the current cache, so that case is ignored.
                        if ((str1.length() <= 0) || (str1.equals(currentFilename))) {
                            return;
                        }
                        // The loaded map is looked up by name in the static registry. If no map is
                        // registered under that name, the merge result is dropped without any
                        // broadcast.
                        AudioCacheMap cacheMap = getCache(str1);
                        if (cacheMap != null)
                        {
                            // The merge target takes over this service's callbacks so its deletes
                            // and status changes are reported like those of the current cache.
                            cacheMap.deleteCallback = deleteCallback;
                            cacheMap.statusListener = cacheStatusCallback;
                            // The current entries are merged into the loaded map, which then
                            // becomes the current cache under the current name. Example: with
                            // current "a" and loaded "b", b's map absorbs a's entries, is
                            // registered as "a", and b's file is deleted.
                            if ((cacheMap != cache) && (cache != null))
                            {
                                cacheMap.mergeFrom(cache);
                            }
                            cache = cacheMap;
                            registerCache(currentFilename, cache);
                            // The name is resolved in the app's private files directory. The
                            // delete runs in a DeleteFileTask whose result is ignored.
                            File file = getFileStreamPath(str1);
                            str2 = file.getAbsolutePath();
                            if (file.exists()) {
                                new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteResult(boolean deleted)
                                    {
                                    }
                                }).execute(str2);
                            }
                            // Marks the merged name as not found so loadCacheIfNotFound never
                            // requests it again, and removes it from the registry because its
                            // entries now live under the current name.
                            markNotFound(AudioCacheService.this, str1);
                            if (cacheMaps != null) {
                                cacheMaps.remove(str1);
                            }
                            // Bumping lastChangedTime makes isChanged() true, so the next
                            // saveIfChanged writes the merged map out under the current name.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(str1);
                        }
                    } else {
                        // setCurrentCache(..., true) merges whatever the current map collected
                        // while loading into the registered map. loadingFilename is cleared only
                        // afterwards. If no map was registered and this load was the tracked one,
                        // the startLoader inside setCurrentCache sees the same name and does not
                        // start a second load.
                        if (str1.equals(currentFilename))
                        {
                            setCurrentCache(str1, true);
                            if (str1.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(str1);
                            loadingFilename = "";
                        } else if (str1.equals(loadingFilename)) {
                            // Another file's map, registered by the loader for a later
                            // changeCache.
                            broadcastLoaded(str1);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.draderen.kellyclarksonofflinealbums.AudioCacheLoader.broadcast.CANCELLED".equals(str1)) {
                str1 = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.FILENAME");
                if ((str1 != null) && (str1.equals(loadingFilename)))
                {
                    broadcastCancelled(str1);
                    loadingFilename = "";
                }
            }
            else if ("com.draderen.kellyclarksonofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(str1)) {
                str2 = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.FILENAME");
                if (paramIntent.getBooleanExtra("com.draderen.kellyclarksonofflinealbums.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, str2);
                }
                else
                {
                    if ((str2 != null) && (str2.equals(loadingFilename)))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.draderen.kellyclarksonofflinealbums.AudioCacheLoader.broadcast.ERROR".equals(str1)) {
                str1 = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.FILENAME");
                if ((!paramIntent.getBooleanExtra("com.draderen.kellyclarksonofflinealbums.extra.MERGE_AND_DELETE", false)) &&
                        ((str1 != null) && (str1.equals(loadingFilename)))) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only the save named in savingFilename is acted on. Every
     * outcome clears savingFilename so startSaver accepts that name again, then starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String action = paramIntent.getAction();
            String filename;
            if ("com.draderen.kellyclarksonofflinealbums.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    // Only a successful save moves lastSavedTime. Example: a change at 1000 and a
                    // save at 1500 make isChanged() false, and a status change at 1600 makes it
                    // true again. After a cancelled or failed save the changes stay marked as
                    // unsaved.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(new Intent().setAction("com.draderen.kellyclarksonofflinealbums.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.draderen.kellyclarksonofflinealbums.extra.FILENAME", filename));
                    savingFilename = "";
                    // A queued load starts only once the save has ended, and the queue is emptied
                    // after startLoader, which also clears it when the names match.
                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.draderen.kellyclarksonofflinealbums.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.draderen.kellyclarksonofflinealbums.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. k is 1 when the broadcast's AUDIO_CACHE_FILENAME equals
     * currentFilename, meaning the download was requested for the current cache. Broadcasts for
     * other files are still applied to the current map when their key is tracked in it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String str4 = paramIntent.getAction();
            String str3 = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.AUDIO_CACHE_FILENAME");
            int k;
            if ((str3 != null) && (str3.equals(currentFilename))) {
                k = 1;
            }
            else {
                k = 0;
            }

            String str1;
            String str2;
            if ("com.draderen.kellyclarksonofflinealbums.FileDownloader.broadcast.DOWNLOADING".equals(str4)) {
                str2 = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.FROM_URI");
                // The download is marked DOWNLOADING and added to the pending set, but activeCount
                // is left alone, because only download() raises it.
                if ((str2 != null) && (str2.length() > 0) && ((k != 0) || (cache.isTracked(str2))))
                {
                    str1 = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.TO_PATH");
                    cache.setStatus(str2, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(str2);
                    broadcastManager.sendBroadcast(new Intent().setAction("com.draderen.kellyclarksonofflinealbums.AudioCache.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.draderen.kellyclarksonofflinealbums.extra.FROM_URI", str2)
                            .putExtra("com.draderen.kellyclarksonofflinealbums.extra.TO_PATH", str1));
                }
            }

            // A finished download updates the current map when it belongs to it, and separately
            // hands the result to AudioCacheUpdater when it was requested for another cache file.
            // Both can happen for a key tracked in both.
            if ("com.draderen.kellyclarksonofflinealbums.FileDownloader.broadcast.DOWNLOADED".equals(str4)) {
                str2 = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.FROM_URI");
                if ((str2 != null) && (str2.length() > 0))
                {
                    if ((k != 0) || (cache.isTracked(str2)))
                    {
                        String str5 = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.TO_PATH");
                        // The downloaded flag is set before the status change, so status listeners
                        // already see the item flagged.
                        cache.setFlag(str2, true);
                        cache.setStatus(str2, CacheItem.CacheStatus.DOWNLOADED);
                        if (paramIntent.getBooleanExtra("com.draderen.kellyclarksonofflinealbums.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = paramIntent.getParcelableExtra("com.draderen.kellyclarksonofflinealbums.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored)
                                {
                                }
                            }
                        }
                        // Computed before the key is removed from the set. Downloads for the
                        // current file always count as pending, even when their key never entered
                        // pendingDownloads.
                        boolean wasPending = (k != 0) || (isDownloadPending(str2));
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(str2);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(str2, str5);
                        if (wasPending)
                        {
                            activeCount -= 1;
                            if (activeCount <= 0)
                            {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download started under another cache file, the updater records it
                    // there. Its answer arrives through AudioCacheUpdaterReceiver.
                    if (k == 0) {
                        str1 = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.TO_PATH");
                        startUpdater(str3, str2, str1, paramIntent);
                    }
                }
                return;
            }

            // Progress only updates the notification, and only for downloads of the current file
            // or keys tracked in the current map.
            if ("com.draderen.kellyclarksonofflinealbums.FileDownloader.broadcast.PROGRESS".equals(str4)) {
                str4 = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.FROM_URI");
                if ((str4 != null) && (str4.length() > 0) && ((k != 0) || (cache.isTracked(str4))))
                {
                    long progressBytes = paramIntent.getLongExtra("com.draderen.kellyclarksonofflinealbums.extra.PROGRESS_BYTES", 0L);
                    // Sizes arrive as longs and are cast to int for
                    // NotificationCompat.setProgress. A missing TOTAL_BYTES gives 0.
                    int totalBytes = (int)paramIntent.getLongExtra("com.draderen.kellyclarksonofflinealbums.extra.TOTAL_BYTES", 0L);
                    String fileName = "";
                    str2 = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.TO_PATH");
                    if (str2 != null)
                    {
                        // file name after the last '/' or, failing that, the last '\'
                        int separator = str2.lastIndexOf('/');
                        if (separator < 0) {
                            separator = str2.lastIndexOf('\\');
                        }
                        // Example: "/files/audio/track.mp3" shows "track.mp3",
                        // "C:\music\track.mp3" shows "track.mp3", and "track.mp3" shows itself.
                        fileName = str2;
                        if (separator >= 0) {
                            fileName = str2.substring(separator + 1);
                        }
                    }
                    // The shared builder and the same notification id as startForeground are used,
                    // so this replaces the foreground notification instead of adding a new one.
                    Notification notification = getNotificationBuilder().setContentText(fileName).setProgress(totalBytes, (int)progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.draderen.kellyclarksonofflinealbums.FileDownloader.broadcast.CANCELLED".equals(str4)) {
                str1 = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.FROM_URI");
                if ((str1 != null) && (str1.length() > 0) && ((k != 0) || (cache.isTracked(str1))))
                {
                    // The status changes for any accepted key. The pending bookkeeping runs only
                    // when the download counts, meaning it belongs to the current file or is in
                    // the pending set.
                    cache.setStatus(str1, CacheItem.CacheStatus.CANCELLED);
                    if ((k != 0) || (isDownloadPending(str1))) {
                        k = 1;
                    } else {
                        k = 0;
                    }
                    if ((k != 0) &&
                            (pendingDownloads != null))
                    {
                        pendingDownloads.remove(str1);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (k != 0)
                    {
                        activeCount -= 1;
                        if (activeCount <= 0)
                        {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.draderen.kellyclarksonofflinealbums.FileDownloader.broadcast.ERROR".equals(str4)) {
                str1 = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.FROM_URI");
                // Errors with no key, or for another file with a key the current map does not
                // track, are dropped.
                if ((str1 == null) || (str1.length() <= 0) || ((k == 0) && (!cache.isTracked(str1)))) {
                    return;
                }
                cache.setStatus(str1, CacheItem.CacheStatus.ERROR);
                String errorMessage = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.ERROR_MESSAGE");
                // A downloader error message is passed on in the FILE extra. Without one, a
                // generic error with an empty FILE is sent.
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    broadcastManager.sendBroadcast(new Intent().setAction("com.draderen.kellyclarksonofflinealbums.AudioCache.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.draderen.kellyclarksonofflinealbums.extra.FILE", errorMessage));
                } else {
                    broadcastError();
                }
                // k is reused to mean "this download counts", as in the CANCELLED branch.
                if ((k == 0) && (!isDownloadPending(str1))) {
                    k = 0;
                } else {
                    k = 1;
                }
                if ((k != 0) &&
                        (pendingDownloads != null))
                {
                    pendingDownloads.remove(str1);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                if (k != 0)
                {
                    activeCount -= 1;
                    if (activeCount <= 0)
                    {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Registry of cache maps by cache filename. It is static so maps survive across service
     * instances and can be found by name, and it is created lazily on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Number of downloads started by download() that have not yet finished, been cancelled or
     * failed. It is never negative after a decrement.
     */
    private int activeCount;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private CacheController.StatusListener statusListener;
    /**
     * Called by the cache map after it tries to delete a file. Success broadcasts DELETED with key
     * and path. Failure broadcasts ERROR with a formatted message naming the path.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
                return;
            }
            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Current cache map. The field is package-private and set to null in onDestroy, after which
     * the public query methods return their fallback values.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    LocalBroadcastManager broadcastManager;

    /**
     * Every status change on the current map bumps lastChangedTime, which drives isChanged. It
     * also broadcasts STATUS_CHANGE with the enum name and the key, then forwards the change to
     * statusListener when one is set.
     */
    private CacheController.StatusListener cacheStatusCallback = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangedTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(new Intent().setAction("com.draderen.kellyclarksonofflinealbums.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.draderen.kellyclarksonofflinealbums.extra.STATUS", status.name())
                    .putExtra("com.draderen.kellyclarksonofflinealbums.extra.FILE", key));
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The empty string means no cache file is selected. saveIfChanged and startSaver do nothing
     * then.
     */
    private String currentFilename = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys whose downloads are pending. The field is null rather than an empty set when nothing is
     * pending.
     */
    private Set<String> pendingDownloads;
    private String queuedFilename = "";

    /**
     * lastChangedTime and lastSavedTime are both wall-clock milliseconds from
     * System.currentTimeMillis, and isChanged compares them.
     */
    private long lastChangedTime;

    private long lastSavedTime;
    /**
     * Name of the normal load in flight, reset to "" in onCreate. startLoader refuses to start the
     * same name twice, and the loader receiver uses it to match results.
     */
    private String loadingFilename;

    /**
     * Name of the save in flight. It blocks a second save of the same name until the saver
     * receiver clears it.
     */
    private String savingFilename;

    /**
     * An empty or null name is ignored. A null map removes the entry, so the same call both
     * registers and unregisters.
     */
    public static void registerCache(String paramString, AudioCacheMap paramAudioCacheMap) {
        if ((paramString == null) || (paramString.length() <= 0)) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (paramAudioCacheMap != null) {
                cacheMaps.put(paramString, paramAudioCacheMap);
            } else {
                cacheMaps.remove(paramString);
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when no map is registered under
     * the name.
     */
    public static AudioCacheMap getCache(String paramString) {
        if ((paramString != null) && (paramString.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(paramString);
        }
        return null;
    }

    /**
     * True when a change was recorded after the last successful save. Example: changed at 2000 and
     * saved at 1800 gives true, and equal times give false.
     */
    private boolean isChanged() {
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Saves the current map under currentFilename only when there are unsaved changes. Nothing
     * happens while the same file is already being saved.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Writes "notfound_<name>" = true into the private "AudioCacheService" preferences, the flag
     * loadCacheIfNotFound reads. apply() commits in the background.
     */
    private static void markNotFound(Context paramContext, String paramString) {
        if ((paramString == null) || (paramString.length() <= 0)) {
            return;
        }
        SharedPreferences sharedPreferences = paramContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + paramString, true);
                editor.apply();
            }
        }
    }

    // Hands a download finished for another cache file over to AudioCacheUpdater
    private void startUpdater(String cacheFilename, String key, String path, Intent sourceIntent) {
        // The cache filename, key and path must all be non-empty, or nothing is started.
        if ((cacheFilename == null) || (cacheFilename.length() <= 0)) {
            return;
        }
        if ((key == null) || (key.length() <= 0)) {
            return;
        }
        if ((path == null) || (path.length() <= 0)) {
            return;
        }
        Intent intent = new Intent("com.draderen.kellyclarksonofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        if (sourceIntent != null) {
            // All extras of the original DOWNLOADED broadcast are copied first, including
            // autoplay, and then the three values are set explicitly so they win over copied ones.
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.KEY", key);
        intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes paramString the current file. An already registered map is adopted, and with merge
     * true it first absorbs the old map's entries. Otherwise a fresh empty map is registered and a
     * load is started, whose LOADED result later merges into it. currentFilename is set in both
     * branches.
     */
    private void setCurrentCache(String paramString, boolean merge) {
        AudioCacheMap cacheMap = getCache(paramString);
        if (cacheMap == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = cacheStatusCallback;
            registerCache(paramString, cache);
            startLoader(paramString);
        } else {
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = cacheStatusCallback;
            if ((merge) && (cache != null) && (cacheMap != cache)) {
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }
        currentFilename = paramString;
    }

    private void saveCache(String paramString) {
        startSaver(paramString, cache);
    }

    /**
     * The saver intent carries only the filename, so the map is registered under that name first.
     * A save of a name already in savingFilename, or of an empty name or null map, is skipped.
     */
    private void startSaver(String paramString, AudioCacheMap paramAudioCacheMap) {
        if ((paramString != null) && (paramString.length() > 0) && (paramAudioCacheMap != null) && (!paramString.equals(savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(paramString, paramAudioCacheMap);
            intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.FILENAME", paramString);
            savingFilename = paramString;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Generic error with an empty FILE extra, used when there is no key or message to report.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent().setAction("com.draderen.kellyclarksonofflinealbums.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.draderen.kellyclarksonofflinealbums.extra.FILE", ""));
    }

    final void broadcastErrorFor(String key, String message) {
        broadcastManager.sendBroadcast(new Intent().setAction("com.draderen.kellyclarksonofflinealbums.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.draderen.kellyclarksonofflinealbums.extra.ERROR_MESSAGE", message)
                .putExtra("com.draderen.kellyclarksonofflinealbums.extra.FILE", key));
    }

    final void broadcastDeleted(String key, String path) {
        broadcastManager.sendBroadcast(new Intent().setAction("com.draderen.kellyclarksonofflinealbums.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.draderen.kellyclarksonofflinealbums.extra.FROM_URI", key)
                .putExtra("com.draderen.kellyclarksonofflinealbums.extra.TO_PATH", path));
    }

    final void broadcastDownloaded(String key, String path) {
        broadcastManager.sendBroadcast(new Intent().setAction("com.draderen.kellyclarksonofflinealbums.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.draderen.kellyclarksonofflinealbums.extra.FROM_URI", key)
                .putExtra("com.draderen.kellyclarksonofflinealbums.extra.TO_PATH", path));
    }

    final void broadcastLoaded(String paramString) {
        broadcastManager.sendBroadcast(new Intent().setAction("com.draderen.kellyclarksonofflinealbums.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.draderen.kellyclarksonofflinealbums.extra.FILENAME", paramString));
    }

    final void broadcastCancelled(String paramString) {
        broadcastManager.sendBroadcast(new Intent().setAction("com.draderen.kellyclarksonofflinealbums.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.draderen.kellyclarksonofflinealbums.extra.FILENAME", paramString));
    }

    /**
     * Built once and reused, so progress updates edit the same notification. Ongoing and
     * only-alert-once keep frequent updates quiet. The "audio_cache" channel is created in
     * onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache").setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts a normal load unless the same name is already loading. It uses startService rather
     * than a foreground start, and clears the queue when the queued name is the one being loaded.
     */
    final void startLoader(String paramString) {
        if ((paramString != null) && (paramString.length() > 0) && (!paramString.equals(loadingFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.FILENAME", paramString);
            loadingFilename = paramString;
            startService(intent);
            if (paramString.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Creates the set on first use. Adding a key that is already pending changes nothing.
     */
    private void addPendingDownload(String paramString) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(paramString);
    }

    /**
     * Cancellation is sent only for QUEUED or DOWNLOADING items. The downloader's CANCELLED
     * broadcast later updates the status, the pending set and activeCount.
     */
    public final void cancelDownload(String paramString) {
        if ((cache == null) || (paramString == null) || (paramString.length() <= 0)) {
            return;
        }
        CacheItem.CacheStatus status = cache.getStatus(paramString);
        if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING))
        {
            Intent intent = new Intent("com.draderen.kellyclarksonofflinealbums.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.FROM_URI", paramString);
            intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns false for an empty key, no network connection, or a key not in the cache. Otherwise
     * it returns true, even when the path is empty or the delete is still running in the
     * background.
     */
    public final boolean deleteCachedFile(final String paramString) {
        if ((cache == null) || (paramString == null) || (paramString.length() <= 0)) {
            return false;
        }
        if (!NetworkUtil.isConnected()) {
            return false;
        }
        if (!cache.isInCache(paramString)) {
            return false;
        }
        final String str = cache.getCachePath(paramString);
        if ((str != null) && (str.length() > 0))
        {
            // If the file is already gone, the entry is reset at once without a DELETED broadcast.
            if (!new File(str).exists())
            {
                cache.setFlag(paramString, false);
                cache.setStatus(paramString, CacheItem.CacheStatus.READY);
            }
            else
            {
                // The file is removed off the calling thread. The entry is reset and DELETED
                // broadcast only if the delete succeeded, otherwise an error names the path.
                new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                    @Override
                    public final void onDeleteResult(boolean deleted)
                    {
                        if (deleted)
                        {
                            cache.setFlag(paramString, false);
                            cache.setStatus(paramString, CacheItem.CacheStatus.READY);
                            broadcastDeleted(paramString, str);
                            return;
                        }
                        broadcastErrorFor(paramString, getString(R.string.unable_to_delete_file, str));
                    }
                }).execute(str);
            }
        }
        return true;
    }

    /**
     * The query methods delegate to the current map and return "", an empty item or false once
     * cache is null.
     */
    public final String getCachePath(String paramString) {
        if(cache != null) {
            return cache.getCachePath(paramString);
        }
        return "";
    }

    public final CacheItem getCacheItem(String paramString) {
        if (cache != null) {
            return cache.getItem(paramString);
        }
        return CacheItem.empty();
    }

    public final boolean isInCache(String paramString){
        if (cache != null) {
            return cache.isInCache(paramString);
        }
        return false;
    }

    public final boolean isTracked(String paramString){
        if(cache != null) {
            return cache.isTracked(paramString);
        }
        return false;
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public final boolean downloadAudio(String paramString) {
        return download(paramString, false, false, null);
    }

    /**
     * overwrite forces a new download even when the file is cached. autoplay and
     * autoplayIntent travel with the request for autoplay when it finishes.
     */
    public final boolean download(String paramString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns true without starting anything, so repeated requests do
        // not raise activeCount twice. isDownloadPending tolerates null, so this check can come
        // before the argument check.
        if (isDownloadPending(paramString)) {
            return true;
        }
        if ((cache == null) || (paramString == null) || (paramString.length() <= 0)) {
            return false;
        }
        // A cached entry whose file still exists is reported as ALREADY_IN_CACHE and returns true.
        // An entry whose file is missing falls through to a fresh download.
        if ((!overwrite) && (cache.isInCache(paramString))) {
            String str = cache.getCachePath(paramString);
            if (new File(str).exists())
            {
                cache.setStatus(paramString, CacheItem.CacheStatus.READY);
                broadcastManager.sendBroadcast(new Intent().setAction("com.draderen.kellyclarksonofflinealbums.AudioCache.broadcast.ALREADY_IN_CACHE").addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.draderen.kellyclarksonofflinealbums.extra.FROM_URI", paramString)
                        .putExtra("com.draderen.kellyclarksonofflinealbums.extra.TO_PATH", str));
                return true;
            }
        }
        // Without a network connection, false is returned before any state changes.
        if (!NetworkUtil.isConnected()) {
            return false;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        // activeCount is raised and the service enters the foreground once the argument, cache
        // and network checks pass. Only broadcasts for keys in pendingDownloads lower it again.
        activeCount += 1;
        startForeground(R.id.audio_download_notification, notification);
        // The item is queued and its path set to the temp path before FileDownloader starts.
        // TO_PATH is read back through getCachePath after setPath.
        cache.setStatus(paramString, CacheItem.CacheStatus.QUEUED);
        new File(cache.getCacheDir()).mkdirs();
        String str = cache.getTempPath(paramString);
        cache.setPath(paramString, str);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.FROM_URI", paramString);
        intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.TO_PATH", cache.getCachePath(paramString));
        intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.AUTOPLAY", autoplay);
        // The current filename goes with the request so each result broadcast can be matched to
        // its cache file even after changeCache switches files.
        intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.draderen.kellyclarksonofflinealbums.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // The key is marked pending so repeated calls return early and the result broadcasts lower
        // activeCount.
        addPendingDownload(paramString);
        return true;
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isDownloadPending(String paramString) {
        return (pendingDownloads != null) && (paramString != null) && (pendingDownloads.contains(paramString));
    }

    /**
     * Starts a MERGE_AND_DELETE load of another cache file unless it is the current file or was
     * marked not found. It does not touch loadingFilename, so it can run beside a normal load.
     */
    public final void loadCacheIfNotFound(String paramString) {
        if (paramString.length() <= 0) {
            return;
        }
        boolean bool1;
        if (paramString.length() <= 0) {
            bool1 = false;
        }
        else {
            bool1 = true;
        }

        SharedPreferences sharedPreferences;
        if (bool1) {
            sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                bool1 = sharedPreferences.getBoolean("notfound_" + paramString, false);
            }
            else {
                bool1 = false;
            }
        }
        else {
            bool1 = false;
        }
        // The preference flag set by markNotFound stops repeated merge attempts of a file that is
        // gone or already merged.
        if ((!bool1) && (!paramString.equals(currentFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.FILENAME", paramString);
            intent.putExtra("com.draderen.kellyclarksonofflinealbums.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * The three setters write through to the current map and do nothing after onDestroy.
     */
    public final void setItemFlag(String paramString, boolean downloaded) {
        if (cache != null) {
            cache.setFlag(paramString, downloaded);
        }
    }

    public final void setItemProgress(String paramString, int progress) {
        if (cache != null) {
            cache.setProgress(paramString, progress);
        }
    }

    public final void setItemStatus(String paramString, CacheItem.CacheStatus paramCacheStatus) {
        if (cache != null) {
            cache.setStatus(paramString, paramCacheStatus);
        }
    }

    /**
     * With a named current file, its map is registered and saved under that name, then the new
     * file becomes current without merging. With no name yet, the unnamed map's entries are merged
     * into the target. Example: entries collected while currentFilename is "", then
     * changeCache("album") with "album" registered, end up in that map.
     */
    public final void changeCache(String paramString) {
        if (paramString.length() <= 0) {
            return;
        }
        if (cache != null) {
            if (paramString.equals(currentFilename)) {
                return;
            }
            if ((currentFilename != null) && (currentFilename.length() > 0))
            {
                registerCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            else
            {
                setCurrentCache(paramString, true);
                return;
            }
        }
        setCurrentCache(paramString, false);
    }

    @Override
    public IBinder onBind(Intent paramIntent) {
        // Each bind returns a new LocalBinder that gives the caller this service instance.
        return new LocalBinder<>(this);
    }

    /**
     * Sets up the broadcast manager and notification channel, makes sure a real map with the
     * status callback is current, and registers one receiver per helper service, all on the
     * DEFAULT category.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no badge, lights or vibration, and hidden on the lock screen, so
            // download progress stays unobtrusive.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already creates a map. This also replaces the shared EMPTY map so
        // it is never mutated as the current cache.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(deleteCallback);
        }
        cache.statusListener = cacheStatusCallback;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draderen.kellyclarksonofflinealbums.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.draderen.kellyclarksonofflinealbums.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.draderen.kellyclarksonofflinealbums.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.draderen.kellyclarksonofflinealbums.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.draderen.kellyclarksonofflinealbums.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draderen.kellyclarksonofflinealbums.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.draderen.kellyclarksonofflinealbums.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.draderen.kellyclarksonofflinealbums.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draderen.kellyclarksonofflinealbums.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.draderen.kellyclarksonofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.draderen.kellyclarksonofflinealbums.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.draderen.kellyclarksonofflinealbums.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draderen.kellyclarksonofflinealbums.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.draderen.kellyclarksonofflinealbums.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.draderen.kellyclarksonofflinealbums.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no late result changes state during teardown. Unsaved
     * changes are then handed to the saver, and the map's callbacks are detached before it is
     * dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. START and SET_ITEM do nothing beyond starting the service, and
     * every path returns START_NOT_STICKY, so the system does not restart the service with a null
     * intent after killing it.
     */
    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        String str1 = paramIntent.getAction();
        if (str1.equals("com.draderen.kellyclarksonofflinealbums.AudioCache.action.START"))
        {
            return START_NOT_STICKY;
        }
        String str2;
        if (str1.equals("com.draderen.kellyclarksonofflinealbums.AudioCache.action.SAVE_CACHE"))
        {
            str2 = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.FILENAME");
            // The flags parameter is reused as a local switch and its incoming value is not read.
            // Example: no FILENAME with current "a" saves "a", and FILENAME "b" saves "b".
            if (((str2 == null) || (str2.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                paramInt1 = 1;
            } else {
                paramInt1 = 0;
            }
            if (paramInt1 != 0) {
                str1 = currentFilename;
            } else {
                str1 = str2;
            }
            // With ONLY_IF_CHANGED set, the save happens only when isChanged() is true. Without
            // it, the save always happens.
            if ((!paramIntent.getBooleanExtra("com.draderen.kellyclarksonofflinealbums.extra.ONLY_IF_CHANGED", false)) || (isChanged())) {
                saveCache(str1);
            }
        }
        else if (str1.equals("com.draderen.kellyclarksonofflinealbums.AudioCache.action.LOAD_CACHE"))
        {
            str2 = paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.FILENAME");
            // Same fallback to currentFilename as SAVE_CACHE, and an empty result is ignored by
            // startLoader.
            if (((str2 == null) || (str2.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                paramInt1 = 1;
            } else {
                paramInt1 = 0;
            }
            if (paramInt1 != 0) {
                str1 = currentFilename;
            } else {
                str1 = str2;
            }
            startLoader(str1);
        }
        else if (str1.equals("com.draderen.kellyclarksonofflinealbums.AudioCache.action.SET_ITEM"))
        {
            return START_NOT_STICKY;
        }
        else if (str1.equals("com.draderen.kellyclarksonofflinealbums.AudioCache.action.DOWNLOAD")) {
            // Each extra falls back to false or null when absent, and download checks the key
            // itself.
            download(paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.FROM_URI"), paramIntent.getBooleanExtra("com.draderen.kellyclarksonofflinealbums.extra.OVERWRITE", false), paramIntent.getBooleanExtra("com.draderen.kellyclarksonofflinealbums.extra.AUTOPLAY", false), paramIntent.getParcelableExtra("com.draderen.kellyclarksonofflinealbums.extra.AUTOPLAY_INTENT"));
        } else if (str1.equals("com.draderen.kellyclarksonofflinealbums.AudioCache.action.DELETE")) {
            deleteCachedFile(paramIntent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent paramIntent) {
        super.onTaskRemoved(paramIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent paramIntent) {
        return true;
    }
}
