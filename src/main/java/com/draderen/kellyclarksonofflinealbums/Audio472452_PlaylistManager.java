/*
 * Loads, expands and saves playlists on the IntentService worker thread, which handles queued
 * intents one at a time. Each step's progress is stored as a PlaylistStatus in private
 * SharedPreferences, so other components can ask for it through the static helpers without holding
 * the service. Results go out as local broadcasts. A static current playlist links the steps: a
 * successful load or expand replaces it, and EXPAND and SAVE read it, so one of those, or
 * setCurrentPlaylist, must come first. A CANCEL intent is acted on in onStartCommand on the main
 * thread, through volatile fields that the worker checks.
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

public class Audio472452_PlaylistManager extends IntentService {

    /**
     * Every ACTION_ and BROADCAST_ string begins with this prefix, which getActionPrefix exposes,
     * while the extras use a shorter prefix without it.
     */
    private static final String ACTION_PREFIX = "com.example.kellyclarksonofflinealbums.Audio472452.PlaylistManager.";

	private static final String ACTION_LOAD = "com.example.kellyclarksonofflinealbums.Audio472452.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.example.kellyclarksonofflinealbums.Audio472452.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.kellyclarksonofflinealbums.Audio472452.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.example.kellyclarksonofflinealbums.Audio472452.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ERROR = "com.example.kellyclarksonofflinealbums.Audio472452.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.example.kellyclarksonofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.kellyclarksonofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.kellyclarksonofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.kellyclarksonofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Private, so outside callers get a max age only through createLoadIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.STATUS";

	/**
	 * The status is stored in this preferences file so that getStatus works from any
	 * ContextWrapper in the app.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.example.kellyclarksonofflinealbums.Audio472452.PlaylistManager";
	private static final String SHARED_PREFERENCES_STATUS = "STATUS";

    /**
     * Shared by every instance: broadcastPlaylistLoaded, broadcastPlaylistExpanded and
     * setCurrentPlaylist write it, and EXPAND and SAVE read it.
     */
    private static Playlist sCurrentPlaylist;

    /**
     * Written from the main thread in onStartCommand and onDestroy and read by the worker thread,
     * hence volatile.
     */
    private volatile PlaylistStatus mStatus;
    private volatile boolean mCancelled;
    private volatile Playlist.PlaylistFile mPlaylistFile;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;

    private LocalBroadcastManager mBroadcastManager;

	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");
		// Only kept in memory here; the stored value changes only when setStatus runs.
		mStatus = PlaylistStatus.UNKNOWN;
	}

	// Static methods

   	static Intent createLoadIntent(Context context, String filename) {
	   	// Explicit component intent; a max age of 0 makes loadPlaylist skip the age check, so any
	   	// readable file is accepted.
	   	Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
	   	intent.putExtra(EXTRA_FILENAME, filename);
	   	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	   	return intent;
   	}

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
	   	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	   	SharedPreferences sharedPrefs = cw.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	   	if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREFERENCES_STATUS)) {
	   		status = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
	   	}
		return status;
    }
   
    static boolean isExpanding(ContextWrapper cw) {
	   	return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
	   	PlaylistStatus status = getStatus(cw);
	   	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
	   	PlaylistStatus status = getStatus(cw);
	   	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) { sCurrentPlaylist = currentPlaylist; }

    // Private methods

   	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	   	Playlist playlist = null;
	   	mPlaylistFile = new Playlist.PlaylistFile();
	   	if (mPlaylistFile != null) {
		   	try {
		   		// The time is taken before loading, so time spent loading does not count toward
		   		// the file's age.
		   		long now = System.currentTimeMillis();
				mPlaylistFile.load(this, filename);
		   		if (!mPlaylistFile.isCancelled() && !mPlaylistFile.hasFailed()) {
		   			long ageMillis = now - mPlaylistFile.timestamp;
		   			if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
				   		playlist = mPlaylistFile.toPlaylist(this);
				   		setStatus(PlaylistStatus.FRESH);
				   		AudioService.onPlaylistLoaded(playlist);
		   			}
		   			else {
				   		setStatus(PlaylistStatus.STALE);
		   			}
		   		}
		   		else if (mPlaylistFile.hasFailed()) {
			   		setStatus(PlaylistStatus.ERROR_LOADING);
		   		}
			} catch (FileNotFoundException e) {
		   		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
		   		setStatus(PlaylistStatus.ERROR_LOADING);
			}
	   	}
		return playlist;
   	}

   	/**
   	 * A null playlist or a null or empty filename skips the save and falls through to
   	 * ERROR_SAVING. An IOException does the same, after its stack trace is printed.
   	 */
   	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
		   	setStatus(PlaylistStatus.SAVING);
		   	mPlaylistFile = new Playlist.PlaylistFile(playlist);
	        if (mPlaylistFile != null) {
			   	try {
					mPlaylistFile.save(this, filename);
			   		setStatus(PlaylistStatus.SAVED);
			   		Intent intent = new Intent();
			   		intent.setAction(BROADCAST_PLAYLIST_SAVED);
			   		intent.addCategory(Intent.CATEGORY_DEFAULT);
			   		intent.putExtra(EXTRA_FILENAME, filename);
			    	mBroadcastManager.sendBroadcast(intent);
	        		// Return so that the error status and error broadcast below run only on
	        		// failure.
	        		return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
        }
   		setStatus(PlaylistStatus.ERROR_SAVING);
	   	broadcastError(filename, null);
   	}

   	/**
   	 * The broadcast carries the current mStatus, so callers set the error status before calling
   	 * this.
   	 */
   	private void broadcastError(String filename, String youTubePlaylistId) {
   		Intent intent = new Intent();
   		intent.setAction(BROADCAST_ERROR);
   		intent.addCategory(Intent.CATEGORY_DEFAULT);
   		intent.putExtra(EXTRA_STATUS, mStatus.name());
   		if (filename != null) {
   			intent.putExtra(EXTRA_FILENAME, filename);
   		}
   		if (youTubePlaylistId != null) {
   			intent.putExtra(EXTRA_PLAYLIST_ID, youTubePlaylistId);
   		}
    	mBroadcastManager.sendBroadcast(intent);
   	}

   	/**
   	 * commit writes synchronously, so a getStatus call from another component sees the new value
   	 * once this returns.
   	 */
   	private void setStatus(PlaylistStatus status) {
	   	mStatus = status;
	   	SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	   	if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)	{
				editor.putString(SHARED_PREFERENCES_STATUS, status.name());
				editor.commit();
			}
	   	}
   	} 

    // Lifecycle methods

    static Playlist getCurrentPlaylist() { return sCurrentPlaylist; }

    @Override
	public void onCreate() {
	   	super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	   	// A running save is not interrupted; only a pending or running load is marked CANCELLED.
	   	if (mStatus != PlaylistStatus.SAVING && mPlaylistFile != null) {
	   		if (mPlaylistFile.isPending() || mPlaylistFile.isRunning()) {
	   			mPlaylistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	   		}
	   	}
	   	if (mPlaylistExpander != null) {
	   		if (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning()) {
	   			mPlaylistExpander.cancel();
	   		}
	   	}
        super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before validating the filename, so even a bad request shows as
				// loading until the error status replaces it.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 24 hours only when the extra is missing; createLoadIntent always
				// sets 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel raised through any of the three flags outranks the load result,
					// even when a playlist was built.
					if (!mCancelled && (mPlaylistFile == null || !mPlaylistFile.isCancelled()) && (mPlaylistExpander == null || !mPlaylistExpander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						}
						else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else {
				   		setStatus(PlaylistStatus.CANCELLED_LOADING);
				   		broadcastError(filename, null);
					}
				}
				else {
			   		setStatus(PlaylistStatus.ERROR_LOADING);
			   		broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = sCurrentPlaylist;
				if (currentPlaylist != null) {
					Playlist playlist = null;
					String sourceYouTubePlaylistId = currentPlaylist.id;
					// Callers must supply all four array resource IDs, because getStringArray on
					// the default 0 throws Resources.NotFoundException.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag set and a filename that is not the
					// empty string.
					boolean saved = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrives before the expander is built stops here without
					// touching resources.
					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					   	broadcastError(null, currentPlaylist.id);
					   	return;
					}
					else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								mPlaylistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (mPlaylistExpander != null) {
									String[] mediaFilenames = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId);
									String[] trackTypes = resources.getStringArray(trackTypesId);
									// The expanded playlist inherits the source playlist's id,
									// name and metadata, and only gains the tracks from the
									// resource arrays.
									Playlist.PlaylistExpander expander = mPlaylistExpander;
									expander.description = currentPlaylist.description;
									expander.coverImage = currentPlaylist.coverImage;
									expander.artist = currentPlaylist.artist;
									expander.album = currentPlaylist.album;
									playlist = expander.addTracks(mediaFilenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel during build takes precedence over any playlist that build
					// returned.
					if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		   				broadcastError(null, sourceYouTubePlaylistId);
					}
					else if (playlist != null) {
				   		setStatus(PlaylistStatus.EXPANDED);
		   				// AudioService receives the source playlist, while the broadcast below
		   				// carries the expanded one and makes it the current playlist.
		   				AudioService.onPlaylistExpanded(currentPlaylist);
		   		   		if (playlist != null) {
		   		   			broadcastPlaylistExpanded(playlist);
		   		   		}
		   		   		// The status moves from EXPANDED to SAVING, and then to SAVED or
		   		   		// ERROR_SAVING.
		   		   		if (saved) {
		   		   			savePlaylist(playlist, saveFilename);
		   		   		}
					}
					else {
				   		setStatus(PlaylistStatus.ERROR_EXPANDING);
		   				broadcastError(null, sourceYouTubePlaylistId);
					}
				}
				else {
			   		setStatus(PlaylistStatus.ERROR_EXPANDING);
	   				broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
		   		// Saves whatever playlist is current at this moment, which may be null and then
		   		// ends in ERROR_SAVING.
		   		setStatus(PlaylistStatus.SAVING);
	   			savePlaylist(sCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
    	}
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
   		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
   		// a load or expand that the worker is already running. The cancel intent still goes to
   		// super and later reaches onHandleIntent, which ignores it. mCancelled is never reset, so
   		// any LOAD or EXPAND that this same instance handles later is reported as cancelled.
   		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
   	   		mCancelled = true;
   			if (mPlaylistFile != null) {
   	   			mPlaylistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
   			}
   	   		if (mPlaylistExpander != null) {
   	   			mPlaylistExpander.cancel();
   	   		}
   	   		// Stopping the service calls onDestroy, which repeats the cancellation for any task
   	   		// still pending or running.
   	   		stopSelf();
   		}
   		return super.onStartCommand(intent, flags, startId);
   	}

    /**
     * Storing the playlist here makes it the one that later EXPAND and SAVE requests act on.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
    		Intent intent = new Intent();
    		intent.setAction(BROADCAST_PLAYLIST_LOADED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		sCurrentPlaylist = playlist;
    		intent.putExtra(EXTRA_FILENAME, filename);
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	mBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, mStatus.name());
		intent.putExtra(EXTRA_FILENAME, filename);
    	mBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
    		Intent intent = new Intent();
    		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		// Replaces the source playlist before any save that follows, so the current playlist
    		// is always the expanded one once this broadcast is sent.
    		sCurrentPlaylist = playlist;
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	mBroadcastManager.sendBroadcast(intent);
        }
    }

}
