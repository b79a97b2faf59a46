/*
 * Category rows read from the bundled asset database. getCategories opens an AssetDBHandler, reads
 * every column of the category table through it into new Category objects, and closes the cursor
 * and the handler before returning.
 */
package com.renrinex.ibnuthaymeen.data;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Category implements Serializable {
    private int id;
    private String title;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The rows of table category in table order; never null.
     */
    public static List<Category> getCategories(Context context) {
        List<Category> categories = new ArrayList<>();
        AssetDBHandler handler = new AssetDBHandler(context);
        Cursor cursor = handler.getAll(AssetDBHandler.CATEGORY_TABLE_NAME, AssetDBHandler.CATEGORY_TABLE_ALL_COLS);
        // moveToNext starts before the first row, so the loop visits each row once; an empty table
        // gives an empty list.
        while (cursor.moveToNext()) {
            Category category = new Category();
            category.setId(cursor.getInt(cursor.getColumnIndex(AssetDBHandler.CATEGORY_ID_COL)));
            category.setTitle(cursor.getString(cursor.getColumnIndex(AssetDBHandler.CATEGORY_NAME_COL)));
            categories.add(category);
        }
        cursor.close();
        handler.close();
        return categories;
    }
}
