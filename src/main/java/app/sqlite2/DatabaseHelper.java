/*
 * Implements OpenHelper over an Android SQLiteOpenHelper, returning each database it opens in a
 * fresh SqliteDatabaseWrapper. The nested DbOpenHelper forwards creation and upgrade events to the
 * caller's OpenCallback with the database wrapped. Configure and downgrade keep the platform
 * behaviour.
 */
package app.sqlite2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.sqlite.OpenHelper;
import app.sqlite.QueryBuilder;
import app.sqlite.SqlDatabase;

public class DatabaseHelper implements OpenHelper {
  protected SQLiteOpenHelper helper;

  public DatabaseHelper(Context context, String name, int version, OpenHelper.OpenCallback callback) {
    helper = new DbOpenHelper(context, name, version, callback);
  }

  @Override
  public SqlDatabase getReadableDatabase() {
    return SqliteDatabaseWrapper.wrap(helper.getReadableDatabase());
  }

  /**
   * All three transaction calls go through getReadableDatabase rather than a held reference.
   * beginTransaction must come first, and the work is kept only if setTransactionSuccessful runs
   * before endTransaction.
   */
  @Override
  public void beginTransaction() {
    helper.getReadableDatabase().beginTransaction();
  }

  @Override
  public void setTransactionSuccessful() {
    helper.getReadableDatabase().setTransactionSuccessful();
  }

  @Override
  public void endTransaction() {
    helper.getReadableDatabase().endTransaction();
  }

  /**
   * A new adapter, with its own builder state, is returned on each call.
   */
  @Override
  public QueryBuilder getQueryBuilder() {
    return new QueryBuilderAdapter();
  }

  @Override
  public SqlDatabase getWritableDatabase() {
    return SqliteDatabaseWrapper.wrap(helper.getWritableDatabase());
  }

  public static class DbOpenHelper extends SQLiteOpenHelper {
    protected OpenHelper.OpenCallback callback;

    public DbOpenHelper(Context context, String name, int version, OpenHelper.OpenCallback callback) {
      // A null cursor factory is passed, so the platform's default cursors are created.
      super(context, name, null, version);
      this.callback = callback;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
      super.onConfigure(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      callback.onCreate(SqliteDatabaseWrapper.wrap(db));
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      super.onDowngrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      callback.onUpgrade(SqliteDatabaseWrapper.wrap(db), oldVersion, newVersion);
    }
  }
}
