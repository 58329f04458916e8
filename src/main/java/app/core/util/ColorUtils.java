package app.core.util;

import android.graphics.Color;

public class ColorUtils {

    /**
     * White on dark colours, black on light ones (by perceived brightness).
     */
    public static int getContrastColor(int color) {
        double luma = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luma > 0.5 ? Color.BLACK : Color.WHITE;
    }

    public static int getContrastColor(String color) {
        return getContrastColor(Color.parseColor(color));
    }
}
