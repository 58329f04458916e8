/*
 * Pairs a fetch outcome with its parsed feed; XmlFeedFetcher.fetch returns a null feed with every
 * Failed status.
 */
package app.feed.fetch.parser;

import com.appyet.data.Feed;

public class FetchResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public FetchResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
