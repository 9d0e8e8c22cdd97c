/*
 * Drives one album screen from launch to playback. On create it registers for the album manager's
 * local playlist broadcasts, binds the cache service and asks the manager to load the saved
 * playlist. A PLAYLIST_NOT_LOADED answer makes it build the album from resources and ask the
 * manager to expand and save it. PLAYLIST_SAVED starts the load again, and PLAYLIST_LOADED shows
 * the playlist in the track list. Taps play a track from the cache or download it with a pending
 * play intent, and long presses open the prompt whose callbacks run the track-info lookup on a
 * worker thread.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.draderen.mclivinhooffline.OfflineInterstitialHelper;

import java.io.File;
import java.io.IOException;

/**
 * The album screen that the six album activities share: the album's cover and tracks, its
 * playlist loaded through the album's own PlaylistManager (expanded from the album's resources
 * and saved the first time), a tapped track played from the download cache or downloaded first,
 * and a long-pressed track's prompt and track info. An album activity adds only what differs:
 * its resources, its manager's calls, its callbacks and the fields they fill.
 */
abstract class AlbumActivity extends Activity {

    /**
     * Resource ids handed in by the album subclass: strings for name, description, artist and
     * album, a drawable for the cover, and arrays for the tracks' files, titles, descriptions and
     * types, all read by expandAlbum.
     */
    private final int nameId;
    private final int descriptionId;
    private final int artistId;
    private final int albumId;
    private final int coverId;
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int trackTypesId;

    /** Dialog 2's text, which the album activity's buildTrackInfoText builds from its info fields. */
    String trackInfoText = "";
    /** The track-info lookup under way; only its result is shown, and none once it has ended. */
    private Object trackInfoLookup;
    /**
     * Null until the cache service connects and again after it disconnects; while null, playTrack
     * does nothing and openPrompt treats every track as not downloaded.
     */
    private CacheController cacheController;
    /**
     * Null until the first PLAYLIST_LOADED; the adapter reports zero rows until then, so no click
     * can reach playTrack or openPrompt without a playlist.
     */
    private Playlist playlist;
    private ImageView cover;
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new TrackAdapter();

    /**
     * Runs the load, expand, save, load cycle: a missing saved playlist is expanded from resources
     * and saved, a save starts a fresh load, and a finished load is shown. Actions are compared
     * against the same prefixed strings that onCreate registered.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = actionPrefix() + "broadcast.";
            if ((broadcast + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandAlbum();
            } else if ((broadcast + "PLAYLIST_SAVED").equals(intent.getAction())) {
                // Reloads from the file just written, so the playlist shown always comes through
                // the manager's load path, the same path onCreate uses.
                startService(loadIntent(playlistFilename()));
            } else if ((broadcast + "PLAYLIST_LOADED").equals(intent.getAction())) {
                showPlaylist(getPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheController = ((LocalBinder<AudioCacheService>) binder).getService();
            // Points the service at this album's own cache file, so each album keeps a separate
            // cache map.
            cacheController.changeCache(cacheFilename());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheController = null;
        }
    };

    AlbumActivity(int nameId, int descriptionId, int artistId, int albumId, int coverId,
                  int filesId, int titlesId, int descriptionsId, int trackTypesId) {
        this.nameId = nameId;
        this.descriptionId = descriptionId;
        this.artistId = artistId;
        this.albumId = albumId;
        this.coverId = coverId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.trackTypesId = trackTypesId;
    }

    /** The manager's intent to load the saved playlist. */
    abstract Intent loadIntent(String filename);

    /** The manager's prefix of its actions and broadcasts. */
    abstract String actionPrefix();

    /** The prefix of the manager's extras. */
    abstract String extraPrefix();

    abstract Class<?> managerClass();

    /** Sets the manager's playlist, the one it expands. */
    abstract void setPlaylist(Playlist playlist);

    /** The manager's playlist, the one it loaded last. */
    abstract Playlist getPlaylist();

    /** The album's callback for a track's prompt. */
    abstract PromptDialog.ItemCallback itemCallback(AudioItem item);

    /** The playlist's id, and the names of its file and of the album's cache file. */
    final String playlistId() {
        // The subclass's simple name, so for Audio471013 the playlist file is Audio471013.playlist
        // and the cache file Audio471013.cache; renaming an album class changes both file names.
        return getClass().getSimpleName();
    }

    final String playlistFilename() {
        return playlistId() + ".playlist";
    }

