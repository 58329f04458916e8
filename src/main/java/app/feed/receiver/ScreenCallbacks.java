/*
 * Callback that FeedUpdateReceiver calls with each feed-update intent it receives.
 */
package app.feed.receiver;

import android.content.Intent;

public interface ScreenCallbacks {
    void onFeedUpdate(Intent intent);
}
