/*
 * Robolectric tests of MainActivity's module list, home feed list, forum back stack and toolbar
 * hiding. Loads here finish in background work, so the helpers poll with idleUntil, which sleeps
 * and idles the main looper until a condition holds, instead of idling once. launch waits for the
 * module list adapter, syncedHome waits for a full sync and reload, and browse waits for the
 * browse fragment and its adapter. drag sends a down, five moves and an up, so scrolling goes
 * through the views' real touch handling.
 */
package com.appyet.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.online.tv.app.R;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.TestSupport;
import app.feed.core.type.DisplayType;
import app.feed.list.FeedArticleListFragment;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumConversationListFragment;
import app.forum.browse.ForumRootFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Idles until what the test needs is there.
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds of sleep, then the assert fails the test
        // if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            TestSupport.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static MainActivity launch() throws InterruptedException {
        MainActivity activity = TestSupport.launch().get();
        // The module list adapter is set only after metadata loads.
        idleUntil(() -> activity.moduleListView.getAdapter() != null);
        return activity;
    }

    static long loaded(FeedArticleListFragment list) {
        // No adapter counts as 0; null entries in the item list are not counted as loaded.
        return list.adapter == null ? 0 : list.adapter.getItems().stream().filter(Objects::nonNull).count();
    }

    // Home list after a pull to refresh has synced every feed and reloaded.
    static FeedArticleListFragment syncedHome(MainActivity activity) throws InterruptedException {
        FeedArticleListFragment home = (FeedArticleListFragment) TestSupport.content(activity);
        home.onRefresh();
        // Done when no feed is syncing, something is loaded, and the loaded count matches every
        // feed item in the database (up to 1000).
        idleUntil(() -> TestSupport.app().getSyncingCount() == 0 && loaded(home) > 0
                && loaded(home) == TestSupport.app().database.getAllFeedItems(1000, 0).size());
        return home;
    }

    static ForumBrowseFragment browse(MainActivity activity) throws InterruptedException {
        // Idles first so the module's fragment transaction commits before the child manager is
        // read.
        TestSupport.idle();
        FragmentManager children = TestSupport.content(activity).getChildFragmentManager();
        // Waits for the adapter too, since the fragment exists before its forums load.
        idleUntil(() -> children.findFragmentById(R.id.forum_browse_root_frame) != null
                && ((ForumBrowseFragment) children.findFragmentById(R.id.forum_browse_root_frame)).adapter != null);
        return (ForumBrowseFragment) children.findFragmentById(R.id.forum_browse_root_frame);
    }

    // A finger dragged from fromY to toY, as a user scrolls.
    static void drag(View view, int fromY, int toY) {
        // All events share one down time; the moves follow at 50 ms steps.
        long t = SystemClock.uptimeMillis();
        int x = view.getWidth() / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            // From 400 to 100 the moves land at 340, 280, 220, 160 and 100.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 5, 0));
        }
        // The up comes one second after the down, at the end point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, toY, 0));
        TestSupport.idle();
    }

    // Home list (DisplayType All) and the module list from metadata.
    @Test
    public void launchShowsHomeListAndModules() throws Exception {
        MainActivity activity = launch();
        assertEquals(DisplayType.All, ((FeedArticleListFragment) TestSupport.content(activity)).displayType);
        ListAdapter modules = activity.moduleListView.getAdapter();
        // Nine rows; "News (0)" shows no unread items before any sync.
        assertEquals(9, modules.getCount());
        assertEquals("News (0)", modules.getItem(0));
        assertEquals("Forum", modules.getItem(6));
        assertEquals("Downloads", modules.getItem(8));
    }

    // Every row of the module list opens its module; Conversations and Downloads title the toolbar.
    @Test
    public void moduleListRowsOpenEachModuleType() throws Exception {
        MainActivity activity = launch();
        // One entry per module row: the expected display type or fragment class, and its module
        // id; Downloads uses id 0.
        Object[][] expected = {{DisplayType.Module, 1L}, {DisplayType.Module, 2L}, {DisplayType.Module, 3L}, {DisplayType.Media, 4L},
                {DisplayType.FeedGroup, 5L}, {DisplayType.FeedQuery, 6L}, {ForumRootFragment.class, 7L},
                {ForumConversationListFragment.class, 7L}, {DisplayType.Download, 0L}};
        for (int i = 0; i < expected.length; i++) {
            activity.moduleListView.performItemClick(null, i, i);
            TestSupport.idle();
            Fragment fragment = TestSupport.content(activity);
            if (fragment instanceof FeedArticleListFragment) {
                assertEquals(expected[i][0], ((FeedArticleListFragment) fragment).displayType);
                assertEquals(expected[i][1], ((FeedArticleListFragment) fragment).moduleId);
            } else {
                assertEquals(expected[i][0], fragment.getClass());
                // The forum root (row 6) keeps its id under "ModuleId", and the conversation list
                // keeps it under ARG_MODULE_ID.
                assertEquals(expected[i][1], fragment.getArguments().getLong(i == 6 ? "ModuleId" : ForumConversationListFragment.ARG_MODULE_ID));
            }
            // Only rows 7 and 8, Conversations and Downloads, are checked for the toolbar title.
            if (i >= 7) {
                assertEquals(activity.moduleEntries.get(i).title, activity.getSupportActionBar().getTitle().toString());
            }
        }
    }

    // Back pops the forum's child stack first, then the activity's; the home list shows the app's name.
    @Test
    public void backPopsForumChildStackFirst() throws Exception {
        MainActivity activity = launch();
        activity.moduleListView.performItemClick(null, 6, 6);
        // Opening General (forum "1") pushes one entry onto the forum root's child back stack.
        browse(activity).openItem(0);
        TestSupport.idle();
        Fragment root = TestSupport.content(activity);
        assertEquals(1, root.getChildFragmentManager().getBackStackEntryCount());
        assertEquals("1", browse(activity).forumId);

        // The first back pops only that child entry; the root stays and shows forum "-1" again.
        activity.onBackPressed();
        TestSupport.idle();
        assertSame(root, TestSupport.content(activity));
        assertEquals(0, root.getChildFragmentManager().getBackStackEntryCount());
        assertEquals("-1", browse(activity).forumId);

        // The second back leaves the forum for the home list.
        activity.onBackPressed();
        TestSupport.idle();
        assertEquals(DisplayType.All, ((FeedArticleListFragment) TestSupport.content(activity)).displayType);
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
    }

    // Tapping a row reaches openArticle, which opens the item's link.
    @Test
    public void tapOnRowOpensArticleLink() throws Exception {
        MainActivity activity = launch();
        FeedArticleListFragment home = syncedHome(activity);
        // The sync's broadcast also refreshed the unread counts of the module list; a FeedQuery counts what its WHERE text selects.
        assertEquals("News (6)", activity.moduleListView.getAdapter().getItem(0));
        assertEquals("Unread (16)", activity.moduleListView.getAdapter().getItem(5));
        // Taps adapter position 1 and expects that item's link in a view intent.
        home.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent started = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(home.adapter.getFeedItem(1).getLink(), started.getDataString());
    }

    // Scrolling the feed list up hides the toolbar, scrolling down shows it.
    @Test
    public void scrollingFeedListHidesAndShowsToolbar() throws Exception {
        MainActivity activity = launch();
        View list = syncedHome(activity).recyclerView;
        // Finger moves from y 400 up to 100, which hides the toolbar.
        drag(list, 400, 100);
        assertFalse(activity.isToolbarVisible());
        drag(list, 100, 400);
        assertTrue(activity.isToolbarVisible());
    }

    // The same on the forum list (a short screen, so the two top forums overflow it).
    @Test
    @Config(qualifiers = "h200dp")
    public void scrollingForumListHidesAndShowsToolbar() throws Exception {
        MainActivity activity = launch();
        activity.openModule("Forum", 7L, "forum", true, true);
        View list = browse(activity).listView;
        // The drag stays inside the short screen, from y 180 up to 20.
        drag(list, 180, 20);
        assertFalse(activity.isToolbarVisible());
        drag(list, 20, 180);
        assertTrue(activity.isToolbarVisible());
    }
}
