/*
 * Handles readTrackInfo's no-local-file outcome for one track, using the item's title and path as
 * its track info.
 */
package com.draderen.kellyclarksonofflinealbums;

final class Audio472452NoLocalFileRunnable implements Runnable
{
	final Audio472452 audio;
	final AudioItem item;

	Audio472452NoLocalFileRunnable(Audio472452 paramAudio472452, AudioItem paramAudioItem)
	{
		this.audio = paramAudio472452;
		this.item = paramAudioItem;
	}

	/**
	 * Same result as a track-info callback with no track: only title and path come from the item,
	 * the rest are blanked before dialog 2 opens.
	 */
	@Override
	public final void run()
	{
		// Closes the progress dialog, ends the lookup and drops the old info dialog before any
		// field is changed.
		this.audio.removeDialog(3);
		Audio472452.endTrackInfoLookup(this.audio);
		Audio472452.dropTrackInfoDialog(this.audio);
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoGenre = "";
		this.audio.infoComment = "";
		this.audio.infoPath = this.item.path;
		// Built before showDialog, so the freshly created dialog 2 reads this track's text.
		Audio472452.buildTrackInfoText(this.audio);
		this.audio.infoReady = true;
		this.audio.showDialog(2);
	}
}
