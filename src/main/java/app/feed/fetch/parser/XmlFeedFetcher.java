/*
 * fetch opens the feed's link and checks that the first element is rootName. readFeed then walks
 * the rest of the document in one pass. It opens a FeedItem at each itemName start tag and sends
 * every other start tag inside that item through readItemField. readText consumes a field element
 * through its end tag, so readFeed never sees the end tags of fields it handed off. Subclasses
 * only choose the two names. Network errors, parse errors and a wrong root all end as Failed with
 * no feed.
 */
package app.feed.fetch.parser;

import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.core.util.Logger;

/**
 * Downloads a feed and reads its items with XmlPullParser. RSS, Atom and RDF name the same item
 * fields differently; one reader takes all the names, and each fetcher gives the root element it
 * accepts and its item element.
 */
abstract class XmlFeedFetcher {

    /**
     * Tried in order, and the first that parses wins. Text without a leading weekday fails the
     * first pattern at position 0 and falls through to the second.
     */
    private static final String[] RFC822_PATTERNS = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z"};
    /**
     * XXX accepts either "Z" or an offset such as "+02:00". A value with fractional seconds fails
     * the first pattern at the '.' and is taken by the second. A date-only value fails at 'T' and
     * reaches the third.
     */
    private static final String[] ISO8601_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd"};

    /**
     * Both names are compared with local names, without any namespace prefix.
     */
    public final String rootName;
    public final String itemName;

    XmlFeedFetcher(String rootName, String itemName) {
        this.rootName = rootName;
        this.itemName = itemName;
    }

    public FetchResult fetch(Feed feed) {
        HttpURLConnection connection = null;
        try {
            // A malformed link throws here and is caught below as Failed.
            connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            // A connect or read that exceeds 15 seconds throws, and the fetch ends as Failed.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // try-with-resources closes the stream before the finally block disconnects.
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces processed, getName returns the local part. rdf:RDF becomes
                // "RDF", content:encoded becomes "encoded" and dc:creator becomes "creator", which
                // is why the element names here carry no prefix.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser take the encoding from the document itself.
                parser.setInput(in, null);
                // Moves to the root start tag. Non-whitespace text before it throws.
                parser.nextTag();
                // A document of another format, such as Atom given to RssFetcher, fails here
                // without being read and without being logged.
                if (!rootName.equals(parser.getName())) {
                    return new FetchResult(FetchResult.Status.Failed, null);
                }
                return new FetchResult(FetchResult.Status.Success, readFeed(parser));
            }
        } catch (Exception ex) {
            // Any exception fails the whole fetch. This includes a non-numeric enclosure length
            // thrown from setEnclosure.
            Logger.logException(ex);
            return new FetchResult(FetchResult.Status.Failed, null);
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns inside the try.
                connection.disconnect();
            }
        }
    }

    /**
     * The returned Feed holds only the items. Channel-level tags arrive while item is null and are
     * skipped.
     */
    private Feed readFeed(XmlPullParser parser) throws Exception {
        List<FeedItem> items = new ArrayList<>();
        FeedItem item = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                if (itemName.equals(parser.getName())) {
                    // The item is added to the list at once, and its fields fill in as later tags
                    // arrive.
                    item = new FeedItem();
                    items.add(item);
                } else if (item != null) {
                    // Tags that readItemField does not consume, such as an Atom link or an unknown
                    // container, leave their children to reach this branch as well.
                    readItemField(parser, item);
                }
            } else if (event == XmlPullParser.END_TAG && item != null && itemName.equals(parser.getName())) {
                // This runs at the item's end, so a link found anywhere in the item becomes the
                // identity when no guid or id was given.
                if (item.getGuid() == null) {
                    item.setGuid(item.getLink());
                }
                // Reset, so that tags between items are not written into the previous item.
                item = null;
            }
        }
        Feed result = new Feed();
        result.setFeedItems(items);
        return result;
    }

    /**
     * Dispatches on the local name. Cases that call readText consume the element; the other cases
     * leave the parser on its start tag.
     */
    private static void readItemField(XmlPullParser parser, FeedItem item) throws Exception {
        switch (parser.getName()) {
            case "title":
                item.setTitle(readText(parser));
                break;
            case "link":
                // RSS and RDF: the text; Atom: href, rel "alternate" (or none) or "enclosure".
                String href = parser.getAttributeValue(null, "href");
                String rel = parser.getAttributeValue(null, "rel");
                if (href == null) {
                    item.setLink(readText(parser));
                } else if ("enclosure".equals(rel)) {
                    setEnclosure(parser, item, href);
                } else if (rel == null || "alternate".equals(rel)) {
                    item.setLink(href);
                }
                break;
            case "description":
            case "summary":
                // Only fills an empty description, so the first summary wins and never overwrites
                // content read earlier.
                if (item.getDescription() == null) {
                    item.setDescription(readText(parser));
                }
                break;
            case "encoded":
            case "content":
                // Full content wins over the summary; an empty one (media:content) does not.
                String content = readText(parser);
                if (!content.isEmpty()) {
                    item.setDescription(content);
                }
                break;
            case "guid":
            case "id":
                // If both a guid and an id appear, the later one overwrites the earlier.
                item.setGuid(readText(parser));
                break;
            case "author":
            case "creator":
                item.setAuthor(readText(parser));
                break;
            case "pubDate":
                // pubDate always overwrites. If no pattern matches, it stores null, which leaves
                // room for a later date tag.
                item.setPubDate(parseDate(readText(parser), RFC822_PATTERNS));
                break;
            case "date":
            case "published":
            case "updated":
                // Only fills an empty date. An Atom entry with both published and updated keeps
                // whichever comes first.
                if (item.getPubDate() == null) {
                    item.setPubDate(parseDate(readText(parser), ISO8601_PATTERNS));
                }
                break;
            case "enclosure":
                setEnclosure(parser, item, parser.getAttributeValue(null, "url"));
                break;
            default:
                break;
        }
    }

    /**
     * A missing or empty length stores null. Surrounding spaces are trimmed. Non-numeric text
     * throws NumberFormatException up to fetch.
     */
    private static void setEnclosure(XmlPullParser parser, FeedItem item, String url) {
        String length = parser.getAttributeValue(null, "length");
        item.setEnclosureLink(url);
        item.setEnclosureType(parser.getAttributeValue(null, "type"));
        item.setEnclosureLength(length == null || length.isEmpty() ? null : Long.valueOf(length.trim()));
    }

    // The element's text, nested markup (Atom author name, xhtml content) included as text only.
    private static String readText(XmlPullParser parser) throws Exception {
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        // An empty element gives "" rather than null.
        return text.toString().trim();
    }

    private static Date parseDate(String text, String[] patterns) {
        for (String pattern : patterns) {
            // A fresh formatter is created on each call, so no formatter state is shared between
            // calls or threads. Locale.US keeps English day and month names parseable on any
            // device locale. Parsing with a ParsePosition returns null on a mismatch instead of
            // throwing.
            Date date = new SimpleDateFormat(pattern, Locale.US).parse(text, new ParsePosition(0));
            if (date != null) {
                return date;
            }
        }
        return null;
    }
}
