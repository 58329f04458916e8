/*
 * Syncs feeds on AppAsyncTask threads. Each SyncTask loads the feeds of one module or of all
 * modules, fetches each one through fetch, tidies the items with prepareFeedItem and stores them,
 * then broadcasts feedUpdateAction if asked. syncingCount goes up in onPreExecute and down in
 * onPostExecute, so it counts the syncs still running. A failure on one feed is logged and the
 * loop moves on to the next.
 */
package app.feed.data;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.common.AppAsyncTask;
import app.core.util.Logger;
import app.feed.fetch.parser.AtomFetcher;
import app.feed.fetch.parser.FetchResult;
import app.feed.fetch.parser.RdfFetcher;
import app.feed.fetch.parser.RssFetcher;

// Fetches feeds in the background, stores their new items and broadcasts the update.
public class SyncService {

    /**
     * Captures the quoted src of an img tag in any letter case; for <IMG alt="x" src='a.jpg'>,
     * group 1 is a.jpg.
     */
    private static final Pattern IMAGE_PATTERN = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    public final ApplicationContext appContext;
    // Syncs started and not yet finished; changed on the main thread only.
    public int syncingCount = 0;

    public SyncService(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public int getSyncingCount() {
        return syncingCount;
    }

    public void syncModule(Long moduleId, boolean sendUpdate) {
        new SyncTask(moduleId, sendUpdate).execute();
    }

    public void syncAll(boolean sendUpdate) {
        new SyncTask(null, sendUpdate).execute();
    }

    public void prepareFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        if (item.getTitle() != null) {
            item.setTitle(item.getTitle().trim());
        }
        // An image link the parser found wins; then an image enclosure; then the first img tag in
        // the description.
        if (item.getImageLink() == null) {
            if (item.getEnclosureType() != null && item.getEnclosureType().startsWith("image")) {
                item.setImageLink(item.getEnclosureLink());
            } else if (item.getDescription() != null) {
                Matcher matcher = IMAGE_PATTERN.matcher(item.getDescription());
                if (matcher.find()) {
                    item.setImageLink(matcher.group(1));
                }
            }
        }
        if (item.getPubDate() == null) {
            // Items without a date get the time of the sync.
            item.setPubDate(new Date());
        }
    }

    // save: store the items (all of one feed) that are new.
    public void prepareFeedItems(List<FeedItem> items, boolean save) {
        for (FeedItem item : items) {
            prepareFeedItem(item.getFeed(), item);
        }
        if (save && !items.isEmpty()) {
            // The first item's feed is used for the whole list, so every item must belong to the
            // same feed.
            appContext.database.insertFeedItems(items.get(0).getFeed(), items);
        }
    }

    // The feed from the server in use; its own fetcher when its type is known, else RSS, Atom, RDF in turn.
    private FetchResult fetch(Feed feed) {
        // A copy holding only the rebased link, so the stored feed's own link is not changed.
        Feed source = new Feed();
        source.setLink(appContext.serverUrl(feed.getLink()));
        FetchResult result = null;
        for (Feed.FeedTypeEnum type : Feed.FeedTypeEnum.values()) {
            // A known type limits the loop to that one type; an unknown type tries each enum value
            // in declaration order.
            if (feed.getFeedType() != null && feed.getFeedType() != type) {
                continue;
            }
            if (type == Feed.FeedTypeEnum.RSS) {
                result = new RssFetcher(appContext).fetch(source);
            } else if (type == Feed.FeedTypeEnum.ATOM) {
                result = new AtomFetcher(appContext).fetch(source);
            } else {
                // Any type other than RSS and ATOM uses the RDF fetcher.
                result = new RdfFetcher(appContext).fetch(source);
            }
            // The first success stores its type on the feed, so the next sync goes straight to
            // that fetcher; if none succeeds, the last result is returned.
            if (result.getStatus() == FetchResult.Status.Success) {
                feed.setFeedType(type);
                break;
            }
        }
        return result;
    }

    public class SyncTask extends AppAsyncTask<Void, Void, Void> {
        public final Long moduleId;
        public final boolean sendUpdate;

        public SyncTask(Long moduleId, boolean sendUpdate) {
            this.moduleId = moduleId;
            this.sendUpdate = sendUpdate;
        }

        @Override
        public void onPreExecute() {
            syncingCount++;
        }

        @Override
        public Void doInBackground(Void... voids) {
            // A null module id means every feed.
            List<Feed> feeds = moduleId == null ? appContext.database.getFeeds() : appContext.database.getModuleFeeds(moduleId);
            for (Feed feed : feeds) {
                try {
                    FetchResult result = fetch(feed);
                    if (result.getStatus() == FetchResult.Status.Success) {
                        List<FeedItem> items = result.getFeed().getFeedItems();
                        for (FeedItem item : items) {
                            // Items are pointed at the stored feed, not the parsed one, so
                            // prepareFeedItems inserts them under it.
                            item.setFeed(feed);
                        }
                        prepareFeedItems(items, true);
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            syncingCount--;
            // The broadcast is sent even when fetches failed.
            if (sendUpdate) {
                appContext.sendBroadcast(new Intent(appContext.feedUpdateAction));
            }
        }
    }
}
