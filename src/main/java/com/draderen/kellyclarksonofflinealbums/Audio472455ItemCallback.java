/*
 * Connects one track's long-press prompt to the album screen: an info request starts that track's
 * lookup, and the neutral or positive button stores the prompt's text on the activity.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.content.DialogInterface;

/**
 * Prompt dialog callback bound to one AudioItem.
 */
final class Audio472455ItemCallback
implements PromptDialog.ItemCallback {

    Audio472455ItemCallback(Audio472455 audio472455, AudioItem audioItem) {
        this.activity = audio472455;
        this.item = audioItem;
    }

    @Override
    public final void onItemInfo(ItemInfo itemInfo) {
        Audio472455.lookUpTrackInfo(this.activity, this.item, itemInfo);
    }

    @Override
    public final void onButtonClicked(String text, int which) {
        // Any other button, such as negative, leaves promptInput as it was.
        if (which == DialogInterface.BUTTON_NEUTRAL || which == DialogInterface.BUTTON_POSITIVE) {
            this.activity.promptInput = text;
        }
    }

    final Audio472455 activity;
    final AudioItem item;
}
