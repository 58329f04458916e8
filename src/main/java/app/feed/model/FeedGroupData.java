package app.feed.model;

import java.util.List;

// A FeedGroup module's JsonData, e.g. {"entries":[1,2]}: the ids of the feeds it lists.
public class FeedGroupData {
    public List<Long> entries;
}
