/*
 * Adapts an Android Cursor to the SqlCursor interface by passing nearly every call straight to the
 * wrapped cursor. The static wrap picks a subclass by the running SDK level. Calls the platform
 * cursor only offers on newer releases reach it there, while older devices get fixed fallbacks.
 * Field-type codes come from one shared CursorFieldTypes that holds the platform constants.
 */
package app.sqlite2;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import app.sqlite.SqlCursor;

public class CursorWrapper implements SqlCursor {
  /**
   * One static instance is shared by every wrapper and returned from getFieldTypes.
   */
  protected static final FieldTypes fieldTypes = new CursorFieldTypes();
  /**
   * The wrapped platform cursor. Subclasses read it directly, and the wrapper's close and
   * deactivate act on it, so closing the wrapper closes the cursor.
   */
  protected Cursor cursor;

  /**
   * The cursor is stored as given and nothing checks it for null, so a null cursor fails on the
   * first delegated call.
   */
  public CursorWrapper(Cursor cursor) {
    this.cursor = cursor;
  }

  /**
   * Chooses the most capable wrapper for the device. For example, on SDK 21 the first test (21 >=
   * 23) fails and the second (21 >= 19) passes, giving an Api19Wrapper. SDK 23 and up gets
   * Api23Wrapper, and anything below 19 gets the plain CursorWrapper.
   */
  static SqlCursor wrap(Cursor cursor) {
    if (Build.VERSION.SDK_INT >= 23) {
      return new Api23Wrapper(cursor);
    } else if (Build.VERSION.SDK_INT >= 19) {
      return new Api19Wrapper(cursor);
    }

    return new CursorWrapper(cursor);
  }

  /**
   * Returns the shared static instance, whose codes are the same platform constants that getType
   * reports here.
   */
  @Override
  public FieldTypes getFieldTypes() {
    return fieldTypes;
  }

  @Override
  public void copyStringToBuffer(int i, CharArrayBuffer charArrayBuffer) {
    cursor.copyStringToBuffer(i, charArrayBuffer);
  }

  @Override
  public void close() {
    cursor.close();
  }

  @Override
  public void deactivate() {
    cursor.deactivate();
  }

  @Override
  public byte[] getBlob(int i) {
    return cursor.getBlob(i);
  }

  @Override
  public int getColumnCount() {
    return cursor.getColumnCount();
  }

  @Override
  public int getColumnIndex(String s) {
    return cursor.getColumnIndex(s);
  }

  @Override
  public int getColumnIndexOrThrow(String s) throws IllegalArgumentException {
    return cursor.getColumnIndexOrThrow(s);
  }

  @Override
  public String getColumnName(int i) {
    return cursor.getColumnName(i);
  }

  @Override
  public String[] getColumnNames() {
    return cursor.getColumnNames();
  }

  @Override
  public int getCount() {
    return cursor.getCount();
  }

  @Override
  public double getDouble(int i) {
    return cursor.getDouble(i);
  }

  @Override
  public Bundle getExtras() {
    return cursor.getExtras();
  }

  @Override
  public float getFloat(int i) {
    return cursor.getFloat(i);
  }

  @Override
  public int getInt(int i) {
    return cursor.getInt(i);
  }

  @Override
  public long getLong(int i) {
    return cursor.getLong(i);
  }

  @Override
  public short getShort(int i) {
    return cursor.getShort(i);
  }

  @Override
  public int getPosition() {
    return cursor.getPosition();
  }

  @Override
  public String getString(int i) {
    return cursor.getString(i);
  }

  @Override
  public int getType(int i) {
    return cursor.getType(i);
  }

  @Override
  public boolean getWantsAllOnMoveCalls() {
    return cursor.getWantsAllOnMoveCalls();
  }

  @Override
  public boolean isAfterLast() {
    return cursor.isAfterLast();
  }

  @Override
  public boolean isBeforeFirst() {
    return cursor.isBeforeFirst();
  }

  @Override
  public boolean isClosed() {
    return cursor.isClosed();
  }

  @Override
  public boolean isFirst() {
    return cursor.isFirst();
  }

  @Override
  public boolean isLast() {
    return cursor.isLast();
  }

  @Override
  public boolean isNull(int i) {
    return cursor.isNull(i);
  }

  @Override
  public boolean move(int i) {
    return cursor.move(i);
  }

  @Override
  public boolean moveToFirst() {
    return cursor.moveToFirst();
  }

  @Override
  public boolean moveToLast() {
    return cursor.moveToLast();
  }

  @Override
  public boolean moveToNext() {
    return cursor.moveToNext();
  }

  @Override
  public boolean moveToPosition(int i) {
    return cursor.moveToPosition(i);
  }

  @Override
  public boolean moveToPrevious() {
    return cursor.moveToPrevious();
  }

  @Override
  public void registerContentObserver(ContentObserver contentObserver) {
    cursor.registerContentObserver(contentObserver);
  }

  @Override
  public void registerDataSetObserver(DataSetObserver dataSetObserver) {
    cursor.registerDataSetObserver(dataSetObserver);
  }

  @Override
  public boolean requery() {
    return cursor.requery();
  }

  @Override
  public Bundle respond(Bundle bundle) {
    return cursor.respond(bundle);
  }

  @Override
  public void setNotificationUri(ContentResolver contentResolver, Uri uri) {
    cursor.setNotificationUri(contentResolver, uri);
  }

  /**
   * The base wrapper drops the bundle. Only Api23Wrapper passes it on, so below SDK 23 extras set
   * through this method never reach the cursor.
   */
  @Override
  public void setExtras(Bundle bundle) {

  }

  /**
   * The base wrapper, used below SDK 19, answers null. Both SDK-specific subclasses return the
   * cursor's own notification URI instead.
   */
  @Override
  public Uri getNotificationUri() {
    return null;
  }

  @Override
  public void unregisterContentObserver(ContentObserver contentObserver) {
    cursor.unregisterContentObserver(contentObserver);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
    cursor.unregisterDataSetObserver(dataSetObserver);
  }

  /**
   * Used from SDK 23 on, it returns the cursor's notification URI and forwards setExtras, which
   * the base class ignores.
   */
  @TargetApi(23)
  static class Api23Wrapper extends app.sqlite2.CursorWrapper {

    public Api23Wrapper(Cursor cursor) {
      super(cursor);
    }

    @Override
    public Uri getNotificationUri() {
      return cursor.getNotificationUri();
    }

    @Override
    public void setExtras(Bundle bundle) {
      cursor.setExtras(bundle);
    }
  }

  /**
   * Used on SDK 19 to 22, it forwards only getNotificationUri. setExtras still falls back to the
   * base no-op.
   */
  @TargetApi(19)
  static class Api19Wrapper extends app.sqlite2.CursorWrapper {

    public Api19Wrapper(Cursor cursor) {
      super(cursor);
    }

    @Override
    public Uri getNotificationUri() {
      return cursor.getNotificationUri();
    }
  }

  /**
   * Returns the platform Cursor's field-type codes.
   */
  public static class CursorFieldTypes implements FieldTypes {

    @Override
    public int getStringType() {
      return Cursor.FIELD_TYPE_STRING;
    }

    @Override
    public int getFloatType() {
      return Cursor.FIELD_TYPE_FLOAT;
    }

    @Override
    public int getIntegerType() {
      return Cursor.FIELD_TYPE_INTEGER;
    }

  }
}
