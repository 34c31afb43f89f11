/*
 * Adapts an Android SQLiteDatabase to the SqlDatabase interface. Transactions, SQL execution and
 * row changes are forwarded unchanged, and each query cursor is wrapped through
 * CursorWrapper.wrap. The wrapped database is exposed only inside the package, where
 * QueryBuilderAdapter unwraps it.
 */
package app.sqlite2;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.sqlite.SqlCursor;
import app.sqlite.SqlDatabase;

public class SqliteDatabaseWrapper implements SqlDatabase {
  protected SQLiteDatabase database;

  public SqliteDatabaseWrapper(SQLiteDatabase database) {
    this.database = database;
  }

  /**
   * Makes a new wrapper on every call, with nothing cached or shared between calls.
   */
  static SqlDatabase wrap(SQLiteDatabase database) {
    return new SqliteDatabaseWrapper(database);
  }

  @Override
  public void beginTransaction() {
    database.beginTransaction();
  }

  @Override
  public void endTransaction() {
    database.endTransaction();
  }

  @Override
  public SqlCursor query(String tableName, String[] columns, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy) {
    return CursorWrapper.wrap(database.query(tableName, columns, whereClause, whereArgs, groupBy, having, orderBy));
  }

  @Override
  public void execSql(String sql) {
    database.execSQL(sql);
  }

  @Override
  public int delete(String tableName, String whereClause, String[] whereArgs) {
    return database.delete(tableName, whereClause, whereArgs);
  }

  @Override
  public long insert(String tableName, String nullHack, ContentValues values) {
    // Returns the platform result unchanged. SQLiteDatabase.insert gives -1 when the row cannot be
    // inserted rather than throwing.
    return database.insert(tableName, nullHack, values);
  }

  @Override
  public int update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
    return database.update(tableName, values, whereClause, whereArgs);
  }

  @Override
  public void setTransactionSuccessful() {
    database.setTransactionSuccessful();
  }

  @Override
  public SqlCursor rawQuery(String query, String[] whereArgs) {
    return CursorWrapper.wrap(database.rawQuery(query, whereArgs));
  }

  @Override
  public void close() {
    // close() also clears the database file after closing. closeDatabase() alone skips that
    // call.
    closeDatabase();
    co.ralbevio.mobile.push.sdk.db.DbAdapter.clearDatabaseFile(database.getPath());
  }

  /**
   * Closes just the platform database. close runs this first, before its extra step.
   */
  public void closeDatabase() {
    database.close();
  }

  SQLiteDatabase getDatabase() {
    return database;
  }

  /**
   * Uses the platform database's text form, so printed output shows the underlying database rather
   * than the wrapper.
   */
  @Override
  public String toString() {
    return database.toString();
  }
}
