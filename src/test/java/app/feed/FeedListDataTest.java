/*
 * Drives FeedArticleListFragment inside a launched MainActivity against the stub server and checks
 * each data source through shown, which sums up the display type, the item count and the sorted
 * feed ids. Data comes from a full sync, a pull to refresh, or insert, which writes dated items
 * straight into the database with no network. Each test starts from TestSupport.launch, and the
 * News module shows its empty view until something fills it. The last test calls the database
 * directly to check unread counts around deletion and a FeedQuery's mark-all-read.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Database;
import com.appyet.data.FeedItem;
import com.online.tv.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import app.TestSupport;
import app.feed.list.FeedArticleListFragment;

/** The feed list's data sources, refresh, paging, and the database rules under them. */
@RunWith(RobolectricTestRunner.class)
public class FeedListDataTest {

    public static FeedArticleListFragment open(MainActivity activity, String type, long moduleId) {
        // The guid is null; the call replaces the content fragment, so the one returned is read
        // back from the frame after the wait.
        activity.openModule(type, moduleId, null, true, true);
        TestSupport.idle();
        return (FeedArticleListFragment) TestSupport.content(activity);
    }

    // "DisplayType count [feed ids]" of the rows shown.
    public static String shown(FeedArticleListFragment fragment) {
        // A TreeSet sorts and removes duplicates: items from feeds 2, 1, 2 give [1, 2].
        TreeSet<Long> feedIds = new TreeSet<>();
        int count = 0;
        for (FeedItem item : fragment.adapter.getItems()) {
            // Null entries are the header and placeholder rows, not items, so they are left out of
            // the count.
            if (item != null) {
                count++;
                feedIds.add(item.getFeed().getFeedId());
            }
        }
        // Example result: "Module 6 [1]" for six items, all from feed 1.
        return fragment.displayType + " " + count + " " + feedIds;
    }

