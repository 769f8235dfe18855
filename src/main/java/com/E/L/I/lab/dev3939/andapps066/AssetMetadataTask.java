/*
 * Reads a bundled track's tags off the UI thread: doInBackground points a MediaMetadataRetriever
 * at the asset's slice of the package and onPostExecute hands the TrackInfo to the callback on the
 * main thread. A RuntimeException while reading gives null instead.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads the tags of a bundled track from its AssetFileDescriptor, which it closes. */
public class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> {
    private final TrackInfoCallback cb;

    public AssetMetadataTask(TrackInfoCallback cb) {
        this.cb = cb;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        final AssetFileDescriptor afd = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset's descriptor opens the whole package
            // file, and the track is only one region inside it.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Released all the same.
            }
            try {
                afd.close();
            } catch (IOException e) {
                // Closed all the same.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        cb.onTrackInfo(info);
    }
}
