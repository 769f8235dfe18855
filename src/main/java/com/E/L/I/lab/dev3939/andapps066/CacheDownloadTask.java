/*
 * A MediaMetadataRetriever is pointed at the URL in params[0] on the background thread and handed
 * to TrackInfo.read, then released. onPostExecute gives the result, or null, to the callback on
 * the main thread.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file from its URL. */
public class CacheDownloadTask extends AsyncTask<String, Void, TrackInfo> {
    private final TrackInfoCallback cb;

    public CacheDownloadTask(TrackInfoCallback cb) {
        this.cb = cb;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure, such as an unreachable URL or an unreadable file, reaches the
            // callback as null.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Released all the same.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        cb.onTrackInfo(info);
    }
}
