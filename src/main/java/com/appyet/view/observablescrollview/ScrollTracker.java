/*
 * A view calls onScroll with its offset after every scroll and onTouch with every touch event;
 * both do nothing until callbacks is set. A touch-down records the offset and marks the next
 * scroll report as the first one while dragging.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

// The scroll and touch bookkeeping that both observable views share.
public class ScrollTracker {

    public ObservableScrollViewCallbacks callbacks;
    public int downScrollY;
    public boolean dragging;
    public boolean firstScroll;

    public void onScroll(int scrollY) {
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            // Cleared after one report, so only the first scroll after a touch-down carries
            // firstScroll true.
            firstScroll = false;
        }
    }

    // UP when the content moved up since the finger went down.
    public void onTouch(MotionEvent ev, int scrollY) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downScrollY = scrollY;
                    dragging = true;
                    firstScroll = true;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    // Example: down at 200, up at 350 gives UP; up at 150 gives DOWN; up at 200
                    // gives STOP.
                    callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
                    break;
            }
        }
    }
}
