package app.feed.fetch.parser;

import android.content.Context;

// Atom: root <feed>, items <entry>.
public class AtomFetcher extends XmlFeedFetcher {
    public AtomFetcher(Context context) {
        super("feed", "entry");
    }
}
