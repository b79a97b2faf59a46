/*
 * Shows a search hit inside a book as a book name and a page label, read once from a
 * SearchFragment.SearchResultItem at construction.
 */
package com.renrinex.ibnuthaymeen.customviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.fragments.SearchFragment;

public class BookAyaSearchItem extends LinearLayout {
    private SearchFragment.SearchResultItem item;
    private TextView pageNumber;
    private TextView bookName;

    public BookAyaSearchItem(Context context, SearchFragment.SearchResultItem item) {
        super(context);
        this.item = item;
        init();
    }

    private void init() {
        final LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.book_aya_search_item, this);
        pageNumber = (TextView) findViewById(R.id.page_number);
        bookName = (TextView) findViewById(R.id.book_name);
        // The label joins the localized page word, a colon and a space, then the number, so page
        // 12 reads as the page word followed by ": 12".
        pageNumber.setText(getContext().getResources().getString(R.string.page_text) + ": " + item.getPageNumber());
        bookName.setText(item.getBook().getBookName());
    }

}
