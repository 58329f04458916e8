/*
 * Runs the main screen: a module list beside one content frame whose fragment is swapped as the
 * user picks feeds, forums, conversations or downloads. ModuleListTask reads the modules and their
 * unread counts from the database off the main thread and rebuilds the list. refreshCounts starts
 * that task at creation, on each feed-update broadcast and whenever a list fragment reports itself
 * through setCurrentFragment. A click maps the row position back to a ModuleEntry and hands it to
 * openModule, which builds the matching fragment and its arguments. The activity also acts as the
 * selection listener for its fragments and exposes toolbar, tab strip and bottom sheet controls to
 * them.
 */
package com.appyet.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.AdHelper;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.online.tv.app.R;

import java.util.ArrayList;
import java.util.List;

import app.core.common.AppAsyncTask;
import app.core.listener.ParentFragmentChangeListener;
import app.core.util.ColorUtils;
import app.core.util.Logger;
import app.feed.core.type.DisplayType;
import app.feed.list.FeedArticleListFragment;
import app.feed.receiver.FeedUpdateReceiver;
import app.feed.receiver.ScreenCallbacks;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumConversationListFragment;
import app.forum.browse.ForumMessageListFragment;
import app.forum.browse.ForumRootFragment;

public class MainActivity extends AppCompatActivity implements ForumBrowseFragment.ForumSelectedListener,
        FeedArticleListFragment.ArticleSelectionListener, ForumConversationListFragment.OnConversationSelectedListener, ScreenCallbacks {

    public ApplicationContext appContext;
    public Toolbar toolbar;
    public AppBarLayout appBarLayout;
    public RelativeLayout tabFrame;
    public TabLayout tabLayout;
    public ListView moduleListView;
    public View bottomSheetFrame;
    /**
     * Kept in the same order as the rows of the list adapter, so a click position indexes it
     * directly; both are replaced together in ModuleListTask.onPostExecute.
     */
    public List<ModuleEntry> moduleEntries = new ArrayList<ModuleEntry>();
    /**
     * Records the last hide or show call; the app bar's visibility is not read back.
     */
    public boolean toolbarVisible = true;
    public Fragment currentFragment;
    public ParentFragmentChangeListener parentFragmentChangeListener;
    public AdHelper adHelper = new AdHelper();
    /**
     * Registered only between onResume and onPause; broadcasts reach onFeedUpdate through it.
     */
    public FeedUpdateReceiver feedUpdateReceiver = new FeedUpdateReceiver(this);

    // One row of the module list: what openModule needs, and the text shown.
    public static class ModuleEntry {
        /**
         * openModule acts on Feed, Media, FeedGroup, FeedQuery, Download, Forum and
         * ForumConversation and ignores any other value.
         */
        public String type;
        public Long moduleId;
        public String guid;
        public String title;

        public ModuleEntry(String type, Long moduleId, String guid, String title) {
            this.type = type;
            this.moduleId = moduleId;
            this.guid = guid;
            this.title = title;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);

        try {
            appContext.mediaManager.activity = this;

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
            tabFrame = (RelativeLayout) findViewById(R.id.home_tab_frame);
            tabLayout = (TabLayout) findViewById(R.id.home_tab_pager_tab);

            bottomSheetFrame = findViewById(R.id.bottom_sheet_frame);
            // The bottom sheet starts hidden; collapseBottomSheet later moves it to the collapsed
            // state.
            BottomSheetBehavior.from(bottomSheetFrame).setState(BottomSheetBehavior.STATE_HIDDEN);

            moduleListView = (ListView) findViewById(R.id.module_list);
            moduleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // With rows News (3), Board, Conversations, Downloads, a click at position 2
                    // gets the Conversations entry of the Board module.
                    ModuleEntry entry = moduleEntries.get(position);
                    // Picks from the module list always go on the back stack, so Back returns to
                    // the previous content.
                    openModule(entry.type, entry.moduleId, entry.guid, true, true);
                }
            });
            refreshCounts();
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    // After a pop, the fragment now in the content frame may be one that sets no
                    // title itself, so the title is worked out again.
                    updateTitle();
                }
            });

            // Only on a fresh start: after a recreation the fragment manager restores the content
            // fragment itself, and replacing it here would throw away the restored one.
            if (savedInstanceState == null) {
                Fragment fragment = new FeedArticleListFragment();
                Intent intent = getIntent();
                Uri data = intent.getData();
                // A feed link handed to the app opens as a live preview of that feed.
                if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null
                        && ("http".equals(data.getScheme()) || "https".equals(data.getScheme()))) {
                    Bundle args = new Bundle();
                    args.putString("DisplayType", "Preview");
                    args.putString("PreviewLink", data.toString());
                    // The preview is titled with the link's host part only, not the full URL.
                    args.putString("PreviewTitle", data.getHost());
                    fragment.setArguments(args);
                }
                // Not put on the back stack, so Back from this first screen leaves the activity.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_content_frame, fragment, "ContentFrameFragment")
                        .commit();
            }

            // The fragments pick their icon and title colours against this bar colour.
            int barColor = Color.parseColor(appContext.themeManager.getThemeConfig().ActionBarBgColor);
            appBarLayout.setBackgroundColor(barColor);
            // The title colour is chosen to contrast with the bar colour; a colour string
            // parseColor cannot read throws before both lines, so the default look stays.
            toolbar.setTitleTextColor(ColorUtils.getContrastColor(barColor));
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Replaces the content frame with the fragment for a module type. addToBackStack decides
     * whether Back brings back the previous fragment.
     */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean closeDrawer) {
        // closeDrawer: there is no drawer here, the module list stays in place.
        try {
            Fragment fragment;
            Bundle args = new Bundle();
            if (type.equals("Feed") || type.equals("Media") || type.equals("FeedGroup") || type.equals("FeedQuery") || type.equals("Download")) {
                fragment = new FeedArticleListFragment();
                // Feed modules are shown with the DisplayType Module; the other feed types pass
                // their own name, so Media stays Media.
                args.putString("DisplayType", type.equals("Feed") ? "Module" : type);
                args.putLong("ModuleId", moduleId);
            } else if (type.equals("Forum")) {
                fragment = new ForumRootFragment();
                args.putLong("ModuleId", moduleId);
            } else if (type.equals("ForumConversation")) {
                fragment = new ForumConversationListFragment();
                args.putLong(ForumConversationListFragment.ARG_MODULE_ID, moduleId);
            } else {
                // Unknown types leave the screen as it is, with no transaction.
                return;
            }
            fragment.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            // commitAllowingStateLoss lets a pick go through even after the activity state was
            // saved; such a change can then be lost if the activity is recreated.
            transaction.commitAllowingStateLoss();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void openArticle(List<FeedItem> list, Module module, DisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int position, Long moduleId) {
        try {
            // An out-of-range position throws and is only logged.
            FeedItem item = list.get(position);
            if (item != null && !TextUtils.isEmpty(item.getLink())) {
                appContext.openUrl(item.getLink());
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        try {
            Fragment fragment = new ForumMessageListFragment();
            Bundle args = new Bundle();
            args.putLong(ForumMessageListFragment.ARG_MODULE_ID, moduleId);
            args.putString(ForumMessageListFragment.ARG_CONVERSATION_ID, conversationId);
            fragment.setArguments(args);
            // Uses the same tag as the other content fragments and goes on the back stack, so Back
            // returns to the conversation list.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content_frame, fragment, "ContentFrameFragment")
                    .addToBackStack(null)
                    .commit();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every register here is matched by the unregister in onPause, so the receiver never stays
        // registered while the activity is in the background.
        registerReceiver(feedUpdateReceiver, new IntentFilter(appContext.feedUpdateAction));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(feedUpdateReceiver);
    }

    // A sync brought new items: the unread counts change.
    @Override
    public void onFeedUpdate(Intent intent) {
        refreshCounts();
    }

    @Override
    public void onBackPressed() {
        try {
            // A forum pops its own child back stack first.
            if (parentFragmentChangeListener != null && parentFragmentChangeListener.fragment.isAdded()
                    && parentFragmentChangeListener.fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                parentFragmentChangeListener.fragment.getChildFragmentManager().popBackStack();
                return;
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves the same as the Back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Results of activities started through this activity go on to the fragment on screen.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the fragment currently in the main content frame gets the result.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    // The home list, Downloads and Conversations set no title themselves.
    public void updateTitle() {
        // Any other fragment, such as a feed module list or a forum, keeps whatever title it set;
        // nothing changes for it here.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        if (fragment instanceof ForumConversationListFragment) {
            setToolbarTitle(getString(R.string.shell_conversations));
        } else if (fragment instanceof FeedArticleListFragment && ((FeedArticleListFragment) fragment).displayType == DisplayType.All) {
            setToolbarTitle(getString(R.string.app_name));
        } else if (fragment instanceof FeedArticleListFragment && ((FeedArticleListFragment) fragment).displayType == DisplayType.Download) {
            setToolbarTitle(getString(R.string.shell_downloads));
        }
    }

    /**
     * onDone runs straight after the bar is hidden, as there is no animation to wait for.
     */
    public void hideToolbar(Runnable onDone) {
        appBarLayout.setVisibility(View.GONE);
        toolbarVisible = false;
        if (onDone != null) {
            onDone.run();
        }
    }

    public void showToolbar(Runnable onDone) {
        appBarLayout.setVisibility(View.VISIBLE);
        toolbarVisible = true;
        if (onDone != null) {
            onDone.run();
        }
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    public void setTabStripVisibility(int visibility) {
        tabFrame.setVisibility(visibility);
    }

    public void clearTabStrip() {
        tabLayout.removeAllTabs();
    }

    public boolean isBottomSheetExpanded() {
        // Only the expanded state counts; collapsed, hidden or mid-drag all give false.
        return BottomSheetBehavior.from(bottomSheetFrame).getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    // animate: setState always animates in this library version.
    public void collapseBottomSheet(Runnable onDone, boolean animate) {
        BottomSheetBehavior.from(bottomSheetFrame).setState(BottomSheetBehavior.STATE_COLLAPSED);
        if (onDone != null) {
            onDone.run();
        }
    }

    // Called by each list on resume, so the counts also follow changes made elsewhere (e.g. unsubscribe).
    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
        // Each call reloads the whole module list in the background.
        refreshCounts();
    }

    public void setParentFragmentChangeListener(ParentFragmentChangeListener listener) {
        parentFragmentChangeListener = listener;
    }

    public void handleSwipeChild() {
        // Nothing calls onSwipeChild, so there is nothing to do here.
    }

    // Ad stand-in: no ad network; it only logs where an interstitial would show.
    public void showAd() {
        // Only logs, and only when isAdFree is false.
        if (!appContext.isAdFree) {
            Logger.logMessage("Ad stand-in: interstitial not shown");
        }
    }

    public AdHelper getAdHelper() {
        return adHelper;
    }

    public void refreshCounts() {
        // Each call starts a new task; if several overlap, each rebuilds the list when it ends and
        // the last to finish wins.
        new ModuleListTask().execute();
    }

    // Reads the modules with their unread counts and rebuilds the module list.
    public class ModuleListTask extends AppAsyncTask<Void, Void, List<ModuleEntry>> {

        @Override
        public List<ModuleEntry> doInBackground(Void... params) {
            List<ModuleEntry> entries = new ArrayList<ModuleEntry>();
            try {
                // Rows follow the order in which the database returns the modules.
                for (Module module : appContext.database.getModules()) {
                    // A forum has no unread items: its row shows the plain name.
                    String title = "Forum".equals(module.getType()) ? module.getName() : module.getName() + " (" + module.getUnreadCount() + ")";
                    entries.add(new ModuleEntry(module.getType(), module.getModuleId(), module.getGuid(), title));
                    if ("Forum".equals(module.getType())) {
                        // Each forum gets an extra Conversations row right after it, with the same
                        // module id; openModule turns that row into ForumConversationListFragment.
                        entries.add(new ModuleEntry("ForumConversation", module.getModuleId(), module.getGuid(), getString(R.string.shell_conversations)));
                    }
                }
                // Added after all modules, so Downloads is the last row when the read succeeds;
                // its module id 0 is put into the fragment arguments as is.
                entries.add(new ModuleEntry("Download", 0L, null, getString(R.string.shell_downloads)));
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            // If reading fails partway, the entries gathered so far are still returned and shown.
            return entries;
        }

        @Override
        public void onPostExecute(List<ModuleEntry> entries) {
            // A task that ends after the activity is gone must not touch its views.
            if (isDestroyed()) {
                return;
            }
            // The entries and the adapter are replaced together, so click positions keep matching
            // the rows.
            moduleEntries = entries;
            List<String> titles = new ArrayList<String>();
            for (ModuleEntry entry : entries) {
                titles.add(entry.title);
            }
            moduleListView.setAdapter(new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_1, titles));
        }
    }
}
