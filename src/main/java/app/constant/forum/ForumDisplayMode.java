/*
 * Two values for whether a forum screen browses or searches.
 */
package app.constant.forum;

public enum ForumDisplayMode {
    Browse, Search
}
