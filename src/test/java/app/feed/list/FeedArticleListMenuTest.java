/*
 * Exercises FeedArticleListFragment's user actions inside a launched MainActivity: the long-press
 * sheet, the options menu, search with saved suggestions, and a configuration change followed by
 * pause and resume. start launches, refreshes the home list so the stub feeds are stored, and then
 * opens the module under test. The helpers read sheet rows, menus, dialogs and snackbars straight
 * from the view tree. stored re-reads an item from the database, so checks cover both the
 * in-memory item and its saved row. The fields hold the current test's controller, activity and
 * application.
 */
package app.feed.list;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.online.tv.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.TestSupport;
import app.feed.core.type.DisplayType;
import app.feed.list.adapter.FeedItemAdapter;
import app.feed.ui.MenuSheetView;
import cn.pedant.SweetAlert.SweetAlertDialog;

/** Long-press menu, options menu, search, configuration change and resume. */
@RunWith(RobolectricTestRunner.class)
public class FeedArticleListMenuTest {

    /**
     * Titles exactly as the sheet shows them; entries is compared as an ordered list, so these fix
     * both the text and the order.
     */
    static final String STAR = "Star / unstar", READ = "Mark read / unread", PLAYED = "Mark played / unplayed",
            CHANNEL = "Go to channel", DELETE = "Delete", MEDIA = "Download media";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    ApplicationContext app;

    @Test
    public void longPressMenuActions() {
        FeedArticleListFragment group = start("FeedGroup", 5, "allnews");
        // Index of the first item row, past the header.
        int p = first(group);
        FeedItem item = group.getFeedItem(p);
        // A real long click on the row's view; later steps open the same sheet through
        // showItemMenu.
        group.recyclerView.findViewHolderForAdapterPosition(p).itemView.performLongClick();
        // Go to channel appears in this group list but not in the module list it leads to below.
        assertEquals(Arrays.asList(STAR, READ, CHANNEL, DELETE), entries());
        pick(STAR);
        // The in-memory item and its stored row must both change.
        assertTrue(item.getIsStar() && stored(item).getIsStar());
        // The sheet closes after each pick, so it is opened again for every action.
        group.showItemMenu(p);
        pick(READ);
        assertTrue(item.getIsRead() && stored(item).getIsRead());
        group.showItemMenu(p);
        pick(CHANNEL);
        FeedArticleListFragment channel = (FeedArticleListFragment) TestSupport.content(activity);
        // The channel is the module that owns the item's feed, shown as a Module list.
        assertEquals(group.feedsById.get(item.getFeed().getFeedId()).getModuleId(), channel.moduleId);
        assertEquals(DisplayType.Module, channel.displayType);

        p = first(channel);
        item = channel.getFeedItem(p);
        channel.showItemMenu(p);
        assertEquals(Arrays.asList(STAR, READ, DELETE), entries());
        pick(DELETE);
        assertFalse(ids(channel).contains(item.getFeedItemId()));
        // The deleted item leaves the list, while its stored row is only flagged as deleted.
        assertTrue(stored(item).getIsDeleted());
        undo("1 deleted");
        // Advances the main looper's clock by one second so work posted with a delay runs, and
        // then waits for the reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.idle();
        assertTrue(ids(channel).contains(item.getFeedItemId()));

        FeedArticleListFragment media = open("Media", 4, "podcast");
        item = media.getFeedItem(first(media));
        media.showItemMenu(first(media));
        // A Media module adds Mark played and Download media to the sheet.
        assertEquals(Arrays.asList(STAR, READ, PLAYED, DELETE, MEDIA), entries());
        pick(PLAYED);
        assertTrue(stored(item).getIsRead());
        // Marking played stores the item as read with a position past zero.
        assertTrue(stored(item).getEnclosureCurrentPosition() > 0);
    }

    @Test
    public void longPressMenuFollowsSettings() {
        FeedArticleListFragment media = start("Media", 4, "podcast");
        int p = first(media);
        // Settings are changed after the list is built; the next showItemMenu still follows them,
        // so the sheet reads them each time it opens.
        app.metadata.MetadataSetting.IsAllowPodcastDownload = false;
        app.metadata.MetadataSetting.IsAllowDelete = false;
        media.showItemMenu(p);
        assertEquals(Arrays.asList(STAR, READ, PLAYED), entries());
        app.metadata.MetadataSetting.IsAllowDelete = true;
        // Delete is allowed app-wide but not for this item's feed, and it stays hidden, so both
        // switches must allow it.
        app.feedQuery.metadataFeedsById.get(media.getFeedItem(p).getFeed().getFeedId()).IsAllowDelete = false;
        media.showItemMenu(p);
        assertFalse(entries().contains(DELETE));
        // Starring marks the item unread again when KeepUnreadOnStar is on.
        app.preferences.sharedPreferences.edit().putBoolean("KeepUnreadOnStar", true).commit();
        FeedItem item = media.getFeedItem(p);
        app.database.setRead(item, true);
        // Set in memory too, since the sheet acts on the row's own item object.
        item.setIsRead(true);
        media.showItemMenu(p);
        pick(STAR);
        assertTrue(stored(item).getIsStar());
        assertFalse(stored(item).getIsRead());
    }

