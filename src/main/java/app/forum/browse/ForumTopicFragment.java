/*
 * Shows the topic titles of one forum module, fetched off the main thread. The host passes the
 * module id, forum id or search query, and the display mode in the arguments. onCreate copies them
 * into fields. onViewCreated finds the list and empty views and starts TopicLoadTask. The task's
 * doInBackground picks search or browse by the mode, and onPostExecute fills the list on the main
 * thread. Only the first page is requested, starting at offset 0.
 */
package app.forum.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.online.tv.app.R;

import java.util.ArrayList;
import java.util.List;

import app.constant.forum.ForumDisplayMode;
import app.core.api.ForumClient;
import app.core.common.AppAsyncTask;
import app.core.model.forum.Topic;
import app.core.util.Logger;
import app.data.model.ForumModel;
import app.feed.common.TitleUtils;

/** Lists the topic titles of one forum (Browse) or the topics matching a query (Search). */
public class ForumTopicFragment extends Fragment {

    /**
     * Argument keys; ForumSearchActivity reads its intent extras under these same names and copies
     * them here.
     */
    public static final String ARG_FORUM_ID = "ARG_FORUM_ID";
    public static final String ARG_MODULE_ID = "ARG_MODULE_ID";
    public static final String ARG_DISPLAY_MODE = "ARG_DISPLAY_MODE";
    public static final String ARG_SEARCH_QUERY = "ARG_SEARCH_QUERY";

    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public String searchQuery;
    public ForumDisplayMode displayMode;
    /**
     * The request asks for at most this many topics from offset 0, so a search with 50 hits shows
     * no more than the first 20.
     */
    public int pageSize = 20;
    public ListView listView;
    public TextView emptyView;
    public TopicLoadTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure here, such as missing arguments, is only logged; the fields keep their
        // defaults (module id 0, null mode) and the load in onViewCreated still runs with them.
        try {
            appContext = (ApplicationContext) getActivity().getApplicationContext();
            Bundle args = getArguments();
            moduleId = args.getLong(ARG_MODULE_ID);
            forumId = args.getString(ARG_FORUM_ID);
            searchQuery = args.getString(ARG_SEARCH_QUERY);
            displayMode = (ForumDisplayMode) args.getSerializable(ARG_DISPLAY_MODE);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            listView = (ListView) view.findViewById(R.id.list);
            emptyView = (TextView) view.findViewById(R.id.empty);
            emptyView.setText(R.string.forum_no_topics);
            // The task starts before the title lookup, so a failure while reading the forum below
            // is logged without stopping the topics from loading.
            loadTask = new TopicLoadTask();
            loadTask.execute();
            // Browsing, the toolbar shows this forum's name.
            if (displayMode == ForumDisplayMode.Browse) {
                ForumModel forum = appContext.forumManager.getForum(moduleId, forumId);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(TitleUtils.formatTitle(appContext, forum.title));
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public class TopicLoadTask extends AppAsyncTask<Void, Void, ForumClient.Result<List<Topic>>> {

        @Override
        public ForumClient.Result<List<Topic>> doInBackground(Void... params) {
            try {
                // Any mode other than Search, a null mode included, takes the browse path with
                // forumId.
                if (displayMode == ForumDisplayMode.Search)
                    return appContext.forumManager.searchTopics(moduleId, searchQuery, 0, pageSize);
                return appContext.forumManager.getTopics(moduleId, forumId, 0, pageSize);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            // A null result stands for a thrown error; onPostExecute handles it the same way as an
            // unsuccessful result.
            return null;
        }

        @Override
        public void onPostExecute(ForumClient.Result<List<Topic>> result) {
            // The task can finish after the fragment has left its activity; without this check
            // getActivity() could be null and the views gone.
            if (!isAdded() || getView() == null) return;
            try {
                List<String> titles = new ArrayList<String>();
                if (result != null && result.success) {
                    for (Topic topic : result.data) titles.add(topic.title);
                } else {
                    // On failure the title list stays empty, so after this toast the empty view is
                    // shown in place of the list.
                    Toast.makeText(getActivity(), ForumClient.errorMessage(getActivity(), result), Toast.LENGTH_LONG).show();
                }
                listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
                // Exactly one of the two views is visible: no titles hides the list and shows the
                // no-topics text.
                listView.setVisibility(titles.isEmpty() ? View.GONE : View.VISIBLE);
                emptyView.setVisibility(titles.isEmpty() ? View.VISIBLE : View.GONE);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }
}
