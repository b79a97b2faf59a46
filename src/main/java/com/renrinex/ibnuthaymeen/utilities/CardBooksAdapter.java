/*
 * Lists the books of one card with cover, trimmed name, page count and one action button per row.
 * PurchaseUtility.updatePurchaseOrDownloadStatus sets the button's state, on bind and again when
 * the row's book finishes downloading or a purchase event names it. Each view holder owns a
 * DownloadListener and a PurchaseListener, registers them when its view is attached to the window
 * and unregisters them when it is detached, so only attached rows follow events. The item count is
 * fixed from the list given to the constructor.
 */
package com.renrinex.ibnuthaymeen.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.data.Book;
import com.renrinex.ibnuthaymeen.data.NotifyPurchaseInfo;
import com.renrinex.ibnuthaymeen.data.User;
import com.renrinex.ibnuthaymeen.interfaces.OnItemClickListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.List;

/**
 * Adapter for the books of one card. Each row has its own purchase, download or read button that
 * follows the purchase and download events of its book while the row is attached.
 */
public class CardBooksAdapter extends AbstractRecyclerViewAdapter {
    private List<Book> books;
    private Context context;
    private User user;
    private int resource;
    private OnItemClickListener onItemClickListener;

    public CardBooksAdapter(Context context, List<Book> books, int resource, User user) {
        // A null list gives 0 rows, so binding never reads it.
        super(books == null ? 0 : books.size());
        this.context = context;
        this.books = books;
        this.resource = resource;
        this.user = user;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MyViewHolder myViewHolder = (MyViewHolder) holder;
        ImageLoader.getInstance().displayImage("assets://books_thumb/b_" + books.get(position).getBookId() + ".png", myViewHolder.thumb, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ((ImageView) view).setImageResource(R.drawable.no_cover);
            }
        });
        myViewHolder.bookName.setText(books.get(position).getBookName().trim());
        myViewHolder.pageCount.setText(books.get(position).getPageCount());
        // Uses the holder's own method, so the button reflects the book now bound to this recycled
        // holder.
        myViewHolder.updateButtonStatus();
    }

    @Override
    public void onItemClicked(View view, int position) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(position);
        }
    }

    public void setOnItemClickListenr(OnItemClickListener onItemClickListenr) {
        this.onItemClickListener = onItemClickListenr;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView bookName, pageCount;
        Button purchaseButton;
        ImageView thumb;
        /**
         * One listener pair per holder, made once and reused across bindings; each registration
         * covers only the book at the current position.
         */
        DownloadListener downloadListener;
        PurchaseListener purchaseListener;

        public MyViewHolder(View view) {
            super(view);
            bookName = view.findViewById(R.id.book_title);
            pageCount = view.findViewById(R.id.page_count);
            purchaseButton = view.findViewById(R.id.purchase_button);
            thumb = view.findViewById(R.id.book_thumb);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClicked(view, getAdapterPosition());
                }
            });

            downloadListener = new DownloadListener(context);
            purchaseListener = new PurchaseListener();
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    // The book is looked up by getAdapterPosition at attach time, so it is the one
                    // bound when the view appears, not the one at the holder's creation.
                    downloadListener.register(Collections.singletonList(books.get(getAdapterPosition())),
                            new DownloadListener.DownloadListenerCallback() {
                                @Override
                                public void onProgress(String downloadUrl, long progress, long fileSize, int percentage) {
                                    // While progress arrives, the button has no click action and
                                    // shows the percentage; for example, 42 shows "42 % ".
                                    purchaseButton.setOnClickListener(null);
                                    purchaseButton.setText(percentage + " % ");
                                    // Reaching the file size schedules one refresh 250 ms later on
                                    // the button's thread; onSuccess refreshes the button as well.
                                    if (progress == fileSize) {
                                        purchaseButton.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateButtonStatus();
                                            }
                                        }, 250);
                                    }
                                }

                                @Override
                                public void onSuccess(String downloadUrl, boolean success, String errorMessage) {
                                    // Refreshed on failure too, so the button leaves the
                                    // percentage behind; the error dialog shows only when success
                                    // is false.
                                    updateButtonStatus();
                                    if (!success) {
                                        DownloadListener.showDownloadErrorDialog(context, errorMessage);
                                    }
                                }
                            });
                    purchaseListener.register(new PurchaseListener.PurchaseListenerCallback() {
                        @Override
                        public void onPurchase(NotifyPurchaseInfo purchaseInfo) {
                            // Any result above -1 counts as a match with this row's single book;
                            // purchases of other books leave the button alone.
                            if (PurchaseListener.filterWithBooks(purchaseInfo, Collections.singletonList(books.get(getAdapterPosition()))) > -1) {
                                updateButtonStatus();
                            }
                        }

                        @Override
                        public void onPurchaseButtonEnable() {
                            // Only makes the button clickable again; its label is not changed
                            // here.
                            purchaseButton.setClickable(true);
                        }
                    });
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    // Detached rows stop hearing events, so a holder scrolled off screen does not
                    // update its button until it is attached again.
                    downloadListener.unRegister();
                    purchaseListener.unRegister();
                }
            });
        }

        private void updateButtonStatus() {
            // Passes a one-book list, this adapter's user and null; the utility decides the
            // button's state for that single book.
            PurchaseUtility.updatePurchaseOrDownloadStatus(context, Collections.singletonList(books.get(getAdapterPosition())), purchaseButton, user, null);
        }
    }
}
