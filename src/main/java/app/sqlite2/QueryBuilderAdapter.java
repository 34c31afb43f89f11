/*
 * Adapts Android's SQLiteQueryBuilder to QueryBuilder. setTables configures the held builder, and
 * each query unwraps the database, runs the builder and wraps the resulting cursor for the SDK
 * level.
 */
package app.sqlite2;

import android.database.sqlite.SQLiteQueryBuilder;

import app.sqlite.QueryBuilder;
import app.sqlite.SqlCursor;
import app.sqlite.SqlDatabase;

public class QueryBuilderAdapter implements QueryBuilder {
  protected SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

  @Override
  public void setTables(String tableName) {
    builder.setTables(tableName);
  }

  @Override
  public SqlCursor query(SqlDatabase db, String[] projection, String whereClause, String[] whereArgs, String groupBy, String having, String sortOrder) {
    // The db argument is cast to SqliteDatabaseWrapper to reach the platform database, so any
    // other SqlDatabase implementation throws ClassCastException here.
    return CursorWrapper.wrap(builder.query(((SqliteDatabaseWrapper) db).getDatabase(), projection, whereClause, whereArgs, groupBy, having, sortOrder));
  }

  @Override
  public SqlCursor queryWithLimit(SqlDatabase db, String[] projection, String whereClause, String[] whereArgs, String groupBy, String having, String sortOrder, String limit) {
    return CursorWrapper.wrap(builder.query(((SqliteDatabaseWrapper) db).getDatabase(), projection, whereClause, whereArgs, groupBy, having, sortOrder, limit));
  }
}
