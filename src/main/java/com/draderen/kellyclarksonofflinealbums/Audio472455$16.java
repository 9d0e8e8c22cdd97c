package com.draderen.kellyclarksonofflinealbums;

import android.content.DialogInterface;

/**
 * Prompt dialog callback bound to one AudioItem.
 */
final class Audio472455$16
implements PromptDialog.ItemCallback {

    Audio472455$16(Audio472455 audio472455, AudioItem audioItem) {
        this$0 = audio472455;
        this.val$item = audioItem;
    }

    @Override
    public final void onItemInfo(ItemInfo itemInfo) {
        Audio472455.access$3300(this.this$0, this.val$item, itemInfo);
    }

    @Override
    public final void onButtonClicked(String text, int which) {
        if (which == DialogInterface.BUTTON_NEUTRAL || which == DialogInterface.BUTTON_POSITIVE) {
            this.this$0.promptInput = text;
        }
    }

    final Audio472455 this$0;
    final AudioItem val$item;
}
