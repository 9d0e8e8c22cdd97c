package com.draderen.kellyclarksonofflinealbums;

final class Audio472459ItemCallback implements PromptDialog.ItemCallback {
	final Audio472459 activity;
	final AudioItem item;

	Audio472459ItemCallback(Audio472459 audio472459, AudioItem audioItem) {
		activity = audio472459;
		item = audioItem;
	}

	@Override
	public final void onItemInfo(ItemInfo iteminfo) {
		Audio472459.access$3300(activity, item, iteminfo);
	}

	@Override
	public final void onButtonClicked(String message, int code) {
		// Codes -3 and -1 keep the message in errorMessage. Every other status code is ignored.
		switch (code) {
		case -3: 
		case -1: 
			activity.errorMessage = message;
			break;
		}
	}
}
