/*
 * Builds and queries a per-book search index of an EPUB's spine pages, normalizing Arabic text so
 * searches ignore diacritics and letter variants. insertPages reads each spine page, strips markup
 * and line breaks, normalizes it and stores one row per page in the book's own database, but only
 * when that database file does not exist yet. getSearchResult normalizes the query the same way
 * and scans every stored row for a substring match. getSearchResults does the same scan straight
 * from the page files, without the database.
 */
package com.gallelio.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.gallelio.model.SearchBookItem;
import com.gallelio.util.EpubManipulator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.siegmann.epublib.domain.SpineReference;

public class BookSearchTable {
    public static String TABLE_NAME = "book_search";

    public static String COL_PAGE_HREF = "page_href";
    public static String COL_PAGE_TEXT = "page_text";


    public static String[] ALL_COLUMNS = {COL_PAGE_HREF
            , COL_PAGE_TEXT};


    /**
     * Rows carry no key; the only guard against storing a book's pages twice is the file-existence
     * check in insertPages.
     */
    public static String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
            + COL_PAGE_HREF + " TEXT,"
            + COL_PAGE_TEXT + " TEXT)";


    public static String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;


    public static ContentValues getSearchBookItemContentValues(SearchBookItem searchBookItem) {

        ContentValues values = new ContentValues();
        values.put(COL_PAGE_HREF, searchBookItem.getPageHref());
        values.put(COL_PAGE_TEXT, searchBookItem.getPageText());

        return values;
    }

