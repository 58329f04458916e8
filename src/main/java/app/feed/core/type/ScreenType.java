/*
 * A single screen type, for the feed article view.
 */
package app.feed.core.type;

public enum ScreenType { FeedArticleView }
