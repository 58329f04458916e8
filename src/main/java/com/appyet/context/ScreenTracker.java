/*
 * Holds the last screen type passed to setCurrentScreen, readable directly from the public field.
 */
package com.appyet.context;

import app.feed.core.type.ScreenType;

public class ScreenTracker {

    public ScreenType currentScreen;

    public void setCurrentScreen(ScreenType screenType) {
        currentScreen = screenType;
    }
}
