/*
 * Shows BookCard items in a RecyclerView, each row inflated from the layout id given to the
 * constructor. Binding loads the cover from assets through the shared ImageLoader, falling back to
 * the no_cover drawable, sets the title, and fades cards whose included flag is not 1. A row click
 * goes through onItemClicked to the OnItemClickListener, if one was set.
 */
package com.renrinex.ibnuthaymeen.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.data.BookCard;
import com.renrinex.ibnuthaymeen.interfaces.OnItemClickListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * Adapter for book cards: cover and title. Cards that are not included are drawn faded.
 */
public class BookCardAdapter extends AbstractRecyclerViewAdapter {
    private Context context;
    private int resource;
    private List<BookCard> cards;
    private OnItemClickListener onItemClickListener;

    public BookCardAdapter(Context context, List<BookCard> cards, int resource) {
        // The count is fixed here, so items later added to or removed from cards are not shown; a
        // null list gives 0 rows, and onBindViewHolder is then never reached.
        super(cards == null ? 0 : cards.size());
        this.context = context;
        this.resource = resource;
        this.cards = cards;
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
        BookCard card = cards.get(position);
        ImageLoader.getInstance().displayImage("assets://books_thumb/b_" + card.getImageId() + ".png", myViewHolder.thumb, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ((ImageView) view).setImageResource(R.drawable.no_cover);
            }
        });
        myViewHolder.title.setText(card.getBookTitle());
        // Only included == 1 is fully opaque; any other value, such as 0, gives half alpha.
        myViewHolder.itemView.setAlpha(card.getIncluded() == 1 ? 1f : 0.5f);
    }

    @Override
    public void onItemClicked(View view, int position) {
        // Clicks that come before setOnItemClickListenr is called are dropped.
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(position);
        }
    }

    public void setOnItemClickListenr(OnItemClickListener onItemClickListenr) {
        this.onItemClickListener = onItemClickListenr;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        TextView title;

        public MyViewHolder(View view) {
            super(view);
            thumb = view.findViewById(R.id.book_thumb);
            title = view.findViewById(R.id.book_title);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is
                    // being removed or laid out, and that value is passed on as it is.
                    onItemClicked(view, getAdapterPosition());
                }
            });
        }
    }
}
