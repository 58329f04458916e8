package app.feed.fetch.parser;

import android.content.Context;

// RSS 2.0: root <rss>, items <item>.
public class RssFetcher extends XmlFeedFetcher {
    public RssFetcher(Context context) {
        super("rss", "item");
    }
}
