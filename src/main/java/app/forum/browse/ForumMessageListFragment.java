/*
 * Reads the module id and conversation id from the arguments in onCreate and inflates the shared
 * forum list layout. Once the view exists, it starts a MessageLoadTask. The task gets the messages
 * from the application's forumManager in the background. When it finishes, it fills a
 * SimpleAdapter with one author and content map per message and shows either the list or the empty
 * text.
 */
package app.forum.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.online.tv.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.core.api.ForumClient;
import app.core.common.AppAsyncTask;
import app.core.model.forum.ConversationMessage;
import app.core.util.Logger;

/** Lists one conversation's messages: author and text. */
public class ForumMessageListFragment extends Fragment {

    /**
     * Callers must put both keys into the fragment arguments before it is created.
     */
    public static final String ARG_MODULE_ID = "ARG_MODULE_ID";
    public static final String ARG_CONVERSATION_ID = "ARG_CONVERSATION_ID";

    public ApplicationContext appContext;
    public long moduleId;
    public String conversationId;
    public ListView listView;
    public TextView emptyView;
    public MessageLoadTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            appContext = (ApplicationContext) getActivity().getApplicationContext();
            // getLong gives 0 when the key is missing. Missing arguments throw, and the exception
            // is logged, leaving the fields at their defaults.
            moduleId = getArguments().getLong(ARG_MODULE_ID);
            conversationId = getArguments().getString(ARG_CONVERSATION_ID);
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
            // Set before loading, so an empty or failed result shows the no-messages text.
            emptyView.setText(R.string.forum_no_messages);
            loadTask = new MessageLoadTask();
            // A new task starts each time the view is created, including when the fragment returns
            // from the back stack.
            loadTask.execute();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public class MessageLoadTask extends AppAsyncTask<Void, Void, ForumClient.Result<List<ConversationMessage>>> {

        @Override
        public ForumClient.Result<List<ConversationMessage>> doInBackground(Void... params) {
            try {
                // Any exception yields a null result, which onPostExecute treats like an
                // unsuccessful one.
                return appContext.forumManager.getMessages(moduleId, conversationId);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumClient.Result<List<ConversationMessage>> result) {
            // The fragment may be detached or its view destroyed by the time the task finishes. In
            // that case nothing is touched.
            if (!isAdded() || getView() == null) return;
            try {
                List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                if (result != null && result.success) {
                    for (ConversationMessage message : result.data) {
                        HashMap<String, String> row = new HashMap<String, String>();
                        row.put("author", message.authorName);
                        row.put("content", message.content);
                        rows.add(row);
                    }
                } else {
                    // Reached both for a null result and for an unsuccessful one. rows stays
                    // empty, so the empty text is shown together with the toast.
                    Toast.makeText(getActivity(), ForumClient.errorMessage(getActivity(), result), Toast.LENGTH_LONG).show();
                }
                // The two keys fill the two text views of forum_message_item, in the order given.
                listView.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.forum_message_item,
                        new String[] {"author", "content"}, new int[] {R.id.forum_message_author, R.id.forum_message_content}));
                // Exactly one of the list and the empty text is visible, chosen by whether any
                // rows were built.
                listView.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
                emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }
}
