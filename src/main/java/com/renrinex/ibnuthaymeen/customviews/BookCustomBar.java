/*
 * Top bar of the book reader with back, contents list, search and bookmark buttons plus a title.
 * All four buttons share this view as their click listener, and onClick routes each click by view
 * id to the matching BookBarListener method. The bookmark icon only displays state:
 * setBookMarkChecked changes the image, and the caller decides when to call it.
 */
package com.renrinex.ibnuthaymeen.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.interfaces.BookBarListener;

public class BookCustomBar extends LinearLayout implements View.OnClickListener {
    ImageButton btn_book_back, btn_book_list, btn_book_search, btn_book_bookmark;
    TextView txt_book_title;
    Context bContext;
    BookBarListener bookBarListener;


    public BookCustomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.bContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.book_custom_bar, this);
        initialize();
    }

    private void initialize() {
        btn_book_list = (ImageButton) findViewById(R.id.btn_book_list);
        btn_book_bookmark = (ImageButton) findViewById(R.id.btn_book_bookmark);
        btn_book_search = (ImageButton) findViewById(R.id.btn_book_search);
        btn_book_back = (ImageButton) findViewById(R.id.btn_book_back);
        btn_book_list.setOnClickListener(this);
        btn_book_bookmark.setOnClickListener(this);
        btn_book_search.setOnClickListener(this);
        btn_book_back.setOnClickListener(this);
        txt_book_title = (TextView) findViewById(R.id.txt_book_title);
    }

    /**
     * Guarded against a null title view, so if the inflated layout has no txt_book_title the call
     * does nothing.
     */
    public void setBarTitle(String title) {
        if (txt_book_title != null)
            txt_book_title.setText(title);
    }

    @Override
    public void onClick(View v) {
        // Clicks made before setBookBarListener are dropped, not stored.
        if (bookBarListener == null)
            return;
        if (v.getId() == R.id.btn_book_list) {
            bookBarListener.listBtnClicked();

        } else if (v.getId() == R.id.btn_book_bookmark) {
            bookBarListener.bookmarkBtnClicked();
        } else if (v.getId() == R.id.btn_book_search) {
            bookBarListener.searchBtnClicked();
        } else if (v.getId() == R.id.btn_book_back) {
            bookBarListener.backBtnClicked();
        }

    }

    /**
     * Only swaps the drawable, using ic_bookmark2 when checked and ic_bookmark1 otherwise. It
     * calls no listener, so keeping bookmark state is up to the caller after bookmarkBtnClicked.
     */
    public void setBookMarkChecked(boolean checked) {
        if (checked) {
            btn_book_bookmark.setImageResource(R.drawable.ic_bookmark2);
        } else
            btn_book_bookmark.setImageResource(R.drawable.ic_bookmark1);
    }

    public void setBookBarListener(BookBarListener listener) {
        this.bookBarListener = listener;
    }

}
