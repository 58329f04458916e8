/*
 * Eight named display types used by the feed code.
 */
package app.feed.core.type;

public enum DisplayType { All, Module, Search, FeedQuery, FeedGroup, Preview, Download, Media }
