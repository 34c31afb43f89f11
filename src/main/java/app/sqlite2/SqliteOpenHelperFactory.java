/*
 * Creates DatabaseHelper instances backed by the platform SQLite classes and reports itself
 * available.
 */
package app.sqlite2;

import android.content.Context;

import app.sqlite.OpenHelper;
import app.sqlite.OpenHelperFactory;

public class SqliteOpenHelperFactory implements OpenHelperFactory {
  @Override
  public OpenHelper createOpenHelper(Context context, String name, int version, OpenHelper.OpenCallback callback) {
    return new DatabaseHelper(context, name, version, callback);
  }

  @Override
  public boolean isAvailable(Context context) {
    // No check is made on the context, so this factory answers true on every device.
    return true;
  }
}
