/*
 * Builds search filters from the asset database. getFilterMap walks one cursor in which each row
 * carries a filter's id and name plus one of its values, and groups the rows by filter id.
 * FilterValue items are the choices that MultipleSelectDialog shows.
 */
package com.renrinex.ibnuthaymeen.data;

import android.content.Context;
import android.database.Cursor;

import com.renrinex.ibnuthaymeen.dialogs.MultipleSelectDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A search filter (table filter) with its values (table filter_value).
 */
public class Filter implements Serializable {
    private int id;
    private String name;
    /**
     * Starts empty and is filled only by getFilterMap; getValues hands out this same list, not a
     * copy.
     */
    private List<FilterValue> values = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<FilterValue> getValues() {
        return values;
    }

    /**
     * Every filter with its values in row order, keyed by filter id.
     */
    public static HashMap<Integer, Filter> getFilterMap(Context context) {
        // HashMap iteration order is not defined, so callers that need the filters in a set order
        // must sort by key.
        HashMap<Integer, Filter> filters = new HashMap<>();
        AssetDBHandler handler = new AssetDBHandler(context);
        Cursor cursor = handler.getFilters();
        while (cursor.moveToNext()) {
            int filterId = cursor.getInt(cursor.getColumnIndex(AssetDBHandler.FILTER_VALUE_FILTER_ID_COL));
            // The first row for a filter id creates the Filter and takes its name from that row;
            // later rows with the same id only add values. For example, rows (1,a), (2,b), (1,c)
            // give filter 1 with values a and c, and filter 2 with value b.
            Filter filter = filters.get(filterId);
            if (filter == null) {
                filter = new Filter();
                filter.id = filterId;
                filter.name = cursor.getString(cursor.getColumnIndex(AssetDBHandler.FILTER_NAME_COL));
                filters.put(filterId, filter);
            }
            FilterValue value = new FilterValue();
            value.id = cursor.getInt(cursor.getColumnIndex(AssetDBHandler.FILTER_VALUE_VALUE_ID_COL));
            value.value = cursor.getString(cursor.getColumnIndex(AssetDBHandler.FILTER_VALUE_VALUE_COL));
            filter.values.add(value);
        }
        cursor.close();
        handler.close();
        return filters;
    }

    /**
     * Has no setters; its id and value are set only by getFilterMap, which can reach the private
     * fields from the enclosing class.
     */
    public static class FilterValue implements MultipleSelectDialog.MultipleSelectDialogItem, Serializable {
        private int id;
        private String value;

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getValue() {
            return value;
        }
    }
}
