/*
 * Maps Favorite objects to and from a favorites table in DbAdapter's shared database. Rows are
 * written through getFavoriteContentValues and read back into Favorite objects by column name,
 * filtered by book, page or id through DbAdapter's key-matching helpers. getFavorites and
 * deleteBookFavorites create a DbAdapter when the shared handle is null; the other methods need
 * one to exist already.
 */
package com.gallelio.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.gallelio.model.Favorite;

import java.util.ArrayList;

public class FavoriteTable {

    public static String TABLE_NAME = "favorite_table";
    public static String COL_FAV_ID = "fav_id";
    public static String COL_BOOK_ID = "book_id";
    public static String COL_PAGE_HREF = "page_href";
    public static String COL_PAGE_POS = "page_pos";
    public static String COL_CONTENT = "page_content";
    public static String COL_PAGE_NUM = "page_num";
    public static String COL_START_PERCENTAGE = "start_percentage";
    public static String COL_END_PERCENTAGE = "end_percentage";


    public static String[] ALL_COLUMNS = {COL_FAV_ID
            , COL_BOOK_ID
            , COL_PAGE_HREF
            , COL_PAGE_POS
            , COL_CONTENT
            , COL_PAGE_NUM
            , COL_START_PERCENTAGE
            , COL_END_PERCENTAGE};


    /**
     * SQLite assigns fav_id. The column order here differs from ALL_COLUMNS, which does no harm
     * because reads look columns up by name.
     */
    public static String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
            + COL_FAV_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COL_BOOK_ID + " TEXT,"
            + COL_PAGE_HREF + " TEXT,"
            + COL_PAGE_POS + " INTEGER,"
            + COL_PAGE_NUM + " TEXT,"
            + COL_CONTENT + " TEXT,"
            + COL_START_PERCENTAGE + " DOUBLE,"
            + COL_END_PERCENTAGE + " DOUBLE)";


    public static String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;


    /**
     * Leaves out fav_id so that insert lets SQLite assign it. The percentages go into DOUBLE
     * columns and are read back with getFloat.
     */
    public static ContentValues getFavoriteContentValues(Favorite favorite) {

        ContentValues values = new ContentValues();
        values.put(COL_BOOK_ID, favorite.getBookId());
        values.put(COL_PAGE_HREF, favorite.getPageHref());
        values.put(COL_PAGE_POS, favorite.getPagePos());
        values.put(COL_PAGE_NUM, favorite.getPageNum());
        values.put(COL_CONTENT, favorite.getPageContent());
        values.put(COL_START_PERCENTAGE, favorite.getStartPercentage());
        values.put(COL_END_PERCENTAGE, favorite.getEndPercentage());

        return values;
    }

    public static ArrayList<Favorite> getFavorites(Context context) {
        ArrayList<Favorite> favorites = new ArrayList<Favorite>();
        if (DbAdapter.mDatabase == null)
            new DbAdapter(context);
        // Empty key arrays make the where clause "1", so every favorite is returned, sorted by
        // book, then page position, then start percentage.
        Cursor c = DbAdapter.getAllByKeys(TABLE_NAME, ALL_COLUMNS, new String[]{}, new String[]{}, new String[]{COL_BOOK_ID, COL_PAGE_POS, COL_START_PERCENTAGE});
        while (c.moveToNext()) {
            // Each row becomes a Favorite built from its eight columns, each found by name through
            // getColumnIndex.
            favorites.add(new Favorite(c.getInt(c.getColumnIndex(COL_FAV_ID)), c.getString(c.getColumnIndex(COL_BOOK_ID)), c.getString(c.getColumnIndex(COL_PAGE_HREF)), c.getInt(c.getColumnIndex(COL_PAGE_POS)), c.getString(c.getColumnIndex(COL_CONTENT)),
                    c.getString(c.getColumnIndex(COL_PAGE_NUM)), c.getFloat(c.getColumnIndex(COL_START_PERCENTAGE)), c.getFloat(c.getColumnIndex(COL_END_PERCENTAGE))));

        }
        c.close();
        return favorites;
    }

