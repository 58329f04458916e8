package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class ObservableRecyclerView extends RecyclerView {

    public ObservableScrollViewCallbacks callbacks;
    public int downScrollY;
    public boolean dragging;
    public boolean firstScroll;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (callbacks != null) {
            callbacks.onScrollChanged(computeVerticalScrollOffset(), firstScroll, dragging);
            firstScroll = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downScrollY = computeVerticalScrollOffset();
                    dragging = true;
                    firstScroll = true;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    int scrollY = computeVerticalScrollOffset();
                    callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
