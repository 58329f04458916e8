/*
 * Tints a menu item's icon with a colour resource; items without an icon are left alone.
 */
package app.core.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuIconTint {

    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon == null) {
            return;
        }
        // mutate gives this icon its own state, so the tint does not reach other users of the same
        // drawable.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        item.setIcon(icon);
    }
}
