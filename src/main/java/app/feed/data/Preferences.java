/*
 * Typed getters and setters over the default SharedPreferences, each with its own key and default
 * value.
 */
package app.feed.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.appyet.context.ApplicationContext;

// The user's settings, kept in the default SharedPreferences.
public class Preferences {

    public final ApplicationContext appContext;
    public SharedPreferences sharedPreferences;

    public Preferences(ApplicationContext appContext) {
        this.appContext = appContext;
        reload();
    }

    /**
     * Fetches the default preferences again; the constructor calls it so the field is set before
     * any getter runs.
     */
    public void reload() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public boolean isHideRead() {
        return sharedPreferences.getBoolean("HideRead", false);
    }

    public void setHideRead(boolean hideRead) {
        // apply updates memory at once and writes to disk in the background, so a later getter
        // already sees the new value.
        sharedPreferences.edit().putBoolean("HideRead", hideRead).apply();
    }

    // 0 newest first, 1 oldest first.
    public int getSortOrder() {
        return sharedPreferences.getInt("SortOrder", 0);
    }

    public void setSortOrder(int sortOrder) {
        sharedPreferences.edit().putInt("SortOrder", sortOrder).apply();
    }

    public boolean isConfirmMarkAllRead() {
        // Defaults to true, unlike the other flags, so the confirmation is asked until the user
        // turns it off.
        return sharedPreferences.getBoolean("ConfirmMarkAllRead", true);
    }

    public boolean isKeepUnreadOnStar() {
        return sharedPreferences.getBoolean("KeepUnreadOnStar", false);
    }

    public String getDefaultLayout() {
        // A fixed value, not read from the preferences.
        return "LIST";
    }

    // The server that metadata URLs point at; by default the one the metadata names.
    public String getServerUrl() {
        return sharedPreferences.getString("ServerUrl", appContext.metadata.MetadataSetting.ServerUrl);
    }
}
