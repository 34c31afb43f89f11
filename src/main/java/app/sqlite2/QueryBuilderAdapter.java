package app.sqlite2;

import android.database.sqlite.SQLiteQueryBuilder;

import app.sqlite.QueryBuilder;
import app.sqlite.SqlCursor;
import app.sqlite.SqlDatabase;

/**
 * One SQLiteQueryBuilder per adapter. Tables set through setTables apply to every later query.
 */
public class QueryBuilderAdapter implements QueryBuilder {
  protected SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

  @Override
  public void setTables(String tableName) {
    builder.setTables(tableName);
  }

  @Override
  public SqlCursor query(SqlDatabase db, String[] QUERY_PROJECTION, String whereClause, String[] whereArgs, String sortOrder, String groupBy, String limit) {
    // The cast requires db to be a SqliteDatabaseWrapper. Any other SqlDatabase fails with
    // ClassCastException.
    return CursorWrapper.wrap(builder.query(((SqliteDatabaseWrapper) db).getDatabase(), QUERY_PROJECTION, whereClause, whereArgs, sortOrder, groupBy, limit));
  }

  @Override
  public SqlCursor queryWithLimit(SqlDatabase db, String[] QUERY_PROJECTION, String whereClause, String[] whereArgs, String sortOrder, String groupBy, String limit, String limit2) {
    return CursorWrapper.wrap(builder.query(((SqliteDatabaseWrapper) db).getDatabase(), QUERY_PROJECTION, whereClause, whereArgs, sortOrder, groupBy, limit, limit2));
  }
}
