/*
 * Holds the action bar background colour string that ThemeManager fills.
 */
package com.appyet.context;

public class ThemeConfig {

    public String ActionBarBgColor;
}
