/*
 * Renders one book in the library list and drives its purchase, download, cancel and delete
 * controls. Its state comes from isPurchased plus the Book's own download flags. Unpurchased shows
 * only the purchase button, and a running download shows the progress wheel. A downloaded book
 * shows delete and opens on row click; otherwise the download button shows and a row click asks to
 * download. checkDownloadMode derives that state, setDownloadProgressVisibility applies it, and
 * updateProgres is called from outside as progress arrives.
 */
package com.renrinex.ibnuthaymeen.customviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.data.Book;
import com.renrinex.ibnuthaymeen.data.NotifyPurchaseInfo;
import com.renrinex.ibnuthaymeen.dialogs.AskDialog;
import com.renrinex.ibnuthaymeen.interfaces.BookLstItemListner;
import com.renrinex.ibnuthaymeen.interfaces.OnSelectOperationListener;
import com.renrinex.ibnuthaymeen.interfaces.PurchaseContainer;
import com.renrinex.ibnuthaymeen.utilities.Utilities;
import com.squareup.otto.Subscribe;
import com.todddavies.components.progressbar.ProgressWheel;

public class BookLstItem extends LinearLayout {
    Context mContext;
    ImageButton btn_download, btn_purchase , btn_delete , btn_card;
    LinearLayout lnr_book_item;
    TextView txt_book_name, txt_book_path;
    ProgressWheel progressWheel;
    OnClickListener itemOnClickListener;
    OnClickListener cancelDownloadClickListener;

    Book book;
    BookLstItemListner itemListner;
    /**
     * Gates every control: while false, setDownloadProgressVisibility ignores its arguments and
     * shows only the purchase button.
     */
    boolean isPurchased;


    public BookLstItem(Context context, Book book, String bookPath, boolean isPurchased) {
        super(context);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.book_lst_item, this);
        this.book = book;
        this.isPurchased = isPurchased;

