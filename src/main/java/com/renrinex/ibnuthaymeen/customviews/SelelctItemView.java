/*
 * Shows a scrolling list of strings used as popup content. It reports the clicked position to a
 * listener and can cap its own measured height. The constructor assigns the row layout id and text
 * view id before calling init, because the ArrayAdapter built there reads both.
 */
package com.renrinex.ibnuthaymeen.customviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.interfaces.OnMenuItemSelectedListener;

import java.util.List;

public class SelelctItemView extends LinearLayout {
    private ListView listView;
    private OnMenuItemSelectedListener listener;
    private List<String> list;
    private int layoutId;
    private int textViewId;
    private int maxHeight = 0;

    public SelelctItemView(Context context, List<String> items, int layout, int textViewId) {
        super(context);
        this.list = items;
        this.layoutId = layout;
        this.textViewId = textViewId;
        init();
    }

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.select_item_view, this);
        listView = (ListView) findViewById(R.id.listview);
        // Puts each string into the given text view id inside each inflated row layout.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), layoutId, textViewId, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener, clicks are ignored.
                if (listener != null) {
                    listener.onMenuItemClicked(position);
                }
            }
        });
    }

    public void setListener(OnMenuItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Applies on the next measure pass. Zero or less means no cap.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the parent offers more than maxHeight, the spec becomes AT_MOST maxHeight. For
        // example, an offer of 2000 with a cap of 1564 allows at most 1564, while a smaller offer
        // keeps its size and mode unchanged.
        if (this.maxHeight > 0) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (height > this.maxHeight) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
