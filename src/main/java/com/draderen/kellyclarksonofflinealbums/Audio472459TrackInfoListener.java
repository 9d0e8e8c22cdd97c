/*
 * Takes the metadata lookup result and fills the activity's info fields, using empty artist, album
 * and year when trackinfo is null. It removes dialog 3 and ends the lookup, rebuilds the text,
 * sets trackInfoReady, then drops the old info dialog and shows dialog 2.
 */
package com.draderen.kellyclarksonofflinealbums;

final class Audio472459TrackInfoListener implements MetadataListener {
	final Audio472459 activity;
	final AudioItem item;

	Audio472459TrackInfoListener(Audio472459 audio472459, AudioItem audioItem) {
		activity = audio472459;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Audio472459.endTrackInfoLookup(activity);
		activity.infoTitle = item.title;
		if (trackinfo != null) {
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoYear = trackinfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoFileName = item.path;
		Audio472459.buildTrackInfoText(activity);
		activity.trackInfoReady = true;
		Audio472459.dropTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
