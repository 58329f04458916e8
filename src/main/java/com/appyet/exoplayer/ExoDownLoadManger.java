/*
 * Builds and holds one process-wide download stack: a standalone database, a cache under a
 * "downloads" folder that never evicts, an ExoPlayer DownloadManager fetching over HTTP, and a
 * DownloadTracker over that manager. init creates the parts in dependency order and publishes the
 * instance only once all exist and downloads are resumed, so getSingle returns either null or a
 * complete stack. release closes the parts in reverse order and clears the singleton so a later
 * init can build a fresh one.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executor;

import app.core.util.Logger;

/** The app's one ExoPlayer DownloadManager (set up at start) and its tracker. */
public class ExoDownLoadManger {

    /**
     * Null until init succeeds, and null again after the current instance is released.
     */
    private static ExoDownLoadManger single;

    public StandaloneDatabaseProvider databaseProvider;
    public SimpleCache downloadCache;
    public DownloadManager downloadManager;
    public DownloadTracker downloadTracker;

    public static synchronized void init(Context context) {
        // Repeat calls keep the existing stack, so init can run on every start.
        if (single != null) {
            return;
        }
        try {
            Context appContext = context.getApplicationContext();
            ExoDownLoadManger manager = new ExoDownLoadManger();
            // getExternalFilesDir returns null when shared storage is unavailable, so the cache
            // falls back to internal storage.
            File directory = appContext.getExternalFilesDir(null);
            if (directory == null) {
                directory = appContext.getFilesDir();
            }
            manager.databaseProvider = new StandaloneDatabaseProvider(appContext);
            manager.downloadCache = new SimpleCache(new File(directory, "downloads"), new NoOpCacheEvictor(), manager.databaseProvider);
            // This executor runs each task on the calling thread instead of a pool.
            manager.downloadManager = new DownloadManager(appContext, manager.databaseProvider, manager.downloadCache, new DefaultHttpDataSource.Factory(), new Executor() {
                @Override
                public void execute(Runnable command) {
                    command.run();
                }
            });
            manager.downloadTracker = new DownloadTracker(manager.downloadManager);
            manager.downloadManager.resumeDownloads();
            // Assigned last, so an exception above leaves the singleton null rather than half
            // built.
            single = manager;
        } catch (Exception ex) {
            // On failure nothing is published and getSingle keeps returning null.
            Logger.logException(ex);
        }
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * The manager is released before the cache it writes to, and the cache before the database
     * that indexes it.
     */
    public void release() {
        try {
            downloadManager.release();
            downloadCache.release();
            databaseProvider.close();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        synchronized (ExoDownLoadManger.class) {
            // Clears the singleton only if it still points at this instance, so releasing an old
            // stack cannot drop a newer one.
            if (single == this) {
                single = null;
            }
        }
    }
}
