/*
 * Lets the user write and send a new conversation for one forum module. The button reads
 * recipient, subject and message and hands them in that order to SendTask. The task sends them
 * through the forum manager off the main thread. On success the activity reports back and closes;
 * on failure it shows the error and stays open with the text kept for another try.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.online.tv.app.R;

import app.core.api.ForumClient;
import app.core.common.AppAsyncTask;
import app.core.util.Logger;

/** Sends a new conversation for the module in the extra ARG_MODULE_ID; result RESULT_FIRST_USER once the server stored it. */
public class ForumNewConversationActivity extends AppCompatActivity {

    public ApplicationContext appContext;
    public long moduleId;
    public EditText recipientView;
    public EditText subjectView;
    public EditText messageView;
    public Button sendButton;
    public SendTask sendTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.forum_new_conversation);
            appContext = (ApplicationContext) getApplicationContext();
            // Without the extra the module id is 0.
            moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
            recipientView = (EditText) findViewById(R.id.forum_recipient);
            subjectView = (EditText) findViewById(R.id.forum_subject);
            messageView = (EditText) findViewById(R.id.forum_message);
            sendButton = (Button) findViewById(R.id.forum_send);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        sendTask = new SendTask();
                        // The three strings arrive as params[0], params[1] and params[2] in
                        // doInBackground, and are passed to newConversation in that same order.
                        sendTask.execute(recipientView.getText().toString(), subjectView.getText().toString(), messageView.getText().toString());
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }
            });
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public class SendTask extends AppAsyncTask<String, Void, ForumClient.Result<String>> {

        @Override
        public void onPreExecute() {
            // Disabled while a send runs, so another tap cannot start a duplicate send;
            // onPostExecute enables it again for either outcome.
            sendButton.setEnabled(false);
        }

        @Override
        public ForumClient.Result<String> doInBackground(String... params) {
            try {
                return appContext.forumManager.newConversation(moduleId, params[0], params[1], params[2]);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            // null stands for a thrown error and is handled like a failed result.
            return null;
        }

        @Override
        public void onPostExecute(ForumClient.Result<String> result) {
            try {
                sendButton.setEnabled(true);
                if (result != null && result.success) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                } else {
                    // The fields keep their text, so the user can correct it and send again.
                    Toast.makeText(ForumNewConversationActivity.this, ForumClient.errorMessage(ForumNewConversationActivity.this, result), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }
}
