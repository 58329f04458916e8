package com.appyet.context;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.online.tv.app.R;

import app.core.util.LayoutUtils;

// Stand-in for an ad service: no network, it only gives a plain placeholder view for ad rows.
public class AdHelper {

    public View createAdView(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        view.setText(R.string.shell_ad_placeholder);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.LTGRAY);
        view.setTextColor(Color.BLACK);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutUtils.dpToPx(parent.getContext(), 50)));
        return view;
    }
}
