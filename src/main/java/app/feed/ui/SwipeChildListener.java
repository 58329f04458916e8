/*
 * Declares one callback, taking nothing and returning nothing, for implementers to supply.
 */
package app.feed.ui;

public interface SwipeChildListener {
    void onSwipeChild();
}
