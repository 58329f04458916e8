/*
 * Holds one feed item as Database reads and writes it, plus in-memory download and playback fields
 * that no column stores. compare and applyChange both work on the same four user-changeable
 * fields: read, star, deleted and play position. As a result, after a.applyChange(b), a.compare(b,
 * context) is true. Database sets the Feed reference when it reads items, from its map of Feed
 * rows.
 */
package com.appyet.data;

import android.net.Uri;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

public class FeedItem {
    /**
     * Starts as None; only setFlag changes it, and Database neither reads nor stores it.
     */
    public enum FlagEnum { None, New, Updated }

    // Download and playback state shown by the list rows; not stored.
    public int DownloadState = -2;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    private Long feedItemId;
    /**
     * Set from the Feed table on read, and null when the item's FeedId has no Feed row;
     * insertFeedItems takes the feed id from its Feed argument instead.
     */
    private Feed feed;
    private String title;
    private String link;
    private String description;
    private String guid;
    private String author;
    private String imageLink;
    private String enclosureLink;
    private String enclosureType;
    /**
     * A Long, while duration and position are Integer; Database reads all three from INTEGER
     * columns and narrows the last two.
     */
    private Long enclosureLength;
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    /**
     * Stored as epoch milliseconds; null when the item has no date.
     */
    private Date pubDate;
    /**
     * These three mirror the 0/1 columns IsRead, IsStar and IsDeleted.
     */
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private FlagEnum flag = FlagEnum.None;

    // True when the user-changeable state (read, star, deleted, play position) is the same.
    public boolean compare(FeedItem other, ApplicationContext appContext) {
        // The position is compared with Objects.equals, so two null positions count as equal.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /**
     * Copies exactly the fields that compare checks; the content fields, the feed and the download
     * fields keep their values.
     */
    public void applyChange(FeedItem from) {
        isRead = from.isRead;
        isStar = from.isStar;
        isDeleted = from.isDeleted;
        enclosureCurrentPosition = from.enclosureCurrentPosition;
    }

    public Uri getMediaUrl() {
        // Returns null without an enclosure; otherwise the link is parsed as given, since
        // Uri.parse does not check that it is well-formed.
        return enclosureLink == null ? null : Uri.parse(enclosureLink);
    }

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    public String getEnclosureType() {
        return enclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        this.enclosureType = enclosureType;
    }

    public Long getEnclosureLength() {
        return enclosureLength;
    }

    public void setEnclosureLength(Long enclosureLength) {
        this.enclosureLength = enclosureLength;
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        this.enclosureDuration = enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }
}
