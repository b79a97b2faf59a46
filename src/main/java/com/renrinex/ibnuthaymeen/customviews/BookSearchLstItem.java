/*
 * Row for a text-search hit inside a book, built in the constructor from a
 * SearchUtil.PreviewSearchBookItem. It shows the page number and a preview snippet with one
 * highlighted match.
 */
package com.renrinex.ibnuthaymeen.customviews;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renrinex.ibnuthaymeen.R;
import com.gallelio.util.SearchUtil;

public class BookSearchLstItem extends LinearLayout {
    TextView txt_page_no;
    TextView txt_page_text;
    Context context;

    public BookSearchLstItem(Context context, SearchUtil.PreviewSearchBookItem item) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.book_search_lst_item, this);
        initialize(item);
    }

    private void initialize(SearchUtil.PreviewSearchBookItem item) {
        txt_page_no = (TextView) findViewById(R.id.txt_page_no);
        txt_page_text = (TextView) findViewById(R.id.txt_page_text);
        // Concatenating with an empty string turns pageNum into text for setText.
        txt_page_no.setText(item.pageNum + "");
        Spannable spannable = new SpannableString(item.previewText);
        try {
            // Only one span is set, from startMatch over length characters, so startMatch 4 and
            // length 3 colour [4,7). Bounds outside the preview make setSpan throw; the exception
            // is printed and the text is shown without colour.
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.red)),
                    item.startMatch, item.startMatch + item.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }catch (Exception e)
        {   e.printStackTrace();
        }
        txt_page_text.setText(spannable);


    }


}
