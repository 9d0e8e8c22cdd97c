/*
 * Shows track info built only from the item's title and path, with empty artist, album, year and
 * comment. It removes dialog 3, ends the lookup and drops the old dialog, then sets trackInfoReady
 * and shows dialog 2.
 */
package com.draderen.kellyclarksonofflinealbums;

final class Audio472459ShowTrackInfoRunnable implements Runnable {
	final Audio472459 activity;
	final AudioItem item;

	Audio472459ShowTrackInfoRunnable(Audio472459 audio472459, AudioItem audioItem) {
		activity = audio472459;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio472459.endTrackInfoLookup(activity);
		Audio472459.dropTrackInfoDialog(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoFileName = item.path;
		Audio472459.buildTrackInfoText(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
