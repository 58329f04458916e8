/*
 * Sends download pause, resume and delete requests for a feed item, and shows or hides the
 * activity's bottom-sheet player bar. Each download call looks up the shared manager anew and does
 * nothing while ExoDownLoadManger has no instance; downloads are keyed by the item's feed item id
 * as a string. Bar calls act only once the activity field has been set from outside, and every
 * failure is logged instead of thrown.
 */
package com.appyet.exoplayer;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.online.tv.app.R;

import app.core.util.Logger;

/** Pause, resume and delete of media downloads, and the player bar (the activity's bottom sheet). */
public class MediaManager {

    public ApplicationContext appContext;
    public MainActivity activity;

    /**
     * The activity is not set here, so bar calls do nothing until it is assigned.
     */
    public MediaManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Null when ExoDownLoadManger.init has not run or has failed.
     */
    private DownloadManager getDownloadManager() {
        ExoDownLoadManger manager = ExoDownLoadManger.getSingle();
        return manager == null ? null : manager.getDownloadManager();
    }

    public void resumeDownload(FeedItem item) {
        try {
            DownloadManager downloadManager = getDownloadManager();
            if (downloadManager != null) {
                // Clearing the stop reason lets this item run again, and resumeDownloads lifts any
                // global pause so it can actually start.
                downloadManager.setStopReason(item.getFeedItemId().toString(), Download.STOP_REASON_NONE);
                downloadManager.resumeDownloads();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public void pauseDownload(FeedItem item) {
        try {
            DownloadManager downloadManager = getDownloadManager();
            if (downloadManager != null) {
                // A non-zero stop reason halts this one download and keeps it stopped until
                // resumeDownload clears the reason.
                downloadManager.setStopReason(item.getFeedItemId().toString(), 1);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public void deleteDownload(FeedItem item) {
        try {
            DownloadManager downloadManager = getDownloadManager();
            if (downloadManager != null) {
                // Removal also drops the item's downloaded data from the cache.
                downloadManager.removeDownload(item.getFeedItemId().toString());
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public void hidePlayerBar() {
        setPlayerBarState(BottomSheetBehavior.STATE_HIDDEN);
    }

    // The player bar comes back only while something plays.
    public void showPlayerBar() {
        if (appContext.playingFeedItemId != null) {
            setPlayerBarState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    private void setPlayerBarState(int state) {
        try {
            if (activity != null) {
                // BottomSheetBehavior.from throws if the frame has no bottom-sheet behavior; the
                // catch below logs that instead.
                BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet_frame)).setState(state);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }
}