    final String cacheFilename() {
        return playlistId() + ".cache";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album);
        cover = findViewById(R.id.cover);
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new LinearLayoutManager(this));
        tracks.setAdapter(adapter);
        // The receiver is registered before the load is started, so the manager's answer can't
        // arrive unheard.
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Binding is asynchronous: cacheController stays null until onServiceConnected runs, so
        // taps before then are ignored.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(loadIntent(playlistFilename()));
        new OfflineInterstitialHelper().showInterstitial(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        // Clearing the lookup token makes any result still on its way from the worker thread be
        // dropped instead of touching this destroyed activity's dialogs.
        endTrackInfoLookup(this);
        super.onDestroy();
    }

    /**
     * Sets the album's own playlist, from its resources, and has the manager expand it with the
     * album's tracks and save it.
     */
    private void expandAlbum() {
        // The id is the class name, the same one the file names and the play intents use.
        Playlist album = new Playlist(playlistId(), getString(nameId));
        album.description = getString(descriptionId);
        album.artist = getString(artistId);
        album.album = getString(albumId);
        album.coverImage = "android.resource://" + getPackageName() + "/" + coverId;
        // Must come before the EXPAND intent, so the manager already holds the header-only
        // playlist it will add the tracks to.
        setPlaylist(album);
        String extra = extraPrefix();
        // SAVE_AFTER_EXPANDING together with FILENAME has the manager write the result to the
        // playlist file; its PLAYLIST_SAVED broadcast then triggers the reload.
        startService(new Intent(actionPrefix() + "action.EXPAND", null, this, managerClass())
                .putExtra(extra + "FILES_RES_ID", filesId)
                .putExtra(extra + "TITLES_RES_ID", titlesId)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", descriptionsId)
                .putExtra(extra + "TRACK_TYPES_RES_ID", trackTypesId)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true)
                .putExtra(extra + "FILENAME", playlistFilename()));
    }

    private void showPlaylist(Playlist loaded) {
        // Stored before notifying, so getItemCount and the tap handlers see the new playlist.
        playlist = loaded;
        setTitle(loaded.name);
        Glide.with(this).load(loaded.coverImage).into(cover);
        adapter.notifyDataSetChanged();
    }

    /**
     * Plays the track through AudioService when the cache has it, else downloads it and plays it
     * once it is downloaded.
     */
    private void playTrack(int index) {
        // Without the cache service there is no way to check or download, so the tap is dropped.
        if (cacheController == null) {
            return;
        }
        String url = playlist.tracks.get(index).path;
        // One intent serves both branches: it is started now, or wrapped for the download to fire
        // once it finishes.
        Intent play = AudioService.createPlayIntent(this, playlist.id, index, cacheFilename());
        if (cacheController.isInCache(url)) {
            startService(play);
        } else {
            // The request code is the URL's hash, so taps on different tracks normally get
            // separate PendingIntents, and a repeated tap on one track updates its existing one.
            cacheController.download(url, false, true, PendingIntent.getService(this, url.hashCode(), play,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    private void openPrompt(int index) {
        AudioItem item = playlist.tracks.get(index);
        // Without a connected cache the track counts as not downloaded, and ItemInfo gets a null
        // path, which readTrackInfo later treats as no local file.
        boolean downloaded = cacheController != null && cacheController.isInCache(item.path);
        PromptDialog.show(this, item, new ItemInfo(downloaded ? cacheController.getCachePath(item.path) : null),
                itemCallback(item));
    }

    /**
     * Shows dialog 3 and reads the tags of info's file off the UI thread; then, on the UI thread,
     * hands them to the listener, or runs noLocalFile when there is no file, or failed when it
     * can't be read.
     */
    final void readTrackInfo(final ItemInfo info, final MetadataListener listener, final Runnable noLocalFile,
                             final Runnable failed) {
        // Dialog 3 is the indeterminate progress dialog from onCreateDialog; each result runnable
        // removes it.
        showDialog(3);
        // A fresh token for each lookup: a newer lookup or endTrackInfoLookup replaces it, and the
        // older worker's result is then discarded. For example, after two long-press lookups in a
        // row, only the second one's result is shown.
        final Object lookup = new Object();
        trackInfoLookup = lookup;
        new Thread(() -> {
            Runnable result;
            // A null path (not downloaded) and a path whose file is gone both choose noLocalFile.
            if (info.path == null || !new File(info.path).exists()) {
                result = noLocalFile;
            } else {
                try {
                    final TrackInfo trackInfo = TrackInfo.read(info.path);
                    result = () -> listener.onTrackInfo(trackInfo);
                } catch (IOException | RuntimeException e) {
                    result = failed;
                }
            }
            final Runnable shown = result;
            // The chosen runnable runs on the UI thread because it touches the activity's dialogs
            // and fields.
            runOnUiThread(() -> {
                // The token is compared on the UI thread, the same thread that writes
                // trackInfoLookup.
                if (trackInfoLookup == lookup) {
                    shown.run();
                }
            });
        }).start();
    }

    /** Ends the track-info lookup. */
    static void endTrackInfoLookup(AlbumActivity activity) {
        // Static and package-visible so the album's callback classes, which can't reach the
        // private field, can clear the token; after this, a pending result is never shown.
        activity.trackInfoLookup = null;
    }

    /** Drops dialog 2, so that showDialog(2) builds it anew. */
    static void dropTrackInfoDialog(AlbumActivity activity) {
        // onCreateDialog runs only the first time an id is shown, so without this call dialog 2
        // would keep the first track's text.
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // trackInfoText is read only when the dialog is built, which is why
            // dropTrackInfoDialog must run before each showDialog(2).
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The platform's one-line layout, whose root is a TextView; onBindViewHolder relies on
            // that when it casts itemView.
            View row = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            // The position is looked up at click time rather than captured, so recycled rows still
            // report the track they currently show.
            row.setOnClickListener(view -> playTrack(((RecyclerView) parent).getChildAdapterPosition(view)));
            row.setOnLongClickListener(view -> {
                openPrompt(((RecyclerView) parent).getChildAdapterPosition(view));
                return true;
            });
            // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract and no extra
            // view references are kept.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(playlist.tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return playlist != null ? playlist.tracks.size() : 0;
        }
    }
}
