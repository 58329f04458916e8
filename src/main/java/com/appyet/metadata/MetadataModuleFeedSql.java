package com.appyet.metadata;

// The WHERE text over the FeedItem table that a FeedQuery module lists.
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
