/*
 * Maps Highlight objects to rows of highlight_table through static calls to DbAdapter. A single
 * highlight is addressed by book id, page href and hash together; the readers filter on part of
 * that key, or on none of it. All readers go through query, which walks the cursor and builds a
 * Highlight from each row. The two methods that take a Context construct a DbAdapter first when
 * its mDatabase field is null; the other methods use DbAdapter as it already is.
 */
package com.gallelio.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.gallelio.model.Highlight;

import java.util.ArrayList;
import java.util.Date;

/**
 * Highlights and notes, keyed by book id, page href and hash.
 */
public class HighLightTable {

    public static final String TABLE_NAME = "highlight_table";
    public static final String COL_ID = "highlight_id";
    public static final String COL_BOOK_ID = "book_id";
    public static final String COL_CONTENT = "content";
    public static final String COL_HASH = "hash";
    public static final String COL_DATE = "date";
    public static final String COL_PAGE = "page_href";
    public static final String COL_PAGE_POS = "page_pos";
    public static final String COL_SCROLL_PERCENTAGE = "scroll_percentage";
    public static final String COL_STYLE = "style";
    public static final String COL_NOTE = "note";
    public static final String COL_PAGE_NUM = "page_num";

    /**
     * The date is kept as epoch milliseconds in an INTEGER column. scroll_percentage is a DOUBLE
     * column, but it is written and read as a float.
     */
    public static String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_BOOK_ID + " TEXT, " + COL_CONTENT + " TEXT, "
            + COL_HASH + " TEXT, " + COL_DATE + " INTEGER, " + COL_PAGE + " TEXT, " + COL_PAGE_POS + " INTEGER, "
            + COL_SCROLL_PERCENTAGE + " DOUBLE, " + COL_STYLE + " TEXT, " + COL_NOTE + " TEXT, " + COL_PAGE_NUM + " TEXT)";

    public static String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Key columns in the order that every value array below must follow: book id, page href, hash.
     */
    private static final String[] BOOK_PAGE_HASH = {COL_BOOK_ID, COL_PAGE, COL_HASH};

    public static long insertHighlight(Highlight highlight) {
        ContentValues values = new ContentValues();
        values.put(COL_BOOK_ID, highlight.getBookId());
        values.put(COL_CONTENT, highlight.getContent());
        values.put(COL_HASH, highlight.getHash());
        // A missing date is stored as 0.
        values.put(COL_DATE, highlight.getDate() == null ? 0 : highlight.getDate().getTime());
        values.put(COL_PAGE, highlight.getPage());
        values.put(COL_PAGE_POS, highlight.getPagePos());
        values.put(COL_SCROLL_PERCENTAGE, highlight.getScrollPercentage());
        values.put(COL_STYLE, highlight.getStyle());
        values.put(COL_NOTE, highlight.getNote());
        values.put(COL_PAGE_NUM, highlight.getPageNum());
        return DbAdapter.insert(TABLE_NAME, values);
    }

    public static boolean updateHighlightStyle(String bookId, String pageHref, String hash, String style) {
        ContentValues values = new ContentValues();
        values.put(COL_STYLE, style);
        // Only the style column changes. The result is DbAdapter's report for the rows that match
        // all three key values.
        return DbAdapter.updateByValues(TABLE_NAME, BOOK_PAGE_HASH, new String[]{bookId, pageHref, hash}, values);
    }

    public static boolean updateHighlightNoteAndStyle(String bookId, String pageHref, String hash, String note, String style) {
        ContentValues values = new ContentValues();
        values.put(COL_NOTE, note);
        values.put(COL_STYLE, style);
        // Note and style are written together, so a null note passed in clears any note that was
        // there.
        return DbAdapter.updateByValues(TABLE_NAME, BOOK_PAGE_HASH, new String[]{bookId, pageHref, hash}, values);
    }

    public static boolean deleteHighlight(String bookId, String pageHref, String hash) {
        return DbAdapter.deleteByValues(TABLE_NAME, BOOK_PAGE_HASH, new String[]{bookId, pageHref, hash});
    }

    /**
     * Unlike the three-key overload, this removes every highlight of the book and ignores the
     * result.
     */
    public static void deleteHighlight(Context context, String bookId) {
        if (DbAdapter.mDatabase == null)
            new DbAdapter(context);
        DbAdapter.deleteByValues(TABLE_NAME, new String[]{COL_BOOK_ID}, new String[]{bookId});
    }

    public static Highlight getHighlight(String bookId, String pageHref, String hash) {
        ArrayList<Highlight> highlights = query(BOOK_PAGE_HASH, new String[]{bookId, pageHref, hash});
        // When several rows share the key, only the first row of the cursor is returned; null when
        // none match.
        return highlights.isEmpty() ? null : highlights.get(0);
    }

    public static ArrayList<Highlight> getPageHighlights(String bookId, String pageHref) {
        // Every highlight on one page of one book.
        return query(new String[]{COL_BOOK_ID, COL_PAGE}, new String[]{bookId, pageHref});
    }

    public static ArrayList<Highlight> getBookHighlights(String bookId) {
        return query(new String[]{COL_BOOK_ID}, new String[]{bookId});
    }

    public static ArrayList<Highlight> getHighlights(Context context) {
        if (DbAdapter.mDatabase == null)
            new DbAdapter(context);
        // No key columns are passed, so rows are not filtered by book or page.
        return query(new String[]{}, new String[]{});
    }

    private static ArrayList<Highlight> query(String[] keys, String[] values) {
        ArrayList<Highlight> highlights = new ArrayList<>();
        // Columns are looked up by name through getColumnIndex, so the order of columns in the
        // table does not matter here.
        Cursor c = DbAdapter.getAllByKeys(TABLE_NAME, null, keys, values, new String[]{COL_BOOK_ID, COL_PAGE_POS, COL_SCROLL_PERCENTAGE});
        while (c.moveToNext()) {
            // The date is rebuilt from the stored milliseconds, so a stored 0 becomes the epoch.
            highlights.add(new Highlight(c.getString(c.getColumnIndex(COL_BOOK_ID)), c.getString(c.getColumnIndex(COL_CONTENT)),
                    c.getString(c.getColumnIndex(COL_HASH)), new Date(c.getLong(c.getColumnIndex(COL_DATE))),
                    c.getString(c.getColumnIndex(COL_PAGE)), c.getInt(c.getColumnIndex(COL_PAGE_POS)),
                    c.getFloat(c.getColumnIndex(COL_SCROLL_PERCENTAGE)), c.getString(c.getColumnIndex(COL_STYLE)),
                    c.getString(c.getColumnIndex(COL_NOTE)), c.getString(c.getColumnIndex(COL_PAGE_NUM))));
        }
        // The cursor is closed only after every row has been copied into the list.
        c.close();
        return highlights;
    }
}
