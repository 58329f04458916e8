package app.feed.fetch.parser;

import android.content.Context;

// RSS 1.0: root <rdf:RDF>, items <item>.
public class RdfFetcher extends XmlFeedFetcher {
    public RdfFetcher(Context context) {
        super("RDF", "item");
    }
}
