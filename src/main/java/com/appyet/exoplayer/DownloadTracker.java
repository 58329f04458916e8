/*
 * Keeps an in-memory map from media URI to the DownloadManager's Download record. The constructor
 * fills the map from the download index and registers the tracker as a listener, so
 * onDownloadChanged and onDownloadRemoved keep the map current. download only queues a request
 * with the manager, and the map changes when the manager reports back through those callbacks.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;

import app.core.util.Logger;

/** Downloads by media URI, loaded from the download index and kept current by the manager's listener (main looper). */
public class DownloadTracker implements DownloadManager.Listener {

    public DownloadManager downloadManager;
    /**
     * Keyed by request URI, so two downloads of one URI keep only the one reported last.
     */
    public Map<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(this);
        // A failure while reading the index is logged, and the map keeps whatever had been loaded
        // up to that point.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public Download getDownload(Uri uri) {
        return downloads.get(uri);
    }

    /**
     * Returns the live map rather than a copy; it changes with each listener callback.
     */
    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    // A progressive media file needs no DownloadHelper; fragmentManager, ext and renderersFactory are unused.
    public void download(FragmentManager fragmentManager, String id, String title, Uri uri, String ext, RenderersFactory renderersFactory) {
        try {
            // The title is stored as UTF-8 bytes in the request data, which travels with the
            // Download record.
            DownloadRequest request = new DownloadRequest.Builder(id, uri).setData(Util.getUtf8Bytes(title)).build();
            downloadManager.addDownload(request);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
        downloads.put(download.request.uri, download);
    }

    @Override
    public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        downloads.remove(download.request.uri);
    }
}
