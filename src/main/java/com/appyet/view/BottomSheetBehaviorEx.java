/*
 * A BottomSheetBehavior subclass with only the XML constructor, so a layout can name it as a
 * view's behavior.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BottomSheetBehaviorEx extends BottomSheetBehavior<View> {

    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
