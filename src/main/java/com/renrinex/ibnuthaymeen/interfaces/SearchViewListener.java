/*
 * Callbacks from SearchView: a search button click carries its Criteria, while an edit-text click
 * carries nothing.
 */
package com.renrinex.ibnuthaymeen.interfaces;

import com.renrinex.ibnuthaymeen.customviews.SearchView;

public interface SearchViewListener {
    void onSearchButtonClicked(SearchView.Criteria criteria);
    void onSearchEditTextClicked();
}
