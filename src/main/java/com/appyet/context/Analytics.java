package com.appyet.context;

import app.core.util.Logger;

// Stand-in for an analytics service: it sends nothing and only writes to the log.
public class Analytics {

    public void logScreen(String screenName) {
        Logger.logMessage("Analytics stand-in, screen: " + screenName);
    }
}
