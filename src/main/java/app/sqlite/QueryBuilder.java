package app.sqlite;

/**
 * Interface that a query builder uses to issue queries
 */
public interface QueryBuilder  {
  /**
   * See SQLiteQueryBuilder.query(SQLiteDatabase, String[], String, String[], String, String, String)
   */
  public SqlCursor query(SqlDatabase db, String[] projectionIn, String selection,
                           String[] selectionArgs, String groupBy,
                           String having, String sortOrder);

  /**
   * See SQLiteQueryBuilder.query(SQLiteDatabase, String[], String, String[], String, String, String, String)
   */
  public SqlCursor queryWithLimit(SqlDatabase db, String[] projectionIn, String selection,
                                    String[] selectionArgs, String groupBy,
                                    String having, String sortOrder, String limit);

  /**
   * See SQLiteQueryBuilder.setTables(String)
   */
  public void setTables(String tables);
}
