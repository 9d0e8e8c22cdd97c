/*
 * Runs file deletions on AsyncTask's background thread and delivers the combined result through
 * DeleteCallback on the UI thread.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread, then tells its callback whether all of them were deleted.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteCallback callback;

    DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= keeps trying the remaining files after a failure. One failed delete, including a
            // missing file, makes the result false, and no paths at all gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteResult(deleted);
    }
}
