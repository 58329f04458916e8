/*
 * Copies the caller's module id and query extras into the arguments of a new topic list fragment
 * fixed to search mode, then adds that fragment to the frame.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.online.tv.app.R;

import app.constant.forum.ForumDisplayMode;
import app.forum.browse.ForumTopicFragment;

/** Hosts ForumTopicFragment in Search mode for the extras ARG_MODULE_ID and ARG_SEARCH_QUERY. */
public class ForumSearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_activity_frame);
        // After a recreation the fragment manager restores the fragment with its arguments, so a
        // new one is only created on a fresh start.
        if (savedInstanceState == null) {
            ForumTopicFragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            // A missing module id extra becomes 0 and a missing query becomes null.
            args.putLong(ForumTopicFragment.ARG_MODULE_ID, getIntent().getLongExtra(ForumTopicFragment.ARG_MODULE_ID, 0));
            args.putString(ForumTopicFragment.ARG_SEARCH_QUERY, getIntent().getStringExtra(ForumTopicFragment.ARG_SEARCH_QUERY));
            args.putSerializable(ForumTopicFragment.ARG_DISPLAY_MODE, ForumDisplayMode.Search);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.forum_frame, fragment, "ForumTopicFragment").commit();
        }
    }
}
