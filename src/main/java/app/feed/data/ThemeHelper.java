package app.feed.data;

import android.app.Activity;

import com.appyet.context.ApplicationContext;
import com.online.tv.app.R;

public class ThemeHelper {

    // Sets the activity's theme for the dark or light setting.
    public static void apply(Activity activity) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        activity.setTheme(appContext.themeManager.isDarkTheme() ? R.style.Theme_MaterialComponents_NoActionBar : R.style.AppTheme);
    }
}
