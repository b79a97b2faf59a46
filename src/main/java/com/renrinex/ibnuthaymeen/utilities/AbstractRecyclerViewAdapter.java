package com.renrinex.ibnuthaymeen.utilities;

import androidx.recyclerview.widget.RecyclerView;

import com.renrinex.ibnuthaymeen.interfaces.RecyclerViewClickListener;

/**
 * Base of the app's RecyclerView adapters: the item count is fixed when the adapter is made, and
 * each row's click comes to onItemClicked.
 */
public abstract class AbstractRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerViewClickListener {
    private int itemCount;

    public AbstractRecyclerViewAdapter(int itemCount) {
        this.itemCount = itemCount;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }
}
