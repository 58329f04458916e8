package com.appyet.context;

public class AppConfig {

    public ApplicationContext appContext;

    public AppConfig(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    // 0: no search, 1: search icon in the menu, 2: search text in the app bar.
    public int getSearchMode() {
        return appContext.metadata.MetadataSetting.SearchMode;
    }
}