    /**
     * Returns one book's favorites, ordered by page position and then start percentage; mDatabase
     * must already be set.
     */
    public static ArrayList<Favorite> getBookFavorites(String bookId) {

        ArrayList<Favorite> favorites = new ArrayList<Favorite>();
        Cursor c = DbAdapter.getAllByKeys(TABLE_NAME, ALL_COLUMNS, new String[]{COL_BOOK_ID}, new String[]{bookId}, new String[]{COL_PAGE_POS, COL_START_PERCENTAGE});

        while (c.moveToNext()) {
            favorites.add(new Favorite(c.getInt(c.getColumnIndex(COL_FAV_ID)), c.getString(c.getColumnIndex(COL_BOOK_ID)), c.getString(c.getColumnIndex(COL_PAGE_HREF)), c.getInt(c.getColumnIndex(COL_PAGE_POS)), c.getString(c.getColumnIndex(COL_CONTENT)), c.getString(c.getColumnIndex(COL_PAGE_NUM)), c.getFloat(c.getColumnIndex(COL_START_PERCENTAGE)), c.getFloat(c.getColumnIndex(COL_END_PERCENTAGE))));

        }
        c.close();
        return favorites;
    }

    /**
     * Matches both book id and page href; no order keys are passed, so no ORDER BY is applied.
     */
    public static ArrayList<Favorite> getPageFavorites(String bookId, String pageHref) {

        ArrayList<Favorite> favorites = new ArrayList<Favorite>();
        Cursor c = DbAdapter.getAllByKeys(TABLE_NAME, ALL_COLUMNS, new String[]{COL_BOOK_ID, COL_PAGE_HREF}, new String[]{bookId, pageHref}, null);

        while (c.moveToNext()) {
            favorites.add(new Favorite(c.getInt(c.getColumnIndex(COL_FAV_ID)), c.getString(c.getColumnIndex(COL_BOOK_ID)), c.getString(c.getColumnIndex(COL_PAGE_HREF)), c.getInt(c.getColumnIndex(COL_PAGE_POS)), c.getString(c.getColumnIndex(COL_CONTENT)), c.getString(c.getColumnIndex(COL_PAGE_NUM)), c.getFloat(c.getColumnIndex(COL_START_PERCENTAGE)), c.getFloat(c.getColumnIndex(COL_END_PERCENTAGE))));

        }
        c.close();
        return favorites;
    }

    /**
     * Returns the favorite with this id, or null when no row matches; the int is turned into a
     * string for binding.
     */
    public static Favorite getFavorite(int favId) {

        Favorite favorite = null;
        Cursor c = DbAdapter.getAllByKeys(TABLE_NAME, ALL_COLUMNS, new String[]{COL_FAV_ID}, new String[]{favId + ""}, null);

        if (c.moveToNext()) {
            favorite = new Favorite(c.getInt(c.getColumnIndex(COL_FAV_ID)), c.getString(c.getColumnIndex(COL_BOOK_ID)), c.getString(c.getColumnIndex(COL_PAGE_HREF)), c.getInt(c.getColumnIndex(COL_PAGE_POS)), c.getString(c.getColumnIndex(COL_CONTENT)), c.getString(c.getColumnIndex(COL_PAGE_NUM)), c.getFloat(c.getColumnIndex(COL_START_PERCENTAGE)), c.getFloat(c.getColumnIndex(COL_END_PERCENTAGE)));

        }
        c.close();
        return favorite;
    }

    /**
     * Removes every favorite on the given page of the book, not just one.
     */
    public static void deleteFavorite(String bookId, String pageHref) {
        DbAdapter.deleteByValues(TABLE_NAME, new String[]{COL_BOOK_ID, COL_PAGE_HREF}, new String[]{bookId, pageHref});
    }

    public static void deleteFavorite(int favId) {
        DbAdapter.deleteByValues(TABLE_NAME, new String[]{COL_FAV_ID}, new String[]{favId + ""});
    }

    /**
     * Removes all of a book's favorites, first opening the shared database if no DbAdapter has set
     * it yet.
     */
    public static void deleteBookFavorites(Context context, String bookId) {
        if (DbAdapter.mDatabase == null)
            new DbAdapter(context);
        DbAdapter.deleteByValues(TABLE_NAME, new String[]{COL_BOOK_ID}, new String[]{bookId});
    }


    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 if the insert fails.
     */
    public static long insertFavorite(Favorite favorite) {

        return DbAdapter.insert(TABLE_NAME, getFavoriteContentValues(favorite));

    }

}
