/*
 * Shows feed articles in a paged RecyclerView for a source picked from the fragment arguments (all
 * items, a module, group, query, search, downloads, media, or a feed fetched live from a link) and
 * acts on single items. Loading runs in AppAsyncTask subclasses: ReloadTask rebuilds the feed and
 * module tables and fetches the first page, LoadMoreTask appends 50-row pages when the scroll
 * listener asks, and ReadStateSyncTask re-reads loaded rows after a pause. A successful reload
 * puts a null header row at index 0 and, unless the app is ad-free, null placeholder rows between
 * articles. setupLayout turns the module's layout name into grid spans and row layouts.
 */
package app.feed.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.online.tv.app.R;

import app.core.common.AppAsyncTask;
import app.core.common.MenuIconTint;
import app.core.util.ColorUtils;
import app.core.util.LayoutUtils;
import app.core.util.Logger;
import app.feed.common.TitleUtils;
import app.feed.core.type.DisplayType;
import app.feed.core.type.ScreenType;
import app.feed.data.ThemeHelper;
import app.feed.fetch.parser.AtomFetcher;
import app.feed.fetch.parser.FetchResult;
import app.feed.fetch.parser.RdfFetcher;
import app.feed.fetch.parser.RssFetcher;
import app.feed.list.adapter.FeedItemAdapter;
import app.feed.model.FeedGroupData;
import app.feed.receiver.FeedUpdateReceiver;
import app.feed.receiver.ScreenCallbacks;
import app.feed.ui.MenuBottomSheetDialog;
import app.feed.ui.MenuSheetView;
import app.feed.ui.SwipeChildListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The host must be a MainActivity that also implements ArticleSelectionListener: onCreate casts
 * getActivity() to MainActivity, and onAttach casts it to the listener and throws
 * ClassCastException if it is not one. The implemented interfaces route search, pull-to-refresh,
 * scroll gestures, swipe-child events, layout choice and feed broadcasts back into this one
 * fragment, so their callbacks share the fields below.
 */
