package app.sqlite;

/**
 * Interface for SQLiteOpenHelper
 */
public interface OpenHelper 
{

  /**
   * Receives schema events; the helper decides from the stored and requested version which method
   * to call.
   */
  interface OpenCallback {
    /**
     * Called when the database is created for the first time.
     *
     * This is often used to create the database schema.
     *
     * @param db The database.
     */
    void onCreate(SqlDatabase db);

    /**
     * Called when the database needs to be upgraded. The implementation
     * should use this method to drop tables, add tables, or do anything else it
     * needs to upgrade to the new schema version.
     *
     * @param db The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    void onUpgrade(SqlDatabase db, int oldVersion, int newVersion);
  }

  /**
   * See SQLiteOpenHelper.getWritableDatabase()
   */
  public SqlDatabase getWritableDatabase();

  /**
   * See SQLiteOpenHelper.getReadableDatabase()
   */
  public SqlDatabase getReadableDatabase();

  /**
   * See SQLiteDatabase.beginTransaction()
   */
  public void beginTransaction();

  /**
   * See SQLiteDatabase.setTransactionSuccessful()
   */
  public void setTransactionSuccessful();

  /**
   * See SQLiteDatabase.endTransaction()
   */
  public void endTransaction();

  /**
   * Supplies the {@link QueryBuilder} to be used.
   *
   * @return The QueryBuilder instance.
   */
  public QueryBuilder getQueryBuilder();

}
