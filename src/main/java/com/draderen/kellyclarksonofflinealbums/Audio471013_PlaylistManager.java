/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time. Each step records a PlaylistStatus in a volatile field and in private shared preferences,
 * so other components can poll it through the static is* helpers. Each step also reports its
 * outcome with local broadcasts. The static currentPlaylist carries results between requests: LOAD
 * sets it, EXPAND reads and replaces it, and SAVE writes it out. A CANCEL intent is intercepted on
 * the main thread in onStartCommand and flags the loader and expander the worker is using.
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

public class Audio471013_PlaylistManager extends IntentService
{
	private static final String PREFIX = "com.draderen.kellyclarksonofflinealbums.Audio471013.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.draderen.kellyclarksonofflinealbums.PlaylistManager.extra.";

	public static final String ACTION_PREFIX = PREFIX;
	private static final String ACTION_NAME_PREFIX = PREFIX + "action.";
	private static final String BROADCAST_NAME_PREFIX = PREFIX + "broadcast.";
	/**
	 * Action strings that onHandleIntent dispatches on; CANCEL matches no branch there.
	 */
	public static final String ACTION_LOAD = ACTION_NAME_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_NAME_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_NAME_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_NAME_PREFIX + "CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_NAME_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_NAME_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_NAME_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_NAME_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_NAME_PREFIX + "ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Preferences file that holds the last status name under KEY_STATUS.
	 */
	private static final String sharedPreferencesName = "com.draderen.kellyclarksonofflinealbums.Audio471013.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so an old saved
	 * playlist still loads.
	 */
	static Intent createLoadIntent(Context paramContext, String paramString)
	{
		Intent localIntent = new Intent(Audio471013_PlaylistManager.ACTION_LOAD, null, paramContext, Audio471013_PlaylistManager.class);
		localIntent.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, paramString);
		localIntent.putExtra(Audio471013_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return localIntent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Static, so a loaded playlist outlives this service instance and is reachable through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and never cleared, so later LOAD and EXPAND requests on the same
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns UNKNOWN when nothing is stored; otherwise the stored name is mapped back with
	 * valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		if ((localSharedPreferences != null) && (localSharedPreferences.contains(KEY_STATUS))) {
			localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return localPlaylistStatus;
	}

	/**
	 * commit writes synchronously, so a readStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus paramPlaylistStatus)
	{
		this.status = paramPlaylistStatus;
		SharedPreferences localSharedPreferences = getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		if (localSharedPreferences != null)
		{
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null)
			{
				localEditor.putString(KEY_STATUS, paramPlaylistStatus.name());
				localEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step ended and how; filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(localIntent);
	}

	static void setCurrentPlaylist(Playlist paramPlaylist)
	{
		currentPlaylist = paramPlaylist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper paramContextWrapper)
	{
		return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
		return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	public Audio471013_PlaylistManager()
	{
		super("Audio471013_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running or pending loader is marked cancelled unless a save is under way, in which case it
	 * is left alone; a running or pending expander is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isPending()) || (this.playlistFile.isRunning()))) {
			this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
	{
		// Runs on the main thread as the intent arrives, so a cancel reaches the loader or
		// expander while the worker is still inside them; the intent is then still handed to super
		// and queued.
		if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction())))
		{
			this.cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(paramIntent, paramInt1, paramInt2);
	}

	@Override
	protected void onHandleIntent(Intent paramIntent)
	{
		// A null intent is ignored and no status is written.
		if (paramIntent == null) {
			return;
		}
		String action = paramIntent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = paramIntent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the max age defaults to one day.
			long maxAgeMillis = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A missing or empty filename fails at once with ERROR_LOADING, before any file is
			// touched.
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loaded = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after loading and wins even over a successful result.
			if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (loaded != null)
			{
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast so a receiver can fetch it through
				// getCurrentPlaylist.
				currentPlaylist = loaded;
				localIntent.putExtra(EXTRA_FILENAME, filename);
				localIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
				this.broadcastManager.sendBroadcast(localIntent);
				return;
			}
			// Status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(EXTRA_STATUS, this.status.name());
			localIntent.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(localIntent);
			return;
		}
		if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			// Expanding needs a playlist from an earlier LOAD or setCurrentPlaylist.
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// The four resource ids default to 0, and Resources.getStringArray throws
			// NotFoundException for an id that does not exist, so callers must supply all four.
			int filesResId = paramIntent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
			int titlesResId = paramIntent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
			int descriptionsResId = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
			int trackTypesResId = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
			String filename = paramIntent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			if ((!"".equals(filename)) && (paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
				saveAfterExpanding = true;
			}
			Playlist expanded = null;
			if (this.cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else
			{
				Resources resources = getResources();
				if (resources != null)
				{
					// The expander keeps the id and name; album, artist, description and cover are
					// copied over next.
					this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (this.playlistExpander != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander expander = this.playlistExpander;
						expander.album = playlist.album;
						expander.artist = playlist.artist;
						expander.description = playlist.description;
						expander.coverImage = playlist.coverImage;
						expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Catches a cancel that arrived while the tracks were being added or built.
			if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast, as in LOAD.
				currentPlaylist = expanded;
				localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				this.broadcastManager.sendBroadcast(localIntent);
				if (saveAfterExpanding) {
					// Saving comes after the EXPANDED broadcast, so receivers first see EXPANDED
					// and then SAVED or an error broadcast.
					savePlaylist(expanded, filename);
				}
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}
		if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; a null playlist or a missing filename ends as
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, paramIntent.getStringExtra(EXTRA_FILENAME));
		}
		// ACTION_CANCEL is handled in onStartCommand
	}

	/**
	 * Returns the playlist only on a fresh, uncancelled, successful load; every other path returns
	 * null after setting a status. E.g. with the one-day default and a file stamped two days ago,
	 * age is about 172,800,000 ms, over the limit, so the result is STALE. A timestamp in the
	 * future gives a negative age and is stale too.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		this.playlistFile = new Playlist.PlaylistFile();
		Playlist.PlaylistFile localPlaylistFile = this.playlistFile;
		Playlist localPlaylist = null;
		if (localPlaylistFile != null)
		{
			PlaylistStatus localPlaylistStatus;
			try
			{
				// Taken before loading, so the age is measured from when the load started.
				long now = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasFailed()))
				{
					long age = now - this.playlistFile.timestamp;
					if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					localPlaylist = this.playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told of the playlist before it is returned.
					AudioService.onPlaylistLoaded(localPlaylist);
					return localPlaylist;
				}
				// A cancelled load returns null and leaves the status to the caller; a failed one
				// is ERROR_LOADING.
				if (this.playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return localPlaylist;
			}
			catch (FileNotFoundException localFileNotFoundException)
			{
				// This catch must stay ahead of IOException, which FileNotFoundException extends.
				localPlaylistStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException localIOException)
			{
				localIOException.printStackTrace();
				localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(localPlaylistStatus);
		}
		return localPlaylist;
	}

	/**
	 * Only a successful save returns early; a null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			if (this.playlistFile == null) {
				return;
			}
			try
			{
				this.playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(localIntent);
				return;
			}
			catch (IOException localIOException)
			{
				localIOException.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