    @Test
    public void optionsMenu() {
        FeedArticleListFragment f = start("Feed", 1, "news");
        // A fresh menu, created and prepared as the toolbar would, so visibility reflects the
        // list's current state.
        Menu menu = menu(f);
        assertTrue(menu.findItem(R.id.menu_hide_read).isVisible() && menu.findItem(R.id.menu_layout).isVisible());
        assertFalse(menu.findItem(R.id.menu_show_read).isVisible() || menu.findItem(R.id.menu_unsubscribe).isVisible());
        FeedItem read = f.getFeedItem(first(f));
        app.database.setRead(read, true);
        // Hide read removes the read item from the list and swaps in Show read.
        select(f, R.id.menu_hide_read);
        assertFalse(ids(f).contains(read.getFeedItemId()));
        assertTrue(menu(f).findItem(R.id.menu_show_read).isVisible());
        select(f, R.id.menu_show_read);
        assertTrue(ids(f).contains(read.getFeedItemId()));

        select(f, R.id.menu_deleteallread);
        confirm();
        // Of the six items, only the one marked read is deleted, leaving five.
        assertEquals(5, ids(f).size());
        undo("1 deleted");
        TestSupport.idle();
        assertEquals(6, ids(f).size());

        select(f, R.id.menu_mark_all_read);
        Dialog ask = ShadowDialog.getLatestDialog();
        // The confirmation dialog is open, and nothing is marked until its positive button is
        // pressed.
        assertEquals(5, app.database.getUnreadCount(1L));
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(0, app.database.getUnreadCount(1L));
        // The item is made unread again and confirmation is turned off.
        app.database.setRead(read, false);
        app.preferences.sharedPreferences.edit().putBoolean("ConfirmMarkAllRead", false).commit();
        select(f, R.id.menu_mark_all_read);
        // No new dialog opened, yet the count is back to 0, so mark all read ran at once.
        assertSame(ask, ShadowDialog.getLatestDialog());
        assertEquals(0, app.database.getUnreadCount(1L));

        select(f, R.id.menu_sortby);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        TestSupport.idle();
        assertEquals("News headline 1", f.getFeedItem(first(f)).getTitle());

        select(f, R.id.menu_layout);
        // The layout chooser is found under the tag it is added with.
        FeedSpeedDialogFragment layouts = (FeedSpeedDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("exoVideoPlayerSpeedFragment");
        ((AlertDialog) layouts.getDialog()).getListView().performItemClick(null, 2, 2);
        TestSupport.idle();
        assertEquals("GRID", f.module.getLayout());
        assertEquals(R.layout.feeditem_grid_item_classic_simple, ((FeedItemAdapter) f.recyclerView.getAdapter()).layoutRes);
        assertEquals(3, ((GridLayoutManager) f.recyclerView.getLayoutManager()).getSpanCount());
        // Grid: header, one full row of three items, then a placeholder.
        assertEquals(Arrays.asList(null, 1, 1, 1, null), kinds(f, 5));

        select(f, R.id.menu_unsubscribe);
        // Unsubscribing removes the module from the drawer entries and returns to the home list.
        confirm();
        assertEquals(DisplayType.All, ((FeedArticleListFragment) TestSupport.content(activity)).displayType);
        for (MainActivity.ModuleEntry entry : activity.moduleEntries) {
            assertNotEquals("news", entry.guid);
        }
        // On the home list, with no module, mark all read marks every item.
        select((FeedArticleListFragment) TestSupport.content(activity), R.id.menu_mark_all_read);
        assertEquals(0, app.database.getUnreadCount(6L));
    }

    @Test
    public void searchSavesSuggestion() {
        FeedArticleListFragment f = start("Feed", 1, "news");
        // The options menu is built first, so the fragment has a search view when the query is
        // submitted.
        menu(f);
        f.onQueryTextSubmit("headline 3");
        TestSupport.idle();
        FeedArticleListFragment results = (FeedArticleListFragment) TestSupport.content(activity);
        assertEquals(DisplayType.Search, results.displayType);
        assertEquals("News headline 3", results.getFeedItem(first(results)).getTitle());
        assertEquals(1, ids(results).size());
        Cursor cursor = null;
        // The suggestion is saved in the background, so this polls up to 200 times, moving the
        // clock 10 ms each time, until the provider returns a row; the empty argument asks for all
        // recent queries.
        for (int i = 0; i < 200 && (cursor == null || cursor.getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            cursor = app.getContentResolver().query(Uri.parse("content://com.online.tv.app.suggestion.provider/search_suggest_query"),
                    null, null, new String[]{""}, null);
        }
        menu(results);
        // Attaching the cursor lets onSuggestionClick(0) read the first saved query.
        results.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, cursor,
                new String[]{"suggest_text_1"}, new int[]{android.R.id.text1}, 0));
        results.onSuggestionClick(0);
        TestSupport.idle();
        FeedArticleListFragment again = (FeedArticleListFragment) TestSupport.content(activity);
        // Clicking the suggestion runs the search again in a new fragment and copies the term into
        // the old search view.
        assertNotSame(results, again);
        assertEquals("headline 3", again.searchTerm);
        assertEquals("headline 3", results.searchView.getQuery().toString());
    }

