package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

// Recent search queries, saved by FeedArticleListFragment and offered as suggestions.
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public static final String AUTHORITY = "com.online.tv.app.suggestion.provider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
