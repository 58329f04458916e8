/*
 * Holds lists and id lookups of feeds, and runs the stored SQL query that the metadata assigns to
 * a module.
 */
package app.feed.data;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

// The feeds last loaded by the list, and the items of FeedQuery modules.
public class FeedQuery {

    public final ApplicationContext appContext;
    public List<Feed> feeds;
    /**
     * Keyed by feed id; Hashtable synchronizes each single read and write.
     */
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<>();

    public FeedQuery(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    // Items matching the module's WHERE text from the metadata.
    public List<FeedItem> getFeedItems(Module module, long limit, long offset) {
        // A null module, or one with no query in the metadata, gives an empty list rather than
        // null.
        if (module != null) {
            for (MetadataModuleFeedSql metadataModuleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
                // The first metadata entry for the module wins; limit and offset go straight to
                // the database for paging.
                if (metadataModuleFeedSql.ModuleId == module.getModuleId()) {
                    return appContext.database.getQueryFeedItems(metadataModuleFeedSql.Query, limit, offset);
                }
            }
        }
        return new ArrayList<>();
    }
}
