/*
 * Runs playlist work as a queued background service: loading a saved playlist file, expanding the
 * last playlist with tracks from string-array resources, and saving it. Each request sets a status
 * that is kept in memory and in private shared preferences, so the static helpers can read it
 * without a service instance. Results go out as local broadcasts, and successful loads and
 * expansions become the shared last playlist. Cancelling arrives through onStartCommand on the
 * main thread and reaches the running worker through volatile fields.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {

    /**
     * Every ACTION_ and BROADCAST_ string below begins with this prefix; getActionPrefix returns
     * it.
     */
    static final String ACTION_PREFIX = "com.appmaker.kellyclarksonofflinealbums.Audio472455.PlaylistManager.";

    
    private static final String PACKAGE = "com.appmaker.kellyclarksonofflinealbums";

    
    static final String EXTRA_PREFIX = "com.appmaker.kellyclarksonofflinealbums.PlaylistManager.extra.";

    
    static final String ACTION_EXPAND
            = "com.appmaker.kellyclarksonofflinealbums.Audio472455.PlaylistManager.action.EXPAND";

    
    static final String ACTION_LOAD
            = "com.appmaker.kellyclarksonofflinealbums.Audio472455.PlaylistManager.action.LOAD";

    
    /**
     * Acted on in onStartCommand; onHandleIntent has no branch for it, so the queued copy does
     * nothing when it arrives.
     */
    static final String ACTION_CANCEL
            = "com.appmaker.kellyclarksonofflinealbums.Audio472455.PlaylistManager.action.CANCEL";

    
    static final String ACTION_SAVE
            = "com.appmaker.kellyclarksonofflinealbums.Audio472455.PlaylistManager.action.SAVE";

    
    static final String BROADCAST_ERROR
            = "com.appmaker.kellyclarksonofflinealbums.Audio472455.PlaylistManager.broadcast.ERROR";

    
    static final String BROADCAST_PLAYLIST_LOADED
            = "com.appmaker.kellyclarksonofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED";

    
    static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.appmaker.kellyclarksonofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    
    static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.appmaker.kellyclarksonofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    
    static final String BROADCAST_PLAYLIST_SAVED
            = "com.appmaker.kellyclarksonofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED";

    
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";

    
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";

    
    /**
     * Milliseconds. Zero or less accepts a saved playlist of any age.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";

    
    /**
     * Ignored when the filename extra is an empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";

    
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    
    /**
     * Name of the private preferences file that holds the persisted status under PREF_STATUS.
     */
    private static final String PLAYLIST_MANAGER_PREFS = PACKAGE
            + ".Audio472455.PlaylistManager";

    
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by every instance of the service. It is set by a successful load or expansion and by
     * setLastPlaylist, and read by the expand and save actions.
     */
    private static Playlist lastPlaylist;

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy on the main
     * thread may mark it cancelled.
     */
    private volatile Playlist.PlaylistFile loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast report
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    
    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
    }

    
    /**
     * A max age of 0 means the loaded file is never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio472455_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    
    /**
     * Returns null when the file is missing or unreadable, when the saved copy is stale, or when
     * reading is cancelled or fails after the header. A cancelled read leaves the status to the
     * caller.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader == null) return null;
        PlaylistStatus playlistStatus;
        try {
            // The time is read before loading, so time spent reading the file does not add to the
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // A maximum age of zero or less accepts a saved playlist of any age
            long age = now - loader.timestamp;
            // With the default of one day (86,400,000 ms), a file stamped 25 hours earlier has an
            // age of 90,000,000 ms and is STALE. A timestamp in the future gives a negative age,
            // which is also STALE.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e) {
            playlistStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(playlistStatus);
        return playlist;
    }

    
    /**
     * Reads the persisted status, so it reflects the last setStatus call of any instance and
     * returns UNKNOWN before the first one.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    
    /**
     * Reports failure by status and error broadcast, not by exception. A null playlist or a null
     * or empty filename fails before anything is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    
    /**
     * Uses commit rather than apply, so the value is written before the method returns and
     * getStatus sees it at once.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(PREF_STATUS, playlistStatus.name());
        editor.commit();
    }

    
    /**
     * Reads the status field, so every caller sets the failing status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    
    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    
    /**
     * EXPANDING counts as saving too, since an expansion may be followed by a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    
    /**
     * The broadcast manager must exist before onHandleIntent runs, because every branch may
     * broadcast.
     */
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    
    /**
     * A loader that is saving is left alone, so a save in progress is not marked cancelled.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (
                loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    
    /**
     * Runs on the IntentService worker thread, one queued intent at a time. Unknown actions and
     * null intents are ignored.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is one day.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancelled load returns null from loadPlaylist without a status, so
            // CANCELLED_LOADING is set here. It also replaces any status set during the load.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    lastPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // The status carried here was set inside loadPlaylist: STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            
            // Expansion works only on a playlist already loaded or set; without one it fails with
            // ERROR_EXPANDING.
            Playlist playlist = lastPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            Playlist expandedPlaylist = null;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            // Each of the four ids must name a string-array resource. The arrays give the files,
            // titles, descriptions and track types handed to addTracks.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A missing filename still enables it, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = (!("".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                    false));
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expanded playlist keeps the original id, name, artist, description,
                    // album and cover image. Its tracks come from the four resource arrays.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources
                                .getStringArray(descriptionsResId);
                        trackTypes = resources
                                .getStringArray(trackTypesResId);
                        expander.artist = playlist.artist;
                        expander.description = playlist.description;
                        expander.album = playlist.album;
                        expander.coverImage = playlist.coverImage;
                        expandedPlaylist = expander.addTracks(files, titles,
                                descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel from the main thread during addTracks or build is seen here, and that
            // expansion is neither broadcast nor saved.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                
                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null) {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    
                    lastPlaylist = expandedPlaylist;

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs after the expanded broadcast, so receivers hear EXPANDED first and
                // then SAVED or an error.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves lastPlaylist, so the result depends on the most recent successful load,
            // expansion or setLastPlaylist call.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(lastPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    
    /**
     * Runs on the main thread before the intent is queued. The volatile flag, the loader state and
     * the expander cancel reach the worker while it is still inside a request. The intent is then
     * still passed to super, which queues it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancelling is handled here, as onHandleIntent runs only after the current work is done
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
