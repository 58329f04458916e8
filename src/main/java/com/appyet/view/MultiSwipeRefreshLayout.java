/*
 * Lets the pull-to-refresh gesture start only while none of the listed child views is shown and
 * able to scroll up. When no ids are set, the stock check applies.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

// A SwipeRefreshLayout whose pull is checked against several children, not only its first one.
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    public int[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren == null) {
            return super.canChildScrollUp();
        }
        for (int id : swipeableChildren) {
            View view = findViewById(id);
            // Missing or hidden children are skipped, so a list that is gone cannot block the
            // refresh; -1 asks about scrolling toward the top.
            if (view != null && view.isShown() && view.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
