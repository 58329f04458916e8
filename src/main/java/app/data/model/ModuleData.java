package app.data.model;

import com.appyet.data.Module;

import java.util.HashMap;
import java.util.List;

/** What the forum screens of one module share; ForumManager keeps one per module for the app's life. */
public class ModuleData {
    public Module module;
    public List<ForumModel> forums;
    public HashMap<String, Object> forumConfig;

    public boolean isSearchEnabled() {
        return isSet("can_search") && isSet("guest_search");
    }

    /** The server reports per-forum permissions (ForumModel.canRead). */
    public boolean hasPermissions() {
        return isSet("has_permissions");
    }

    public boolean isAccessRestricted() {
        return isSet("access_restricted");
    }

    private boolean isSet(String key) {
        HashMap<String, Object> config = forumConfig;
        return config != null && Boolean.TRUE.equals(config.get(key));
    }
}
