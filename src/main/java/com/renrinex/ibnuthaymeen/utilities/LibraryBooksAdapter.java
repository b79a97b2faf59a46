/*
 * Shows the user's books in a RecyclerView, one row per book. Each row has a cover read from
 * bundled assets, the title, page count, topic, purchase date and a button that follows the book's
 * download state. Each row holder owns a DownloadListener that is registered while the row is
 * attached to the window and unregistered when it detaches. Download broadcasts for that row's
 * book therefore update its button live. The button itself is always set by
 * PurchaseUtility.updateDownloadStatus, which runs on bind, after a download finishes and after a
 * success or failure report. Row taps go to the registered OnItemClickListener and record the
 * selected index.
 */
package com.renrinex.ibnuthaymeen.utilities;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.renrinex.ibnuthaymeen.data.User;
import com.renrinex.ibnuthaymeen.interfaces.OnItemClickListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class LibraryBooksAdapter extends AbstractRecyclerViewAdapter {
    private List<Book> books;
    private Context context;
    private User user;
    private int resource;
    private int mSelectedPosition = -1;
    private OnItemClickListener onItemClickListener;
    private ImageLoadingListener imageLoadingListener;

    public LibraryBooksAdapter(Context context, List<Book> books, int resource, User user) {
        // A null list is reported to the superclass as zero items.
        super(books == null ? 0 : books.size());
        this.context = context;
        this.resource = resource;
        this.books = books;
        this.user = user;
        // One listener serves every row. Its only work is to put the no_cover drawable into the
        // image view when the cover cannot be loaded, for example when no asset exists for that
        // book id.
        imageLoadingListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ((ImageView)view).setImageResource(R.drawable.no_cover);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };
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
        ImageLoader.getInstance().displayImage("assets://books_thumb/b_" + books.get(position).getBookId()+".png", myViewHolder.thumb, imageLoadingListener);

        // The title is trimmed before display, and getBookName must not return null.
        myViewHolder.bookName.setText(books.get(position).getBookName().trim());
        myViewHolder.pageCount.setText(books.get(position).getPageCount());
        myViewHolder.category.setText(books.get(position).getTopicName());
        // Any error while formatting is caught and printed. In that case the date view is not
        // updated and binding goes on with the selection and button state.
        try {
            // The purchase date is taken as milliseconds since the epoch. It is formatted as
            // day/month/year in the default time zone, and a new formatter is made on each bind.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            myViewHolder.date.setText(dateFormat.format(new Date(books.get(position).getPurchaseDate())));
        } catch (Exception e) {
            e.printStackTrace();
        }


        myViewHolder.setSelected(position == mSelectedPosition);
        // The button is refreshed on every bind, so a recycled holder shows the state of the book
        // it now holds.
        myViewHolder.updateDownloadButtonStatus();
    }

    @Override
    public void onItemClicked(View view, int position) {
        // When no listener is set, a tap changes nothing.
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(position);
            setSelectedPosition(position);
        }
    }

    /**
     * This only stores the index; no rows are rebound here.
     */
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public void setOnItemClickListenr(OnItemClickListener onItemClickListenr) {
        this.onItemClickListener = onItemClickListenr;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView bookName, category, date, pageCount;
        Button purchaseButton;
        ImageView thumb;
        DownloadListener downloadListener;

        public MyViewHolder(View view) {
            super(view);
            bookName = view.findViewById(R.id.book_title);
            category = view.findViewById(R.id.book_category);
            date = view.findViewById(R.id.purchase_date);
            pageCount = view.findViewById(R.id.page_count);
            purchaseButton = view.findViewById(R.id.purchase_button);
            thumb = view.findViewById(R.id.book_thumb);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClicked(view, getAdapterPosition());
                }
            });

            // Each holder creates one DownloadListener in its constructor and keeps it through
            // every rebind.
            downloadListener = new DownloadListener(context);
            // Attaching registers the listener for the book at the holder's current adapter
            // position, and detaching unregisters it. Only rows in the window receive broadcasts.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    // A one-element list makes DownloadListener accept only broadcasts whose url
                    // equals this book's download url.
                    downloadListener.register(Arrays.asList(books.get(getAdapterPosition())),
                            new DownloadListener.DownloadListenerCallback() {
                                @Override
                                public void onProgress(String downloadUrl, long progress, long fileSize, int percentage) {
                                    // While progress arrives the tap action is removed and the
                                    // button shows the percentage, for example "25 % ".
                                    purchaseButton.setOnClickListener(null);
                                    purchaseButton.setText(percentage + " % ");
                                    // Once the progress equals the size, the button is refreshed
                                    // 250 ms later through the button's message queue, so its
                                    // state is then read from the book.
                                    if (progress == fileSize) {
                                        purchaseButton.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateDownloadButtonStatus();
                                            }
                                        }, 250);
                                    }
                                }

                                @Override
                                public void onSuccess(String downloadUrl, boolean success, String errorMessage) {
                                    // The button is refreshed first, and on failure the error
                                    // dialog then shows the message that matches the reported
                                    // code.
                                    updateDownloadButtonStatus();
                                    if (!success) {
                                        DownloadListener.showDownloadErrorDialog(context, errorMessage);
                                    }
                                }
                            });

                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    // Unregistering also clears the list held by the listener, and the next attach
                    // registers again with the book bound at that time.
                    downloadListener.unRegister();
                }
            });
        }

        private void updateDownloadButtonStatus() {
            // The book is looked up by the holder's current adapter position, so the button
            // follows whichever book the holder shows now.
            PurchaseUtility.updateDownloadStatus(context, books.get(getAdapterPosition()), purchaseButton);
        }



        public void setSelected(boolean selected) {
        }
    }
}
