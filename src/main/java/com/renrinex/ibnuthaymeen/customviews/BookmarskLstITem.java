/*
 * Row for a saved page bookmark, showing a page label, the stored page content, an optional book
 * title and a delete button. Deletion is confirmed in an AskDialog and then handed to the
 * BookmarkItemListener with the Favorite. The row neither removes itself nor changes stored data
 * on its own.
 */
package com.renrinex.ibnuthaymeen.customviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.dialogs.AskDialog;
import com.renrinex.ibnuthaymeen.interfaces.BookmarkItemListener;
import com.renrinex.ibnuthaymeen.interfaces.OnSelectOperationListener;
import com.gallelio.model.Favorite;

public class BookmarskLstITem extends LinearLayout {
    TextView bookmark_title, bookmark_text, book_title;
    ImageButton btn_delete_bookmark;

    public BookmarskLstITem(Context context, String pageNumber, final Favorite favorite, String bookTitleText, final BookmarkItemListener bookmarkItemListener) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bookmarks_lst_item, this);
        bookmark_title = (TextView) findViewById(R.id.bookmark_title);
        bookmark_text = (TextView) findViewById(R.id.bookmark_text);
        book_title = (TextView) findViewById(R.id.book_title);
        // A null or empty title hides the book title line with GONE, so it takes no space in the
        // row.
        if (bookTitleText == null || bookTitleText.isEmpty()) {
            book_title.setVisibility(GONE);
        } else {
            book_title.setVisibility(VISIBLE);
            book_title.setText(bookTitleText);
        }
        btn_delete_bookmark = (ImageButton) findViewById(R.id.btn_delete_bookmark);
        bookmark_text.setText(favorite.getPageContent());
        // The label is the localized page word, a space and pageNumber as passed, so page 12 reads
        // as the page word followed by " 12".
        bookmark_title.setText(context.getResources().getString(R.string.page_text) + " " + pageNumber);
        btn_delete_bookmark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener the button does nothing and no dialog opens, since nothing
                // could act on the choice.
                if (bookmarkItemListener != null) {
                    final AskDialog dialog = new AskDialog(context, BookmarskLstITem.this.getResources().getString(R.string.delete), BookmarskLstITem.this.getResources().getString(R.string.ask_to_delete));
                    dialog.setListener(new OnSelectOperationListener() {
                        @Override
                        public void selectedOperation(int operation) {
                            // Option 1 forwards the Favorite for deletion; any other choice only
                            // dismisses the dialog.
                            if (operation == 1) {
                                bookmarkItemListener.btnDeleteClicked(favorite);
                            } else
                                dialog.dismiss();
                        }
                    });
                    dialog.show();

                }
            }
        });


    }
}