public class FeedArticleListFragment extends Fragment implements
        ScreenCallbacks,
        SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener,
        SearchView.OnCloseListener,
        SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks,
        SwipeChildListener,
        FeedSpeedDialogFragment.SpeedChangeListener {

    public static final Uri PIXEL_IMAGE_URI = Uri.parse("assets://html/pixel.webp");

    /**
     * Bundle keys written by onSaveInstanceState; onViewStateRestored reads the list state back
     * and onActivityCreated reads the two pause flags, so renaming one side without the other
     * loses that value.
     */
    private static final String LIST_STATE_KEY = "LIST_STATE_KEY";
    private static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    private static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";

    /**
     * Bound to the looper of the thread that builds the fragment; onRefresh uses it to force the
     * swipe spinner off one second after a pull.
     */
    public final Handler handler = new Handler();
    public DisplayType displayType;
    /**
     * Stays null only for the home list created without a DisplayType argument. Otherwise
     * onActivityCreated sets it from Bundle.getLong, which returns 0 when "ModuleId" is absent,
     * and ReloadTask resolves it to module through modulesById.
     */
    public Long moduleId = null;
    /**
     * Replaced on every ReloadTask run: the module found for moduleId, null when none matches, or
     * a fresh empty Module for a preview. Item menus return early and setupLayout uses its default
     * list branch when it is null.
     */
    public Module module;
    public MainActivity mainActivity;
    public ApplicationContext appContext;
    public MultiSwipeRefreshLayout swipeRefresh;
    public ObservableRecyclerView recyclerView;
    public FeedItemAdapter adapter;
    public GridScrollListener scrollListener;
    public TextView emptyView;
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    public String searchTerm;
    public String previewLink;
    public String previewTitle;
    /**
     * Number of startRefreshing calls since the last stopRefreshing; the delayed check in
     * startRefreshing only shows the spinner if this is still above zero 500 ms later.
     */
    public int refreshCount = 0;
    /**
     * Task fields let reloadFeed, the load-more listener and refreshFeedItems skip starting a
     * second task of the same kind while one is pending or running; ReloadTask and
     * ReadStateSyncTask set their field back to null after a normal finish.
     */
    public ReloadTask reloadTask;
    public LoadMoreTask loadMoreTask = null;
    public ReadStateSyncTask updateTask;
    public int loadedCount;
    /**
     * Row count ReloadTask fetches and the offset base for LoadMoreTask: 50, or the adapter's row
     * count when that is larger, so a reload keeps as many rows as were already shown.
     */
    public long pageSize;
    public AppBarLayout appBarLayout;
    public TextView appBarSearchText;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    /**
     * Defaults to true, so a fragment created without a "HideTabStrip" argument hides the
     * activity's tab strip.
     */
    public boolean hideTabStrip = true;
    /**
     * pageIndex counts LoadMoreTask pages since the last reload and endReached blocks further
     * pages once one comes back empty or shorter than 50 rows; ReloadTask.onPreExecute resets both
     * to 0 and false.
     */
    public int pageIndex = 0;
    public boolean endReached = true;
    /**
     * Layout manager state saved on pause, on save-instance and on orientation change. setupLayout
     * applies it to the next GridLayoutManager it creates and then clears it, so a saved position
     * is restored only once.
     */
    public Parcelable listState;
    /**
     * Filled by ReloadTask in the background and handed to every new adapter. ReloadTask also
     * assigns feedsById to appContext.feedQuery.feedsById, so both names refer to one table and
     * entries added through either are seen by both.
     */
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, Module> modulesById;
    public List<String> previewImages;
    /**
     * Feed item id captured by onConfigurationChanged from the first fully visible row;
     * scrollToFeedItem searches for it and clears it whether or not it is found.
     */
    public Long pendingScrollItemId;
    /**
     * Set by onPause; the next onResume then runs refreshFeedItems once so read, star and play
     * changes made on other screens show up, and resets it to false.
     */
    public boolean paused = false;
    /**
     * Added twice to the dp width thresholds that decide one or two columns in setupLayout and
     * insertPlaceholderItems; onCreate sets it from LayoutUtils.dpToPx of 0 dp.
     */
    public int itemSpacing;
    /**
     * onResume posts the first visibleItemsRunnable call here, and onPause removes everything
     * still queued on this handler.
     */
    public Handler uiHandler = new Handler();
    /**
     * Orientation the current layout manager was built for, -1 until onActivityCreated records it;
     * onResume and onConfigurationChanged compare against it to decide whether the column count
     * must be rebuilt.
     */
    public int orientation = -1;
    /**
     * A new receiver is created on every onResume and unregistered in onPause, so the two calls
     * must stay paired.
     */
    public FeedUpdateReceiver feedUpdateReceiver;

    /**
     * The host activity, cast in onAttach; openItem hands it the loaded list together with the
     * source and paging fields.
     */
    public ArticleSelectionListener mCallBack;
    /**
     * Added to the activity's bottom sheet in onResume and removed in onPause. Whenever that sheet
     * settles hidden or collapsed the list reloads, so changes made while the sheet was open show
     * up; sliding is ignored.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    reloadFeed();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    reloadFeed();
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * updateVisibleItems posts this runnable again on the fragment's view each time it runs, so
     * once started it repeats about once a second while getView() is non-null.
     */
    public final Runnable visibleItemsRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleItems();
        }
    };

    /**
     * Delegates to the adapter, so it needs an adapter to exist. Header and placeholder rows hold
     * null in the list, and callers such as showItemMenu, downloadMedia and deleteItem return
     * early on a null result.
     */
    public final FeedItem getFeedItem(int position) {
        return adapter.getFeedItem(position);
    }

    /**
     * Pairs with registerFeedUpdateReceiver in onResume; Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so it must not run twice
     * without a register in between.
     */
    public final void unregisterFeedUpdateReceiver() {
        getActivity().unregisterReceiver(feedUpdateReceiver);
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // Submitting the suggestion's text with submit set to true calls onQueryTextSubmit, which
        // opens a new search list; returning true tells SearchView the click is handled.
        String suggestion = getSuggestionText(position);
        searchView.setQuery(suggestion, true);
        return true;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        // Returning false leaves moving the selection over suggestions to SearchView's own
        // behaviour.
        return false;
    }

    /**
     * Only the confirm button starts UnsubscribeTask, which pops the back stack when it finishes;
     * cancel and outside taps just close the dialog. Errors while building the dialog are logged
     * and swallowed.
     */
    public final void showUnsubscribeDialog() {
        try {
            SweetAlertDialog sd = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sd.setContentText(getResources().getString(R.string.confirm_message));
            sd.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sd.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sd.setCancelable(true);
            sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    UnsubscribeTask unsubscribeTask = new UnsubscribeTask();
                    unsubscribeTask.execute();
                    sweetAlertDialog.dismiss();
                }
            });
            sd.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            sd.show();

        } catch (Exception ex) {
            Logger.logException(ex);
        }


    }

    /**
     * deleteRead true limits deletion to read items. DeleteAllTask gets a null list, so it queries
     * the whole current source itself and, with showUndo true, offers an undo snackbar afterwards.
     */
    public void showDeleteAllDialog(final boolean deleteRead) {
        try {
            SweetAlertDialog sd = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sd.setContentText(getResources().getString(R.string.confirm_message));
            sd.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sd.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sd.setCancelable(true);
            sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    DeleteAllTask deleteAllTask = new DeleteAllTask(null, true, deleteRead);
                    deleteAllTask.execute();
                    sweetAlertDialog.dismiss();
                }
            });
            sd.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            sd.show();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * position is an adapter row index, so the null header at 0 shifts every article by one; the
     * task looks the item up on the UI thread before it writes to the database.
     */
    public final void toggleStar(int position) {
        try {
            ToggleStarTask toggleStarTask = new ToggleStarTask(position);
            toggleStarTask.execute();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public final void toggleRead(int position) {
        try {
            ToggleReadTask toggleReadTask = new ToggleReadTask(position);
            toggleReadTask.execute();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public final void togglePlayed(int position) {
        try {
            TogglePlayedTask togglePlayedTask = new TogglePlayedTask(position);
            togglePlayedTask.execute();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onSwipeChild() {
        mainActivity.handleSwipeChild();
    }

    public final void syncFeed() {
        // Called from onRefresh only for modules whose type is "Feed"; other lists sync through
        // syncAll instead.
        this.appContext.syncService.syncModule(moduleId, true);
    }

    /**
     * With the confirmation preference on, only BUTTON_POSITIVE starts MarkAllReadTask, because
     * the negative button's value matches no case in the switch; with it off the task starts at
     * once.
     */
    public void markAllRead() {

        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            MarkAllReadTask markAllReadTask = new MarkAllReadTask();
                            markAllReadTask.execute();

                            break;
                    }
                }
            };
            if (this.appContext.preferences.isConfirmMarkAllRead()) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            } else {
                MarkAllReadTask markAllReadTask = new MarkAllReadTask();
                markAllReadTask.execute();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public boolean onClose() {
        return false;
    }

    public boolean k() {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    /**
     * Each submitted query pushes a new search list onto the back stack instead of filtering this
     * one in place, so Back returns to the list the search started from.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // save search query
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                getActivity().getPackageName() + ".suggestion.provider",
                SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        // The authority built above must equal the one of the SearchRecentSuggestionsProvider that
        // stores the queries, or the recent query is not saved where the search view reads
        // suggestions.
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Bundle args;
        Fragment fragment = new FeedArticleListFragment();
        args = new Bundle();
        // These argument names and values are the ones onActivityCreated parses; "Search" sets
        // displayType to Search and keeps the term for ReloadTask and LoadMoreTask queries.
        args.putString("DisplayType", "Search");
        // The home list has no module: its search covers every module.
        if (moduleId != null) {
            args.putLong("ModuleId", moduleId);
        }
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);

        fragment.setArguments(args);
        // A retained fragment keeps its fields, adapter included, across activity recreation,
        // which is what makes onActivityCreated take its setupLayout branch instead of reloading.
        fragment.setRetainInstance(true);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        transaction.addToBackStack(null);
        // commitAllowingStateLoss lets the replace go through even after the activity has saved
        // its state; the transaction is then lost if the activity is later restored from that
        // state.
        transaction.commitAllowingStateLoss();


        // Collapses the expanded search field of this list so the toolbar returns to its normal
        // state once the search list is shown.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    /**
     * Needs searchView set first, as onCreateOptionsMenu does. Searchable info comes from the host
     * activity's component; if the search service is unavailable the view still works, only
     * without that info.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) this.appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    public final String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        // "suggest_text_1" is the value of SearchManager.SUGGEST_COLUMN_TEXT_1, the standard
        // column for a suggestion's main text in the cursor the suggestions adapter returns for
        // that row.
        return cursor.getString(cursor.getColumnIndex("suggest_text_1"));
    }

    /**
     * The 500 ms delay keeps the spinner off for quick tasks: if stopRefreshing runs before the
     * check, refreshCount is already 0 and the posted check does nothing.
     */
    public final void startRefreshing() {
        refreshCount++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshCount > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500);
    }

    /**
     * Resets the count to zero instead of decrementing, so the first task to finish ends the
     * spinner for every task started before it. The hide is also delayed 500 ms, so it lands after
     * a show posted by a startRefreshing made just before.
     */
    public final void stopRefreshing() {
        refreshCount = 0;
        swipeRefresh.postDelayed(() -> {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }, 500);
    }

    @Override
    public void onFeedUpdate(Intent intent) {

        try {
            // Fragment.isVisible is false for hidden or detached fragments, so only the list on
            // screen reloads on a feed broadcast.
            if (this.isVisible()) {
                reloadFeed();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is forced off after one second, independent of how long the reload or sync
        // takes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        reloadFeed();

        // Preview lists only reload, since their items are fetched from the link; Feed modules
        // sync themselves, and every other list starts a full sync only when nothing is syncing
        // yet, though the toast appears either way.
        if (displayType != DisplayType.Preview) {

            if (module != null && module.getType().equals("Feed")) {
                syncFeed();
            } else {
                if (this.appContext.getSyncingCount() == 0) {
                    // all feeds sync required
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    this.appContext.syncService.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The lookup of the item's feed and module runs in GotoChannelTask off the UI thread; the
     * module opens only after it is found.
     */
    public final void gotoChannel(int position) {
        GotoChannelTask gotoChannelTask = new GotoChannelTask(position);
        gotoChannelTask.execute();
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * ScrollState.UP hides the toolbar and player bar and ScrollState.DOWN shows them; each
     * visibility check skips the call when the toolbar is already in the wanted state, and any
     * other state changes nothing.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                appContext.mediaManager.hidePlayerBar();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                appContext.mediaManager.showPlayerBar();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Only stores the saved state; setupLayout applies it when it next creates a layout
        // manager.
        if (savedInstanceState != null) {
            // Retrieve list state and list/item positions
            this.listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
        // The layout manager's own state holds the scroll position, which listState carries into
        // the next GridLayoutManager built by setupLayout.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable(LIST_STATE_KEY, listState);
        }
    }

    /**
     * Runs once the view exists: it looks up activity views, wires the RecyclerView and swipe
     * layout, decodes the arguments into displayType and source fields, then either starts the
     * first ReloadTask or, for a retained instance that still has its adapter, only rebuilds the
     * layout. Any exception is logged and leaves the screen partly set up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {

            View v = getView();

            // These views belong to the activity's layout rather than this fragment's, so they are
            // found through getActivity().
            appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appBarLayout);
            tabLayout = (TabLayout) getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = (RelativeLayout) getActivity().findViewById(R.id.home_tab_frame);

            emptyView = (TextView) v.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(this.getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(this.getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = (ObservableRecyclerView) v.findViewById(R.id.feeditem_recycler);
            // Tells RecyclerView its own size does not depend on adapter contents, so item changes
            // do not trigger a full re-measure of the list.
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);

            // Define a ViewPool so the ImageViews aren't reallocated during a scroll:
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefresh = (MultiSwipeRefreshLayout) v.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);

            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

            Bundle args = getArguments();
            // Without a DisplayType argument the fragment shows every item and moduleId stays
            // null. With one, moduleId comes from Bundle.getLong, which gives 0 when "ModuleId" is
            // missing, as for a search started from the home list.
            if (args != null && args.containsKey("DisplayType")) {
                String type = args.getString("DisplayType");
                moduleId = args.getLong("ModuleId");

                if (type.equals("Module")) {
                    this.displayType = DisplayType.Module;
                } else if (type.equals("Search")) {
                    this.displayType = DisplayType.Search;
                    this.searchTerm = args.getString("SearchTerm");
                } else if (type.equals("FeedQuery")) {
                    this.displayType = DisplayType.FeedQuery;
                } else if (type.equals("Feed")) {
                    // A single feed is shown through the Module path, so its rows are loaded by
                    // moduleId like any other module.
                    this.displayType = DisplayType.Module;
                } else if (type.equals("FeedGroup")) {
                    this.displayType = DisplayType.FeedGroup;
                } else if (type.equals("Preview")) {
                    // Preview keeps the link, title and image list that ReloadTask needs to fetch
                    // and label the feed; nothing for it comes from the database query paths.
                    this.displayType = DisplayType.Preview;
                    this.previewLink = args.getString("PreviewLink");
                    this.previewTitle = args.getString("PreviewTitle");
                    this.previewImages = args.getStringArrayList("PreviewImages");
                } else if (type.equals("Download")) {
                    this.displayType = DisplayType.Download;
                } else if (type.equals("Media")) {
                    this.displayType = DisplayType.Media;
                }

            } else {
                this.displayType = DisplayType.All;
            }

            if (args != null && args.containsKey("HideTabStrip")) {
                this.hideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                this.hideTabStrip = true;
            }
            // Hiding runs here; showing the strip is left to whoever manages it, since a false
            // value changes nothing.
            if (this.hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }
            // Lists not nested in MainTabFragment also clear the tab strip's contents.
            if (!(this.getParentFragment() instanceof MainTabFragment)) {
                mainActivity.clearTabStrip();
            }

            // Both flags fall back to their field defaults, false and true, when the saved state
            // lacks them.
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_SCROLL)) {
                this.pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_FLING)) {
                this.pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
            }

            appContext.analytics.logScreen("FeedArticleList");

            // Records the orientation the first layout is built for; onResume rebuilds the layout
            // when it later finds a different one.
            orientation = this.getActivity().getResources().getConfiguration().orientation;
            // A new instance loads from the database. A retained instance that still has its
            // adapter only rebuilds the layout manager and chooses between the empty view and the
            // list from the adapter's current row count.
            if (adapter == null) {
                reloadFeed();
            } else {
                setupLayout(false, null, false, false);

                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

            }

            paused = false;
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // getActivity() is already set once super.onAttach has run, so the cast checks the
            // host activity itself.
            mCallBack = (ArticleSelectionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ArticleSelectionListener");
        }
    }

    // Item positions map one to one to list indices.
    public final int selectItem(int position) {
        return position;
    }

    /**
     * Android calls this only for configuration changes the activity declares it handles;
     * otherwise the fragment is recreated and onActivityCreated and onResume do this work.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ThemeHelper.apply(getActivity());

            if (recyclerView.getLayoutManager() != null && adapter != null) {
                // The first fully visible item is captured before anything changes, so the list
                // can be brought back to it after the layout is rebuilt.
                FeedItem item = adapter.getFeedItem(((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                if (item != null) {
                    pendingScrollItemId = item.getFeedItemId();
                }
            }

            // On a new orientation the column count can change: scroll state is saved, the layout
            // manager is dropped so setupLayout builds a new one, and placeholders are re-spaced.
            // removeExisting strips every null including the header, which is why the header is
            // added back at index 0.
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);

                if (adapter != null && adapter.getItems() != null) {
                    if (!appContext.isAdFree) {
                        insertPlaceholderItems(adapter.getItems(), true, false);
                        adapter.getItems().add(0, null);
                    }
                }
            }

            // Theme re-application above and this call run for every handled configuration change,
            // not only orientation changes.
            setupLayout(false, null, false, false);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Both branches build a fresh GridScrollListener for the current layout manager, since the old
     * one holds the previous manager. Its onLoadMore starts a LoadMoreTask only when there is none
     * or the last one is pending or finished, so a running page load blocks another.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new GridScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int currentPage) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == AppAsyncTask.TaskStatus.PENDING || loadMoreTask.getStatus() == AppAsyncTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new GridScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int currentPage) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == AppAsyncTask.TaskStatus.PENDING || loadMoreTask.getStatus() == AppAsyncTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };

                // Only when an older listener is replaced is pageSize recomputed here: e.g. 120
                // adapter rows give pageSize 120, so the next page starts after them, while 30
                // rows give 50.
                if (adapter != null && adapter.getItemCount() > 50) {
                    pageSize = adapter.getItemCount();
                } else {
                    pageSize = 50;
                }
            }
        }
        // Removing every scroll listener first keeps exactly one load-more listener on the
        // RecyclerView.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(this.scrollListener);
    }

    /**
     * Removes at index 0 until the count reaches zero, because each removal shifts the remaining
     * decorations down.
     */
    public final void removeItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * reloadAdapter builds a new FeedItemAdapter over list; otherwise the current adapter is kept.
     * A GridLayoutManager is made only when the RecyclerView has none or recreatelayoutManager is
     * true, and only then are listState, the scroll listener, decorations and item listeners
     * applied, so callers changing layout or orientation first set the manager to null.
     */
    public final void setupLayout(boolean reloadAdapter, List<FeedItem> list, boolean scrollToPendingItem, boolean
            recreatelayoutManager) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        // Converts the window width to dp, e.g. 1080 px at density 2.625 gives about 411 dp.
        float dpWidth = outMetrics.widthPixels / density;

        FragmentActivity activity = this.getActivity();
        int numOfColumns = 1;


        if (activity != null) {
            // A width of at least 660 dp plus twice itemSpacing gives two columns, e.g. an 800 dp
            // window; 411 dp stays at one. The 980 dp test sets the same value, so the count here
            // is one or two.
            if (dpWidth >= itemSpacing * 2 + 640 + 20) {
                numOfColumns = 2;
            }
            if (dpWidth >= itemSpacing * 2 + 960 + 20) {
                numOfColumns = 2;
            }
        }


        // check for settings
        int layoutType = 0;
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(this.appContext.preferences.getDefaultLayout());
            }
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                layoutType = 1;
            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                layoutType = 2;
            } else if (module.getLayout().equals("CARD_FLAT")) {
                layoutType = 5;
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                layoutType = 4;
            }
        }

        if (layoutType == 1) {
            if (this.appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }
            // Grid View
            int spanCount = numOfColumns * 3;
            int resourceId = R.layout.feeditem_grid_item_classic_simple;
            if (module.getLayout().equals("GRID_COMPACT")) {
                resourceId = R.layout.feeditem_grid_item_classic_simple_compact;
            } else if (module.getLayout().equals("TILE")) {
                resourceId = R.layout.feeditem_tile_item_classic_simple;
                spanCount = numOfColumns * 2;
            }

            if (reloadAdapter) {
                adapter = new FeedItemAdapter(this.appContext, list, module, this.feedsById, this.modulesById, resourceId, -1, LayoutUtils.dpToPx(appContext, 6), true, false, module.getLayout(), this.mainActivity.getAdHelper(), spanCount + 1);
                adapter.setHasStableIds(false);
            }

            // The span lookup reads the adapter field when it is called, so it follows later
            // adapter replacements; before any adapter exists every row takes a single span.
            if (recyclerView.getLayoutManager() == null || recreatelayoutManager) {
                final GridLayoutManager mLayoutManager = new GridLayoutManager(this.appContext, spanCount);
                final int fullSpan = spanCount;
                mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (adapter == null) {
                            return 1;
                        }
                        // Rows of view types -2, -1 and 0 span the full width.
                        int type = adapter.getItemViewType(position);
                        if (type == -2 || type == -1 || type == 0) {
                            return fullSpan;
                        }

                        return 1;
                    }
                });

                if (this.listState != null) {
                    mLayoutManager.onRestoreInstanceState(this.listState);
                    // Cleared after restoring so a later rebuild does not jump back to this older
                    // position.
                    listState = null;
                }

                // need to set here because layout manager changes
                recyclerView.setLayoutManager(mLayoutManager);
                setupScrollListener();

                removeItemDecorations();
                this.getTopOffset();

                setupItemListeners();

                if (scrollToPendingItem) {
                    // The grid passes its span count, so the target moves back one full row, e.g.
                    // a match at index 20 with 3 spans scrolls to 17.
                    scrollToFeedItem(spanCount);
                }
            }
        } else if (layoutType == 2) {
            if (this.appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.card_background_light);
            }

            // list view
            if (reloadAdapter) {
                // LIST_RICH uses the extended rich row layout and LIST the plain rich one; both
                // get the three-thumbnail layout as the second resource.
                adapter = new FeedItemAdapter(this.appContext, list, module, this.feedsById, this.modulesById, module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich, R.layout.feeditem_list_item_classic_rich_3thumb, LayoutUtils.dpToPx(appContext, 4), false, true, module.getLayout(), this.mainActivity.getAdHelper(), numOfColumns + 1);
                adapter.setHasStableIds(false);
            }


            if (recyclerView.getLayoutManager() == null || recreatelayoutManager) {
                // Lists use one span per column, so the header and other full-width types cover
                // the whole row even with two columns.
                final GridLayoutManager mLayoutManager = new GridLayoutManager(this.appContext, numOfColumns);
                final int fullSpan = numOfColumns;
                mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (adapter == null) {
                            return 1;
                        }
                        int type = adapter.getItemViewType(position);
                        if (type == -2 || type == -1 || type == 0) {
                            return fullSpan;
                        }

                        return 1;
                    }
                });

                if (this.listState != null) {
                    mLayoutManager.onRestoreInstanceState(this.listState);
                    listState = null;
                }

                // need to set here because layout manager changes
                recyclerView.setLayoutManager(mLayoutManager);
                setupScrollListener();

                removeItemDecorations();
                this.getTopOffset();

                setupItemListeners();

                if (scrollToPendingItem) {
                    scrollToFeedItem(0);
                }
            }
        } else if (layoutType == 4) {
            if (this.appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }

            // magazine view
            int resourceId = R.layout.feeditem_list_item_classic_mg_card_light;
            int resourceId2 = R.layout.feeditem_list_item_classic_mg_card_light;
            // FLAT names use the flat card layouts; X2 doubles and X3 triples the span count, and
            // X3 also switches to its own card layouts, e.g. CARD_MAGAZINE_X3 on a two-column
            // width gives six spans.
            if (module.getLayout().contains("FLAT")) {
                resourceId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                resourceId2 = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                    numOfColumns *= 2;
                } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                    numOfColumns *= 3;
                    resourceId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    resourceId2 = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                numOfColumns *= 2;
            } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                numOfColumns *= 3;
                resourceId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                resourceId2 = R.layout.feeditem_list_item_classic_mg_card_x3_light;
            }
            if (reloadAdapter) {
                adapter = new FeedItemAdapter(this.appContext, list, module, this.feedsById, this.modulesById, resourceId, resourceId2, LayoutUtils.dpToPx(appContext, 4), false, false, module.getLayout(), this.mainActivity.getAdHelper(), numOfColumns + 1);
                adapter.setHasStableIds(false);
            }

            if (recyclerView.getLayoutManager() == null || recreatelayoutManager) {
                final GridLayoutManager mLayoutManager = new GridLayoutManager(this.appContext, numOfColumns);
                final int fullSpan = numOfColumns;
                mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (adapter == null) {
                            return 1;
                        }
                        int type = adapter.getItemViewType(position);
                        if (type == -2 || type == -1 || type == 0) {
                            return fullSpan;
                        }

                        return 1;
                    }
                });
                if (this.listState != null) {
                    mLayoutManager.onRestoreInstanceState(this.listState);
                    listState = null;
                }
                // need to set here because layout manager changes
                recyclerView.setLayoutManager(mLayoutManager);
                setupScrollListener();

                removeItemDecorations();
                this.getTopOffset();

                setupItemListeners();

                if (scrollToPendingItem) {
                    scrollToFeedItem(1);
                }
            }
        } else if (layoutType == 5) {
            if (this.appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }

            // Flat view
            int resourceId = R.layout.feeditem_list_item_classic_nice_flat_stroke;
            int resourceId2 = R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb;
            if (reloadAdapter) {
                adapter = new FeedItemAdapter(this.appContext, list, module, this.feedsById, this.modulesById, resourceId, resourceId2, LayoutUtils.dpToPx(appContext, 4), false, false, module.getLayout(), this.mainActivity.getAdHelper(), numOfColumns + 1);
                adapter.setHasStableIds(false);
            }

            if (recyclerView.getLayoutManager() == null || recreatelayoutManager) {
                final GridLayoutManager mLayoutManager = new GridLayoutManager(this.appContext, numOfColumns);
                final int fullSpan = numOfColumns;
                mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (adapter == null) {
                            return 1;
                        }
                        int type = adapter.getItemViewType(position);
                        if (type == -2 || type == -1 || type == 0) {
                            return fullSpan;
                        }

                        return 1;
                    }
                });
                if (this.listState != null) {
                    mLayoutManager.onRestoreInstanceState(this.listState);
                    listState = null;
                }
                // need to set here because layout manager changes
                recyclerView.setLayoutManager(mLayoutManager);
                setupScrollListener();

                removeItemDecorations();
                this.getTopOffset();

                setupItemListeners();

                if (scrollToPendingItem) {
                    scrollToFeedItem(1);
                }
            }
        } else {
            // Used for unmatched layout names and for lists without a module such as the home
            // list; the adapter then receives "LIST" as its layout name.
            if (this.appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }

            // list view
            if (reloadAdapter) {
                adapter = new FeedItemAdapter(this.appContext, list, module, this.feedsById, this.modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, LayoutUtils.dpToPx(appContext, 4), false, true, module != null ? module.getLayout() : "LIST", this.mainActivity.getAdHelper(), numOfColumns + 1);
                adapter.setHasStableIds(false);
            }

            if (recyclerView.getLayoutManager() == null || recreatelayoutManager) {
                final GridLayoutManager mLayoutManager = new GridLayoutManager(this.appContext, numOfColumns);
                final int fullSpan = numOfColumns;
                mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (adapter == null) {
                            return 1;
                        }
                        int type = adapter.getItemViewType(position);
                        if (type == -2 || type == -1 || type == 0) {
                            return fullSpan;
                        }

                        return 1;
                    }
                });

                if (this.listState != null) {
                    mLayoutManager.onRestoreInstanceState(this.listState);
                    listState = null;
                }
                recyclerView.setLayoutManager(mLayoutManager);
                setupScrollListener();

                removeItemDecorations();
                this.getTopOffset();

                setupItemListeners();

                if (scrollToPendingItem) {
                    scrollToFeedItem(1);
                }
            }
        }


    }

    public final void setupItemListeners() {
        // A tap opens the article view at the tapped adapter position, header row included in the
        // count.
        ItemClickHelper.addTo(recyclerView).setOnItemClickListener((recyclerView, position, v) -> {
            openItem(position);
        });

        // Returning true consumes the long press, so no tap is delivered after the item menu
        // opens.
        ItemClickHelper.addTo(recyclerView).setOnItemLongClickListener((recyclerView, position, v) -> {
            // return true to consume the long click
            showItemMenu(position);
            return true;
        });
    }

    /**
     * Builds a bottom-sheet menu for one row; invisibleList collects menu ids that inflateMenu
     * leaves out. Nothing opens for lists without a module, for previews, for rows holding null,
     * or when an item has an enclosure but no download manager singleton exists.
     */
    public final void showItemMenu(int position) {
        if (module == null) {
            return;
        }

        if (displayType == DisplayType.Preview) {
            return;
        }
        selectItem(position);
        FeedItem fi = this.getFeedItem(position);
        if (fi == null) {
            return;
        }

        // Null when the item's feed matched no metadata entry in the last ReloadTask; the delete
        // option then stays visible regardless of the global setting.
        MetadataModuleFeed metadataModuleFeed = this.appContext.feedQuery.metadataFeedsById.get(fi.getFeed().getFeedId());

        int bottomSheetDialogTheme = 0;
        if (this.appContext.themeManager.isDarkTheme()) {
            bottomSheetDialogTheme = R.style.BottomSheetDialogDark;
        } else {
            bottomSheetDialogTheme = R.style.BottomSheetDialogLight;
        }

        BottomSheetDialog dialog = new MenuBottomSheetDialog(getActivity(), bottomSheetDialogTheme);
        List<Integer> invisibleList = new ArrayList<>();

        MenuSheetView menuSheetView = new MenuSheetView(getActivity(), MenuSheetView.Mode.LIST, null, new MenuSheetView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each choice closes the sheet first; download actions then redraw the row through
                // adapter.updateItem so the new state shows without a reload.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    gotoChannel(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                    return true;
                } else if (item.getItemId() == R.id.menu_resume) {
                    appContext.mediaManager.resumeDownload(fi);
                    adapter.updateItem(fi);
                    return true;
                } else if (item.getItemId() == R.id.menu_pause) {
                    appContext.mediaManager.pauseDownload(fi);
                    adapter.updateItem(fi);
                } else if (item.getItemId() == R.id.menu_media_download) {
                    downloadMedia(position);
                    return true;
                } else if (item.getItemId() == R.id.menu_delete) {
                    appContext.mediaManager.deleteDownload(fi);
                    adapter.updateItem(fi);
                    return true;
                }
                return true;
            }

        }, appContext.themeManager.isDarkTheme());

        if (metadataModuleFeed != null) {
            if ((!metadataModuleFeed.IsAllowDelete) || (!appContext.metadata.MetadataSetting.IsAllowDelete)) {
                invisibleList.add(R.id.feeditem_context_menu_delete);
            }
        }
        // Goto channel only appears in FeedQuery and FeedGroup lists, whose rows come from several
        // feeds.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            invisibleList.add(R.id.feeditem_context_menu_goto_channel);
        }

        // Download state decides the media actions: none yet shows only download; downloading
        // hides resume; failed, stopped or queued hide pause; completed hides both. Items without
        // an enclosure lose every media action and toggle played.
        if (fi.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            final DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(fi.getMediaUrl());
            if (download == null) {
                // not downloaded
                invisibleList.add(R.id.menu_resume);
                invisibleList.add(R.id.menu_pause);
                invisibleList.add(R.id.menu_delete);
            } else {
                // downloaded
                invisibleList.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    invisibleList.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    invisibleList.add(R.id.menu_pause);
                }

                if (download.state == Download.STATE_COMPLETED) {
                    invisibleList.add(R.id.menu_resume);
                    invisibleList.add(R.id.menu_pause);
                }
            }
        } else {
            invisibleList.add(R.id.menu_resume);
            invisibleList.add(R.id.menu_pause);
            invisibleList.add(R.id.menu_delete);
            invisibleList.add(R.id.menu_media_download);
            invisibleList.add(R.id.feeditem_context_menu_toggle_played);
        }

        // menu_download stays visible only for items that have an enclosure and no download yet;
        // every other case hides it.
        boolean needDownload = true;
        if (fi.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            final DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(fi.getMediaUrl());
            if (download == null) {
                // not downloaded
                needDownload = false;
            }
        }

        if (needDownload) {
            invisibleList.add(R.id.menu_download);
        }

        // The global setting hides the media actions on top of the per-state rules above.
        if (!this.appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            invisibleList.add(R.id.menu_resume);
            invisibleList.add(R.id.menu_pause);
            invisibleList.add(R.id.menu_delete);
            invisibleList.add(R.id.menu_media_download);
        }

        menuSheetView.inflateMenu(R.menu.feeditem_context_menu, invisibleList);
        if (this.appContext.themeManager.isDarkTheme()) {
            menuSheetView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuSheetView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }


        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
                // design_bottom_sheet is the Material library's id for the sheet container inside
                // a BottomSheetDialog.
                FrameLayout bottomSheetLayout = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheetLayout);
                // Opens fully expanded and skips the collapsed state, so dragging down dismisses
                // the sheet in one step.
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.setContentView(menuSheetView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        dialog.show();
    }


    /**
     * downloadMedia registers each download under the feed item id as text, which Long.valueOf
     * turns back into a number for the Download queries; a request id that is not a decimal number
     * makes Long.valueOf throw.
     */
    public final List<Long> getDownloadIds() {
        List<Long> downloadIds = new ArrayList<>();

        final DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Map<Uri, Download> map = downloadTracker.getDownloads();
        for (Map.Entry<Uri, Download> entry : map.entrySet()) {
            Download download = entry.getValue();
            if (download != null && download.request != null) {
                downloadIds.add(Long.valueOf(download.request.id));
            }
        }

        return downloadIds;
    }

    public void downloadMedia(int position) {
        FeedItem fi = this.getFeedItem(position);
        if (fi == null) {
            return;
        }
        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }
        final DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = downloadTracker.getDownload(fi.getMediaUrl());
        // A download starts only when the tracker has none for the media URL; an existing one in
        // any state is left alone and no snackbar appears. The request id is the feed item id as
        // text and the type is given as mp4.
        if (download == null) {
            // not exists
            downloadTracker.download(this.getFragmentManager(), fi.getFeedItemId().toString(), fi.getTitle(), fi.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));

            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + fi.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();
            this.mainActivity.showAd();
        }
    }

    public void deleteItem(int position) {
        FeedItem fi = this.getFeedItem(position);
        if (fi == null) {
            return;
        }
        // The item is marked deleted in memory first, so a second delete before the list refreshes
        // is ignored; DeleteItemTask with true writes the deletion and offers undo.
        if (!fi.getIsDeleted()) {
            fi.setIsDeleted(true);
            DeleteItemTask deleteItemTask = new DeleteItemTask(fi, true);
            deleteItemTask.execute();
        }
    }

    /**
     * Redraws only visible rows whose download or playback state moved: state and percent come
     * from the tracker, and a row refreshes when its playing flag or play state disagrees with
     * appContext. Rows with a null or negative id are skipped. Exceptions are logged and the next
     * run is still scheduled.
     */
    public final void updateVisibleItems() {
        try {
            final DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            LinearLayoutManager mLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (mLayoutManager == null) {
                return;
            }
            int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
            for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                FeedItem item = adapter.getFeedItem(i);
                if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                    if (item.getEnclosureLink() != null && downloadTracker != null) {
                        Download download = downloadTracker.getDownload(item.getMediaUrl());
                        if (download != null) {
                            if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                                item.DownloadState = download.state;
                                item.PercentDownloaded = download.getPercentDownloaded();
                                adapter.notifyItemChanged(i, item);
                                Logger.logMessage("mAdapter: " + i);

                            }
                        } else {
                            // A missing download resets state to -1 unless the row already holds
                            // -1 or -2, so the row redraws once instead of on every tick.
                            if (item.DownloadState != -2 && item.DownloadState != -1) {
                                item.DownloadState = -1;
                                adapter.notifyItemChanged(i, item);
                                Logger.logMessage("mAdapter: " + i);
                            }
                        }
                    }
                    // Fires when the row shows playing but another item is playing, or shows idle
                    // while it is the playing item.
                    if ((item.isPlaying == false && item.getFeedItemId().equals(this.appContext.playingFeedItemId)) || (item.isPlaying == true && !item.getFeedItemId().equals(this.appContext.playingFeedItemId))) {
                        adapter.notifyItemChanged(i, item);
                        Logger.logMessage("mAdapter: " + i);
                    }

                    // Catches a change such as pause or resume of the item that is already marked
                    // playing.
                    if (item.isPlaying && item.getFeedItemId().equals(this.appContext.playingFeedItemId) && item.playState != this.appContext.playingState) {
                        adapter.notifyItemChanged(i, item);
                        Logger.logMessage("mAdapter: " + i);
                    }
                }

            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        if (getView() != null) {
            getView().postDelayed(visibleItemsRunnable, 1000);
        }
    }


    /**
     * The receiver and the bottom-sheet callback set up here are removed again in onPause. It also
     * rebuilds the layout if orientation changed while away, re-reads item states after a pause,
     * and places the swipe spinner below the app bar.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.mainActivity.setCurrentFragment(this);

        if (adapter != null) {
            adapter.setActive(true);
        }
        if (appContext.preferences.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);
        appBarLayout.setExpanded(true);
        if (this.mainActivity.isBottomSheetExpanded()) {
            this.mainActivity.collapseBottomSheet(null, false);
        }

        appBarSearchText = (TextView) getActivity().findViewById(R.id.app_bar_search);
        // Lists inside HomeTabFragment and previews hide the app-bar search text; elsewhere it is
        // shown only for search mode 2, and tapping it expands the menu's search view.
        if (this.getParentFragment() instanceof HomeTabFragment || (displayType == DisplayType.Preview)) {
            appBarSearchText.setVisibility(View.GONE);
        } else {

            if (appBarSearchText != null) {
                appBarSearchText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });

                if (appContext.appConfig.getSearchMode() == 2) {
                    appBarSearchText.setVisibility(View.VISIBLE);
                } else {
                    appBarSearchText.setVisibility(View.GONE);
                }
            }
        }

        registerFeedUpdateReceiver();
        appContext.screenTracker.setCurrentScreen(ScreenType.FeedArticleView);
        // Orientation changed while the fragment was not resumed: the scroll state is kept and the
        // layout rebuilt with the current column count.
        if (orientation != this.getActivity().getResources().getConfiguration().orientation) {
            // config has changed
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            setupLayout(false, null, false, false);
            orientation = this.getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();
        // refresh list
        if (paused) {
            refreshFeedItems();
            paused = false;
        }

        // Assumes the activity's bottom_sheet_frame uses BottomSheetBehaviorEx; any other behavior
        // makes the cast throw.
        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);

        uiHandler.postDelayed(visibleItemsRunnable, 1000);

        // The spinner's start and end offsets are both shifted by getTopOffset, e.g. 56 dp more in
        // portrait without a parent fragment, so it appears below the toolbar.
        int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int offset = getTopOffset();
        swipeRefresh.setProgressViewOffset(false, offset +  start, offset + end);

        if(!appContext.isAdFree) {
            this.mainActivity.showAd();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Casts here fix the host requirements: the activity must be a MainActivity and its
        // application an ApplicationContext.
        appContext = ((ApplicationContext) getActivity().getApplicationContext());
        mainActivity = ((MainActivity) getActivity());
        // Paging and the pending scroll target start clean for each new instance; ReloadTask
        // resets paging again on every reload.
        pageIndex = 0;
        endReached = false;

        pendingScrollItemId = null;

        setHasOptionsMenu(true);
        appContext.preferences.reload();

        int shortestWidth;
        if (appContext.getResources().getBoolean(R.bool.is_tablet)) {
            shortestWidth = 150;
        } else {
            shortestWidth = 130;
        }

        float itemWithMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shortestWidth, appContext.getResources().getDisplayMetrics());
        // With itemSpacing from 0 dp, the column thresholds are 660 dp and 980 dp.
        this.itemSpacing = LayoutUtils.dpToPx(appContext, 0);
    }

    /**
     * Only works when menuInfo is an AdapterContextMenuInfo; any other kind makes the cast fail
     * and the exception is logged. Delete follows only the feed's own metadata flag here and shows
     * when there is none.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = info.position;

            int idx = selectItem(position);
            FeedItem fi = this.getFeedItem(idx);
            if (fi == null) {
                return;
            }
            if (fi.getTitle() != null) {
                menu.setHeaderTitle(fi.getTitle());
            }

            MetadataModuleFeed metadataModuleFeed = appContext.feedQuery.metadataFeedsById.get(fi.getFeed().getFeedId());

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);
            MenuItem deleteMenuItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (metadataModuleFeed != null) {
                deleteMenuItem.setVisible(metadataModuleFeed.IsAllowDelete);
            } else {
                deleteMenuItem.setVisible(true);
            }

        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Handles the four actions shared with the bottom sheet; other ids and failures fall through
     * to the superclass result.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int idx = selectItem(info.position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(idx);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(idx);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(idx);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(idx);
                return true;
            }

        } catch (Exception ex) {
            Logger.logException(ex);
        }

        return super.onContextItemSelected(item);
    }

    public final void openItem(int position) {
        // Passes the adapter's own list object, header and placeholders included, with the source
        // fields and paging state, so the activity receives everything this list has loaded so
        // far.
        mCallBack.openArticle(adapter.getItems(), module, displayType, searchTerm, pageIndex, endReached, position, moduleId);
    }

    /**
     * Implemented by the host activity; onAttach enforces it when the fragment attaches.
     */
    public interface ArticleSelectionListener {
        public void openArticle(List<FeedItem> list, Module module, DisplayType displayType, String
                searchTerm, int pageIndex, boolean endReached, int position, Long moduleId);
    }

    /**
     * Deactivates the adapter, unregisters the receiver, saves the scroll state into listState and
     * removes the bottom-sheet callback. Setting paused makes the next onResume re-read item
     * states.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.setActive(false);
        }

        unregisterFeedUpdateReceiver();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        paused = true;
        // Clears every message and runnable still queued on uiHandler, such as a first
        // visible-items call that has not run yet.
        uiHandler.removeCallbacksAndMessages(null);
        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showReadItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeItem = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        MenuItem markAllReadItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllItem = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteReadItem = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortItem = menu.findItem(R.id.menu_sortby);
        MenuItem layoutItem = menu.findItem(R.id.menu_layout);

        // Preview lists hide the read filter, search, mark-read, delete, sort and unsubscribe
        // items, since their rows come from a live fetch.
        if (displayType == DisplayType.Preview) {
            showReadItem.setVisible(false);
            hideReadItem.setVisible(false);
            searchItem.setVisible(false);
            markAllReadItem.setVisible(false);
            deleteAllItem.setVisible(false);
            deleteReadItem.setVisible(false);
            sortItem.setVisible(false);
            unsubscribeItem.setVisible(false);
        } else {
            showReadItem.setEnabled(true);
            hideReadItem.setEnabled(true);
            // Exactly one of show-read and hide-read is offered, matching the current preference,
            // unless the metadata setting hides both.
            if (appContext.preferences.isHideRead()) {
                showReadItem.setVisible(true);
                hideReadItem.setVisible(false);
            } else {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(true);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAllItem.setVisible(false);
                deleteReadItem.setVisible(false);
            }

            unsubscribeItem.setVisible(false);

            // Switching layout needs a module to store the name on, so lists without a moduleId
            // hide it.
            if (moduleId == null) {
                layoutItem.setVisible(false);
            } else {
                layoutItem.setVisible(true);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layoutItem.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled id starts its action and then falls through to the superclass result, which
        // Fragment returns as false by default.
        switch (item.getItemId()) {
            case R.id.menu_delete_all:
                showDeleteAllDialog(false);
                break;
            case R.id.menu_deleteallread:
                showDeleteAllDialog(true);
                break;
            case R.id.menu_hide_read:
                // The read filter is stored as a preference and the list reloads so the new
                // setting takes effect.
                appContext.preferences.setHideRead(true);
                reloadFeed();
                break;
            case R.id.menu_layout:
                showSpeedDialog();
                break;
            case R.id.menu_mark_all_read:
                markAllRead();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_show_read:
                appContext.preferences.setHideRead(false);
                reloadFeed();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_unsubscribe:
                showUnsubscribeDialog();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback from FeedSpeedDialogFragment after a layout is chosen. The name is set on the
     * module, placeholders are re-spaced for the new column pattern with the header re-added, and
     * adapter and manager are both detached so setupLayout builds fresh ones over the same list.
     */
    @Override
    public void onLayoutSelected(String layout) {
        module.setLayout(layout);
        List<FeedItem> list = adapter.getItems();
        if (!appContext.isAdFree) {
            insertPlaceholderItems(list, true, false);
            list.add(0, null);
        }
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        setupLayout(true, list, false, true);
        // An empty adapter shows the empty view; otherwise the new adapter is attached only if
        // setupLayout left none attached.
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public final void showSpeedDialog() {
        // This fragment is passed as listener, so the dialog's choice comes back through
        // onLayoutSelected.
        FeedSpeedDialogFragment dialogFragment = FeedSpeedDialogFragment.newInstance();
        dialogFragment.moduleId = moduleId;
        dialogFragment.module = module;
        dialogFragment.listener = this;
        dialogFragment.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {

            }
        });
    }

    public final void showSortDialog() {
        try {
            CharSequence[] items = this.getResources().getTextArray(R.array.sortarticleby_entries);
            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(items, appContext.preferences.getSortOrder(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            appContext.preferences.setSortOrder(which);

                            // Dropping and detaching the adapter makes ReloadTask take its
                            // setupLayout branch and build a fresh adapter instead of swapping
                            // items into the old one.
                            FeedArticleListFragment.this.adapter = null;
                            recyclerView.setAdapter(null);

                            reloadFeed();
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Only search mode 1 shows the toolbar search item here; its visibility is otherwise
            // left as the menu resource sets it.
            if (appContext.appConfig.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            // change icon color
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTint.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTint.tint(appContext, searchMenuItem, R.color.grey600);
            }

        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflating with a null parent means the container's layout params are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.feeditem, null);
        return view;

    }

    public final void registerFeedUpdateReceiver() {
        // A new receiver with this fragment as its callback, filtered to the app's feed update
        // action.
        feedUpdateReceiver = new FeedUpdateReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.feedUpdateAction);
        this.getActivity().registerReceiver(feedUpdateReceiver, filter);
    }

    /**
     * Only acts once onResume has looked up the app bar search text. Title priority is the search
     * term, then the preview title, then the formatted module name; the home list without a module
     * keeps its title.
     */
    public void updateTitle() {
        try {
            if (appBarSearchText != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String title = TitleUtils.formatTitle(appContext, module.getName());
                    mainActivity.setToolbarTitle(title);
                }
            }
        } catch (Exception ex) {
            // Exceptions without a message are dropped without logging.
            if (ex.getMessage() != null) {
                Logger.logException(ex);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onLowMemory() {
        appContext.clearMemory();
        super.onLowMemory();
    }

    public void refreshFeedItems() {
        try {
            // A sync still pending or running blocks a new one; ReadStateSyncTask sets this field
            // back to null after a normal finish.
            if (updateTask == null || updateTask.getStatus() == AppAsyncTask.TaskStatus.FINISHED) {
                updateTask = new ReadStateSyncTask();
                updateTask.execute();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                // Detaches the adapter so the RecyclerView releases its rows; the adapter field
                // itself stays set.
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public void reloadFeed() {
        try {
            // A request during a pending or running reload is dropped, not queued.
            if (reloadTask == null || reloadTask.getStatus() == AppAsyncTask.TaskStatus.FINISHED) {
                reloadTask = new ReloadTask();
                reloadTask.execute();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public final void scrollToFeedItem(int currentPos) {
        try {
            // Linear search for the pending id; it keeps scanning after a match, so with duplicate
            // ids the last match wins. The id is cleared in finally, found or not.
            if ((pendingScrollItemId != null) && (adapter != null)) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = this.adapter.getFeedItem(i);
                    if (item != null && item.getFeedItemId().equals(pendingScrollItemId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - currentPos);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        } finally {
            pendingScrollItemId = null;
        }
    }


    /**
     * Returns the toolbar height in pixels: 48 dp in landscape and 56 dp in portrait, plus 46 dp
     * when nested in a parent fragment, e.g. 102 dp in portrait under a parent.
     */
    public int getTopOffset() {

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int offset;
            if (this.getParentFragment() != null) {
                offset = LayoutUtils.dpToPx(appContext, 48 + 46);
            } else {
                offset = LayoutUtils.dpToPx(appContext, 48);
            }
            return offset;
        } else {
            int offset;
            if (this.getParentFragment() != null) {
                offset = LayoutUtils.dpToPx(appContext, 56 + 46);
            } else {
                offset = LayoutUtils.dpToPx(appContext, 56);
            }
            return offset;
        }

    }

    // Inserts null placeholder rows into the list at regular intervals.
    public final void insertPlaceholderItems(List<FeedItem> list, boolean removeExisting, boolean append) {
        // Strips every null, the header at index 0 included, so callers passing true add the
        // header back afterwards.
        if (removeExisting) {
            Iterator<FeedItem> iterator = list.iterator();
            while (iterator.hasNext()) {
                if (iterator.next() == null) {
                    iterator.remove();
                }
            }
        }
        // Default spacing is one null after every 10 articles, the first after firstPosition
        // articles, which is 1 for one column and 2 for two.
        int interval = 10;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        FragmentActivity activity = this.getActivity();
        int numOfColumns = 1;
        int firstPosition;
        if (activity != null) {
            if (dpWidth >= itemSpacing * 2 + 640 + 20) {
                firstPosition = 2;
                numOfColumns = 2;
            } else {
                firstPosition = 1;
            }
            if (dpWidth >= itemSpacing * 2 + 960 + 20) {
                firstPosition = 2;
                numOfColumns = 2;
            }
        } else {
            firstPosition = 1;
        }
        // Grids start after one full row of three cells per column and then repeat every five
        // rows, e.g. firstPosition 3 and interval 15 for one column. Tiles use two cells per
        // column, so one column gives 2 and 10. X2 and X3 magazines multiply the columns and space
        // nulls five rows apart; other magazines only start after one row.
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }
            if (!module.getLayout().equals("GRID") && !module.getLayout().equals("GRID_COMPACT") && !module.getLayout().equals("TILE")) {
                if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2")
                        || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                        || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                        || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                    if (module.getLayout().contains("FLAT")) {
                        if (!module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                            if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                                numOfColumns *= 3;
                                interval = numOfColumns * 5;
                            }
                        } else {
                            numOfColumns *= 2;
                            interval = numOfColumns * 5;
                        }
                    } else if (!module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                            numOfColumns *= 3;
                            interval = numOfColumns * 5;
                        }
                    } else {
                        numOfColumns *= 2;
                        interval = numOfColumns * 5;
                    }
                    firstPosition = numOfColumns;
                }
            } else {
                firstPosition = numOfColumns * 3;
                interval = firstPosition * 5;
                if (module.getLayout().equals("TILE")) {
                    numOfColumns *= 2;
                    interval = numOfColumns * 5;
                    firstPosition = numOfColumns;
                }
            }
        }
        // Continues the existing pattern from the adapter's list size, taken before the new page
        // is added. E.g. 33 articles with one column got nulls at 1, 12, 23 and 34, then the
        // header made 38 rows; offset = (38 - 1 - 2) % 11 = 2, so the first new null goes at index
        // 8, row 46 once appended.
        if (append && !removeExisting) {
            int offset = (adapter.getItems().size() - firstPosition - 2) % (interval + 1);
            if (list != null) {
                for (int position = interval - offset; position <= list.size(); position += interval + 1) {
                    list.add(position, null);
                }
            }
        } else if (list != null) {
            // Inserting while the bound grows with the list keeps nulls interval articles apart:
            // 25 articles with firstPosition 1 and interval 10 get nulls at 1, 12 and 23, and the
            // next at 34 is past the 28-row end.
            for (int position = firstPosition; position <= list.size(); position += interval + 1) {
                list.add(position, null);
            }
        }
    }

    /**
     * The item is read on the UI thread before the background step, and a null row makes that step
     * do nothing. Starring also clears the read flag when the keep-unread-on-star preference is
     * on; unstarring leaves read state alone.
     */
    public class ToggleStarTask extends AppAsyncTask<Void, Void, Void> {

        public int position;
        public FeedItem item;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshing();
            try {
                item = getFeedItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                if (item == null) {
                    return null;
                }
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.database.setStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.database.setStar(item.getFeedItemId(), true);

                    if (appContext.preferences.isKeepUnreadOnStar()) {
                        item.setIsRead(false);
                        appContext.database.setRead(item, false);
                    }
                }

            } catch (Exception ex) {
                Logger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A fragment detached while the task ran returns here before touching the adapter.
            if (!isAdded()) {
                return;
            }


            stopRefreshing();
            adapter.updateItem(item);
        }
    }

    /**
     * Flips read state in memory and in the database, then redraws the row and refreshes the
     * activity's unread counts.
     */
    public class ToggleReadTask extends AppAsyncTask<Void, Void, Void> {

        public FeedItem item;
        public int position;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshing();
            try {
                item = getFeedItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }


        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.database.setRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.database.setRead(item, true);
                }

            } catch (Exception ex) {
                Logger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (!isAdded()) {
                return;
            }


            stopRefreshing();

            adapter.updateItem(item);

            mainActivity.refreshCounts();
        }
    }

    /**
     * Treats an enclosure as played when its position equals a positive duration. Played items
     * reset to 0 and become unread; with a duration, others jump to the end and become read, e.g.
     * 1200 of 3600 becomes 3600. Without one, a position above 0 resets to 0 and unread, otherwise
     * 1 marks it started and read.
     */
    public class TogglePlayedTask extends AppAsyncTask<Void, Void, Void> {

        public FeedItem item;
        public int position;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshing();

            try {
                item = getFeedItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }


        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // The values are boxed, so equals compares them by value where == would compare
                // object identity.
                if ((item.getEnclosureCurrentPosition() != null) && (item.getEnclosureDuration() != null) && (item.getEnclosureDuration() > 0) && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    // finished, set to start
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.database.setRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.database.setEnclosurePosition(item.getFeedItemId(), 0);

                } else {
                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                        // mark as played
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.setRead(item, true);
                        }
                    } else {
                        // no duration set
                        if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                            // set to start
                            item.setEnclosureCurrentPosition(0);
                            if (item.getIsRead()) {
                                item.setIsRead(false);
                                appContext.database.setRead(item, false);
                            }
                        } else {
                            item.setEnclosureCurrentPosition(1);
                            if (!item.getIsRead()) {
                                item.setIsRead(true);
                                appContext.database.setRead(item, true);
                            }
                        }
                    }

                    // One write stores whichever position the branches chose; the finished branch
                    // above writes its own 0 separately.
                    appContext.database.setEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }


            } catch (Exception ex) {
                Logger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (!isAdded()) {
                return;
            }


            stopRefreshing();

            adapter.updateItem(item);

            mainActivity.refreshCounts();
        }
    }

    /**
     * Finds the module that owns the item's feed: the feed comes from feedsById, the module from
     * the database by the feed's module id, and the activity opens it; if any step finds nothing,
     * nothing opens.
     */
    public class GotoChannelTask extends AppAsyncTask<Void, Void, Void> {
        public final int position;
        public Module module;

        public GotoChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                startRefreshing();
            } catch (Exception ex) {
                Logger.logException(ex);
            }


        }

        @Override
        public Void doInBackground(Void... voids) {

            try {
                FeedItem fi = adapter.getFeedItem(position);
                if (fi != null && (fi.getFeed() != null)) {
                    Feed feed = feedsById.get(fi.getFeed().getFeedId());
                    if (feed != null) {
                        module = appContext.database.getModule(feed.getModuleId());
                    }
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return null;

        }

        @Override
        public void onPostExecute(Void voids) {
            super.onPostExecute(voids);

            try {
                if (!isAdded()) {
                    return;
                }
                stopRefreshing();
                if (module != null) {

                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }


            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * undo true deletes and offers a snackbar whose action runs this task again with false for the
     * same item, which passes false to setDeleted and reloads the list 500 ms later. The write
     * happens only when the feed has no metadata or its metadata allows delete.
     */
    public class DeleteItemTask extends AppAsyncTask<Void, Void, Void> {

        public FeedItem item;
        public final boolean undo;

        public DeleteItemTask(FeedItem item, boolean undo) {
            this.item = item;
            this.undo = undo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshing();


        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                MetadataModuleFeed metadataModuleFeed = appContext.feedQuery.metadataFeedsById.get(item.getFeed().getFeedId());
                if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete) {
                    appContext.database.setDeleted(item, undo);
                }


            } catch (Exception ex) {
                Logger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (!isAdded()) {
                return;
            }

            if (undo) {
                // The row is removed locally right away, so it disappears without waiting for a
                // reload.
                adapter.removeItem(item);

                // remove from all list
                List<FeedItem> list = adapter.getItems();
                if (appContext.feedQuery != null && list != null) {
                    list.remove(item);
                }

                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, (v) -> {
                    DeleteItemTask deleteItemTask = new DeleteItemTask(item, false);
                    deleteItemTask.execute();
                });
                snackbar.show();

                mainActivity.showAd();

            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadFeed();
                    }
                }, 500);
            }
            stopRefreshing();

            mainActivity.refreshCounts();


        }
    }

    /**
     * Fetches the next 50 rows after those shown: pageIndex is incremented first, so the offset
     * pageSize + (pageIndex - 1) * 50 is 50 on the first load-more with pageSize 50 and 100 on the
     * second.
     */
    public class LoadMoreTask extends AppAsyncTask<Void, Void, Void> {
        public List<FeedItem> items;

        public LoadMoreTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                pageIndex++;
                if (adapter != null && !endReached) {
                    switch (displayType) {

                        case All:
                            items = appContext.database.getAllFeedItems(50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case FeedQuery:
                            items = appContext.feedQuery.getFeedItems(module, 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case Search:
                            items = appContext.database.searchFeedItems(searchTerm, 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case FeedGroup:
                            // The group's feeds come from the module's JSON data; a missing or
                            // empty entry list leaves items null, which onPostExecute treats as
                            // the end of the list.
                            FeedGroupData gd = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (gd != null && gd.entries != null && gd.entries.size() > 0) {

                                items = appContext.database.getGroupFeedItems(gd, 50, pageSize + (pageIndex - 1) * 50);
                            }
                            break;

                        case Module:
                            items = appContext.database.getModuleFeedItems(moduleId, 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case Download:
                            items = appContext.database.getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case Media:
                            items = appContext.database.getModuleFeedItems(moduleId, 50, pageSize + (pageIndex - 1) * 50);
                            break;

                        default:
                            break;
                    }
                }

                // append true takes the offset from the adapter's current list, which does not yet
                // hold this page because onPostExecute adds it later.
                if (!appContext.isAdFree) {
                    insertPlaceholderItems(items, false, true);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }
                // An empty page stops paging; a page shorter than 50 rows is appended and then
                // stops it as well.
                if (items == null || items.size() == 0) {
                    // end of list
                    endReached = true;
                } else {
                    adapter.addItems(items);
                    loadedCount = adapter.getItemCount();

                    if (items.size() < 50) {
                        endReached = true;
                    }
                }

            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * Rebuilds the module and feed lookup tables, fetches the first pageSize rows of the current
     * source with pageIndex at 0, and hands them to the adapter or to setupLayout for a new one.
     */
    public class ReloadTask extends AppAsyncTask<Void, Void, Void> {

        public List<FeedItem> items;

        public ReloadTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            startRefreshing();
            // Paging is reset on the UI thread before the query so later LoadMoreTask offsets
            // restart from pageSize.
            pageIndex = 0;
            endReached = false;
            if (scrollListener != null) {
                scrollListener.reset();
            }


            // e.g. 130 rows already shown make this reload fetch 130 so the list keeps its length;
            // 40 rows fetch 50.
            if (adapter != null && adapter.getItemCount() > 50) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                List<Module> moduleList = appContext.database.getModules();
                // Existing entries are overwritten but not removed while modules exist; the table
                // is cleared only when getModules returns null.
                if (modulesById == null) {
                    modulesById = new Hashtable<Long, Module>();
                }
                if (moduleList != null) {
                    for (Module module : moduleList) {
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    modulesById.clear();
                }

                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                List<Feed> feedList = appContext.database.getFeeds();
                appContext.feedQuery.feeds = feedList;
                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }
                // Cleared and refilled on each reload; each feed maps to the first metadata entry
                // with the same Guid, and feeds with none get no entry, which the delete checks
                // treat as allowed.
                if (appContext.feedQuery.metadataFeedsById == null) {
                    appContext.feedQuery.metadataFeedsById = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    appContext.feedQuery.metadataFeedsById.clear();
                }

                if (feedList != null) {
                    for (Feed feed : feedList) {
                        feedsById.put(feed.getFeedId(), feed);
                        for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (metadataModuleFeed.Guid.equals(feed.getGuid())) {
                                appContext.feedQuery.metadataFeedsById.put(feed.getFeedId(), metadataModuleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                appContext.feedQuery.feedsById = feedsById;

                switch (displayType) {

                    case All:
                        // With pageIndex reset to 0 the limit is pageSize rows from offset 0.
                        items = appContext.database.getAllFeedItems(pageSize * (pageIndex + 1), 0);
                        break;
                    case FeedQuery:
                        items = appContext.feedQuery.getFeedItems(module, pageSize * (pageIndex + 1), 0);
                        break;
                    case Search:
                        items = appContext.database.searchFeedItems(searchTerm, pageSize * (pageIndex + 1), 0);
                        break;
                    case FeedGroup:
                        FeedGroupData gd = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                        if (gd != null && gd.entries != null && gd.entries.size() > 0) {
                            items = appContext.database.getGroupFeedItems(gd, pageSize * (pageIndex + 1), 0);
                        }
                        break;

                    case Module:
                        items = appContext.database.getModuleFeedItems(moduleId, pageSize * (pageIndex + 1), 0);
                        break;
                    case Download:
                        items = appContext.database.getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), pageSize * (pageIndex + 1), 0);
                        break;
                    case Media:
                        items = appContext.database.getModuleFeedItems(moduleId, pageSize * (pageIndex + 1), 0);
                        break;
                    // Tries RSS, then Atom, then RDF, moving on only when the previous parser
                    // returned null or Failed; a NoChange result or a feed without items ends the
                    // task with items left null.
                    case Preview:
                        // get from url
                        Feed feed = new Feed();
                        feed.setLink(previewLink);
                        try {

                            FetchResult result = null;
                            RssFetcher rssFetcher = new RssFetcher(appContext);
                            result = rssFetcher.fetch(feed);
                            if (result != null && result.getStatus() == FetchResult.Status.Success) {
                                // got the feed
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            if (result == null || result.getStatus() == FetchResult.Status.Failed) {
                                AtomFetcher atomFetcher = new AtomFetcher(appContext);
                                result = atomFetcher.fetch(feed);
                                if (result != null && result.getStatus() == FetchResult.Status.Success) {
                                    // got the feed
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            if (result == null || result.getStatus() == FetchResult.Status.Failed) {
                                RdfFetcher rdfFetcher = new RdfFetcher(appContext);
                                result = rdfFetcher.fetch(feed);
                                if (result != null && result.getStatus() == FetchResult.Status.Success) {
                                    // got the feed
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }
                            if (result == null || result.getStatus() == FetchResult.Status.Failed || result.getFeed() == null || result.getFeed().getFeedItems() == null) {
                                return null;
                            }

                            if (result.getStatus() == FetchResult.Status.NoChange) {

                                return null;
                            }

                            items = result.getFeed().getFeedItems();
                            // Preview items get a synthetic feed with id -1 and item ids 0, 1, 2
                            // and so on in fetch order, so lookups by feed id and item id resolve
                            // for them.
                            module = new Module();
                            Feed fakeFeed = new Feed();
                            fakeFeed.setFeedId(-1L);
                            fakeFeed.setLink(previewLink);
                            fakeFeed.setTitle(previewTitle);
                            if (previewImages != null && previewImages.size() > 0) {
                                fakeFeed.setImageLink(previewImages.get(0));
                            }

                            // After the assignment above this is the same table as the fragment's
                            // feedsById, so the -1 entry is visible to both.
                            appContext.feedQuery.feedsById.put(fakeFeed.getFeedId(), fakeFeed);
                            long fakeItemId = 0;
                            for (FeedItem item : items) {
                                item.setFeed(fakeFeed);
                                item.setFeedItemId(fakeItemId++);
                                appContext.syncService.prepareFeedItem(fakeFeed, item);
                            }

                            appContext.syncService.prepareFeedItems(items,false);

                        } catch (Exception ex) {
                            Logger.logException(ex);
                        }


                        break;
                    default:
                        break;
                }


                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }
                loadedCount = items.size();

                for (int i = 0; i < items.size(); i++) {
                    // Flags are cleared on the loaded rows before they are shown.
                    items.get(i).setFlag(FeedItem.FlagEnum.None);
                }

                if (!appContext.isAdFree) {
                    insertPlaceholderItems(items, false, false);
                }
                // The leading null is the header row: an empty result gets no placeholder, because
                // firstPosition is at least 1, then this header, so exactly one row means nothing
                // to show.
                items.add(0, null);

            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);


            try {
                if (!isAdded()) {
                    return;
                }
                stopRefreshing();
                if (!(getParentFragment() instanceof MainTabFragment)) {
                    updateTitle();
                }

                // An attached adapter just receives the new items; otherwise setupLayout builds
                // one, as on the first load and after showSortDialog drops the old adapter.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(items);
                } else {
                    setupLayout(true, items, false, false);
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);

                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            // Cleared after a normal finish so reloadFeed sees no task; the early return above
            // skips this line.
            reloadTask = null;
        }

    }

    /**
     * Re-reads the loaded rows from the database and copies changed fields into the adapter's own
     * item objects, matched by feed item id. Rows with a null or negative id and rows missing from
     * the result stay as they are, and the adapter redraws only if something changed.
     */
    public class ReadStateSyncTask extends AppAsyncTask<Void, Void, Void> {
        public boolean changed;
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;

        public ReadStateSyncTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            startRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                items = appContext.database.reloadFeedItems(adapter.getItems());
                itemsById = new Hashtable<>();
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getFeedItem(i);
                    if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                        FeedItem dbItem = itemsById.get(item.getFeedItemId());
                        if (dbItem != null) {
                            if (!dbItem.compare(item, appContext)) {
                                item.applyChange(dbItem);
                                changed = true;
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);


            try {
                if (!isAdded()) {
                    return;
                }
                stopRefreshing();

                if (!(getParentFragment() instanceof MainTabFragment)) {
                    updateTitle();
                }

                if (adapter != null && recyclerView.getAdapter() != null) {
                    if (changed) {
                        adapter.notifyDataSetChanged();
                    }
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);

                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // Runs without reloading the adapter, so it only builds a layout manager when none
                // is attached.
                setupLayout(false, null, false, false);
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            updateTask = null;
        }


    }

    /**
     * With no list it queries up to 50000 rows of the current source and keeps the deletable ones;
     * with a list, as from the undo action, it uses that list as given. showUndo is both the flag
     * passed to deleteFeedItems and the switch for the snackbar, so the undo run passes false for
     * the same items and then only reloads.
     */
    public class DeleteAllTask extends AppAsyncTask<Void, Void, Void> {
        public List<FeedItem> allItems;
        public int deletedCount = 0;
        public final boolean showUndo;
        public List<FeedItem> itemsToDelete;
        public boolean deleteRead;
        public boolean hasItems;

        public DeleteAllTask(List<FeedItem> items, boolean showUndo, boolean deleteRead) {
            this.showUndo = showUndo;
            if (items == null) {
                this.itemsToDelete = new ArrayList<FeedItem>();
                this.deleteRead = deleteRead;
                this.hasItems = false;
            } else {
                this.itemsToDelete = items;
                this.deleteRead = deleteRead;
                this.hasItems = true;
            }
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefreshing();
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }


        @Override
        public Void doInBackground(Void... params) {
            try {
                if (!hasItems) {
                    switch (displayType) {
                        case All:
                            allItems = appContext.database.getAllFeedItems(50000, 0);
                            break;
                        case FeedQuery:
                            allItems = appContext.feedQuery.getFeedItems(module, 50000, 0);
                            break;
                        case Search:
                            allItems = appContext.database.searchFeedItems(searchTerm, 50000, 0);
                            break;
                        case FeedGroup:
                            FeedGroupData gd = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (gd != null && gd.entries != null && gd.entries.size() > 0) {

                                allItems = appContext.database.getGroupFeedItems(gd, 50000, 0);
                            }
                            break;

                        case Module:
                            allItems = appContext.database.getModuleFeedItems(moduleId, 50000, 0);
                            break;
                        case Download:
                            allItems = appContext.database.getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50000, 0);
                            break;
                        case Media:
                            allItems = appContext.database.getModuleFeedItems(moduleId, 50000, 0);
                            break;

                        default:
                            break;
                    }

                    // Starred items are always kept. When deleteRead is true, unread items are
                    // skipped, so only read ones are deleted; showDeleteAllDialog passes its
                    // own deleteRead flag here.
                    for (FeedItem item : allItems) {
                        if ((deleteRead && !item.getIsRead())
                                || item.getIsStar()) {
                            continue;
                        }

                        // check permission
                        MetadataModuleFeed metadataModuleFeed = appContext.feedQuery.metadataFeedsById.get(item.getFeed().getFeedId());
                        // Items of feeds without metadata count as deletable, like those whose
                        // metadata allows delete.
                        if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete) {
                            this.itemsToDelete.add(item);
                        }
                    }
                }
                if (itemsToDelete != null) {
                    deletedCount = appContext.database.deleteFeedItems(itemsToDelete, this.showUndo);
                }


            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }
                if (showUndo) {
                    reloadFeed();
                    stopRefreshing();
                    mainActivity.refreshCounts();

                    // The count shown is the value deleteFeedItems returned, which stays 0 when it
                    // threw.
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), this.deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, (v) -> {
                        // The undo task reuses the exact list deleted above, so only those items
                        // are passed back with false.
                        DeleteAllTask deleteAllTask = new DeleteAllTask(this.itemsToDelete, false, deleteRead);
                        deleteAllTask.execute();
                    });
                    snackbar.show();

                    mainActivity.showAd();
                } else {
                    reloadFeed();
                }


            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

    }

    public class MarkAllReadTask extends AppAsyncTask<Void, Void, Void> {

        public MarkAllReadTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();


            startRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The home list marks every item. Feed, Media and FeedGroup modules are marked by
                // module id. FeedQuery modules are marked through the SQL query of the first
                // metadata entry whose module id and Guid both match. Any other list, with or
                // without a module, marks only the rows currently loaded in the adapter.
                if (displayType == DisplayType.All) {
                    appContext.database.markFeedItemsRead(appContext.database.getAllFeedItems(50000, 0));
                } else if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
                    appContext.database.markModuleRead(moduleId);
                } else if (module != null && module.getType().equals("FeedQuery")) {
                    for (MetadataModuleFeedSql metadataModuleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            if (metadataModule.Id == metadataModuleFeedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                // found
                                appContext.database.markQueryRead(metadataModuleFeedSql.Query);
                                // Returns after the first matching query; when no metadata entry
                                // matches, nothing is marked.
                                return null;
                            }
                        }
                    }

                } else {
                    List<FeedItem> list = adapter.getItems();
                    appContext.database.markFeedItemsRead(list);
                }


            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }
            // Reloads and refreshes counts so both the rows and the activity's unread totals show
            // the new read state.
            reloadFeed();
            stopRefreshing();
            mainActivity.refreshCounts();
        }

    }

    public class UnsubscribeTask extends AppAsyncTask<Void, Void, Void> {

        public UnsubscribeTask() {
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... voids) {

            // Marks the module unsubscribed and runs the database clean-up off the UI thread;
            // onPostExecute then pops the back stack to leave this list.
            appContext.database.setModuleSubscribed(moduleId, false);
            appContext.database.cleanUp();


            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {

            if (!isAdded()) {
                return;
            }

            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }
    }
}
