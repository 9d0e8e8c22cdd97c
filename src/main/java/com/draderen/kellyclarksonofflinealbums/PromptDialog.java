/*
 * Static helper that shows a one-button AlertDialog for a track. A click on the button calls the
 * callback twice in a fixed order: onButtonClicked, then onItemInfo.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A track's prompt: its title and description, and a "Track info" button that hands the
 * button's label and code, then the track's ItemInfo, to the screen's callback.
 */
final class PromptDialog {

    interface ItemCallback {
        void onItemInfo(ItemInfo info);

        void onButtonClicked(String text, int which);
    }

    private PromptDialog() {
    }

    static void show(Activity activity, AudioItem item, final ItemInfo info, final ItemCallback callback) {
        final String label = activity.getString(R.string.track_info);
        new AlertDialog.Builder(activity)
                .setTitle(item.title)
                .setMessage(item.description)
                .setPositiveButton(label, (dialog, which) -> {
                    // which is the positive button's code, passed on unchanged; info is the object
                    // captured when the dialog was shown.
                    callback.onButtonClicked(label, which);
                    callback.onItemInfo(info);
                })
                .show();
    }
}
