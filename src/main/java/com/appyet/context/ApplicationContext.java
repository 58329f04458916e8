/*
 * Builds and holds the app-wide services that activities and fragments reach by casting their
 * application context. onCreate sets them up in a fixed order: the image library, then the
 * metadata from the assets, then the config and UI helpers. The database follows, filled from the
 * metadata on first run, and then the feed, forum, cloud and media services. All steps share one
 * try block, so a failure leaves that field and every later one null. It also offers helpers used
 * across the app for opening links, clearing memory caches and re-basing server URLs.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.Database;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.exoplayer.MediaManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.nativeloader.NativeLoader;
import com.facebook.soloader.nativeloader.SystemDelegate;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import app.core.api.CloudService;
import app.core.api.ForumManager;
import app.core.model.forum.ForumState;
import app.core.util.Logger;
import app.feed.data.FeedQuery;
import app.feed.data.Preferences;
import app.feed.data.SyncService;

public class ApplicationContext extends Application {

    public Database database;
    public FeedQuery feedQuery;
    public Metadata metadata;
    public Preferences preferences;
    public AppConfig appConfig;
    public ThemeManager themeManager;
    public SyncService syncService;
    public ForumManager forumManager;
    public ForumState forumState;
    public CloudService cloudService;
    public MediaManager mediaManager;
    public Analytics analytics;
    public ScreenTracker screenTracker;
    public RecyclerView.RecycledViewPool recycledViewPool;
    // No billing here: the app counts as unpaid unless a test sets this.
    public boolean isAdFree = false;
    public Long playingFeedItemId = null;
    public int playingState = 0;
    /**
     * The broadcast action MainActivity registers for to refresh its unread counts.
     */
    public String feedUpdateAction = "com.online.tv.app.FEED_UPDATE";

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Fresco without native code, so it also runs on the JVM.
            NativeLoader.initIfUninitialized(new SystemDelegate());
            Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                    .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                    .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                    .experiment().setNativeCodeDisabled(true)
                    .build(), null, false);

            // The metadata must be read before the database step, which fills the tables from it
            // on first run.
            InputStreamReader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8);
            metadata = new Gson().fromJson(reader, Metadata.class);
            reader.close();

            appConfig = new AppConfig(this);
            themeManager = new ThemeManager(this);
            analytics = new Analytics();
            screenTracker = new ScreenTracker();
            recycledViewPool = new RecyclerView.RecycledViewPool();
            preferences = new Preferences(this);

            database = new Database(this);
            // First run: the tables are filled from the shipped metadata.
            if (database.isEmpty()) {
                database.fillFromMetadata(metadata);
            }

            feedQuery = new FeedQuery(this);
            syncService = new SyncService(this);
            forumManager = new ForumManager(this);
            forumState = new ForumState();
            cloudService = new CloudService(this);
            mediaManager = new MediaManager(this);

            ExoDownLoadManger.init(this);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    // The fragments start activities from this context, which needs a new task.
    @Override
    public void startActivity(Intent intent) {
        // Every intent started through the application gets this flag, openUrl's included.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    public int getSyncingCount() {
        return syncService.getSyncingCount();
    }

    /**
     * Drops only the in-memory image cache and the shared view pool; nothing on disk is touched.
     */
    public void clearMemory() {
        try {
            Fresco.getImagePipeline().clearMemoryCaches();
            recycledViewPool.clear();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public void openUrl(String url) {
        try {
            // If no app can handle the link, startActivity throws; that is logged and nothing
            // opens.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    // Re-bases a URL from the metadata onto the server set in the preferences.
    public String serverUrl(String url) {
        String metadataServerUrl = metadata.MetadataSetting.ServerUrl;
        // With metadata server S and preference server P, the URL S/feed/1 becomes P/feed/1; a
        // null URL, or one not starting with S, comes back unchanged.
        if (url != null && metadataServerUrl != null && url.startsWith(metadataServerUrl)) {
            return preferences.getServerUrl() + url.substring(metadataServerUrl.length());
        }
        return url;
    }
}
