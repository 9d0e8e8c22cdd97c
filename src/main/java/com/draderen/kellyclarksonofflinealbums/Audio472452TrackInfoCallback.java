/*
 * Handles the result of a track metadata lookup for one item. It closes dialog 3 and ends the
 * lookup, then copies title and path from the item and artist, album and genre from the result
 * (blanks when the result is null). Finally it builds the info text, marks it ready and opens
 * dialog 2.
 */
package com.draderen.kellyclarksonofflinealbums;

final class Audio472452TrackInfoCallback implements MetadataListener
{
	final Audio472452 audio;
	final AudioItem item;

	Audio472452TrackInfoCallback(Audio472452 paramAudio472452, AudioItem paramAudioItem)
	{
		this.audio = paramAudio472452;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		this.audio.removeDialog(3);
		Audio472452.endTrackInfoLookup(this.audio);
		this.audio.infoTitle = this.item.title;
		if (paramTrackInfo != null)
		{
			this.audio.infoArtist = paramTrackInfo.artist;
			this.audio.infoAlbum = paramTrackInfo.album;
			this.audio.infoGenre = paramTrackInfo.genre;
		}
		else
		{
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoGenre = "";
		}
		this.audio.infoComment = "";
		this.audio.infoPath = this.item.path;
		Audio472452.buildTrackInfoText(this.audio);
		this.audio.infoReady = true;
		Audio472452.dropTrackInfoDialog(this.audio);
		this.audio.showDialog(2);
	}
}
