/*
 * Carries out the buttons of a book card popup for one BookCard, using the Context both for
 * resources and as the screen host. Closing and sharing only dismiss the popup. Reading looks up
 * the books tied to the card id. A single book opens, reports its progress by toast, or asks
 * before downloading. Several books open a list fragment through the host.
 */
package com.renrinex.ibnuthaymeen.interfaces;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.activities.BookActivity;
import com.renrinex.ibnuthaymeen.data.Book;
import com.renrinex.ibnuthaymeen.data.BookCard;
import com.renrinex.ibnuthaymeen.dialogs.AskDialog;
import com.renrinex.ibnuthaymeen.dialogs.BookCardPopup;
import com.renrinex.ibnuthaymeen.fragments.BooksListFragment;

import java.util.List;

public class BookCardListenerImplementation
implements BookCardListener
{
    /**
     * popup is dismissed by the close, share and read paths; bookCard supplies the card id used
     * for the book lookup.
     */
    Context context;
    BookCardPopup popup;
    BookCard bookCard;

    public BookCardListenerImplementation(Context context, BookCard bookCard,BookCardPopup popup){
        this.context=context;
        this.popup=popup;
        this.bookCard=bookCard;
    }
    @Override
    public void onCloseClicked() {
        popup.dismiss();
    }

    @Override
    public void shareBook() {
        popup.dismiss();
    }

    @Override
    public void readBook() {
        final List<Book> books =Book.getBooksWithCardId(context,bookCard.getCardId());
        // A null or empty lookup returns without any feedback and leaves the popup open.
        if(books==null||books.isEmpty())
            return;
        // The checks run in this order: downloaded, downloading, in progress, then the download
        // prompt. A downloaded book therefore opens even if another flag is also set.
        if (books.size() ==1) {
            if (books.get(0).isDownloaded(context)) {
                popup.dismiss();
                BookActivity.openBookActivity(context,books.get(0).getBookName(),books.get(0).getBookLocalPath(context),null,null,null,0,-1f);
            } else if(books.get(0).isDownloading()){
                Toast.makeText(context, context.getString(R.string.downloading_book),Toast.LENGTH_SHORT).show();
            }else if(books.get(0).isLoadingBook(context)){
                Toast.makeText(context, context.getString(R.string.book_in_progress),Toast.LENGTH_SHORT).show();
            }else  {
                final AskDialog askDialog = new AskDialog
                        (context
                                ,context.getResources().getString(R.string.download_book_title)
                                ,context.getResources().getString(R.string.download_book_message)
                        );
                askDialog.setListener(new OnSelectOperationListener() {
                    @Override
                    public void selectedOperation(int operationId) {
                        // Id 1 starts the download and closes the card popup; any other id closes
                        // only the prompt.
                        if(operationId==1){
                            books.get(0).download(context);
                            popup.dismiss();
                        }else{
                            askDialog.dismiss();
                        }
                    }
                });
                askDialog.show();
            }
        }else{
            // The context must implement FragmentContainer, or the cast below throws
            // ClassCastException. The card id travels in the bundle under book_card_id_key.
            BooksListFragment fragment = new BooksListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("book_card_id_key" ,bookCard.getCardId());
            fragment.setArguments(bundle);
            ((FragmentContainer)context).replaceFragment(fragment,true);
            popup.dismiss();

        }
    }

    @Override
    public void downloadBook() {

    }
}
