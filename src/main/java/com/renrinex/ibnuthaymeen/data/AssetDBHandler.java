/*
 * Opens a SQLite database bundled as an app asset and answers the app's queries about books,
 * categories, book cards, filters and Quran ayat, returning raw Cursors. Each query method opens
 * the database through getReadableDatabase and returns an open Cursor. The caller must read and
 * close that Cursor and then close the handler, as Aya and Book do. Table and column names are
 * kept in the public constants, which Aya and Book also use to look columns up by name, so a
 * renamed column needs changing in one place. updateBookCardImages is the only method that writes.
 */
package com.renrinex.ibnuthaymeen.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.List;

public class AssetDBHandler extends SQLiteAssetHelper {

    public static final String CATEGORY_TABLE_NAME = "category";
    public static final String CATEGORY_ID_COL = "id";
    public static final String CATEGORY_NAME_COL = "title";
    public static final String [] CATEGORY_TABLE_ALL_COLS = new String[] {CATEGORY_ID_COL,CATEGORY_NAME_COL};

    public static final String BOOK_TABLE_NAME = "book";
    public static final String BOOK_ID_COL = "id";
    public static final String BOOK_NAME_COL = "name";
    /**
     * Links a book row to book_card.card_id. Several books can share one card, as
     * getBooksWithCardId and the image update rely on.
     */
    public static final String BOOK_TABLE_CARD_ID_COL = "book_card_id";
    public static final String BOOK_CATEGORY_ID_COL = "category_id";
    public static final String SORT_COL = "Sort";
    public static final String BOOK_TABLE_PRICE_COL = "Price";
    public static final String BOOK_TABLE_PAGE_COUNT_COL = "page_count";

    public static final String BOOK_CARD_TABLENAME = "book_card";
    public static final String BOOK_CARD_ID_COL = "card_id";
    public static final String BOOK_CARD_PAGE_COUNT_COL = "page_count";
    public static final String BOOK_CARD_BOOK_TITLE_COL = "book_title";
    public static final String BOOK_CARD_AUTHOR_COL = "author";
    public static final String BOOK_CARD_AUTHOR_DEATH_COL = "authordeath";
    public static final String BOOK_CARD_CATEGORY_COL = "category";
    public static final String BOOK_CARD_CATEGORY_ID_COL = "category_id";
    public static final String BOOK_CARD_SORT_COL = "Sort";
    public static final String BOOK_CARD_IMAGE_COL = "image";
    public static final String BOOK_CARD_DEPOSIT_NO_COL = "depositNo";
    public static final String BOOK_CARD_PRICE_COL = "Price";
    public static final String BOOK_CARD_BRIEF_COL = "brief";
    public static final String BOOK_CARD_VoLUME_COUNT_COL = "volume_count";
    public static final String BOOK_CARD_EDITION_NUMBER_COL = "edition_number";
    public static final String BOOK_CARD_DATE_PUBLISHED_COL = "date_published";
    public static final String BOOK_CARD_ISBN_COL = "ISBN";
    public static final String BOOK_CARD_INCLUDE_COL = "Include";

    public static final String FILTER_TABLE_NAME = "filter";
    public static final String FILTER_ID_COL = "id";
    public static final String FILTER_NAME_COL = "name";

    public static final String FILTER_VALUE_TABLE_NAME = "filter_value";
    public static final String FILTER_VALUE_VALUE_ID_COL = "filter_value_id";
    public static final String FILTER_VALUE_FILTER_ID_COL = "filter_id";
    public static final String FILTER_VALUE_VALUE_COL = "value";

    public static final String BOOK_FILTER_VALUE_TABLE_NAME = "book_filter_value";
    public static final String BOOK_FILTER_VALUE_ID = "filter_value_id";
    public static final String BOOK_FILTER_VALUE_BOOK_CARD_ID = "book_card_id";

    public static final String SORA_TABLE_NAME = "Sora";
    public static final String SORA_ID_COL = "Id";
    public static final String SORA_NAME_COL = "Name_ar";
    public static final String SORA_AYA_COUNT_COL = "AyatCount";

