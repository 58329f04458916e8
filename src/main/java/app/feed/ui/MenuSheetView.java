/*
 * Builds its rows by hand. The constructor sets the theme text color, the padding and an optional
 * title row. inflateMenu then inflates a menu resource into a PopupMenu that is never shown, only
 * to obtain a populated Menu, and adds one fixed-height row per remaining item. A second
 * inflateMenu call appends another set of rows below the first.
 */
package app.feed.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.online.tv.app.R;

import java.util.List;

import app.core.util.LayoutUtils;

/**
 * A menu shown as a list in a bottom sheet: one row (icon, title) per visible menu item; a tap hands
 * the item to the listener. LIST is the only mode.
 */
public class MenuSheetView extends LinearLayout {

    public enum Mode {LIST}

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public OnMenuItemClickListener listener;
    public int textColor;

    public MenuSheetView(Context context, Mode mode, String title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        this.listener = listener;
        // This one color is used for the title, for each item's text and for the icon tint.
        this.textColor = context.getResources().getColor(dark ? R.color.main_text_dark : R.color.main_text_light);
        setOrientation(VERTICAL);
        int padding = LayoutUtils.dpToPx(context, 8);
        setPadding(0, padding, 0, padding);
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(textColor);
            titleView.setPadding(LayoutUtils.dpToPx(context, 16), padding, 0, padding);
            addView(titleView);
        }
    }

    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        Context context = getContext();
        // Used only for its Menu and MenuInflater. It is never shown.
        PopupMenu popupMenu = new PopupMenu(context, this);
        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(menuRes, menu);
        int rowHeight = LayoutUtils.dpToPx(context, 48);
        int padding = LayoutUtils.dpToPx(context, 16);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Skips items hidden in the menu resource and items whose id is in hiddenIds, which
            // must not be null. The int id is boxed, so contains compares by value.
            if (!item.isVisible() || hiddenIds.contains(item.getItemId())) {
                continue;
            }
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, 0, padding, 0);
            if (item.getIcon() != null) {
                ImageView icon = new ImageView(context);
                icon.setImageDrawable(item.getIcon());
                icon.setColorFilter(textColor);
                // Icons are drawn at 24 by 24 dp, and rows without an icon start directly with the
                // title.
                row.addView(icon, new LayoutParams(LayoutUtils.dpToPx(context, 24), LayoutUtils.dpToPx(context, 24)));
            }
            TextView titleView = new TextView(context);
            titleView.setText(item.getTitle());
            titleView.setTextColor(textColor);
            titleView.setPadding(padding, 0, 0, 0);
            row.addView(titleView);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // listener must be non-null. Its return value is ignored, and nothing here
                    // closes the sheet.
                    listener.onMenuItemClick(item);
                }
            });
            // Each row fills the width at a height of 48 dp.
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
        }
    }
}
