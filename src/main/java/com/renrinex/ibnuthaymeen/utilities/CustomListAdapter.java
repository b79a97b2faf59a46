/*
 * A BaseAdapter over any list whose row views are built by a ListAdapterListener; the adapter
 * itself only reports the count, the items and position-based ids.
 */
package com.renrinex.ibnuthaymeen.utilities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renrinex.ibnuthaymeen.interfaces.ListAdapterListener;

import java.util.List;

/**
 * Keeps the caller's list, so changes to it show after notifyDataSetChanged().
 */
public class CustomListAdapter extends BaseAdapter {

    private List<?> items;
    private ListAdapterListener listener;

    public CustomListAdapter(Context context, List<?> items, ListAdapterListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as no rows, so the list view never asks getItem for one.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when it moves in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return listener.getView(position, convertView, parent);
    }
}