        initialize(bookPath);
        // Registering on attach and unregistering on detach keeps the bus from holding rows that
        // are off screen. Purchase events posted while the row is detached never reach it.
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                PurchaseContainer.purchaceBus.register(BookLstItem.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                PurchaseContainer.purchaceBus.unregister(BookLstItem.this);
            }
        });

    }

    @Subscribe
    public void purchaseSubscribe(NotifyPurchaseInfo info) {
        // Ids are compared as strings, so bookId 42 matches an event id of "42", and events for
        // other books are ignored.
        if (info.getId().equals(String.valueOf(book.getBookId()))) {
            setPurchased(info.isPurchased());
        }

    }


    private void initialize(String bookPath) {
        lnr_book_item = (LinearLayout) findViewById(R.id.lnr_book_item);
        btn_download = (ImageButton) findViewById(R.id.btn_download);
        btn_purchase = (ImageButton) findViewById(R.id.btn_purchase);
        btn_delete = (ImageButton) findViewById(R.id.btn_delete);
        btn_card = (ImageButton) findViewById(R.id.btn_book_card);

        txt_book_name = (TextView) findViewById(R.id.txt_book_name);
        txt_book_path = (TextView) findViewById(R.id.txt_book_path);
        txt_book_name.setText(book.getBookName());
        txt_book_path.setText(bookPath);
        progressWheel = (ProgressWheel) findViewById(R.id.pw_spinner);
        // Installed on the row only in the downloaded state; the other states replace it.
        itemOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListner != null) {
                    itemListner.onBookItemClicked(book);
                }

            }
        };
        btn_download.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadBook();

            }
        });

        // Cancels the Book's download, returns to the download button, then passes the book id to
        // the listener.
        cancelDownloadClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                book.cancelDownload();
                setDownloadProgressVisibility(true, false);
                if (itemListner != null) {
                    itemListner.onCancelClicked(book.getBookId());
                }

            }
        };
        // Once value reaches max, updateProgres removes this listener, so a finished download
        // cannot be cancelled from the wheel; progress below max, as of a new download, sets it again.
        progressWheel.setOnClickListener(cancelDownloadClickListener);

        btn_delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final AskDialog dialog = new AskDialog(mContext, getResources().getString(R.string
                        .delete_book), getResources().getString(R.string.ask_to_delete) + "\n" + getResources().getString(R.string
                        .notes_will_deleted));
                dialog.setListener(new OnSelectOperationListener() {
                    @Override
                    public void selectedOperation(int operation) {
                        // Option 1 deletes the book and returns the row to the not-downloaded
                        // state; any other choice only closes the dialog.
                        if (operation == 1) {
                            book.deleteBook(mContext);
                            setDownloadProgressVisibility(true, false);
                        } else
                            dialog.dismiss();
                    }
                });
                dialog.show();


            }
        });
        btn_card.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListner != null) {
                    itemListner.onBookCardClicked(book);
                }

            }
        });

        btn_purchase.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListner != null) {
                    itemListner.onPurchasedClicked(book);
                }

            }
        });
        // Sets the starting controls from the Book's current state, so a row rebuilt during a
        // download shows the wheel again.
        checkDownloadMode();

    }

    /**
     * The Book's download starts before the UI changes. updateProgres(0, 100) then resets the
     * wheel to empty with the X label and the cancel listener.
     */
    private void downloadBook() {
        book.download(mContext);
        setDownloadProgressVisibility(false, true);
        updateProgres(0, 100);
        if (itemListner != null) {
            itemListner.onBtnDownloadClicked(book.getBookId());
        }
    }

    private void checkDownloadMode() {
        if (book.isDownloading()) {
            setDownloadProgressVisibility(false, true);
            // When isLoadingBook reports true, the wheel is drawn full with the book_progress
            // label and no cancel, the same as updateProgres does at value equal to max.
            if (book.isLoadingBook(mContext)) {
                updateProgres(100, 100);
            }
        } else if (book.isDownloaded(mContext)) {
            setDownloadProgressVisibility(false, false);

        } else {
            setDownloadProgressVisibility(true, false);

        }
    }

    /**
     * Recomputes the controls from the Book, since the purchase state decides which branch of
     * setDownloadProgressVisibility applies.
     */
    public void setPurchased(boolean purchased) {
        this.isPurchased = purchased;
        checkDownloadMode();
    }


    public void updateProgres(long value, long max) {
        // Showing the wheel goes through setDownloadProgressVisibility, so for an unpurchased book
        // the wheel stays hidden even while progress is set.
        if (progressWheel.getVisibility() != VISIBLE)
            setDownloadProgressVisibility(false, true);
        // Progress is mapped onto the 360 degrees of the wheel: value 25 of max 100 gives 0.25 *
        // 360 = 90.
        progressWheel.setProgress((int) ((value / ((double) max)) * 360));
        if (value == max) {
            progressWheel.setText(getResources().getString(R.string.book_progress));
            progressWheel.setTextSize(Utilities.dpToPx(getContext(), 8));
            progressWheel.setOnClickListener(null);
        }else {
            progressWheel.setText("X");
            progressWheel.setTextSize(Utilities.dpToPx(getContext(), 16));
            progressWheel.setOnClickListener(cancelDownloadClickListener);
        }

    }

    public void setDownloadProgressVisibility(boolean downloadVisiblity, boolean progressVisiblity) {
        if (!isPurchased) {
            btn_purchase.setVisibility(VISIBLE);
            btn_download.setVisibility(GONE);
            progressWheel.setVisibility(GONE);
            btn_delete.setVisibility(GONE);
            lnr_book_item.setOnClickListener((OnClickListener)null);
            return;
        }
        btn_purchase.setVisibility(GONE);
        btn_download.setVisibility(downloadVisiblity ? VISIBLE : GONE);
        progressWheel.setVisibility(progressVisiblity ? VISIBLE : GONE);
        // Delete shows only when both flags are false, the downloaded state. Passing (true, true)
        // shows both the download button and the wheel, and the row gets no click because the
        // progress branch is checked first.
        btn_delete.setVisibility(downloadVisiblity ? GONE : progressVisiblity ? GONE : VISIBLE);
        if (progressVisiblity) {
            lnr_book_item.setOnClickListener(null);

        } else if (downloadVisiblity) {
            // A new confirming listener is built on each call, and option 1 runs the same
            // downloadBook path as the download button.
            lnr_book_item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AskDialog dialog = new AskDialog(mContext, getResources().getString(R.string
                            .download_book_title), getResources().getString(R.string.download_book_message));
                    dialog.setListener(new OnSelectOperationListener() {
                        @Override
                        public void selectedOperation(int operation) {
                            if (operation == 1) {
                                downloadBook();
                            } else
                                dialog.dismiss();
                        }
                    });
                    dialog.show();

                }
            });
        } else
            lnr_book_item.setOnClickListener(itemOnClickListener);
    }

    /**
     * Without a listener, download, cancel and delete still change the row, but no callbacks are
     * sent.
     */
    public void setBookListener(BookLstItemListner bookLstItemListner) {
        this.itemListner = bookLstItemListner;
    }

}