    @Test
    public void configurationChangeAndResume() {
        FeedArticleListFragment f = start("Feed", 1, "news");
        List<Long> before = ids(f);
        RecyclerView.LayoutManager manager = f.recyclerView.getLayoutManager();
        // New resource qualifiers for a wide landscape screen, which the layout code reads when
        // the change is handled.
        RuntimeEnvironment.setQualifiers("w1100dp-h600dp-land");
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        f.onConfigurationChanged(config);
        TestSupport.idle();
        assertEquals(before, ids(f));
        // The change builds a new layout manager, two columns wide, while the item order stays the
        // same.
        assertNotSame(manager, f.recyclerView.getLayoutManager());
        assertEquals(2, ((GridLayoutManager) f.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(Arrays.asList(null, 1, 1, null), kinds(f, 4));

        FeedItem item = f.getFeedItem(first(f));
        controller.pause();
        app.database.setRead(item, true);
        // While paused, the database change does not reach the in-memory item.
        assertFalse(item.getIsRead());
        controller.resume();
        TestSupport.idle();
        // Resume reloads the rows into the same item objects, so the earlier reference now shows
        // read.
        assertTrue(item.getIsRead());
    }


    FeedArticleListFragment start(String type, long moduleId, String guid) {
        controller = TestSupport.launch();
        activity = controller.get();
        app = TestSupport.app();
        ((FeedArticleListFragment) TestSupport.content(activity)).onRefresh();
        TestSupport.idle();
        // The second wait covers work queued after the first one returned.
        TestSupport.idle();
        return open(type, moduleId, guid);
    }

    FeedArticleListFragment open(String type, long moduleId, String guid) {
        // Unlike the helper in FeedListDataTest, this passes the module's guid.
        activity.openModule(type, moduleId, guid, true, true);
        TestSupport.idle();
        return (FeedArticleListFragment) TestSupport.content(activity);
    }

    Menu menu(FeedArticleListFragment f) {
        Menu menu = new MenuBuilder(activity);
        f.onCreateOptionsMenu(menu, activity.getMenuInflater());
        f.onPrepareOptionsMenu(menu);
        return menu;
    }

    void select(FeedArticleListFragment f, int id) {
        // A menu item carrying only the id, which is enough for the fragment to choose the action.
        f.onOptionsItemSelected(new RoboMenuItem(id));
        TestSupport.idle();
    }

    void confirm() {
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        TestSupport.idle();
    }

    FeedItem stored(FeedItem item) {
        // A fresh copy read from the database, separate from the list's object.
        return app.database.reloadFeedItems(Collections.singletonList(item)).get(0);
    }

    static int first(FeedArticleListFragment f) {
        int p = 0;
        // The loop has no bound, so the list must hold at least one item.
        while (f.getFeedItem(p) == null) {
            p++;
        }
        return p;
    }

    static List<Long> ids(FeedArticleListFragment f) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : f.adapter.getItems()) {
            if (item != null) {
                ids.add(item.getFeedItemId());
            }
        }
        return ids;
    }

    /** null for a header or placeholder row, 1 for an item. */
    static List<Integer> kinds(FeedArticleListFragment f, int count) {
        List<Integer> kinds = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            kinds.add(f.getFeedItem(i) == null ? null : 1);
        }
        return kinds;
    }

    /** Titles of the rows in the long-press sheet just shown. */
    List<String> entries() {
        List<String> titles = new ArrayList<>();
        for (View row : rows()) {
            // The last child of each sheet row is its title text.
            titles.add(((TextView) ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1)).getText().toString());
        }
        return titles;
    }

    void pick(String title) {
        // A title missing from the sheet gives index -1, and get then throws, failing the test.
        rows().get(entries().indexOf(title)).performClick();
        TestSupport.idle();
    }

    List<View> rows() {
        // Searches the newest dialog's window for the sheet.
        MenuSheetView sheet = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < sheet.getChildCount(); i++) {
            rows.add(sheet.getChildAt(i));
        }
        return rows;
    }

    static MenuSheetView find(View view) {
        if (view instanceof MenuSheetView) {
            return (MenuSheetView) view;
        }
        // The instanceof check stops the search at leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MenuSheetView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Checks the newest snackbar's text and taps its undo action. */
    void undo(String text) {
        ViewGroup coordinator = activity.findViewById(R.id.main_coordinator_layout);
        // Walks from the last child backward, so the newest snackbar is found first.
        for (int i = coordinator.getChildCount() - 1; i >= 0; i--) {
            TextView message = coordinator.getChildAt(i).findViewById(R.id.snackbar_text);
            if (message != null) {
                assertEquals(text, message.getText().toString());
                coordinator.getChildAt(i).findViewById(R.id.snackbar_action).performClick();
                TestSupport.idle();
                return;
            }
        }
        // Reached only when no child of the coordinator holds a snackbar text.
        fail("no snackbar");
    }
}