    public static void insertPages(Context context, String bookId, List<SpineReference> spine, String basePath) {


        String filesDir = context.getFilesDir().getPath();
        // The app's databases directory sits next to its files directory
        String databasesDir = filesDir.substring(0, filesDir.lastIndexOf("/")) + "/databases";
        // For a files directory "x/files" the path checked is "x/databases/<bookId>.db", the same
        // file BookSearchDatabaseHelper opens, so the index is built once per book.
        if (!checkDataBase(databasesDir + "/" + bookId + ".db")) {
            BookSearchDatabaseHelper mBookSearchDatabaseHelper = new BookSearchDatabaseHelper(context, bookId);
            SQLiteDatabase db = mBookSearchDatabaseHelper.getWritableDatabase();

            for (int i = 0; i < spine.size(); i++) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(COL_PAGE_HREF, spine.get(i).getResource().getHref());
                // The tag pattern below uses (?s) so a tag spanning lines is removed, and a lazy
                // .*? so each match ends at the first '>'.
                String pageString = EpubManipulator.readPage(basePath + "/" + spine.get(i).getResource().getHref());
                // Remove all HTML Tags (They might Inetrfear with the search)
                pageString = pageString.replaceAll("(?s)<.*?>", "");

                //TODO maybe you should connect all closing html tags with the string before them , to be able to search for text colored with more than one color

                // Remove Page New Lines
                pageString = pageString.replace("\r", "");
                pageString = pageString.replace("\n", " ");
                pageString = pageString.replace("\t", " ");

                // Markup and line breaks are dealt with before normalizing, e.g.
                // "<p>Hi</p>\r\nthere" becomes "Hi there".
                pageString = normalizeSearchText(pageString);


                // The stored text is the normalized form, so a query must pass through
                // normalizeSearchText before it is compared.
                contentValues.put(COL_PAGE_TEXT, pageString);
                db.insert(TABLE_NAME, null, contentValues);
            }
            db.close();
            mBookSearchDatabaseHelper.close();
        }

    }

    /**
     * Opens a new helper and returns a cursor over every row; the caller must close both the
     * cursor and its database, as getSearchResult does. If the book's file is absent, opening it
     * runs onCreate, so the cursor is empty.
     */
    public static Cursor getAll(Context context, String bookId) {

        BookSearchDatabaseHelper mBookSearchDatabaseHelper = new BookSearchDatabaseHelper(context, bookId);
        SQLiteDatabase db = mBookSearchDatabaseHelper.getReadableDatabase();
        return db.query(TABLE_NAME, null, null, null, null, null, null);
    }

    public static List<SearchBookItem> getSearchResult(Context context, String bookId, String searchText) {

        searchText = normalizeSearchText(searchText);
        List<SearchBookItem> items = new ArrayList<SearchBookItem>();
        Cursor c = getAll(context, bookId);
        while (c.moveToNext()) {

            String pageText = c.getString(c.getColumnIndex(COL_PAGE_TEXT));
            // Case-sensitive substring test; an empty query matches every page. The result holds
            // the stored normalized text.
            if (pageText.contains(searchText)) {
                items.add(new SearchBookItem(c.getString(c.getColumnIndex(COL_PAGE_HREF)), c.getString(c.getColumnIndex(COL_PAGE_TEXT))));
            }

        }
        // The database opened in getAll is reached through the cursor and closed as well.
        c.close();
        ((SQLiteCursor) c).getDatabase().close();
        return items;
    }

    /**
     * openDatabase throws SQLiteException when the file can't be opened read-only, leaving checkDB
     * null; an opened handle is closed at once.
     */
    public static boolean checkDataBase(String strDbPath) {

        SQLiteDatabase checkDB = null;

        try {
            checkDB = SQLiteDatabase.openDatabase(strDbPath, null,
                    SQLiteDatabase.OPEN_READONLY);

            checkDB.close();

        } catch (SQLiteException e) {
            // database doesn't exist yet.
        }

        return checkDB != null;
    }

    /**
     * Each listed diacritic code point is dropped, several letter variants become one base letter,
     * a two-character sequence collapses to one and one more character is deleted. Stored pages
     * and queries both go through this, so they compare in the same form.
     */
    public static String normalizeSearchText(String text) {
        //Remove Tashkelat before Normalizing
        text = text.replace("\u0651", "");
        text = text.replace("\u0652", "");
        text = text.replace("\u064d", "");
        text = text.replace("\u0650", "");
        text = text.replace("\u064c", "");
        text = text.replace("\u064f", "");
        text = text.replace("\u064b", "");
        text = text.replace("\u064e", "");
        //Normalize Arabic Letters to General Letters
        text = text.replaceAll("\u0623", "\u0627");
        text = text.replaceAll("\u0622", "\u0627");
        text = text.replaceAll("\u0625", "\u0627");
        text = text.replaceAll("\u0626\u0621", "\u0621");
        text = text.replaceAll("\u0624", "\u0621");
        text = text.replaceAll("\u0649", "\u064a");
        text = text.replaceAll("\u0629", "\u0647");
        text = text.replaceAll("\u0640", "");
        return text;
    }

    /**
     * Replaces each letter of four variant groups with a regex character class listing its whole
     * group, so the result works as a pattern matching any spelling variant. No group shares a
     * letter with another, so a class inserted early is not rewritten by a later step.
     */
    public static String deNormalizeSearchText(String text) {

        Pattern alefPattern = Pattern.compile("[\u0623\u0622\u0625\u0627]");
        Matcher alefMatcher = alefPattern.matcher(text);
        text = alefMatcher.replaceAll("[\u0623\u0622\u0625\u0627]");

        Pattern hamzaPattern = Pattern.compile("[\u0626\u0621\u0624\u0621]");
        Matcher hamzaMatcher = hamzaPattern.matcher(text);
        text = hamzaMatcher.replaceAll("[\u0626\u0621\u0624\u0621]");

        Pattern yaPattern = Pattern.compile("[\u0649\u064a]");
        Matcher yaMatcher = yaPattern.matcher(text);
        text = yaMatcher.replaceAll("[\u0649\u064a]");

        Pattern haPattern = Pattern.compile("[\u0629\u0647]");
        Matcher haMatcher = haPattern.matcher(text);
        text = haMatcher.replaceAll("[\u0629\u0647]");
        return text;

    }


    /**
     * Reads every spine page on each call, cleans it as insertPages does and compares the
     * normalized page with the normalized query. Unlike getSearchResult, each item keeps the
     * tag-stripped but un-normalized page text.
     */
    public static List<SearchBookItem> getSearchResults(List<SpineReference> spine, String basePath, String searchText) {

        searchText = normalizeSearchText(searchText);
        List<SearchBookItem> items = new ArrayList<SearchBookItem>();
        for (int i = 0; i < spine.size(); i++) {


            String path = spine.get(i).getResource().getHref();
            String pageString = EpubManipulator.readPage(basePath + "/" + path);
            // Remove all HTML Tags (They might Inetrfear with the search)
            pageString = pageString.replaceAll("(?s)<.*?>", "");

            //TODO maybe you should connect all closing html tags with the string before them , to be able to search for text colored with more than one color

            // Remove Page New Lines
            pageString = pageString.replace("\r", "");
            pageString = pageString.replace("\n", " ");
            pageString = pageString.replace("\t", " ");

            String normalizedPageString = normalizeSearchText(pageString);
            if (normalizedPageString.contains(searchText)) {
                items.add(new SearchBookItem(path, pageString));
            }

        }
        return items;
    }

}
