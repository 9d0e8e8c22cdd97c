/*
 * Holds per-URL download state in a concurrent map and saves it as JSON. Setters go through track,
 * which creates an entry on first write, while getters fall back to CacheItem.empty(), so unknown
 * keys read as not downloaded. Only setStatus notifies the status listener, and only on a real
 * change. read and write round-trip each entry's status, downloaded flag, progress and path as one
 * JSON object keyed by URL, and mergeFrom folds a loaded map into a live one without replacing
 * finished downloads.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's entries by key (a track's URL). Each cache name keeps its map in a file of
 * that name in the app's private files; the downloaded tracks themselves go in one folder of the
 * app's temporary files.
 */
public class AudioCacheMap {

    interface FileDeleteCallback {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    FileDeleteCallback deleteCallback;
    CacheController.StatusListener statusListener;
    /**
     * Concurrent so that entries can be read and updated from several threads without external
     * locking.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    boolean isTracked(String key) {
        return items.containsKey(key);
    }

    boolean isInCache(String key) {
        return getItem(key).downloaded;
    }

    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get CacheItem.empty() instead of null, so isInCache, getStatus and
        // getCachePath need no null check.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Sets key's status, and tells the status listener when it changes.
     */
    void setStatus(String key, CacheItem.CacheStatus status) {
        // The entry is created even when the status ends up unchanged.
        CacheItem item = track(key);
        // Setting the same status again is a no-op: setting status S twice in a row notifies the
        // listener only once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /** Marks key's file as downloaded, or not. */
    void setFlag(String key, boolean downloaded) {
        track(key).downloaded = downloaded;
    }

    void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    void setPath(String key, String path) {
        track(key).path = path;
    }

    String getCachePath(String key) {
        return getItem(key).path;
    }

    /** A new file in the cache folder for one download of key, not yet created. */
    String getTempPath(String key) {
        // The random UUID prefix keeps two downloads of one URL, or two URLs with the same guessed
        // file name, apart; a key ending in song.mp3 becomes <uuid>-song.mp3 in the cache folder.
        return new File(getCacheDir(), UUID.randomUUID() + "-" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    /**
     * The cache folder. It needs no Context: Android points java.io.tmpdir at the app's cache
     * folder before any of its components is made.
     */
    String getCacheDir() {
        return new File(System.getProperty("java.io.tmpdir"), "audio-cache").getPath();
    }

    /**
     * Takes in other's entries, except over one of this map's that is downloaded.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Checks this map's own entry: a downloaded one here wins, and anything else,
            // including an unfinished entry, is replaced. Entries are put by reference, so both
            // maps then share the same CacheItem.
            if (!isInCache(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // Created lazily, so any setter makes the key tracked.
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Reads the map kept in the named file; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read blocks for at least one byte, so the loop ends at end of stream, when read
            // returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            // Decoded as UTF-8, the same encoding write uses.
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException on an unknown status name; that, like
                // malformed JSON or a missing field, is rethrown below as an IOException naming
                // the file.
                item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
                item.downloaded = entry.getBoolean("downloaded");
                item.progress = entry.getInt("progress");
                item.path = entry.getString("path");
                map.items.put(key, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            // FileNotFoundException from openFileInput isn't caught here, so it reaches the caller
            // unchanged, which lets AudioCacheLoader answer FILE_NOT_FOUND.
            throw new IOException(filename + " is not a cache file", e);
        }
    }

    /**
     * Writes this map to the named file.
     */
    void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file rather than appending.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                        .put("downloaded", item.downloaded).put("progress", item.progress).put("path", item.path));
            }
            // Encoded as UTF-8 to match read.
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