    public static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            if (item != null) {
                titles.add(item.getTitle());
            }
        }
        return titles;
    }

    // Items A, B, C... of the News feed, dated in that order.
    public static void insert(int count) {
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            FeedItem item = new FeedItem();
            item.setGuid("extra" + i);
            // Letters run out after 26, so larger counts use "Item 0", "Item 1" and so on;
            // insert(3) gives A, B, C.
            item.setTitle(count > 26 ? "Item " + i : String.valueOf((char) ('A' + i)));
            // Dates are 1 s, 2 s, ... after the epoch, so a higher index is newer; the paging test
            // relies on this for "Item 119" coming first.
            item.setPubDate(new Date(1000L * (i + 1)));
            items.add(item);
        }
        Database database = TestSupport.app().database;
        // Every inserted item goes to the first feed of module 1.
        database.insertFeedItems(database.getModuleFeeds(1L).get(0), items);
    }

    @Test
    public void eachDataSourceListsItsItems() {
        MainActivity activity = TestSupport.launch().get();
        ApplicationContext app = TestSupport.app();
        // The full sync stores all the stub feeds: 16 items from feeds 1 to 4, as the next
        // assertion shows.
        app.syncService.syncAll(false);
        TestSupport.idle();
        // One item is marked read; the home list still shows all 16, and the FeedQuery module
        // below lists 15.
        app.database.setRead(app.database.getModuleFeedItems(1L, 1, 0).get(0), true);

        FeedArticleListFragment home = (FeedArticleListFragment) TestSupport.content(activity);
        home.reloadFeed();
        TestSupport.idle();
        assertEquals("All 16 [1, 2, 3, 4]", shown(home));
        // The null header, then a placeholder after the first item and one every 11 rows.
        List<Integer> nulls = new ArrayList<>();
        for (int i = 0; i < home.adapter.getItemCount(); i++) {
            if (home.adapter.getFeedItem(i) == null) {
                nulls.add(i);
            }
        }
        // 16 items plus 3 null rows give 19: header at 0, placeholder at 2, and the next at 2 + 11
        // = 13.
        assertEquals("[0, 2, 13] of 19", nulls + " of " + home.adapter.getItemCount());
        // The home list has no module: its search covers every module.
        home.onQueryTextSubmit("headline");
        TestSupport.idle();
        // The search opens a new fragment, so the result is read from the content frame, not from
        // home.
        assertEquals("Search 6 [1]", shown((FeedArticleListFragment) TestSupport.content(activity)));

        assertEquals("Module 6 [1]", shown(open(activity, "Feed", 1)));
        assertEquals("Media 3 [4]", shown(open(activity, "Media", 4)));
        // The FeedGroup module lists feeds 1 and 2 together: 6 + 4 = 10 items.
        assertEquals("FeedGroup 10 [1, 2]", shown(open(activity, "FeedGroup", 5)));
        assertEquals("FeedQuery 15 [1, 2, 3, 4]", shown(open(activity, "FeedQuery", 6)));

        FeedArticleListFragment downloads = open(activity, "Download", 0);
        // One adapter row but no items, and the empty view takes the list's place.
        assertEquals(1, downloads.adapter.getItemCount());
        assertEquals(View.VISIBLE, downloads.emptyView.getVisibility());
        assertEquals(View.GONE, downloads.recyclerView.getVisibility());
    }

    @Test
    public void previewFetchesTheLinkWithEachParserInTurn() {
        // Launching with ACTION_VIEW on a feed link opens a Preview list of that feed, fetched
        // live from the stub server.
        String base = TestSupport.server().baseUrl() + "/feeds/";
        FeedArticleListFragment atom = preview(base + "tech.atom");
        // Preview rows report feed id -1, not the id of any stored feed.
        assertEquals("Preview 4 [-1]", shown(atom));
        assertEquals("Tech article 1", titles(atom.adapter.getItems()).get(0));
        // An RDF document is read as well, with three items.
        assertEquals("Preview 3 [-1]", shown(preview(base + "science.rdf")));
        // Nothing of a preview is stored.
        assertTrue(TestSupport.app().database.getAllFeedItems(50, 0).isEmpty());
    }

    public static FeedArticleListFragment preview(String link) {
        // Each preview is a fresh launch, with the state TestSupport.launch resets.
        return (FeedArticleListFragment) TestSupport.content(TestSupport.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get());
    }

    @Test
    public void pullToRefreshSyncsAndTheBroadcastReloads() {
        MainActivity activity = TestSupport.launch().get();
        ApplicationContext app = TestSupport.app();
        FeedArticleListFragment news = open(activity, "Feed", 1);
        // Before the refresh the News module has no items, so its empty view shows.
        assertEquals(View.VISIBLE, news.emptyView.getVisibility());
        news.onRefresh();
        TestSupport.idle();
        // A Feed module syncs its own feeds only, without the toast.
        assertEquals("Module 6 [1]", shown(news));
        // The database holds only feed 1's six items, so the module refresh fetched no other feed.
        assertEquals(6, app.database.getAllFeedItems(50, 0).size());
        // The toast shadow starts empty for each test, so null proves this refresh showed none.
        assertNull(ShadowToast.getTextOfLatestToast());

        FeedArticleListFragment group = open(activity, "FeedGroup", 5);
        group.onRefresh();
        // Checked before waiting: the toast appears when the refresh starts, not when the sync
        // ends.
        assertEquals(app.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
        TestSupport.idle();
        // After the group refresh the database holds all 16 stub items, while the group still
        // lists only its 10.
        assertEquals(16, app.database.getAllFeedItems(50, 0).size());
        assertEquals("FeedGroup 10 [1, 2]", shown(group));

        insert(1);
        // The inserted item shows up only after the update broadcast makes the open list reload,
        // raising 10 to 11.
        app.sendBroadcast(new Intent(app.feedUpdateAction));
        TestSupport.idle();
        assertEquals("FeedGroup 11 [1, 2]", shown(group));
    }

    @Test
    public void loadMoreReadsPagesOf50UntilAShortPage() {
        // Inserted before launch, so module 1 already holds 120 items when it opens.
        insert(120);
        MainActivity activity = TestSupport.launch().get();
        FeedArticleListFragment news = open(activity, "Feed", 1);
        assertEquals("Module 50 [1]", shown(news));
        scrollToEnd(news);
        assertEquals("Module 100 [1]", shown(news));
        // The second page was full (50 rows), so the end is not assumed yet.
        assertFalse(news.endReached);
        scrollToEnd(news);
        assertEquals("Module 120 [1]", shown(news));
        // The third page brings only 20 rows, fewer than 50, which marks the end.
        assertTrue(news.endReached);
        List<String> titles = titles(news.adapter.getItems());
        // Newest first: Item 119 has the latest date, Item 0 the earliest.
        assertEquals("Item 119", titles.get(0));
        assertEquals("Item 0", titles.get(119));
        // 120 distinct titles prove no page repeated or skipped rows.
        assertEquals(120, new HashSet<>(titles).size());
    }

    // The scroll lays the list out again, and its GridScrollListener starts the LoadMoreTask.
    public static void scrollToEnd(FeedArticleListFragment fragment) {
        // Scrolls to the last adapter position, which makes the list fetch its next page.
        fragment.recyclerView.scrollToPosition(fragment.adapter.getItemCount() - 1);
        TestSupport.idle();
    }

    // Unread counts leave deleted items out; a FeedQuery's mark-all-read marks only what its WHERE text selects.
    @Test
    public void unreadCountsAndMarkQueryRead() {
        ApplicationContext app = TestSupport.app();
        Database database = app.database;
        insert(3);
        // The three inserted items A, B, C are the only items in this test's database.
        List<FeedItem> items = database.getModuleFeedItems(1L, 50, 0);
        database.setDeleted(items.get(1), true);
        assertEquals(2, database.getUnreadCount(1L));
        // Module 6 is the FeedQuery module, whose WHERE text also selects both unread items.
        assertEquals(2, database.getUnreadCount(6L));
        database.markQueryRead(app.metadata.MetadataModuleFeedSqls.get(0).Query);
        assertEquals(0, database.getUnreadCount(1L));
        database.setDeleted(items.get(1), false);
        // B was deleted when the query was marked read, so it stayed unread and counts again once
        // restored.
        assertEquals(1, database.getUnreadCount(1L));
    }
}
