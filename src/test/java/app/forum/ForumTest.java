/*
 * Robolectric tests that drive MainActivity's forum module against a stub server. Each test opens
 * module 7 through openModule and idles the main looper so loading tasks finish. It then reads
 * either the child fragment in the browse root frame or the activity's content fragment, and
 * checks row texts, the toolbar title, toasts and started intents. setUp gives every test a
 * freshly launched activity along with the application context and stub server. The helpers forum,
 * tap, conversations and select all idle before returning, so callers always see finished loads.
 * Tests that flip the server's failConversations flag or add a conversation set the server back
 * afterwards.
 */
package app.forum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.*;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.online.tv.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.StartProgram;
import app.TestSupport;
import app.core.util.DateUtils;
import app.data.model.ForumModel;
import app.forum.browse.*;
import stubs.StubServer;

/** Forum browsing and conversations against the stub forum server. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    /**
     * Activity launched anew for each test; most helpers open modules on it and read its toolbar.
     */
    MainActivity a;
    ApplicationContext app;
    /**
     * Stub forum server; tests use its base URL, its failConversations flag and its conversation
     * list.
     */
    StubServer s;

    @Before
    public void setUp() {
        a = TestSupport.launch().get();
        app = TestSupport.app();
        s = TestSupport.server();
    }


    /**
     * Returns the browse fragment placed in forum_browse_root_frame once module 7's first load has
     * run.
     */
    ForumBrowseFragment forum() {
        a.openModule("Forum", 7L, "forum", true, true);
        TestSupport.idle();
        return child();
    }

    /**
     * The cast is unchecked, so T comes from the caller's declared type, and a wrong type fails
     * with ClassCastException at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T child() {
        return (T) TestSupport.content(a).getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
    }

    <T extends Fragment> T tap(ForumBrowseFragment f, int position) {
        // openItem takes an adapter index, and the returned fragment is whichever one the opened
        // item put in the browse frame.
        f.openItem(position);
        TestSupport.idle();
        return child();
    }

    /**
     * Unlike forum, the conversation list is the activity's content fragment itself, not a child
     * of it.
     */
    ForumConversationListFragment conversations() {
        a.openModule("ForumConversation", 7L, "forum", true, true);
        TestSupport.idle();
        return (ForumConversationListFragment) TestSupport.content(a);
    }

    /**
     * Every row is built through getView with no recycled view, so each is inflated fresh; the
     * expected strings in the tests join row texts with " | ".
     */
    static String rows(ListView list) {
        StringBuilder text = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            StartProgram.collect(adapter.getView(i, null, list), text);
        }
        return text.toString();
    }

    String title() {
        return a.getSupportActionBar().getTitle().toString();
    }

    /**
     * Calls the fragment's handler with a fake item carrying only the id, bypassing the menu, then
     * idles so any reload it starts completes.
     */
    void select(Fragment f, int id) {
        f.onOptionsItemSelected(new RoboMenuItem(id));
        TestSupport.idle();
    }

    @Test
    public void openForumListsTopForums() {
        ForumBrowseFragment f = forum();
        assertNotNull(f.moduleData.forumConfig);
        assertEquals("General | Community", rows(f.listView));
        assertEquals("Forum", title());
    }

    // openForum: a category or a forum with children is browsed; the selected forum comes first and opens its topics
    @Test
    public void forumWithSubForumsListsThem() {
        // List position 1 opens General, the first forum in rows "General | Community", so the
        // list has one leading view before the forums.
        forum().listView.performItemClick(null, 1, 0);
        TestSupport.idle();
        ForumBrowseFragment general = child();
        assertEquals("General", title());
        assertEquals("Announcements | Help | Website", rows(general.listView));
        // Adapter index 1 here is Help; openItem indexes the adapter, unlike performItemClick
        // above.
        ForumBrowseFragment help = tap(general, 1);
        assertEquals("Help | Setup | Playback", rows(help.listView));
        // Index 0 is Help itself, listed before its sub-forums, so tapping it opens Help's own
        // topics.
        ForumTopicFragment topics = tap(help, 0);
        assertEquals("Help topic 1 | Help topic 2", rows(topics.listView));
    }

    // A leaf forum opens its topics; the toolbar shows the tapped forum's name, not its parent's
    @Test
    public void leafForumOpensTopics() {
        // General's entry 0, Announcements, has no sub-forums, so it opens topics straight away.
        ForumTopicFragment topics = tap(tap(forum(), 0), 0);
        assertEquals("Announcements topic 1 | Announcements topic 2 | Announcements topic 3", rows(topics.listView));
        assertEquals("Announcements", title());
    }

    @Test
    public void linkForumOpensUrl() {
        // Entry 2 of General is Website, a link forum; the view intent is started from the
        // application context, hence shadowOf(app).
        tap(tap(forum(), 0), 2);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(s.baseUrl() + "/media/website.html", intent.getDataString());
    }

    @Test
    public void refreshReloadsAndFailureShowsError() throws Exception {
        ForumBrowseFragment f = forum();
        List<ForumModel> old = f.moduleData.forums;
        select(f, R.id.menu_refresh);
        // Refresh must replace the forums list object, not refill the old one.
        assertNotSame(old, f.moduleData.forums);
        assertEquals("General | Community", rows(f.listView));
        old = f.moduleData.forums;
        // onRefresh is the pull-to-refresh path, checked apart from the menu item.
        f.onRefresh();
        TestSupport.idle();
        assertNotSame(old, f.moduleData.forums);
        // A bad primary URL with no secondary leaves no fallback, so this load fails.
        app.forumManager.initialize(s.baseUrl() + "/bad", null);
        f.onRefresh();
        TestSupport.idle();
        assertEquals(a.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, f.emptyView.getVisibility());
        assertEquals(View.GONE, f.listView.getVisibility());
        // A load that fails after the forum was left ends quietly.
        a.onBackPressed();
        TestSupport.idle();
        assertNull(f.getActivity());
        // Passes only if a late failed result does not throw once getActivity is null.
        f.loadTask.onPostExecute(false);
    }

    @Test
    public void searchOpensSearchActivity() {
        ForumBrowseFragment f = forum();
        Menu menu = new MenuBuilder(a);
        // Search is offered while the forum config loaded from the server is present.
        f.onCreateOptionsMenu(menu, a.getMenuInflater());
        assertTrue(menu.findItem(R.id.menu_search).isVisible());
        // Submitting a query starts ForumSearchActivity; the test builds that activity from the
        // started intent to run the search.
        f.onQueryTextSubmit("Setup");
        Intent intent = shadowOf(app).getNextStartedActivity();
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        ForumTopicFragment topics = (ForumTopicFragment) search.getSupportFragmentManager().findFragmentById(R.id.forum_frame);
        TestSupport.idle();
        assertEquals("Setup topic 1 | Setup topic 2 | Setup topic 3 | Setup topic 4", rows(topics.listView));
        // An empty config map hides search, so visibility rests on what the config holds, not only
        // on it being non-null.
        f.moduleData.forumConfig = new HashMap<>();
        menu = new MenuBuilder(a);
        f.onCreateOptionsMenu(menu, a.getMenuInflater());
        assertFalse(menu.findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void restrictedForumIsDimmed() {
        ForumBrowseFragment f = tap(forum(), 1);
        assertEquals("Community", title());
        assertEquals("Off topic | Staff room", rows(f.listView));
        // Off topic uses the normal title color, while restricted Staff room is drawn in the
        // footer color.
        assertEquals(a.getColor(R.color.theme_light_title), titleColor(f, 0));
        assertEquals(a.getColor(R.color.theme_light_footer), titleColor(f, 1));
    }

    int titleColor(ForumBrowseFragment f, int position) {
        return ((TextView) f.adapter.getView(position, null, f.listView).findViewById(R.id.title)).getCurrentTextColor();
    }

    // LoadForumsTask: with no forum under "-1", the first forum whose parent is unknown gives the root
    @Test
    public void rootFallsBackToUnknownParent() {
        List<ForumModel> forums = new ArrayList<>();
        // Forum 2's parent 1 exists, but forum 1's parent 0 does not, so root "0" is used and its
        // children F1 and F3 are listed.
        for (String ids : new String[] {"2 1", "1 0", "3 0"}) {
            ForumModel forum = new ForumModel();
            forum.id = ids.split(" ")[0];
            forum.parentId = ids.split(" ")[1];
            forum.title = "F" + forum.id;
            forums.add(forum);
        }
        // Seeding module 7's data before opening makes the fragment build from these three forums.
        app.forumManager.getModuleData(7).forums = forums;
        ForumBrowseFragment f = forum();
        assertEquals("F1 | F3", rows(f.listView));
        assertEquals("0", f.forumId);
    }

    @Test
    public void failingPrimaryUrlFallsBackToSecondary() throws Exception {
        // The primary URL fails, and the secondary one still yields the normal top forums.
        app.forumManager.initialize(s.baseUrl() + "/bad", s.baseUrl() + "/forum");
        assertEquals("General | Community", rows(forum().listView));
    }

    // The conversation list pages; a short page ends paging until Refresh or a sent conversation reloads from page 0
    @Test
    public void conversationListPages() {
        ForumConversationListFragment c = conversations();
        // The first page holds 20 rows, and the footer shows that more may follow.
        assertEquals(20, c.adapter.getCount());
        assertEquals(1, c.listView.getFooterViewsCount());
        Date time = c.adapter.getItem(19).time;
        View row = c.adapter.getView(19, null, c.listView);
        // A row reads user, formatted date and subject.
        assertEquals("carol | " + DateUtils.formatDate(app, time, TimeZone.getDefault()) + " | Conversation 20", rows(row));
        // Row 19's avatar gets no image controller, while row 2's does.
        assertFalse(((SimpleDraweeView) row.findViewById(R.id.usericon)).hasController());
        assertTrue(((SimpleDraweeView) c.adapter.getView(2, null, c.listView).findViewById(R.id.usericon)).hasController());
        // The loading footer, after the header and 20 rows, takes no taps.
        assertFalse(c.listView.getAdapter().isEnabled(21));
        // Reads AbsListView's private scroll listener so the test can call onScroll with chosen
        // numbers.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(c.listView, "mOnScrollListener");
        // A failed later page keeps the rows shown, and the next scroll asks for it again.
        s.failConversations = true;
        // First 15 plus 7 visible reaches the total of 22 (header, 20 rows, footer), which asks
        // for the next page.
        scroll.onScroll(c.listView, 15, 7, 22);
        TestSupport.idle();
        s.failConversations = false;
        assertEquals(View.VISIBLE, c.listView.getVisibility());
        scroll.onScroll(c.listView, 15, 7, 22);
        TestSupport.idle();
        // The second page adds 6 rows, giving 26; being shorter than 20, it removes the footer and
        // ends paging.
        assertEquals(26, c.adapter.getCount());
        assertEquals(0, c.listView.getFooterViewsCount());
        Object task = c.loadTask;
        // 20 plus 6 reaches the end of 26, yet no new task starts, because paging has ended.
        scroll.onScroll(c.listView, 20, 6, 26);
        assertSame(task, c.loadTask);
        // Refresh reloads from page 0, which brings the footer back.
        select(c, R.id.menu_refresh);
        assertEquals(1, c.listView.getFooterViewsCount());
        scroll.onScroll(c.listView, 15, 7, 22);
        TestSupport.idle();
        assertEquals(26, c.adapter.getCount());
        // Request code 8 with RESULT_FIRST_USER, as a sent conversation returns, also reloads from
        // page 0.
        a.onActivityResult(8, Activity.RESULT_FIRST_USER, null);
        TestSupport.idle();
        assertEquals(1, c.listView.getFooterViewsCount());
    }

    /**
     * Single-row form of rows, for checking one row's text.
     */
    static String rows(View row) {
        StringBuilder text = new StringBuilder();
        StartProgram.collect(row, text);
        return text.toString();
    }

    // Refresh reloads the conversations; a failed page shows the server's message, else the standard error
    @Test
    public void refreshConversationsAndFailures() throws Exception {
        ForumConversationListFragment c = conversations();
        select(c, R.id.menu_refresh);
        assertEquals(20, c.adapter.getCount());
        assertEquals(0, c.pageIndex);
        s.failConversations = true;
        // The finally resets the flag even if the refresh throws, so later tests get
        // conversations.
        try {
            select(c, R.id.menu_refresh);
        } finally {
            s.failConversations = false;
        }
        // This toast text is the server's own failure message, not the app's standard error.
        assertEquals("Conversations are not available right now", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, c.emptyView.getVisibility());
        // With no reachable server at all, the standard error message is shown instead.
        app.forumManager.initialize(s.baseUrl() + "/bad", null);
        select(c, R.id.menu_refresh);
        assertEquals(a.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newConversationSignedOutSignsIn() {
        // While signed out, New conversation starts the sign-in activity instead of the compose
        // screen.
        select(conversations(), R.id.menu_new_conversation);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        signIn.userNameView.setText("alice");
        signIn.passwordView.setText("wrong");
        signIn.signInButton.performClick();
        TestSupport.idle();
        assertEquals("Incorrect user name or password", ShadowToast.getTextOfLatestToast());
        // A rejected password keeps the sign-in screen open for another try.
        assertFalse(signIn.isFinishing());
        signIn.passwordView.setText("secret");
        signIn.signInButton.performClick();
        TestSupport.idle();
        assertEquals("Signed in", ShadowToast.getTextOfLatestToast());
        assertTrue(signIn.isFinishing());
        assertTrue(app.forumManager.getForumSession(7).isSignedIn());
    }

    @Test
    public void newConversationSignedInIsSent() throws Exception {
        // Signing in through the manager first makes New conversation go straight to compose.
        app.forumManager.signIn(7, "alice", "secret");
        ForumConversationListFragment c = conversations();
        select(c, R.id.menu_new_conversation);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // Code 8 is the request code that onActivityResult must later receive.
        assertEquals(8, started.requestCode);
        ForumNewConversationActivity send = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent).setup().get();
        send.recipientView.setText("bob");
        send.subjectView.setText("Hi Bob");
        send.messageView.setText("Hello");
        send.sendButton.performClick();
        TestSupport.idle();
        try {
            assertEquals(Activity.RESULT_FIRST_USER, shadowOf(send).getResultCode());
            assertTrue(send.isFinishing());
            // The compose activity was built apart from MainActivity, so the test hands it the
            // result by hand.
            a.onActivityResult(8, Activity.RESULT_FIRST_USER, null);
            TestSupport.idle();
            assertEquals(0, c.pageIndex);
            Date time = c.adapter.getItem(0).time;
            // The new conversation comes first and uses formatTime, where row 20 above used
            // formatDate.
            assertEquals("alice | " + DateUtils.formatTime(app, time, TimeZone.getDefault()) + " | Hi Bob",
                    rows(c.adapter.getView(0, null, c.listView)));
        } finally {
            // Removes the sent conversation from the stub server so other tests page through its
            // usual list.
            s.conversations.removeIf(x -> x.subject.equals("Hi Bob"));
        }
    }

    @Test
    public void tapConversationOpensMessages() {
        ForumConversationListFragment c = conversations();
        // Position 1 is the first conversation, after the list's leading view, and it becomes
        // forumState.currentConversation.
        c.listView.performItemClick(null, 1, 0);
        TestSupport.idle();
        assertSame(c.adapter.getItem(0), app.forumState.currentConversation);
        ForumMessageListFragment messages = (ForumMessageListFragment) TestSupport.content(a);
        assertEquals("bob | Hello from bob (1) | carol | Reply from carol (1)", rows(messages.listView));
    }
}
