/*
 * Shows one level of a forum tree as a list and lets the user move down it. The module id and an
 * optional forum id come from the fragment arguments. LoadForumsTask fills the module's forum data
 * through the forum manager in the background, then on the UI thread keeps only the children of
 * the current forum id and hands them to ForumAdapter. Tapping a row opens its link, pushes
 * another browse fragment for the deeper level, or pushes a topic list, always through the parent
 * fragment's child fragment manager. Swipe or the refresh menu clears the manager's cache and
 * reruns the task; submitting a search starts ForumSearchActivity; scroll gestures hide or show
 * the host's toolbar and player bar.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.online.tv.app.R;

import java.util.ArrayList;
import java.util.List;

import app.constant.forum.ForumDisplayMode;
import app.data.model.ForumModel;
import app.data.model.ModuleData;
import app.core.common.AppAsyncTask;
import app.core.common.MenuIconTint;
import app.core.util.ColorUtils;
import app.core.util.LayoutUtils;
import app.core.util.Logger;
import app.feed.common.TitleUtils;

/**
 * Implements the search, swipe-refresh and observable-scroll listener interfaces itself, so every
 * one of those callbacks lands in this fragment.
 */
public class ForumBrowseFragment extends Fragment  implements  SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; onRefresh uses it to stop the swipe spinner later.
     */
    public final Handler handler = new Handler();

    /**
     * Has no members; onAttach only checks that the host activity implements it.
     */
    public interface ForumSelectedListener {
    }
    //region Fields
    public ObservableListView listView;
    public View headerView;
    public TextView emptyView;
    /**
     * Read from the "ModuleId" argument; it keys every forum manager call and the search intent.
     */
    public long moduleId;
    public Module module;
    public ModuleData moduleData;
    public ApplicationContext appContext;
    public MultiSwipeRefreshLayout refreshLayout;
    /**
     * Rebuilt in onPostExecute and cleared rather than replaced on later loads; the adapter is
     * handed this same list.
     */
    public List<ForumModel> forumItems;
    public ForumAdapter adapter;
    public SearchView searchView;
    public MenuItem searchMenuItem = null;
    public MainActivity mainActivity;
    /**
     * Kept across view recreation: a finished task tells onActivityCreated that data already
     * exists, so it reuses the adapter instead of loading again.
     */
    public LoadForumsTask loadTask;
    /**
     * "-1" marks the top level; onPostExecute may overwrite it with the parent id of the first
     * root forum it finds, and openForum later compares against this value.
     */
    public String forumId = "-1";
    public ForumModel selectedForum = null;
    /**
     * Index into the adapter, i.e. the list position minus the spacer header.
     */
    public int selectedPosition;
    //endregion

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast is made only as a check: a host that does not implement the interface fails
            // here with a message naming the activity.
            ForumSelectedListener listener = (ForumSelectedListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ForumSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable menu in fragment
        setHasOptionsMenu(true);

        // The host must be MainActivity or this cast throws; the reference is used by the scroll
        // callbacks to show and hide the toolbar.
        mainActivity = (MainActivity) getActivity();
        appContext = (ApplicationContext) getActivity().getApplicationContext();
		
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light
        );
        // Both the list and the empty-text view accept the pull gesture, so refresh works whether
        // rows or the empty message are showing.
        refreshLayout.setSwipeableChildren(R.id.list, R.id.empty);

        int swipeStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The spinner is pushed below the action bar plus 50dp; for example, a 112px action bar on
        // a density-2 screen adds 112 + 100 = 212px to both the start and end margins.
        int actionBarHeight = getActionBarHeight() + LayoutUtils.dpToPx(getContext(), 50);
        refreshLayout.setProgressViewOffset(false, swipeStart + actionBarHeight,
                swipeEnd + actionBarHeight);


        // The refresh container's background follows the current light or dark theme.
        if (appContext.themeManager.isDarkTheme())
            refreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        else
            refreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle args = getArguments();
            // A missing key yields 0 from Bundle.getLong; a missing argument bundle throws and is
            // only logged by the catch below, leaving the list unset.
            moduleId = args.getLong("ModuleId");
            module = appContext.database.getModule(moduleId);
            moduleData = appContext.forumManager.getModuleData(moduleId);

            // Without a forum id the fragment shows the top level and updateTitle falls back to
            // the module name.
            if (args.containsKey("ForumId")) {
                forumId = args.getString("ForumId");
                selectedForum = appContext.forumManager.getForum(moduleId, forumId);
            } else {
                forumId = "-1";
                selectedForum = null;
            }

            View v = getView();

            listView = (ObservableListView) v.findViewById(R.id.list);
			
            // Spacer header below the action bar
            headerView = new View(getActivity());
            // Spacer row height is the action bar height plus 54dp, so the first forum row starts
            // below the overlaid toolbar.
            headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + LayoutUtils.dpToPx(appContext, 54)));
            headerView.setMinimumHeight(getActionBarHeight());
            // A clickable spacer handles its own taps, so the list's item click fires only for
            // forum rows.
            headerView.setClickable(true);
            listView.addHeaderView(headerView);
            // The list stays hidden until a load finishes and decides between the list and the
            // empty text.
            listView.setVisibility(View.GONE);
            listView.setScrollViewCallbacks(this);

            emptyView = (TextView) v.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

			
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Subtracts the spacer header: a tap on the first forum row arrives as
                    // position 1 and becomes adapter index 0.
                    selectedPosition = position - 1;
                    openItem(selectedPosition);
                }

            });

            // AsyncTask
            if (loadTask == null) {
                loadTask = new LoadForumsTask();
                loadTask.execute();
            } else if (loadTask.getStatus() == AppAsyncTask.TaskStatus.FINISHED) {
                // A finished task means the adapter can be reattached directly; an adapter with no
                // rows, or none at all, shows the empty text instead.
                if (adapter != null) {
                    if (adapter.getCount() > 0) {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    listView.setAdapter(adapter);
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            // Marks the fragment as visible to the user once its views are set up.
            setUserVisibleHint(true);

        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);
            updateTitle();

            // The activity's app bar search field forwards taps to the search menu item, which
            // onCreateOptionsMenu assigns.
            TextView tv = (TextView) getActivity().findViewById(R.id.app_bar_search);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

            // Show or hide search
            if (appContext.appConfig.getSearchMode() == 2)
                tv.setVisibility(View.VISIBLE);
            else
                tv.setVisibility(View.GONE);

        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem itemRefresh = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);

            // The branch below sets visibility again, so the module's search settings decide the
            // final state.
            if (appContext.appConfig.getSearchMode() == 1)
                searchMenuItem.setVisible(true);

            // Forum Search
            if (!moduleData.isSearchEnabled() && !moduleData.hasPermissions()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
            }

            // set refresh icon
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                itemRefresh.setIcon(R.drawable.refresh);
                MenuIconTint.tint(appContext, itemRefresh, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTint.tint(appContext, searchMenuItem, R.color.white);

            } else {
                itemRefresh.setIcon(R.drawable.refresh);
                MenuIconTint.tint(appContext, itemRefresh, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTint.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the refresh item is handled here; every item still goes on to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Clearing the manager and nulling forums is what makes doInBackground load again,
                // since it skips loading while forums is non-empty.
                appContext.forumManager.clearCache(moduleId);
                appContext.forumManager.clearData(moduleId);
                moduleData.forums = null;
                // A new task starts only when none exists or the last one has finished, so a
                // running load is never doubled.
                if (loadTask == null || loadTask.getStatus() == AppAsyncTask.TaskStatus.FINISHED) {
                    loadTask = new LoadForumsTask();
                    loadTask.execute();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {

        // The swipe spinner is dismissed after 1000 ms whatever the load does; the task shows its
        // own progress bar.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 1000);

        try {
            //clear cache
            appContext.forumManager.clearCache(moduleId);
            appContext.forumManager.clearData(moduleId);
            moduleData.forums = null;

            // Unlike the menu path, a task starts here only when a previous one exists and has
            // finished.
            if (loadTask != null && loadTask.getStatus() == AppAsyncTask.TaskStatus.FINISHED) {
                loadTask = new LoadForumsTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Reads the theme's actionBarSize attribute in pixels, or -1 when the attribute cannot be
     * resolved.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        int retval = 0;

        final int abSize[] = new int[] {R.attr.actionBarSize};
        final TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSize);
        retval = a.getDimensionPixelSize(0, -1);
        // The TypedArray goes back to the shared pool, so it must not be read after this call.
        a.recycle();

        return retval;
    }

    /**
     * Does nothing when the view is already gone; otherwise fades the bar out and lets the
     * listener hide it.
     */
    public final void hideProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOutAnimation.setAnimationListener(new ProgressHideListener(progressBar));
                progressBar.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * A view animation does not change visibility, so without this listener the bar would be drawn
     * again when the fade ends.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progress) {
            progressBar = progress;
        }

        @Override
        public void onAnimationEnd(Animation anim) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation anim) {
        }

        @Override
        public void onAnimationStart(Animation anim) {
        }
    }

    /**
     * Chooses the next screen: a forum that is not a category and has no children opens its topic
     * list, as does the forum already being browsed; everything else opens another browse level.
     * For example, the selected forum shown at the top of its own list has id equal to
     * currentForumId, so tapping it opens topics instead of the same level again.
     */
    public void openForum(Long moduleId, String forumId, String currentForumId) {
        ModuleData moduleData = appContext.forumManager.getModuleData(moduleId);
        ForumModel forum = appContext.forumManager.getForum(moduleId, forumId);
        // An id the manager does not know leads nowhere.
        if (forum == null) return;
        boolean hasSubForums = false;

        // Look for sub-forums of this forum
        if (!forum.isCategory) {
            // Any single forum whose parentId equals this id counts as a child, so the loop stops
            // at the first match.
            for (ForumModel forumTemp : moduleData.forums) {
                if (forumTemp.parentId.equals(forumId)) {
                    hasSubForums = true;
                    break;
                }
            }
        }

        // Precedence groups this as (leaf forum) or (same forum as current).
        if (!forum.isCategory && !hasSubForums || TextUtils.equals(currentForumId, forumId)) {
            FragmentTransaction ft;
            ForumTopicFragment newFragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            args.putString("ARG_FORUM_ID", forumId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);
            newFragment.setArguments(args);
            // Both branches replace the parent fragment's root frame and add a back stack entry,
            // so Back returns to this level; a parent fragment is required.
            ft = getParentFragment().getChildFragmentManager().beginTransaction();
            ft.replace(R.id.forum_browse_root_frame, newFragment, "ForumTopicFragment");
            ft.addToBackStack("ForumTopicFragment");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        } else {
            FragmentTransaction ft;
            ForumBrowseFragment newFragment = new ForumBrowseFragment();
            Bundle args = new Bundle();
            // These keys are the ones onActivityCreated reads; the topic fragment reads the ARG_
            // prefixed keys instead.
            args.putString("ForumId", forumId);
            args.putLong("ModuleId", moduleId);
            newFragment.setArguments(args);
            ft = getParentFragment().getChildFragmentManager().beginTransaction();
            ft.replace(R.id.forum_browse_root_frame, newFragment, "ForumBrowseFragment");
            ft.addToBackStack("ForumBrowseFragment");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }
    }

    public final void openItem(int position) {
        // A row with a non-empty, valid URL is opened as a link; any other row navigates within
        // the forum tree.
        ForumModel item = adapter.getItem(position);
        try {
            if (item.url != null && item.url.length() > 0 &&
                    URLUtil.isValidUrl(item.url)) {
                appContext.openUrl(item.url);
            } else {
                openForum(moduleId, item.id, this.forumId);

            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Titles the action bar with the selected forum's title or, at top level, the module name,
     * coloured across its whole length with the contrast colour of the action bar background.
     */
    public void updateTitle() {
        try {
            SpannableString s;
            if (selectedForum == null) {
                s =
                        new SpannableString(TitleUtils.formatTitle(appContext, module.getName()));
            } else {
                s =
                        new SpannableString(TitleUtils.formatTitle(appContext, selectedForum.title));
            }
            s.setSpan(new

                    ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getThemeConfig().ActionBarBgColor))), 0,
                    s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(s);
        } catch (
                Exception ex) {
            // Exceptions without a message are dropped without logging.
            String msg = ex.getMessage();
            if (msg != null) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * Gives the menu's SearchView its hint and the searchable configuration of the host activity,
     * and routes query and close events to this fragment.
     */
    public final void setupSearchView() {
        try {
            SearchManager searchManager;
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            // The searchable info is set only when the search service is available.
            if (null != searchManager) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Shows the progress bar before a load; hideProgress hides it again when the load ends.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    //region AsyncTask
    public class LoadForumsTask extends AppAsyncTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before the background work, hiding any earlier empty message
            // while loading.
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public Boolean doInBackground(Void... params) {

            try {
                // Skips all loading while forums already holds entries; refresh empties it by
                // setting it to null.
                if (moduleData.forums == null || moduleData.forums.size() == 0) {
                    appContext.forumManager.loadModule(moduleId);
                    // The forum configuration is fetched only when missing, and the manager is
                    // initialized once, with primary and secondary cloud URLs, before that fetch.
                    if (moduleData.forumConfig == null) {
                        if (!appContext.forumManager.isInitialized()) {
                            String cloudUrl = appContext.cloudService.getPrimaryCloudUrl(moduleData);
                            String cloudUrl2 = appContext.cloudService.getSecondaryCloudUrl(moduleData);
                            appContext.forumManager.initialize(cloudUrl, cloudUrl2);
                        }
                        appContext.forumManager.loadForumConfig(moduleId);
                    }
                    appContext.forumManager.loadForums(moduleId);

                }
            } catch (Exception ex) {
                Logger.logException(ex);
                // False sends onPostExecute to the error path, which shows the empty text and a
                // toast.
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The fragment may have left its activity while the forums loaded; its resources and
            // views are gone then.
            if (getActivity() == null) {
                return;
            }
            if (result != null && result) {
                try {

                    // The list is cleared rather than replaced, then wrapped in a fresh adapter
                    // below.
                    if (forumItems == null)
                        forumItems = new ArrayList<ForumModel>();
                    else
                        forumItems.clear();

                    // A selected forum that is not a category is put first, so the user can open
                    // its own topics from its child list.
                    if (selectedForum != null && !selectedForum.isCategory) {
                        forumItems.add(selectedForum);
                    }
                    // Keeps only direct children of the current forum id.
                    for (ForumModel forum : moduleData.forums) {
                        if (forum.parentId.equals(forumId))
                            forumItems.add(forum);
                    }

                    // No forum selected: use the first forum whose parent is not in the list as the root
                    if (forumId.equals("-1") && moduleData.forums.size() > 0 && forumItems.size() == 0) {
                        for (ForumModel forum : moduleData.forums) {
                            boolean hasParent = false;
                            // The inner scan checks every forum without stopping early; a match
                            // anywhere sets hasParent.
                            for (ForumModel forumTemp : moduleData.forums) {
                                // hasParent becomes true as soon as the parent exists among the
                                // forums.
                                if (forum.parentId.equals(forumTemp.id)) {
                                    hasParent = true;
                                }
                            }
                            if (!hasParent) {
                                forumId = forum.parentId;
                                for (ForumModel temp : moduleData.forums) {
                                    if (temp.parentId.equals(forumId))
                                        forumItems.add(temp);
                                }
                                break;
                            }
                        }
                    }

                    adapter =
                            new ForumAdapter(appContext, R.layout.forum_browse, forumItems, R.layout.forum_browse_item);

                    listView.setAdapter(adapter);
                    // An empty result shows the empty text instead of the list.
                    if (adapter == null || adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }

                } catch (Exception ex) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);

                Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
            // Runs on both paths, so the progress bar never stays visible.
            hideProgress();
        }

        /**
         * Progress is never published, so this stays empty.
         */
        @Override
        public void onProgressUpdate(Void... progress) {
        }

    }
    //endregion

    //region Adapters
    public class ForumViewHolder {
        public TextView titleView;
        public ImageView iconView;
    }

    /**
     * Binds each forum's title and tints its title and icon by theme and read access.
     */
    public class ForumAdapter extends ArrayAdapter<ForumModel> {
        public List<ForumModel> items;
        public LayoutInflater inflater;
        public int layoutResId;
        public ApplicationContext appContext;

        public ForumAdapter(Context context, int textViewResourceId, List<ForumModel> objects, int layoutResId) {
            super(context, textViewResourceId, objects);
            appContext = (ApplicationContext) context.getApplicationContext();
            // Holds the same list object that was passed in, which is forumItems when built by the
            // task.
            items = objects;
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            try {
                // A new row is inflated only when the list has no view to recycle; recycled rows
                // already carry their holder.
                if (convertView == null) {
                    view = inflater.inflate(layoutResId, null, false);
                    ForumViewHolder holder = new ForumViewHolder();
                    holder.iconView = (ImageView) view.findViewById(R.id.icon);
                    holder.titleView = (TextView) view.findViewById(R.id.title);

                    view.setTag(holder);
                } else {
                    view = convertView;
                }

                ForumViewHolder viewHolder = (ForumViewHolder) view.getTag();

                // The list excludes the spacer header from positions it passes to the adapter, so
                // this index matches forumItems.
                ForumModel item = items.get(position);

                viewHolder.titleView.setText(item.title);

                if (appContext.themeManager.isDarkTheme()) {

                    // Rows the user cannot read are dimmed with the footer colour, but only when
                    // the module restricts access and has permissions.
                    if (moduleData.isAccessRestricted() && moduleData.hasPermissions() && !item.canRead) {
                        viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        viewHolder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                    }
                } else {
                    if (moduleData.isAccessRestricted() && moduleData.hasPermissions() && !item.canRead) {
                        viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                    } else {
                        viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        viewHolder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }

            } catch (Exception ex) {
                Logger.logException(ex);
            }
            return view;
        }
    }

    //endregion

    //region Search View
    @Override
    public boolean onQueryTextSubmit(String query) {
        // The query and module id go to a separate search screen instead of filtering this list.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        // Collapsing closes the search field after submitting.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();

        // True marks the submit as handled, so SearchView does not also launch its own search
        // intent.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // False leaves typing to SearchView's default handling.
        return false;
    }

    @Override
    public boolean onClose() {
        // False lets SearchView clear and iconify itself as usual.
        return false;
    }
    //endregion

    //region Observable scroll events
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

        // A finished upward scroll hides the toolbar and player bar, a downward one shows them;
        // the visibility checks stop repeated calls while already in that state.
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
    //endregion
}
