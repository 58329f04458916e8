/*
 * Runs RssFetcher, AtomFetcher and RdfFetcher on documents from the stub server and compares one
 * string per fetch, so a single assertion covers the status, the item count and every mapped field
 * of the first item. A fetcher handed another format, or a document that is not there, must report
 * Failed with no feed.
 */
package app.feed.fetch.parser;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.TestSupport;

/** Each parser on a stub document of its own kind and on one of another kind. */
@RunWith(RobolectricTestRunner.class)
public class FetcherTest {

    // "Status" and, on success, "count|first item's fields".
    public static String fetch(XmlFeedFetcher fetcher, String name) {
        Feed feed = new Feed();
        feed.setLink(TestSupport.server().baseUrl() + "/feeds/" + name);
        FetchResult result = fetcher.fetch(feed);
        // With no feed there are no items to show, so only the status name is returned.
        if (result.getFeed() == null) {
            return result.getStatus().name();
        }
        FeedItem item = result.getFeed().getFeedItems().get(0);
        // toInstant prints the date in UTC, so the expected text does not depend on the machine's
        // time zone.
        return result.getStatus() + " " + result.getFeed().getFeedItems().size() + "|" + item.getTitle() + "|" + item.getLink()
                + "|" + item.getGuid() + "|" + item.getAuthor() + "|" + item.getPubDate().toInstant() + "|" + item.getDescription()
                + "|" + item.getEnclosureLink() + "|" + item.getEnclosureType() + "|" + item.getEnclosureLength();
    }

    @Test
    public void eachFetcherReadsItsOwnKindOnly() {
        Context context = RuntimeEnvironment.getApplication();
        String base = TestSupport.server().baseUrl();
        // The enclosure link points at the stub server, so the expected text is built from its
        // base URL; this item has no author and an enclosure length of 2048.
        assertEquals("Success 3|Episode 1|https://example.com/podcast/1|https://example.com/podcast/1|null|2025-01-06T10:00:00Z"
                        + "|Podcast episode 1.|" + base + "/media/episode1.mp3|audio/mpeg|2048",
                fetch(new RssFetcher(context), "podcast.rss"));
        assertEquals("Success 4|Tech article 1|https://example.com/tech/1|https://example.com/tech/1|Author 1|2025-01-01T12:00:00Z"
                + "|Tech summary 1.|null|null|null", fetch(new AtomFetcher(context), "tech.atom"));
        // No guid: the link stands in.
        assertEquals("Success 3|Science note 1|https://example.com/science/1|https://example.com/science/1|null|2025-01-01T08:00:00Z"
                + "|Science note 1.|null|null|null", fetch(new RdfFetcher(context), "science.rdf"));

        // Each parser rejects a document of another format rather than returning an empty feed.
        assertEquals("Failed", fetch(new RssFetcher(context), "tech.atom"));
        assertEquals("Failed", fetch(new AtomFetcher(context), "science.rdf"));
        assertEquals("Failed", fetch(new RdfFetcher(context), "news.rss"));
        // A document the server does not have fails the same way.
        assertEquals("Failed", fetch(new RssFetcher(context), "missing.rss"));
    }
}
