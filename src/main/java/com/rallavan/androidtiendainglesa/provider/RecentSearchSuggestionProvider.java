/*
 * Keeps recent search queries for search suggestions. The authority and mode here must match the
 * ones used when queries are saved through SearchRecentSuggestions.
 */
package com.rallavan.androidtiendainglesa.provider;

import android.content.SearchRecentSuggestionsProvider;

public class RecentSearchSuggestionProvider extends SearchRecentSuggestionsProvider
{
    public final static int MODE = DATABASE_MODE_QUERIES;

    public RecentSearchSuggestionProvider()
    {
        setupSuggestions("com.rallavan.androidtiendainglesa.provider.suggestion", MODE);
    }
}
