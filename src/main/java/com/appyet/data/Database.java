/*
 * Stores modules, their feeds and the feed items in a SQLite file through SQLiteOpenHelper.
 * Modules and feeds are seeded from the metadata, and items are added as feeds are fetched. Item
 * lists go through queryFeedItems, which adds the undeleted filter, the hide-read and sort
 * preferences and LIMIT/OFFSET to a caller's WHERE text. readFeedItems then turns the rows into
 * FeedItem objects, each linked to its Feed. getModuleFeedIds resolves a module's feed ids (a
 * FeedGroup's entries or the module's own feeds) for unread counts and marking read. Batch inserts
 * and per-item updates each run inside one transaction.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import app.feed.data.Preferences;
import app.feed.model.FeedGroupData;

/**
 * Modules, feeds and feed items in SQLite. Column names are PascalCase, as the WHERE texts of the
 * metadata and the list fragment use them.
 */
public class Database extends SQLiteOpenHelper {

    /**
     * Serves both the helper and the casts to ApplicationContext for metadata and preferences;
     * getApplicationContext must return an ApplicationContext or those casts throw
     * ClassCastException.
     */
    public final Context context;

    /**
     * Names feeds.db at schema version 1; SQLiteOpenHelper opens the file on the first
     * getReadableDatabase or getWritableDatabase call and runs onCreate if it does not exist yet.
     */
    public Database(Context context) {
        super(context, "feeds.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Module and Feed ids come from the metadata, while FeedItem ids are assigned by SQLite;
        // flags are 0/1 integers that the readers turn into booleans with == 1.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT,"
                + " JsonData TEXT, IsSubscribed INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT,"
                + " ImageLink TEXT, FeedType TEXT)");
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT,"
                + " Title TEXT, Link TEXT, Description TEXT, Author TEXT, ImageLink TEXT, PubDate INTEGER,"
                + " EnclosureLink TEXT, EnclosureType TEXT, EnclosureLength INTEGER, EnclosureDuration INTEGER,"
                + " EnclosureCurrentPosition INTEGER, IsRead INTEGER NOT NULL DEFAULT 0,"
                + " IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * True when no Module row exists, which holds until fillFromMetadata has stored at least one
     * module.
     */
    public boolean isEmpty() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "Module") == 0;
    }

    /**
     * Copies every metadata module and feed into one transaction, keeping the metadata ids as
     * primary keys and subscribing each module. SQLiteDatabase.insert returns -1 instead of
     * throwing on a constraint error, so a module or feed whose id is already stored is skipped
     * while the rest are still committed.
     */
    public void fillFromMetadata(Metadata metadata) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (MetadataModule metadataModule : metadata.MetadataModules) {
                ContentValues values = new ContentValues();
                values.put("ModuleId", metadataModule.Id);
                values.put("Guid", metadataModule.Guid);
                values.put("Name", metadataModule.Name);
                values.put("Type", metadataModule.Type);
                values.put("Layout", metadataModule.Layout);
                values.put("JsonData", metadataModule.JsonData);
                values.put("IsSubscribed", 1);
                db.insert("Module", null, values);
            }
            for (MetadataModuleFeed metadataFeed : metadata.MetadataModuleFeeds) {
                ContentValues values = new ContentValues();
                values.put("FeedId", metadataFeed.Id);
                values.put("ModuleId", metadataFeed.ModuleId);
                values.put("Guid", metadataFeed.Guid);
                values.put("Title", metadataFeed.Title);
                values.put("Link", metadataFeed.Link);
                db.insert("Feed", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Subscribed modules, each with its unread count.
    public List<Module> getModules() {
        // Each module's count comes from a separate getUnreadCount call, which reloads the module
        // and its feed ids, so the cost grows with the number of subscribed modules.
        List<Module> modules = readModules("SELECT * FROM Module WHERE IsSubscribed = 1 ORDER BY ModuleId", new String[0]);
        for (Module module : modules) {
            module.setUnreadCount(getUnreadCount(module.getModuleId()));
        }
        return modules;
    }

    /**
     * Returns null when no row has this id; unsubscribed modules are returned too.
     */
    public Module getModule(Long moduleId) {
        List<Module> modules = readModules("SELECT * FROM Module WHERE ModuleId = ?", new String[]{String.valueOf(moduleId)});
        return modules.isEmpty() ? null : modules.get(0);
    }

    public void setModuleSubscribed(Long moduleId, boolean subscribed) {
        ContentValues values = new ContentValues();
        values.put("IsSubscribed", subscribed ? 1 : 0);
        // Only flips the flag; the module's feeds and items stay until cleanUp runs.
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    // Removes the feeds and items of unsubscribed modules.
    public void cleanUp() {
        SQLiteDatabase db = getWritableDatabase();
        // Items are deleted before feeds because their subquery finds them through the Feed rows;
        // the reverse order would leave the items behind. Module rows themselves are kept.
        db.execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN"
                + " (SELECT ModuleId FROM Module WHERE IsSubscribed = 0))");
        db.execSQL("DELETE FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0)");
    }

    // Feeds of subscribed modules.
    public List<Feed> getFeeds() {
        return readFeeds("SELECT * FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 1)"
                + " ORDER BY FeedId", new String[0]);
    }

    public List<Feed> getModuleFeeds(Long moduleId) {
        return readFeeds("SELECT * FROM Feed WHERE ModuleId = ? ORDER BY FeedId", new String[]{String.valueOf(moduleId)});
    }

    // Unread, undeleted items of the module's feeds, or those a FeedQuery module's given WHERE text selects.
    public int getUnreadCount(Long moduleId) {
        List<String> args = new ArrayList<>();
        // Example: a module with feeds 3 and 7 gives IsRead = 0 AND IsDeleted = 0 AND FeedId IN
        // (?, ?) with args "3", "7".
        String where = "IsRead = 0 AND IsDeleted = 0 AND " + inClause("FeedId", getModuleFeedIds(moduleId), args);
        // When several metadata entries match the module, the last one's WHERE text is used, since
        // the loop does not stop at the first.
        for (MetadataModuleFeedSql metadataModuleFeedSql : ((ApplicationContext) context.getApplicationContext()).metadata.MetadataModuleFeedSqls) {
            if (metadataModuleFeedSql.ModuleId == moduleId) {
                where = "IsRead = 0 AND IsDeleted = 0 AND (" + metadataModuleFeedSql.Query + ")";
            }
        }
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "FeedItem", where, args.toArray(new String[0]));
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // 1 = 1 lets queryFeedItems wrap a WHERE text even when nothing is filtered.
        return queryFeedItems("1 = 1", new ArrayList<>(), limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is wrapped in % for a substring match and bound twice, once per placeholder; %
        // or _ inside the term still act as LIKE wildcards, and SQLite's LIKE ignores ASCII case.
        List<String> args = new ArrayList<>(Arrays.asList("%" + term + "%", "%" + term + "%"));
        return queryFeedItems("Title LIKE ? OR Description LIKE ?", args, limit, offset);
    }

    public List<FeedItem> getGroupFeedItems(FeedGroupData groupData, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // The group's entries are used as feed ids; groupData.entries must not be null, because
        // inClause reads its size.
        return queryFeedItems(inClause("FeedId", groupData.entries, args), args, limit, offset);
    }

    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(moduleId));
        // Selects through the module's own Feed rows and does not follow FeedGroup entries, unlike
        // getModuleFeedIds.
        return queryFeedItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", args, limit, offset);
    }

    public List<FeedItem> getDownloadFeedItems(String where, List<Long> ids, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // The caller's WHERE text is parenthesised so that an OR inside it cannot bypass the id
        // filter; it must contain no placeholders, because args holds only the ids.
        return queryFeedItems("(" + where + ") AND " + inClause("FeedItemId", ids, args), args, limit, offset);
    }

    public List<FeedItem> getQueryFeedItems(String where, long limit, long offset) {
        // where goes into the SQL as it is, with no bound values, so it must have no placeholders.
        return queryFeedItems(where, new ArrayList<>(), limit, offset);
    }

    // The stored rows of the given items (null rows skipped), deleted or not.
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) {
            // Items without an id are skipped; if none remain, the IN () clause matches no row and
            // the result is empty.
            if (item != null && item.getFeedItemId() != null) {
                ids.add(item.getFeedItemId());
            }
        }
        List<String> args = new ArrayList<>();
        // Reads rows directly rather than through queryFeedItems, so deleted and read items are
        // included, no page limit or sort preference applies, and the order need not follow the
        // input list.
        return readFeedItems("SELECT * FROM FeedItem WHERE " + inClause("FeedItemId", ids, args), args);
    }

    // Stores the items not stored yet for this feed (by Guid) and the feed's type; returns how many were new.
    public int insertFeedItems(Feed feed, List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        String feedId = String.valueOf(feed.getFeedId());
        int count = 0;
        // The Guid check runs inside the same transaction, so it sees rows inserted earlier in
        // this loop: if two items in one batch share a Guid, only the first is stored. Example: 5
        // items, 2 already stored and 1 without a Guid give 2 inserts and a return value of 2.
        db.beginTransaction();
        try {
            // A null type leaves the stored FeedType unchanged; otherwise the enum name is
            // written, which readFeeds turns back with valueOf.
            if (feed.getFeedType() != null) {
                ContentValues feedValues = new ContentValues();
                feedValues.put("FeedType", feed.getFeedType().name());
                db.update("Feed", feedValues, "FeedId = ?", new String[]{feedId});
            }
            for (FeedItem item : items) {
                // Items without a Guid are never stored.
                if (item.getGuid() == null
                        || DatabaseUtils.queryNumEntries(db, "FeedItem", "FeedId = ? AND Guid = ?", new String[]{feedId, item.getGuid()}) > 0) {
                    continue;
                }
                // PubDate is stored as epoch milliseconds, or NULL when the item has no date;
                // readFeedItems turns it back into a Date.
                Long pubDate = item.getPubDate() == null ? null : item.getPubDate().getTime();
                ContentValues values = new ContentValues();
                values.put("FeedId", feed.getFeedId());
                values.put("Guid", item.getGuid());
                values.put("Title", item.getTitle());
                values.put("Link", item.getLink());
                values.put("Description", item.getDescription());
                values.put("Author", item.getAuthor());
                values.put("ImageLink", item.getImageLink());
                values.put("PubDate", pubDate);
                values.put("EnclosureLink", item.getEnclosureLink());
                values.put("EnclosureType", item.getEnclosureType());
                values.put("EnclosureLength", item.getEnclosureLength());
                values.put("EnclosureDuration", item.getEnclosureDuration());
                values.put("EnclosureCurrentPosition", item.getEnclosureCurrentPosition());
                // Flags are not put, so the column defaults make each new item unread, unstarred
                // and not deleted.
                db.insert("FeedItem", null, values);
                count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public void setStar(Long feedItemId, boolean star) {
        updateFeedItem(feedItemId, "IsStar", star ? 1 : 0);
    }

    public void setRead(FeedItem item, boolean read) {
        updateFeedItem(item.getFeedItemId(), "IsRead", read ? 1 : 0);
    }

    public void setEnclosurePosition(Long feedItemId, Integer position) {
        // A null position stores NULL, which readFeedItems reads back as null.
        updateFeedItem(feedItemId, "EnclosureCurrentPosition", position);
    }

    // deleted false restores the item (undo).
    public int setDeleted(FeedItem item, boolean deleted) {
        // Returns the number of rows changed: 1, or 0 when no row has this id.
        return updateFeedItem(item.getFeedItemId(), "IsDeleted", deleted ? 1 : 0);
    }

    /**
     * Returns the total number of rows changed; null entries in the list are skipped.
     */
    public int deleteFeedItems(List<FeedItem> items, boolean deleted) {
        return updateFeedItems(items, "IsDeleted", deleted ? 1 : 0);
    }

    public void markFeedItemsRead(List<FeedItem> items) {
        updateFeedItems(items, "IsRead", 1);
    }

    /**
     * Marks every item of the module's feeds or group entries as read, deleted items included.
     */
    public void markModuleRead(Long moduleId) {
        List<String> args = new ArrayList<>();
        ContentValues values = new ContentValues();
        values.put("IsRead", 1);
        getWritableDatabase().update("FeedItem", values, inClause("FeedId", getModuleFeedIds(moduleId), args), args.toArray(new String[0]));
    }

    public void markQueryRead(String where) {
        ContentValues values = new ContentValues();
        values.put("IsRead", 1);
        // With a null where, SQLiteDatabase.update changes every row of FeedItem.
        getWritableDatabase().update("FeedItem", values, where, null);
    }

    // The feeds a module lists: a FeedGroup's entries, otherwise its own feeds.
    private List<Long> getModuleFeedIds(Long moduleId) {
        Module module = getModule(moduleId);
        if (module != null && "FeedGroup".equals(module.getType())) {
            // Gson returns null for null or empty JSON, and entries may be absent, so both cases
            // give an empty list.
            FeedGroupData groupData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
            return groupData == null || groupData.entries == null ? new ArrayList<>() : groupData.entries;
        }
        List<Long> feedIds = new ArrayList<>();
        for (Feed feed : getModuleFeeds(moduleId)) {
            feedIds.add(feed.getFeedId());
        }
        return feedIds;
    }

    // A page of undeleted items matching where, without read ones while they are hidden, in the chosen order.
    private List<FeedItem> queryFeedItems(String where, List<String> args, long limit, long offset) {
        Preferences preferences = ((ApplicationContext) context.getApplicationContext()).preferences;
        // Sort order 1 puts the oldest first (NULL dates lead in SQLite's ascending order); any
        // other value puts the newest first. FeedItemId breaks PubDate ties in the same direction,
        // so consecutive pages neither overlap nor skip rows.
        String order = preferences.getSortOrder() == 1 ? "ASC" : "DESC";
        // LIMIT and OFFSET values are appended after the caller's values because their
        // placeholders come last; this changes the caller's list. Example: searchFeedItems with
        // limit 20 and offset 40 binds %x%, %x%, 20, 40.
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        // Wrapping where in parentheses keeps the IsDeleted filter on every branch of an OR, as in
        // Title LIKE ? OR Description LIKE ?.
        return readFeedItems("SELECT * FROM FeedItem WHERE (" + where + ") AND IsDeleted = 0"
                + (preferences.isHideRead() ? " AND IsRead = 0" : "")
                + " ORDER BY PubDate " + order + ", FeedItemId " + order + " LIMIT ? OFFSET ?", args);
    }

    private int updateFeedItem(Long feedItemId, String column, Integer value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    private int updateFeedItems(List<FeedItem> items, String column, int value) {
        // SQLiteOpenHelper returns its cached database, so each updateFeedItem call joins this
        // transaction; if one of them throws, none of the updates are kept.
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item != null) {
                    count += updateFeedItem(item.getFeedItemId(), column, value);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    // "Column IN (?, ?, ...)" with the ids added to args.
    private static String inClause(String column, List<Long> ids, List<String> args) {
        StringBuilder clause = new StringBuilder(column).append(" IN (");
        // Example: ids 4 and 9 give FeedId IN (?, ?) and append "4", "9" to args, so args must
        // already hold the values for any earlier placeholders. An empty list gives IN (), which
        // SQLite accepts and which matches nothing.
        for (int i = 0; i < ids.size(); i++) {
            clause.append(i == 0 ? "?" : ", ?");
            args.add(String.valueOf(ids.get(i)));
        }
        return clause.append(")").toString();
    }

    private List<Module> readModules(String sql, String[] args) {
        List<Module> modules = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                Module module = new Module();
                module.setModuleId(getLong(cursor, "ModuleId"));
                module.setGuid(getString(cursor, "Guid"));
                module.setName(getString(cursor, "Name"));
                module.setType(getString(cursor, "Type"));
                module.setLayout(getString(cursor, "Layout"));
                module.setJsonData(getString(cursor, "JsonData"));
                // A stored 1 becomes true; any other value becomes false.
                module.setIsSubscribed(getLong(cursor, "IsSubscribed") == 1);
                modules.add(module);
            }
        }
        return modules;
    }

    private List<Feed> readFeeds(String sql, String[] args) {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                Feed feed = new Feed();
                String feedType = getString(cursor, "FeedType");
                feed.setFeedId(getLong(cursor, "FeedId"));
                feed.setModuleId(getLong(cursor, "ModuleId"));
                feed.setGuid(getString(cursor, "Guid"));
                feed.setTitle(getString(cursor, "Title"));
                feed.setLink(getString(cursor, "Link"));
                feed.setImageLink(getString(cursor, "ImageLink"));
                // valueOf throws IllegalArgumentException for text that is not a constant name;
                // insertFeedItems only ever writes name() values.
                feed.setFeedType(feedType == null ? null : Feed.FeedTypeEnum.valueOf(feedType));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    // Items of the query, each with its Feed.
    private List<FeedItem> readFeedItems(String sql, List<String> args) {
        // All Feed rows are loaded once per call and each item's Feed is then looked up by id; an
        // item whose FeedId has no Feed row gets a null Feed.
        Hashtable<Long, Feed> feedsById = new Hashtable<>();
        for (Feed feed : readFeeds("SELECT * FROM Feed", new String[0])) {
            feedsById.put(feed.getFeedId(), feed);
        }
        List<FeedItem> items = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                FeedItem item = new FeedItem();
                Long pubDate = getLong(cursor, "PubDate");
                Long duration = getLong(cursor, "EnclosureDuration");
                Long position = getLong(cursor, "EnclosureCurrentPosition");
                item.setFeedItemId(getLong(cursor, "FeedItemId"));
                item.setFeed(feedsById.get(getLong(cursor, "FeedId")));
                item.setGuid(getString(cursor, "Guid"));
                item.setTitle(getString(cursor, "Title"));
                item.setLink(getString(cursor, "Link"));
                item.setDescription(getString(cursor, "Description"));
                item.setAuthor(getString(cursor, "Author"));
                item.setImageLink(getString(cursor, "ImageLink"));
                item.setPubDate(pubDate == null ? null : new Date(pubDate));
                item.setEnclosureLink(getString(cursor, "EnclosureLink"));
                item.setEnclosureType(getString(cursor, "EnclosureType"));
                item.setEnclosureLength(getLong(cursor, "EnclosureLength"));
                // Duration and position come from INTEGER columns and are narrowed to int; null
                // stays null.
                item.setEnclosureDuration(duration == null ? null : duration.intValue());
                item.setEnclosureCurrentPosition(position == null ? null : position.intValue());
                item.setIsRead(getLong(cursor, "IsRead") == 1);
                item.setIsStar(getLong(cursor, "IsStar") == 1);
                item.setIsDeleted(getLong(cursor, "IsDeleted") == 1);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the query lacks the column, which
     * is why every read selects all columns.
     */
    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Checks isNull first, since Cursor.getLong's result for a NULL value is
     * implementation-defined.
     */
    private static Long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }
}
