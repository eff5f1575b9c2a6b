/*
 * Runs File.delete on AsyncTask's background thread and passes its boolean result to the callback
 * on the main thread.
 */
package com.mivorio.dev746621.app857611;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports the result back on it. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false covers both a missing file and a failed delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // AsyncTask calls this on the main thread, and doesn't call it at all once the task is
        // cancelled.
        callback.onDeleteFinished(deleted);
    }
}
