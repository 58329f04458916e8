/*
 * Exposes theme settings from the app metadata. The dark-theme flag is read live on each call,
 * while the action bar colour is copied once into a ThemeConfig that styleSnackbar then uses.
 */
package com.appyet.context;

import android.graphics.Color;

import com.google.android.material.snackbar.Snackbar;

import app.core.util.ColorUtils;

public class ThemeManager {

    public ApplicationContext appContext;
    public ThemeConfig themeConfig;

    public ThemeManager(ApplicationContext appContext) {
        this.appContext = appContext;
        themeConfig = new ThemeConfig();
        // Copied only at construction, so later changes to the metadata setting do not reach
        // themeConfig.
        themeConfig.ActionBarBgColor = appContext.metadata.MetadataSetting.ActionBarBgColor;
    }

    public boolean isDarkTheme() {
        return appContext.metadata.MetadataSetting.IsDarkTheme;
    }

    public ThemeConfig getThemeConfig() {
        return themeConfig;
    }

    // Snackbars take the app bar colour, with readable text on it.
    public void styleSnackbar(Snackbar snackbar) {
        // Color.parseColor throws IllegalArgumentException for an unparseable string, so the
        // stored colour must be a form it accepts, such as #RRGGBB.
        int background = Color.parseColor(themeConfig.ActionBarBgColor);
        snackbar.getView().setBackgroundColor(background);
        snackbar.setTextColor(ColorUtils.getContrastColor(background));
        snackbar.setActionTextColor(ColorUtils.getContrastColor(background));
    }
}
