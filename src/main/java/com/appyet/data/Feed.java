/*
 * Carries one Feed row: its id, owning module, title, link and the format recorded after a fetch.
 */
package com.appyet.data;

import java.util.List;

public class Feed {
    /**
     * Stored by name and read back with valueOf, so renaming a constant makes rows already stored
     * unreadable.
     */
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    /**
     * Comes from the metadata through fillFromMetadata, not from SQLite's own numbering.
     */
    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    /**
     * Stays null until insertFeedItems records a type for this feed.
     */
    private FeedTypeEnum feedType;
    /**
     * Database never fills this list; it stays null unless a caller sets it.
     */
    private List<FeedItem> feedItems;

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public FeedTypeEnum getFeedType() {
        return feedType;
    }

    public void setFeedType(FeedTypeEnum feedType) {
        this.feedType = feedType;
    }

    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    public void setFeedItems(List<FeedItem> feedItems) {
        this.feedItems = feedItems;
    }
}
