package com.draderen.kellyclarksonofflinealbums;

import android.content.DialogInterface;

final class Audio472459ItemCallback implements PromptDialog.ItemCallback {
	final Audio472459 activity;
	final AudioItem item;

	Audio472459ItemCallback(Audio472459 audio472459, AudioItem audioItem) {
		activity = audio472459;
		item = audioItem;
	}

	@Override
	public final void onItemInfo(ItemInfo iteminfo) {
		Audio472459.lookUpTrackInfo(activity, item, iteminfo);
	}

	@Override
	public final void onButtonClicked(String text, int which) {
		// The neutral and positive buttons keep the text in promptText. Every other button is ignored.
		switch (which) {
		case DialogInterface.BUTTON_NEUTRAL:
		case DialogInterface.BUTTON_POSITIVE:
			activity.promptText = text;
			break;
		}
	}
}
