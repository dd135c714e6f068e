package com.weltero.niska2019;

import android.os.AsyncTask;

import java.io.File;

/**
 * Checks off the main thread whether the file at the given path exists, and hands the answer to
 * its callback on the main thread.
 */
public class FileExistsTask extends AsyncTask<String, Void, Boolean> {

    private final FileExistsCallback callback;

    public FileExistsTask(FileExistsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // At least one path must be given; only the first is checked.
        return new File(paths[0]).exists();
    }

    @Override
    protected void onPostExecute(Boolean exists) {
        // This runs on the main thread, as the receivers do, so the callback touches service state
        // from that same thread.
        callback.onFileExists(exists);
    }

}
