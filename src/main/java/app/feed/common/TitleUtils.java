package app.feed.common;

import android.content.Context;

public class TitleUtils {

    /**
     * Trims the title; a missing title shows the app name.
     */
    public static String formatTitle(Context context, String title) {
        if (title == null || title.trim().length() == 0) {
            return context.getString(com.online.tv.app.R.string.app_name);
        }
        return title.trim();
    }
}
