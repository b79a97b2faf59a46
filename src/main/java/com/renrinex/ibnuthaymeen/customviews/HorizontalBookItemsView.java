/*
 * Displays a titled horizontal strip of book cards beside a more text view, passing taps on the
 * title, the more text or a card to a single Listener. init inflates the layout and wires the two
 * text views; setItems builds a fresh BookCardAdapter for each list it gets and attaches it to the
 * RecyclerView. A card tap arrives as an adapter position and is turned into the BookCard at that
 * position in the list given to setItems.
 */
package com.renrinex.ibnuthaymeen.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.data.BookCard;
import com.renrinex.ibnuthaymeen.interfaces.OnItemClickListener;
import com.renrinex.ibnuthaymeen.utilities.BookCardAdapter;

import java.util.List;

public class HorizontalBookItemsView extends LinearLayout {

    private TextView moreTextView;
    private TextView titleTextView;
    private RecyclerView recyclerView;
    private Listener listener;
    private BookCardAdapter bookCardAdapter;


    public HorizontalBookItemsView(Context context) {
        super(context);
        init();
    }

    public HorizontalBookItemsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.horizontal_items_layout, this);

        moreTextView = findViewById(R.id.more_textview);
        moreTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onMoreTextClicked();
                }
            }
        });

        titleTextView = findViewById(R.id.title_textview);
        titleTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTitleClicked();
                }
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        // The third argument reverses the layout, so the first card is placed at the end of the
        // row, the right edge in a left-to-right layout.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL,true));
    }

    public void setListener(Listener listener){
        this.listener = listener;
    }

    public void setTitleText(String title) {
        titleTextView.setText(title);
    }

    public void setMoreText(String moreText) {
        moreTextView.setText(moreText);
    }

    public void setItems(List<BookCard> items) {
        // Each call replaces the adapter and its click hook; the callback below reads from this
        // call's list, so that list must stay in step with what the adapter shows.
        bookCardAdapter = new BookCardAdapter(getContext(),items,R.layout.bookcard_item_view);
        bookCardAdapter.setOnItemClickListenr(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if(listener != null){
                    listener.itemClicked(items.get(position));
                }
            }
        });
        recyclerView.setAdapter(bookCardAdapter);
    }

    public interface Listener {
        void onTitleClicked();
        void onMoreTextClicked();
        void itemClicked(BookCard card);
    }
}
