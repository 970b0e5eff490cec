/*
 * Deletes, on a background thread, the file at the first path passed to execute and reports
 * File.delete's result to the callback on the main thread; false also covers a missing file or a
 * non-empty directory.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread: execute(path), then DeleteCallback.onResult on the main
 * thread with whether the file was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean isDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean isDeleted) {
        callback.onResult(isDeleted);
    }
}
