package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, off the main thread, and tells its listener on
 * the main thread whether that worked.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onDeleted(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener=listener;
    }

    @Override protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override protected void onPostExecute(Boolean success) {
        listener.onDeleted(success);
    }
}
