package app.sqlite;

import android.database.Cursor;

/**
 * Cursor over a query result that also exposes the field-type codes its getType answers with and
 * typed column getters.
 */
public interface SqlCursor extends Cursor {

  /**
   * The codes that getType answers for a string, an integer and a float column value, so callers
   * need not know the driver's constants.
   */
  public interface FieldTypes {
    int getStringType();

    int getIntegerType();

    int getFloatType();
  }
  /**
   * Returns the number of rows in the cursor.
   *
   * @return the number of rows in the cursor.
   */
  public int getCount();

  /**
   * Returns the current position of the cursor in the row set. The value is
   * zero-based. When the row set is first returned the cursor will be at
   * positon -1, which is before the first row. After the last row is returned
   * another call to next() will leave the cursor past the last entry, at a
   * position of count().
   *
   * @return the current cursor position.
   */
  public int getPosition();

  /**
   * Move the cursor by a relative amount forward or backward from the current
   * position. Positive offsets move forwards, negative offsets move backwards.
   *
   * @param offset
   * The offset to move the cursor.
   * @return whether the requested move fully succeeded.
   */
  public boolean move(int offset);

  /**
   * Move the cursor to an absolute position. The valid
   * range of vslues is -1 &lt;= position &lt;= count.
   *
   * @param position
   * The offset to move to.
   * @return whether the requested move fully succeeded.
   */
  public boolean moveToPosition(int position);

  /**
   * Move the cursor to the first row.
   *
   * <p>
   * This method will return false if the cursor is empty.
   *
   * @return Whether the move succeeded.
   */
  public boolean moveToFirst();

  /**
   * Move the cursor to the last row.
   *
   * <p>
   * This method will return false if the cursor is empty.
   *
   * @return Whether the move succeeded.
   */
  public boolean moveToLast();

  /**
   * Move the cursor to the next row.
   *
   * <p>
   * This method will return false if the cursor is already past the last entry
   * in the result set.
   *
   * @return Whether the move succeeded.
   */
  public boolean moveToNext();

  /**
   * Move the cursor to the previous row.
   *
   * <p>
   * This method will return false if the cursor is already before the first
   * entry in the result set.
   * @return True if the move succeeded.
   */
  public boolean moveToPrevious();


  /**
   * Whether the cursor is pointing to the first row.
   *
   * @return Whether the cursor is pointing at the first entry.
   */
  public boolean isFirst();

  /**
   * Whether the cursor is pointing to the last row.
   *
   * @return Whether the cursor is pointing at the last entry.
   */
  public boolean isLast();

  /**
   * Whether the cursor is pointing to the position before the first row.
   *
   * @return Whether the cursor is before the first result.
   */
  public boolean isBeforeFirst();

  /**
   * Whether the cursor is pointing to the position after the last row.
   *
   * @return Whether the cursor is after the last result.
   */
  public boolean isAfterLast();


  /**
   * Returns the 0-based index for the given column name, or -1 if the column
   * doesn't exist.
   *
   * @param columnName
   * the name of the target column.
   * @return the column index for the given column name, or -1 if the column
   * does not exist.
   */
  public int getColumnIndex(String columnName);

  /**
   * Returns the 0-based index for the given column name, and throws an
   * IllegalArgumentException if the column doesn't exist. If you're not sure
   * if a column will exist or not use {@link #getColumnIndex(String)} and
   * check for -1, which is more efficient than catching the exceptions.
   *
   * @param columnName
   * the name of the target column.
   * @return the column index for the given column name
   * @throws IllegalArgumentException
   * if the column does not exist.
   */
  public int getColumnIndexOrThrow(String columnName)
      throws IllegalArgumentException;

  /**
   * Returns the column name at the given 0-based column index.
   *
   * @param columnIndex
   * the 0-based index of the target column.
   * @return the column name for the given column index.
   */
  public String getColumnName(int columnIndex);


  /**
   * Query status of cursor for is-closed information
   *
   * @return false if the cursor is open (not closed), true otherwise
   */
  public boolean isClosed();

  /**
   * Returns a list of column names in this cursor.
   *
   * @return the list of column names.
   */
  public String[] getColumnNames();

  /**
   * Returns the number of columns in the cursor.
   *
   * @return the number of columns in the cursor.
   */
  public int getColumnCount();

  /**
   * Perform a requery.
   *
   * @return true if the requery worked.
   */
  public boolean requery();

  /**
   * Deactivate the cursor. It can be made usable again with a requery.
   */
  public void deactivate();

  /**
   * Close the cursor object and free allocated resources.
   */
  public void close();

  /**
   * Returns the field-type codes that getType answers with.
   */
  public FieldTypes getFieldTypes();

  /**
   * Column index is 0-based, as for getColumnIndex.
   */
  public int getType(int columnIndex);


  /**
   * Check this before reading a primitive getter, since those cannot signal a SQL NULL.
   */
  public boolean isNull(int columnIndex);

  /**
   * Reads the value at the given 0-based column of the current row; the cursor must be positioned
   * on a row, not before the first or after the last.
   */
  byte[] getBlob(int index);

  double getDouble(int index);


  float getFloat(int index);


  int getInt(int index);


  long getLong(int index);


  short getShort(int index);


  /**
   * Like the other getters, valid only while the cursor is open and on a row.
   */
  String getString(int index);

}
