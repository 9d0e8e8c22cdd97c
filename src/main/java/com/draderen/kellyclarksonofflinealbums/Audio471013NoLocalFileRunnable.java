/*
 * Handles readTrackInfo's no-local-file outcome for one track, showing the item's own title and
 * path as its track info.
 */
package com.draderen.kellyclarksonofflinealbums;

final class Audio471013NoLocalFileRunnable implements Runnable
{
	final Audio471013 audio;
	final AudioItem item;

	Audio471013NoLocalFileRunnable(Audio471013 paramAudio471013, AudioItem paramAudioItem)
	{
		this.audio = paramAudio471013;
		this.item = paramAudioItem;
	}

	/**
	 * Same result as a track-info callback with no track: only title and path come from the item,
	 * the rest are blanked before dialog 2 opens.
	 */
	@Override
	public final void run()
	{
		// The progress dialog, the lookup token and the old info dialog are all cleared before any
		// field changes.
		this.audio.removeDialog(3);
		Audio471013.endTrackInfoLookup(this.audio);
		Audio471013.dropTrackInfoDialog(this.audio);
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoGenre = "";
		this.audio.infoComment = "";
		this.audio.infoPath = this.item.path;
		// The text is built before showDialog, so the newly created dialog 2 reads it.
		Audio471013.buildTrackInfoText(this.audio);
		this.audio.infoReady = true;
		this.audio.showDialog(2);
	}
}
