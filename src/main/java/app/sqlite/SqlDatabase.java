package app.sqlite;

import android.content.ContentValues;

/**
 * Thin wrapper over an SQLite database so callers do not depend on one driver; each method mirrors
 * the SQLiteDatabase call named in its comment.
 */
public interface SqlDatabase {


    /**
     * Closing releases the connection; cursors obtained from it are not usable afterwards.
     */
    public void close();

    /**
     * See SQLiteDatabase.beginTransaction()
     */
    public void beginTransaction();

    /**
     * See SQLiteDatabase.setTransactionSuccessful()
     */
    public void setTransactionSuccessful();


    /**
     * See SQLiteDatabase.query(String, String[], String, String[], String, String, String)
     */
    public SqlCursor query(String table, String[] columns, String selection,
                             String[] selectionArgs, String groupBy, String having,
                             String orderBy);

    /**
     * See SQLiteDatabase.execSQL(String)
     */
    public void execSql(String sql) ;


    /**
     * See SQLiteDatabase.delete(String, String, String[])
     */
    public int delete(String table, String whereClause, String[] whereArgs);


    /**
     * See SQLiteDatabase.insert(String, String, ContentValues)
     */
    public long insert(String table, String nullColumnHack, ContentValues values);

    /**
     * See SQLiteDatabase.update(String, ContentValues, String, String[])
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs);

    /**
     * See SQLiteDatabase.endTransaction()
     */
    public void endTransaction();


    /**
     * See SQLiteDatabase.rawQuery(String, String[])
     */
    public SqlCursor rawQuery(String sql, String[] selectionArgs);

}
