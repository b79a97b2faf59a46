/*
 * Builds one search-result row: inflates its layout into itself, fills in the book's title, topic
 * and page number from a preview item, and shows the preview text with the matched range in red.
 * All the work runs in the constructor, which must inflate the layout before initialize looks up
 * the child views.
 */
package com.renrinex.ibnuthaymeen.customviews;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.fragments.BookSearchFragment;
import com.gallelio.util.SearchUtil;

public class BooksSearchLstItem extends LinearLayout {
     TextView txt_page_no;
    TextView txt_page_text;
     TextView txt_book_title;
     TextView txt_category;
    /**
     * Kept from the constructor so initialize can resolve the highlight color.
     */
    Context context;

    public BooksSearchLstItem(Context context, SearchUtil.PreviewSearchBookItem previewSearchBookItem) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate( R.layout.books_search_lst_item, this);
        initialize (previewSearchBookItem);
    }

    private void initialize(SearchUtil.PreviewSearchBookItem previewSearchBookItem) {
        txt_page_no=findViewById (R.id.txt_page_no);
        txt_page_text=findViewById (R.id.txt_page_text);
        txt_book_title=findViewById (R.id.txt_book_title);
        txt_category=findViewById (R.id.txt_book_category);
        // The summary is cast to the fragment's book summary type to reach the title and topic;
        // the added spaces pad the text inside each view.
        txt_book_title.setText (" "+ ((BookSearchFragment.MyBookSummary)previewSearchBookItem.bookSummary).bookTitle+" ");
        txt_page_no.setText (" " +previewSearchBookItem.pageNum+" ");
        txt_category.setText (" "+((BookSearchFragment.MyBookSummary)previewSearchBookItem.bookSummary).bookTopic+" ");
        Spannable wordToSpan = new SpannableString(previewSearchBookItem.previewText);
        try {
            // Colors characters from startMatch up to but not including startMatch + length; for
            // preview "abc def", startMatch 4 and length 3 color "def". An out-of-range match is
            // caught below, so the row still shows the plain text.
            wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor (context, R.color.red) ), previewSearchBookItem.startMatch, previewSearchBookItem.startMatch + previewSearchBookItem.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }catch(IndexOutOfBoundsException ex){
            ex.printStackTrace ();
        }
        txt_page_text.setText (wordToSpan);


    }
}
