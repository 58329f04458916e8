/*
 * Signs a user in to one forum module from a user name and password form. The button passes both
 * strings to SignInTask, which calls the forum manager's signIn off the main thread. A successful
 * result shows a confirmation and closes the activity; any other result shows the error message
 * and leaves the form open.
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
import app.core.model.forum.ForumSession;
import app.core.util.Logger;

/** Signs the forum session of the module in the extra ARG_MODULE_ID in. */
public class ForumSignInActivity extends AppCompatActivity {

    public ApplicationContext appContext;
    public long moduleId;
    public EditText userNameView;
    public EditText passwordView;
    public Button signInButton;
    public SignInTask signInTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.forum_sign_in);
            appContext = (ApplicationContext) getApplicationContext();
            // A missing extra gives module id 0.
            moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
            userNameView = (EditText) findViewById(R.id.forum_user_name);
            passwordView = (EditText) findViewById(R.id.forum_password);
            signInButton = (Button) findViewById(R.id.forum_sign_in);
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        signInTask = new SignInTask();
                        // params[0] is the user name and params[1] the password, in the order
                        // signIn receives them.
                        signInTask.execute(userNameView.getText().toString(), passwordView.getText().toString());
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }
            });
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public class SignInTask extends AppAsyncTask<String, Void, ForumClient.Result<ForumSession>> {

        @Override
        public void onPreExecute() {
            // Disabled during the request so repeated taps do not send several sign-ins;
            // re-enabled in onPostExecute for either outcome.
            signInButton.setEnabled(false);
        }

        @Override
        public ForumClient.Result<ForumSession> doInBackground(String... params) {
            try {
                return appContext.forumManager.signIn(moduleId, params[0], params[1]);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            // A thrown error turns into null, which onPostExecute treats as a failure.
            return null;
        }

        @Override
        public void onPostExecute(ForumClient.Result<ForumSession> result) {
            try {
                signInButton.setEnabled(true);
                // The session in the result is not used here; the activity only confirms and
                // finishes, with no result code set.
                if (result != null && result.success) {
                    Toast.makeText(ForumSignInActivity.this, R.string.forum_signed_in, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(ForumSignInActivity.this, ForumClient.errorMessage(ForumSignInActivity.this, result), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }
}
