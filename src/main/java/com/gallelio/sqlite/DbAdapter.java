/*
 * Wraps one shared writable SQLite handle with helpers that insert, update, delete and query by
 * table name. Constructing a DbAdapter fetches the handle from FolioDatabaseHelper and stores it
 * in the static mDatabase, which every method uses, so a DbAdapter must exist before any static
 * call. The multi-key helpers build AND-joined "column=?" clauses and bind the values separately.
 */
package com.gallelio.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DbAdapter {

    /**
     * Shared by all instances and static methods; each new DbAdapter replaces it with the helper's
     * writable handle.
     */
    public static SQLiteDatabase mDatabase;
    private static final String TAG = "DBAdapter";
    private Context mContext;

    public DbAdapter(Context context) {
        this.mContext = context;
        // Create a instance of the database and open to connection to it
        FolioDatabaseHelper dbHelper = FolioDatabaseHelper.getInstance(mContext);
        mDatabase = dbHelper.getMyWritableDatabase();
    }

    public static long insert(String tableName, ContentValues values) {

        return mDatabase.insert(tableName, null, values);
    }

    /**
     * keyWhereClause is a column name that gets "=?" appended with keyValue bound. Returns true
     * when at least one row changed.
     */
    public static boolean update(String tableName, String keyWhereClause, String keyValue, ContentValues values) {
        return mDatabase.update(tableName, values, keyWhereClause + "=?", new String[]{keyValue}) > 0;
    }

    public static boolean updateByValues(String tableName, String[] keys, String[] values, ContentValues contentValues) {
        StringBuilder whereClause = new StringBuilder();
        // Builds "k1=? and k2=? and 1". The trailing 1 completes the last "and", and with no keys
        // the clause is just "1", which matches every row. values must line up with keys in count
        // and order.
        for (int i = 0; i < keys.length; i++) {
            whereClause.append(keys[i] + "=? and ");
        }
        whereClause.append("1");
        return mDatabase.update(tableName, contentValues, whereClause.toString(), values) > 0;
    }


    public boolean deleteAll(String tableName) {
        return mDatabase.delete(tableName, null, null) > 0;
    }

    public boolean deleteAll(String tableName, String keyWhereClause, String[] values) {
        return mDatabase.delete(tableName, keyWhereClause + "=?", values) > 0;
    }

    public Cursor getAll(String tableName, String[] columns, String whereClause, String[] whereArgs, String orderBy) {

        return mDatabase.query(tableName, columns, whereClause, whereArgs, null, null, orderBy);
    }

    public Cursor getAll(String tableName) {
        return getAll(tableName, null, null, null, null);
    }

    /**
     * colVal is bound as its decimal string against colName.
     */
    public Cursor get(String tableName, long colVal, String[] columns, String colName) throws SQLException {
        return mDatabase.query(tableName, columns, colName + "=?", new String[]{String.valueOf(colVal)}, null, null, null, null);
    }

    public static Cursor getAllByKeys(String tableName, String[] columns, String[] keys, String[] values, String[] orderKeys)
            throws SQLException {

        StringBuilder whereClause = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            whereClause.append(keys[i] + "=? and ");
        }
        whereClause.append("1");
        StringBuilder orderByClause = new StringBuilder();
        // Order keys are joined with " , ", e.g. {book_id, page_pos} gives "book_id , page_pos";
        // null leaves the clause empty.
        if (orderKeys != null)
            for (int i = 0; i < orderKeys.length; i++) {
                orderByClause.append(orderKeys[i]);
                if (i != orderKeys.length - 1) {
                    orderByClause.append(" , ");
                }
            }
        return mDatabase.query(tableName, columns, whereClause.toString(), values, null, null, orderByClause.toString(), null);
    }

    /**
     * Looks up by the _id column and returns all columns.
     */
    public Cursor get(String tableName, long colVal) throws SQLException {
        return get(tableName, colVal, null, "_id");
    }

    public static boolean deleteById(String tableName, String idColumnName, String idValue) {

        return mDatabase.delete(tableName, idColumnName + "=?", new String[]{idValue}) > 0;
    }

    public static boolean deleteByValues(String tableName, String[] keys, String[] values) {
        StringBuilder whereClause = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            whereClause.append(keys[i] + "=? and ");
        }
        whereClause.append("1");
        return mDatabase.delete(tableName, whereClause.toString(), values) > 0;
    }

    /**
     * Returns a one-row cursor whose single column holds the maximum, or NULL when the table is
     * empty.
     */
    public Cursor getMaxId(String tableName, String columnName) {
        return mDatabase.rawQuery("SELECT MAX(" + columnName + ") FROM " + tableName, null);
    }

    /**
     * Drops only the highlight table; createDtabase below recreates only that table.
     */
    public void deleteDatabase() {
        mDatabase.execSQL(HighLightTable.SQL_DROP);
    }

    public void createDtabase() {
        mDatabase.execSQL(HighLightTable.SQL_CREATE);
    }


}