    public static final String QURAN_TABLE_NAME = "Quran";
    public static final String QURAN_AYA_ID_COL = "ID";
    public static final String QURAN_AYA_NUM_COL = "AyaNum";
    public static final String QURAN_AYA_TEXT_COL = "AyaDiac";
    public static final String QURAN_AYA_SEARCH_TEXT_COL = "SearchText";
    public static final String QURAN_SORA_NUM_COL = "SoraNum";
    public static final String QURAN_SORA_NAME_COL = "SoraName_ar";

    public static final String BOOK_AYA_TABLE_NAME = "book_aya";
    public static final String BOOK_AYA_BOOK_ID = "book_id";
    public static final String BOOK_AYA_AYA_ID = "aya_id";
    public static final String BOOK_AYA_PAGE_NUMBER = "page_number";
    public static final String BOOK_AYA_PAGE_BREAK_ID = "page_break_id";

    /**
     * SQLiteAssetHelper uses this name both for the bundled asset file and for the installed
     * database file.
     */
    private static final String DATABASE_NAME = "Othaimeen.db";
    private static final int DATABASE_VERSION = 19;

    /**
     * Each call builds a new helper. With setForcedUpgrade, an installed database with a lower
     * version is overwritten by the bundled asset copy instead of being migrated step by step.
     */
    public AssetDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        setForcedUpgrade();

    }

    /**
     * Builds a WHERE clause of equality tests joined by "and", ending in the always-true 1 so the
     * trailing "and" needs no special case. For example, whereConditions {"id","title"} gives
     * "id=? and title=? and 1", and an empty array gives "1", which matches every row.
     * whereConditions must not be null, and whereConditionsValues are bound in order, one per
     * condition.
     */
    public Cursor getAllWithCondition(String tableName , String[] colNames , String[] whereConditions , String[] whereConditionsValues,String orderby , String limit){
        SQLiteDatabase db = getReadableDatabase();
        StringBuilder queryBuliding = new StringBuilder();
        for (int i = 0 ; i < whereConditions.length;i++) {
            queryBuliding.append(whereConditions[i] + "=? and ");
        }
        queryBuliding.append("1");
        String query = queryBuliding.toString();
        return db.query(tableName, colNames,query, whereConditionsValues, null, null, orderby, limit);
    }

    /**
     * Lists book cards, optionally narrowed by category and by a title substring. The clause
     * starts as "where 1" so each optional part can begin with "and". categoryId is written into
     * the SQL text, while the title is bound as a LIKE pattern, so selectionArgs stays null unless
     * a title is given. Rows with a higher Include value come first, then rows in ascending Sort.
     */
    public Cursor filterBookCard(String categoryId ,String bookTitle){
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM " + BOOK_CARD_TABLENAME ;
        String conditionQuery = " where 1 ";
        String[] selectionArgs = null;
        if (categoryId != null && !categoryId.isEmpty()){
            conditionQuery += " and " + BOOK_CARD_CATEGORY_ID_COL + " = " + categoryId + " ";
        }
        if (bookTitle != null && !bookTitle.isEmpty()){
            conditionQuery += " and " + BOOK_CARD_BOOK_TITLE_COL + " like ? ";
            selectionArgs = new String[]{"%" + bookTitle + "%"};
        }
        query += conditionQuery + " order by " + BOOK_CARD_INCLUDE_COL + " desc " + ", "+ BOOK_CARD_SORT_COL + " asc";
        return db.rawQuery(query,selectionArgs);
    }

    /**
     * With no selection and no ordering, this returns every row in whatever order SQLite produces.
     */
    public Cursor getAll(String tableName , String[] colNames ){
        SQLiteDatabase db = getReadableDatabase();
        return db.query(tableName, colNames, null, null, null, null, null);
    }

    /**
     * tableName and likeCol go into the SQL text, and only likeValue is bound. The value is
     * wrapped in % so it matches anywhere in the column: "ab" becomes "%ab%".
     */
    public Cursor getAllLike(String tableName , String likeCol,String likeValue ){
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM " + tableName + " where " + likeCol + " like ?";
        return db.rawQuery(query,new String[]{"%" + likeValue + "%"});
    }

    /**
     * Matches against the SearchText column, and Aya.filterAya normalises its input before calling
     * this. The join to Sora adds AyatCount to each row, which Aya.parseAya reads. Results are
     * ordered by sora number, then aya number.
     */
    public Cursor filterAya(String filterText){
        String query = "SELECT * FROM "+QURAN_TABLE_NAME+" INNER JOIN " + SORA_TABLE_NAME + " ON "+QURAN_TABLE_NAME+"."+QURAN_SORA_NUM_COL+" = "+SORA_TABLE_NAME+"."+SORA_ID_COL+" where "+QURAN_TABLE_NAME+"."+QURAN_AYA_SEARCH_TEXT_COL+" like ?"+" ORDER BY "+QURAN_TABLE_NAME+"."+QURAN_SORA_NUM_COL+" , "+QURAN_TABLE_NAME+"."+QURAN_AYA_NUM_COL;
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(query,new String[]{"%" + filterText + "%"});
    }

    /**
     * Uses the same join as filterAya, narrowed to one sora number and one aya number, both
     * written into the SQL text as ints.
     */
    public Cursor getAya(int soraNum , int ayaNum){
        String query = "SELECT * FROM "+QURAN_TABLE_NAME+" INNER JOIN " + SORA_TABLE_NAME + " ON "+QURAN_TABLE_NAME+"."+QURAN_SORA_NUM_COL+" = "+SORA_TABLE_NAME+"."+SORA_ID_COL+" where "+QURAN_TABLE_NAME+"."+QURAN_SORA_NUM_COL+" = "+soraNum+" AND "+QURAN_TABLE_NAME+"."+QURAN_AYA_NUM_COL+" = "+ayaNum;
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(query,null);
    }

    /**
     * Base query for every book list: each book row plus its category title. columnNames and
     * whereValues are parallel arrays. The column equal to "book.name" gets a LIKE test, so its
     * value must carry its own % wildcards, and every other column gets an equality test. For
     * example, {"book.category_id"} with limit 5 gives "... where book.category_id = ? and 1 ORDER
     * BY Sort LIMIT 5". Null columnNames adds no WHERE, and a limit of zero or less adds no LIMIT,
     * which is why callers pass -1.
     */
    public Cursor getBooks(String[] columnNames , String [] whereValues, int limitResults){
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT "+BOOK_TABLE_NAME+".* , "+CATEGORY_TABLE_NAME+"."+CATEGORY_NAME_COL+" FROM "+BOOK_TABLE_NAME+" INNER JOIN " + CATEGORY_TABLE_NAME + " ON "+BOOK_TABLE_NAME+"."+BOOK_CATEGORY_ID_COL+" = "+CATEGORY_TABLE_NAME+"."+CATEGORY_ID_COL+" ";
        StringBuilder whereBuilding = new StringBuilder();
        if (columnNames != null) {
            whereBuilding.append("where ");
            for (int i = 0; i < columnNames.length; i++) {
                if (columnNames[i].equals(BOOK_TABLE_NAME+"."+BOOK_NAME_COL)){
                    whereBuilding.append(columnNames[i] + " like ? and ");
                }else {
                    whereBuilding.append(columnNames[i] + " = ? and ");
                }
            }
            whereBuilding.append("1");
        }
        query += whereBuilding.toString() + " ORDER BY " + SORT_COL;
        if (limitResults > 0){
            query += " LIMIT " + limitResults;
        }
        return db.rawQuery(query,whereValues);
    }

    /**
     * Returns one row per filter value, carrying its filter's columns alongside. Because of the
     * inner join, filters with no values do not appear.
     */
    public Cursor getFilters(){
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM "+FILTER_TABLE_NAME+" INNER JOIN " + FILTER_VALUE_TABLE_NAME + " ON "+FILTER_TABLE_NAME+"."+FILTER_ID_COL+" = "+FILTER_VALUE_TABLE_NAME+"."+FILTER_VALUE_FILTER_ID_COL;
        return db.rawQuery(query,null);
    }

    /**
     * Finds the books containing a given aya, with each book's category title and the page number
     * and page-break id recorded for the aya. The sora and aya numbers are written into the SQL
     * text. With no filter ids the query has no placeholders and runs with null args.
     */
    public Cursor searchAyaInBooks(String ayaSoraNum,String ayaNum,List<String> filterValuesIds){
        SQLiteDatabase db = getReadableDatabase();
        String condition = " WHERE "+QURAN_TABLE_NAME+"."+QURAN_SORA_NUM_COL+" = "+ayaSoraNum+" AND "+QURAN_TABLE_NAME+"."+QURAN_AYA_NUM_COL+" = "+ayaNum;
        String query = "SELECT "+BOOK_TABLE_NAME+".* , "+CATEGORY_TABLE_NAME+"."+CATEGORY_NAME_COL +
                " , "+BOOK_AYA_TABLE_NAME+"."+BOOK_AYA_PAGE_BREAK_ID+" , "+BOOK_AYA_TABLE_NAME+"."+BOOK_AYA_PAGE_NUMBER+" " +
                "FROM "+QURAN_TABLE_NAME+" INNER JOIN " + BOOK_AYA_TABLE_NAME + " ON "+QURAN_TABLE_NAME+"."+QURAN_AYA_ID_COL+" = "+BOOK_AYA_TABLE_NAME+"."+BOOK_AYA_AYA_ID+" INNER JOIN "
                + BOOK_TABLE_NAME + " ON "+BOOK_AYA_TABLE_NAME+"."+BOOK_AYA_BOOK_ID+" = "+BOOK_TABLE_NAME+"."+BOOK_ID_COL
                + " INNER JOIN "
                + CATEGORY_TABLE_NAME + " ON "+BOOK_TABLE_NAME+"."+BOOK_CATEGORY_ID_COL+" = "+CATEGORY_TABLE_NAME+"."+CATEGORY_ID_COL;
        String having = "";
        if (filterValuesIds != null && !filterValuesIds.isEmpty()){
            // The join chain book to book_card to book_filter_value to filter_value gives each row
            // both the matched value id and the filter that value belongs to.
            query += " INNER JOIN "+BOOK_CARD_TABLENAME+" ON "+BOOK_TABLE_NAME+"."+BOOK_TABLE_CARD_ID_COL+" = "+BOOK_CARD_TABLENAME+"."+BOOK_CARD_ID_COL;
            query += " INNER JOIN "+BOOK_FILTER_VALUE_TABLE_NAME+" ON "+BOOK_CARD_TABLENAME+"."+BOOK_CARD_ID_COL+" = "+BOOK_FILTER_VALUE_TABLE_NAME+"."+BOOK_FILTER_VALUE_BOOK_CARD_ID;
            query += " INNER JOIN "+FILTER_VALUE_TABLE_NAME+" ON "+BOOK_FILTER_VALUE_TABLE_NAME+"."+BOOK_FILTER_VALUE_ID+" = "+FILTER_VALUE_TABLE_NAME+"."+FILTER_VALUE_VALUE_ID_COL;

            // The ids are inlined as an IN list, but the HAVING subquery has one ? per id, bound
            // from the same list, so args are passed only when having is set. Example: ids 3 and 4
            // belong to filter 1 and id 7 to filter 2, so the subquery counts 2. A book tagged 3
            // and 7 covers 2 filters and is kept, while one tagged 3 and 4 covers only 1 and is
            // dropped.
            String filterProperties = "(" + joinListToString(filterValuesIds,",") + ")";
            condition += " AND "+BOOK_FILTER_VALUE_TABLE_NAME+"."+BOOK_FILTER_VALUE_ID + " IN "+filterProperties+"";
            // AND between filters: the card must match a chosen value of every filter the ids belong to.
            having = " HAVING COUNT(DISTINCT "+FILTER_VALUE_TABLE_NAME+"."+FILTER_VALUE_FILTER_ID_COL+") = (SELECT COUNT(DISTINCT filter_id) FROM filter_value WHERE filter_value_id IN ("
                    + String.join(",", java.util.Collections.nCopies(filterValuesIds.size(), "?")) + "))";
        }
        // Grouping by book and aya collapses the extra rows from several matching values or pages
        // into one row per book, and lets HAVING count per book. When a book has the aya on
        // several pages, SQLite takes the page columns from one of them.
        query += condition+" GROUP BY "+BOOK_AYA_TABLE_NAME+"."+BOOK_AYA_BOOK_ID+" , "+BOOK_AYA_TABLE_NAME+"."+BOOK_AYA_AYA_ID + having;
        return db.rawQuery(query,having.isEmpty() ? null : filterValuesIds.toArray(new String[0]));
    }

    /**
     * Returns at most the one book whose id matches, joined to its category title.
     */
    public Cursor getBookWithID(int bookID){
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT "+BOOK_TABLE_NAME+".* , "+CATEGORY_TABLE_NAME+"."+CATEGORY_NAME_COL+" FROM "+BOOK_TABLE_NAME+" INNER JOIN " + CATEGORY_TABLE_NAME + " ON "+BOOK_TABLE_NAME+"."+BOOK_CATEGORY_ID_COL+" = "+CATEGORY_TABLE_NAME+"."+CATEGORY_ID_COL + " where "+BOOK_TABLE_NAME+"."+BOOK_ID_COL+" = "+bookID;
        return db.rawQuery(query,null);
    }

    /**
     * The ids are joined with commas and inlined as an IN list, so each entry must be a numeric
     * id: {"4","9"} gives "in( 4,9)".
     */
    public Cursor getBooksWithIDs(List<String> bookIDs){
        SQLiteDatabase db = getReadableDatabase();
        String dataIn = joinListToString(bookIDs,",");
        String query = "SELECT "+BOOK_TABLE_NAME+".* , "+CATEGORY_TABLE_NAME+"."+CATEGORY_NAME_COL+" FROM "+BOOK_TABLE_NAME+" INNER JOIN " + CATEGORY_TABLE_NAME + " ON "+BOOK_TABLE_NAME+"."+BOOK_CATEGORY_ID_COL+" = "+CATEGORY_TABLE_NAME+"."+CATEGORY_ID_COL + " where "+BOOK_TABLE_NAME+"."+BOOK_ID_COL+" in( "+dataIn+")";
        return db.rawQuery(query,null);
    }

    /**
     * Puts the separator only between values: {"a","b","c"} with "," gives "a,b,c", a single value
     * comes back unchanged, and an empty list gives an empty string.
     */
    private String joinListToString(List<String> valueList , String separator){
        String joined = "";
        for (int i = 0; i < valueList.size(); i++) {
            joined += valueList.get(i);
            if (i != valueList.size()-1){
                joined += separator;
            }
        }
        return joined;
    }

    /**
     * Ensures book_card has an image column. It probes with a SELECT * cursor, whose
     * getColumnIndex returns -1 for an absent column, and closes that cursor before altering the
     * table. It needs the writable database for the ALTER and the UPDATE.
     */
    public void updateBookCardImages(){
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * "+" FROM book_card";
        Cursor cursor =db.rawQuery(query,null);
        cursor.moveToFirst();
        int imageColumnIndex = cursor.getColumnIndex("image");
        cursor.close();
        // Older databases lack the image column: add it and fill it with each card's first book id
        if(imageColumnIndex == -1){
            // A failed ALTER is only logged, and the UPDATE below still runs.
            try{
                db.execSQL("ALTER TABLE book_card ADD image INTEGER;");
            }catch (Exception ex){
                ex.printStackTrace();
            }
            // Each card gets the id of its book with the smallest Sort. "Sort is null" is 0 for
            // set values and 1 for nulls, so books with a Sort come before books without one. A
            // card with no books gets null.
            db.execSQL("update book_card set image = (select id from book where book.book_card_id = book_card.card_id order by Sort is null, Sort limit 1)");
        }
    }

}
