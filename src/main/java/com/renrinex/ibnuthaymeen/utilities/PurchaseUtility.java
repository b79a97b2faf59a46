/*
 * Sets the text and tap action of a book's purchase or download button from the user's purchases
 * and the book's local state. updatePurchaseOrDownloadStatus handles two cases. For a single book
 * it shows read, loading, blank, download or a price. For a group of books it shows the price of
 * the unbought ones, or hides the button when every book is owned. updateDownloadStatus handles
 * only the download states of one book and does not look at purchases. Purchase taps are sent to
 * the context, which must implement PurchaseContainer or the cast fails.
 */
package com.renrinex.ibnuthaymeen.utilities;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.data.Book;
import com.renrinex.ibnuthaymeen.data.BookCard;
import com.renrinex.ibnuthaymeen.data.User;
import com.renrinex.ibnuthaymeen.dialogs.AskDialog;
import com.renrinex.ibnuthaymeen.interfaces.OnSelectOperationListener;
import com.renrinex.ibnuthaymeen.interfaces.PurchaseContainer;

import java.util.List;

public class PurchaseUtility {
    public static final void updatePurchaseOrDownloadStatus(final Context context, final List<Book> books, TextView purchaseButton, User user, BookCard card) {
        // An empty list matches neither branch, so the button is left as it was.
        if (books.size() == 1) {
            // Ownership is found by using the book id as a string key in the user's purchases map.
            if (user.getPurchases().containsKey(String.valueOf(books.get(0).getBookId()))) {
                // The states are checked in order: downloaded before loading, loading before
                // downloading. A download is offered only when none of the three apply.
                if (books.get(0).isDownloaded(context)) {
                    purchaseButton.setText(context.getString(R.string.read_book));
                    purchaseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            books.get(0).readBook(context);
                        }
                    });
                } else if (books.get(0).isLoadingBook(context)) {
                    purchaseButton.setText(context.getString(R.string.book_progress));
                    purchaseButton.setOnClickListener(null);
                } else if (books.get(0).isDownloading()) {
                    purchaseButton.setText("");
                    purchaseButton.setOnClickListener(null);
                } else {
                    purchaseButton.setText(context.getString(R.string.download_text));
                    purchaseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String dialogTitle = context.getResources().getString(R.string.download_book_title);
                            String dialogMessage = context.getResources().getString(R.string.download_book_message);
                            AskDialog askDialog = new AskDialog(context, dialogTitle, dialogMessage);
                            askDialog.setListener(new OnSelectOperationListener() {
                                @Override
                                public void selectedOperation(int operation) {
                                    // Operation 1 starts the download, and any other answer just
                                    // closes the dialog.
                                    if (operation == 1) {
                                        books.get(0).download(context);
                                    } else {
                                        askDialog.dismiss();
                                    }
                                }
                            });
                            askDialog.show();
                        }
                    });
                }
            } else {
                String currency = context.getString(R.string.purchase_currency);
                // The price has two decimals in the default locale, so 3.5 shows as "3.50", or
                // "3,50" where a comma is the decimal mark.
                String price = String.format("%.2f", books.get(0).getPrice());
                purchaseButton.setText(currency + " " + price);
                purchaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button is made unclickable before the purchase request so extra taps
                        // do nothing. A later refresh that sets a click listener makes the view
                        // clickable again.
                        purchaseButton.setClickable(false);
                        ((PurchaseContainer) context).purchaseBook(String.valueOf(books.get(0).getBookId()));
                    }
                });
            }
        } else if (books.size() > 1) {
            // The remaining count is the number of books the user does not own.
            final int purchaceCount = getPurchasedBooksCount(user, books);
            final int remindPurchaseCount = books.size() - purchaceCount;
            String currency = context.getString(R.string.purchase_currency);
            // The price is the first book's price times the remaining count. With 3 books at 2.00
            // and one owned, this gives 2 × 2.00 = "4.00".
            String price = String.format("%.2f", books.get(0).getPrice() * remindPurchaseCount);

            if (purchaceCount == 0) {
                // When nothing is owned, the card's own price replaces that sum if a card is
                // given.
                String totalPrice = card != null ? String.format("%.2f", card.getPrice()) : price;
                purchaseButton.setText(currency + " " + totalPrice);
                purchaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        purchaseButton.setClickable(false);
                        ((PurchaseContainer) context).purchaseCard(String.valueOf(books.get(0).getBookCardId()), remindPurchaseCount);
                    }
                });
            } else if (purchaceCount == books.size()) {
                //hide button
                ((View) purchaseButton.getParent()).setVisibility(View.GONE);
                // When every book is owned the parent view is hidden, and the tap action is
                // removed as well.
                purchaseButton.setOnClickListener(null);
            } else {
                // When some books are owned, the user pays only for the rest: the first book's
                // card id and the remaining count go to purchaseCard.
                purchaseButton.setText(currency + " " + price);
                purchaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        purchaseButton.setClickable(false);
                        ((PurchaseContainer) context).purchaseCard(String.valueOf(books.get(0).getBookCardId()), remindPurchaseCount);
                    }
                });
            }
        }
    }

    public static final void updateDownloadStatus(final Context context, final Book book, TextView downloadButton) {
        // Same order of checks as the owned single-book case: downloaded, then loading, then
        // downloading, then offer a download.
        if (book.isDownloaded(context)) {
            downloadButton.setText(context.getString(R.string.read_book));
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    book.readBook(context);
                }
            });
        } else if (book.isLoadingBook(context)) {
            downloadButton.setText(context.getString(R.string.book_progress));
            downloadButton.setOnClickListener(null);
        } else if (book.isDownloading()) {
            // While a download runs the label is blank and has no tap action, and callers such as
            // the library row's download callback put progress text on it.
            downloadButton.setText("");
            downloadButton.setOnClickListener(null);
        } else {
            downloadButton.setText(context.getString(R.string.download_text));
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String dialogTitle = context.getResources().getString(R.string.download_book_title);
                    String dialogMessage = context.getResources().getString(R.string.download_book_message);
                    AskDialog askDialog = new AskDialog(context, dialogTitle, dialogMessage);
                    askDialog.setListener(new OnSelectOperationListener() {
                        @Override
                        public void selectedOperation(int operation) {
                            // Operation 1 starts the download, and any other answer closes the
                            // dialog.
                            if (operation == 1) {
                                book.download(context);
                            } else {
                                askDialog.dismiss();
                            }
                        }
                    });
                    askDialog.show();
                }
            });
        }
    }

    /**
     * Counts the books whose id is a key in the user's purchases, so an empty list gives 0.
     */
    public static int getPurchasedBooksCount(User user, List<Book> books) {
        int count = 0;
        for (Book book : books) {
            if (user.getPurchases().containsKey(String.valueOf(book.getBookId()))) {
                count++;
            }
        }
        return count;
    }
}
