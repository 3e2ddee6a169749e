package com.cyvinex.skrillexmusichot;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result back on it.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface TaskResultListener {
        void onResult(boolean deleted);
    }

    private final TaskResultListener listener;

    FileDeleteTask(TaskResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onResult(deleted);
    }
}
