/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. It sets a PlaylistStatus that is also written to shared preferences. It publishes
 * results as PLAYLIST_LOADED, NOT_LOADED, EXPANDED, SAVED or ERROR broadcasts carrying the
 * filename, playlist id or status name. The latest loaded or expanded playlist is kept in a static
 * field that EXPAND and SAVE work on, so a successful LOAD must come first. Cancel requests are
 * caught in onStartCommand on the main thread, which sets volatile flags that the worker checks
 * after loading or expanding.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472459_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from this prefix, and getActionPrefix returns it to
     * other classes.
     */
    private static final String ACTION_PREFIX = "com.example.kellyclarksonofflinealbums.Audio472459.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Package-visible, unlike the other broadcast names, so other classes in the package can
     * register for the loaded broadcast directly.
     */
    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Read as a long; zero or a negative value means a file of any age is accepted, see
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared preferences file holding the last status under PREFS_STATUS_INT; the value is stored
     * as the enum's name string, not an int.
     */
    private static final String PREFS_NAME = "com.example.kellyclarksonofflinealbums.Audio472459.PlaylistManager";
    private static final String PREFS_STATUS_INT = "STATUS";

    /**
     * Static so it outlives a single intent and service instance in the same process. LOAD and
     * EXPAND replace it and EXPAND and SAVE read it. Other classes reach it through
     * getLastPlaylist and setLastPlaylist.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Holds the file helper of the current load or save; volatile because onStartCommand and
     * onDestroy on the main thread mark it cancelled while the worker thread uses it.
     */
    private volatile Playlist.PlaylistFile loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent in onStartCommand and checked by the worker after a load and before
     * an expand.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast report
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

    /**
     * Puts a maximum age of 0 in the intent, which makes loadPlaylist accept the saved file
     * however old it is; without the extra, onHandleIntent would fall back to 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough. Otherwise it returns null with
     * the status set to ERROR_LOADING, NOT_FOUND or STALE, or left at LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before loading, so the age is measured from the start of the
            // request.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns without setting a status, so it stays LOADING until the
            // caller checks for cancellation.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: with maxAgeMillis 86,400,000 and a file stamped 7,200,000 ms before now,
            // loadAge is 7,200,000 and the playlist is FRESH. At 90,000,000 it is STALE, and a
            // timestamp later than now gives a negative age, which is also STALE.
            long loadAge = now - loader.timestamp;
            if ((maxAgeMillis <= 0) || (loadAge >= 0 && loadAge <= maxAgeMillis)) {
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Only a fresh playlist is converted and handed to AudioService; a stale one is
                // never converted.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last state written by any instance of the
     * service, or UNKNOWN when nothing was written yet; a stored string naming no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_INT)) {
            PlaylistStatus ps = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_INT, PlaylistStatus.UNKNOWN.name()));
            s = ps;
        }
        return s;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other classes replace the playlist that EXPAND and SAVE act on.
     */
    static void setLastPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED on success. A null
     * playlist, a null or empty filename, or an IOException sets ERROR_SAVING and sends an error
     * broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Reuses the loader field, so a cancel from onStartCommand can reach the save too, while
        // onDestroy leaves it alone as long as the status is SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(i);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // The status is kept in shared preferences so other components can query it.
    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so a getStatus call made right after this returns sees the
        // new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREFS_STATUS_INT, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, adding the filename and playlist id only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * ContextWrapper without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before onHandleIntent runs, which onCreate provides.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, because the loader field also carries saves.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports busy for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 hours (86,400,000 ms); createLoadIntent sets 0
                // instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel seen through the flag, the loader or the expander overrides the result
                // with CANCELLED_LOADING and an error broadcast, even if a playlist was returned.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result without cancellation means ERROR_LOADING, NOT_FOUND or STALE,
                // whose name goes out in the not-loaded broadcast.
                if (playlist == null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                    return;
                }

                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the one that later EXPAND and SAVE requests use.
                    lastPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(i);
                }
                return;
            }

            // Builds a full track list for lastPlaylist from four string-array resources whose ids
            // come from the intent, then optionally saves it.
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = lastPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                // Each id defaults to 0 when missing, which is not a valid resource id, so callers
                // must send all four arrays.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a missing filename gives null, "".equals(null) is false, and saveAfter
                // follows the boolean extra, after which savePlaylist rejects the null name with
                // ERROR_SAVING. An empty filename turns saving off.
                final boolean saveAfter = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.description = playlist.description;
                            expander.album = playlist.album;
                            expander.artist = playlist.artist;
                            expander.coverImage = playlist.coverImage;
                            // Description, album, artist and cover image are copied from the
                            // source playlist, and the tracks come from the four parallel arrays.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after building because a cancel from onStartCommand can arrive while
                // addTracks runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a following SAVE writes
                    // the expanded version.
                    lastPlaylist = expandedPlaylist;
                    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(i);
                }

                // Runs after the EXPANDED broadcast, so receivers get EXPANDED before SAVED or an
                // error.
                if (saveAfter) {
                    savePlaylist(expandedPlaylist, filename);
                }

                return;
            }
            // Saves whatever lastPlaylist holds at this moment; if nothing has set it,
            // savePlaylist reports ERROR_SAVING.
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = lastPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }
            // Nothing to do here, since the cancel already took effect in onStartCommand before
            // this intent reached the queue.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    /**
     * Runs on the main thread for every start before the intent is queued, so a cancel reaches
     * work already running on the worker thread instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed on to super, so it also reaches the queue and
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
