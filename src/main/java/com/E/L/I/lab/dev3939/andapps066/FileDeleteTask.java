package com.E.L.I.lab.dev3939.andapps066;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onFileDeleted(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener l) {
        listener = l;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No paths gives true.
        boolean success = true;
        for (String path : paths) {
            // Keeps going after a failure so every path is tried. A file that does not exist also
            // counts as a failure.
            if (!new File(path).delete()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onFileDeleted(success);
    }
}
