/*
 * Reads the Forum module's JSON settings with Gson and rebases each forum server URL through the
 * app context. getSettings parses the module's JsonData into ForumSettings, and each URL getter
 * takes one field from it and passes it to rebase.
 */
package app.core.api;

import com.appyet.context.ApplicationContext;
import com.google.gson.Gson;

import app.data.model.ModuleData;

/** The forum server URLs from the Forum module's JsonData, re-based on the "ServerUrl" setting. */
public class CloudService {

    public static class ForumSettings {
        public String PrimaryUrl;
        public String SecondaryUrl;
    }

    public ApplicationContext appContext;

    public CloudService(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public String getPrimaryCloudUrl(ModuleData moduleData) {
        return rebase(getSettings(moduleData).PrimaryUrl);
    }

    public String getSecondaryCloudUrl(ModuleData moduleData) {
        return rebase(getSettings(moduleData).SecondaryUrl);
    }

    public ForumSettings getSettings(ModuleData moduleData) {
        return new Gson().fromJson(moduleData.module.getJsonData(), ForumSettings.class);
    }

    /**
     * A null URL stays null, so ForumClient can tell that no secondary server is set.
     */
    public String rebase(String url) {
        return url == null ? null : appContext.serverUrl(url);
    }
}
