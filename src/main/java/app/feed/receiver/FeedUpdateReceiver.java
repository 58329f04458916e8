package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Hands the feed-update broadcast to the screen that registered it.
public class FeedUpdateReceiver extends BroadcastReceiver {

    public final ScreenCallbacks callbacks;

    public FeedUpdateReceiver(ScreenCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callbacks.onFeedUpdate(intent);
    }
}
