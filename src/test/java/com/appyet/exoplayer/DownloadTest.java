/*
 * Drives a podcast episode's media download through the long-press menu under Robolectric,
 * checking the menu entries and the row's download label as the download goes from queued to
 * downloading, paused, completed and deleted. openPodcast loads the Media module and its feed,
 * menu reads the bottom sheet and clicks one entry, await polls the download tracker until a
 * wanted state, and rowState advances the main looper so the label refreshes. Between steps the
 * test overwrites the tracker's record and marks the network validated to reach the next state.
 */
package com.appyet.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.offline.Download;
import com.online.tv.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.TestSupport;
import app.feed.list.FeedArticleListFragment;

/** Media download from the long-press menu, and the menu entries per download state. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Entries that come before the download entries in every menu this test reads; it ends in a
     * separator so each expected string just appends the download entries.
     */
    static final String BASE = "Star / unstar|Mark read / unread|Mark played / unplayed|Delete|";

    MainActivity activity;

    @After
    public void tearDown() {
        // Runs after each test and releases the download manager singleton that tracker() reads.
        ExoDownLoadManger.getSingle().release();
    }

    FeedArticleListFragment openPodcast() {
        activity = TestSupport.launch().get();
        activity.openModule("Media", 4L, "podcast", true, true);
        TestSupport.idle();
        FeedArticleListFragment fragment = (FeedArticleListFragment) TestSupport.content(activity);
        // Triggers a sync so the podcast's items get fetched; idling afterwards lets that work
        // finish before the list is reloaded.
        fragment.onRefresh();
        TestSupport.idle();
        // the sync's update broadcast may arrive while the first reload still runs (then it is dropped)
        fragment.reloadFeed();
        TestSupport.idle();
        return fragment;
    }

    static DownloadTracker tracker() {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }

    /** Shows the long-press menu of row 1 and returns its entries; clicks the one named click. */
    static String menu(FeedArticleListFragment fragment, String click) {
        fragment.showItemMenu(1);
        // The design_bottom_sheet view holds one container whose children are the menu rows.
        ViewGroup sheet = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.design_bottom_sheet)).getChildAt(0);
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < sheet.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) sheet.getChildAt(i);
            // The last child of each row is read as the entry's label.
            String text = ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString();
            // Joins labels with a bar; for example, the four base entries plus "Download media"
            // give BASE + "Download media".
            entries.append(i > 0 ? "|" : "").append(text);
            // The loop keeps going after a click, so the full list of entries is still returned.
            if (text.equals(click)) {
                row.performClick();
            }
        }
        // Closes the sheet whether or not an entry was clicked.
        ShadowDialog.getLatestDialog().dismiss();
        return entries.toString();
    }

    static Download await(Uri uri, int state) throws InterruptedException {
        // Polls up to 500 times with a 20 ms sleep each, so about ten seconds of waiting before
        // the assertion fails.
        for (int i = 0; i < 500; i++) {
            TestSupport.idle();
            Download download = tracker().getDownload(uri);
            // A negative state means waiting until the tracker has no download for the URI, as
            // after a deletion.
            if (download == null ? state < 0 : download.state == state) {
                return download;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("download state " + state + " not reached");
    }

    /** The row's download label after the once-a-second update. */
    static String rowState(FeedArticleListFragment fragment) {
        // Advances the main looper by 1.1 seconds so the once-a-second label update runs at least
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        TextView label = fragment.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.feeditem_download);
        // A hidden label reads as an empty string, which is how a row with no download shows.
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
    }

    @Test
    public void downloadPauseResumeDelete() throws Exception {
        FeedArticleListFragment fragment = openPodcast();
        // The media URL of row 1 is the key under which the tracker holds its download.
        Uri uri = fragment.getFeedItem(1).getMediaUrl();
        // The network is not validated yet, so the new download waits in the queue.
        assertEquals(BASE + "Download media", menu(fragment, "Download media"));
        Download download = await(uri, Download.STATE_QUEUED);
        assertEquals("Queued", rowState(fragment));

        // Replaces the tracker's record with a DOWNLOADING copy of the same request, with no bytes
        // and unset length, so the menu offers pause and delete.
        tracker().downloads.put(uri, new Download(download.request, Download.STATE_DOWNLOADING, 0, 0, C.LENGTH_UNSET, Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE));
        assertEquals(BASE + "Pause download|Delete download", menu(fragment, "Pause download"));
        await(uri, Download.STATE_STOPPED);
        assertEquals("Paused", rowState(fragment));

        // Copies the active network's capabilities, adds VALIDATED and installs them through the
        // Robolectric shadows, so the resumed download no longer waits in the queue.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = new NetworkCapabilities(cm.getNetworkCapabilities(cm.getActiveNetwork()));
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertEquals(BASE + "Resume download|Delete download", menu(fragment, "Resume download"));
        // Completion is checked by size: 64 KiB is the length of the media payload served to the
        // test.
        assertEquals(64 * 1024, await(uri, Download.STATE_COMPLETED).getBytesDownloaded());
        assertEquals("Downloaded", rowState(fragment));

        // The Download module lists downloaded items; only the finished episode should appear.
        activity.openModule("Download", 0L, null, true, true);
        TestSupport.idle();
        FeedArticleListFragment downloads = (FeedArticleListFragment) TestSupport.content(activity);
        List<String> titles = new ArrayList<>();
        for (FeedItem item : downloads.adapter.getItems()) {
            // Null entries in the adapter's items are skipped before titles are read.
            if (item != null) {
                titles.add(item.getTitle());
            }
        }
        assertEquals(List.of("Episode 3"), titles);

        // Back returns to the podcast list, so the earlier fragment reference is used again for
        // the last menu.
        activity.onBackPressed();
        TestSupport.idle();
        assertEquals(BASE + "Delete download", menu(fragment, "Delete download"));
        // Waits until the tracker no longer holds any download for the URI.
        await(uri, -1);
        assertEquals("", rowState(fragment));
    }
}
