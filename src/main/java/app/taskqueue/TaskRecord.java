/*
 * Holds one queue row: its id, listener class name and JSON extra string.
 */
package app.taskqueue;

import android.database.Cursor;

public class TaskRecord {
  private int id;
  private String name;
  private String extra;

  public TaskRecord(int id, String name, String extra) {
    this.id = id;
    this.name = name;
    this.extra = extra;
  }

  /**
   * Reads columns 0 to 2 as id, name and extra from the first row. An empty cursor returns null,
   * and the caller closes the cursor.
   */
  public static TaskRecord fromCursor(Cursor cursor) {

    if (cursor.moveToFirst()) {
      return new TaskRecord(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
    } else {
      return null;
    }
  }

  public String getExtra() {
    return extra;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return " id: "+ id + " ,name: " + name + " ,extra: " + extra;
  }
}
