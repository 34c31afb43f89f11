/*
 * Implements the task queue over an Android content provider at a fixed Uri, where each row has
 * idcol, task and extra columns. The head is the row with the smallest idcol, picked by a subquery
 * on tableName, so peekHead and remove both act on that row. Reads and deletes go through the
 * ContentResolver. Several operations first read every row only to log the current state.
 */
package app.taskqueue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.log.Logger;

import java.util.LinkedList;
import java.util.List;

public abstract class ProviderTaskStore implements TaskStore {

    private Uri uri;
    private Context context;
    /**
     * Named in the head subqueries, so it must be the table the provider queries for uri.
     */
    private String tableName;

    public ProviderTaskStore(Context context, Uri uri,String tableName){
        this.context = context;
        this.uri = uri;
        this.tableName = tableName;
    }

    /**
     * Loads every row in cursor order, and a null or empty cursor yields an empty list. Only the
     * debug log lines call it.
     */
    private List<TaskRecord> readAllTasks(Context context) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"idcol", "task", "extra"}, null, null, null);
        List<TaskRecord> list = new LinkedList<TaskRecord>();
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                list.add(new TaskRecord(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    @Override
    public void clear() {
        Logger.debug("TasksQueue", "on task remove all state is " + readAllTasks(context));

        // A null selection deletes all rows behind uri.
        context.getContentResolver().delete(uri, null , null);
        Logger.debug("TasksQueue", "Removed all tasks from " + uri);
    }

    @Override
    public int count() {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"idcol"}, null, null, null);
        // A null cursor counts as an empty queue.
        if(cursor != null) {
            int cnt = cursor.getCount();
            cursor.close();
            return cnt;
        }
        return 0;
    }

    @Override
    public TaskRecord peekHead() {
        Logger.debug("TasksQueue", "on task peek state is " + readAllTasks(context));

        Cursor cursor = context.getContentResolver().query(uri, new String[]{"idcol", "task", "extra"}, " idcol = (select min(idcol) FROM " + tableName + ")", null, null);
        if (cursor != null) {
            // fromCursor returns null when the subquery matches no row, so an empty queue returns
            // null from this branch too.
            TaskRecord record = TaskRecord.fromCursor(cursor);
            Logger.debug("TasksQueue", "Loaded for " + this.getClass().getName() + ": " + record);
            cursor.close();
            Logger.debug("TasksQueue", "task peek returned " + record);
            return record;
        } else {
            Logger.debug("TasksQueue", "task peek returned null");
        }
        return null;
    }

    @Override
    public void add(String className, String extra) {
        Logger.debug("TasksQueue", "Added for " + this.getClass().getName() + ": " + className + " [" + extra + "]");
        ContentValues contentValues = new ContentValues();
        contentValues.put("task", className);
        contentValues.put("extra", extra);

        // idcol is not set here, so queue order follows the id the provider assigns to the new
        // row.
        context.getContentResolver().insert(uri, contentValues);
        Logger.debug("TasksQueue", " After add tasks are " + readAllTasks(context) );
    }

    @Override
    public void remove() {
        Logger.debug("TasksQueue", "on task remove state is " + readAllTasks(context));

        context.getContentResolver().delete(uri, " idcol = (select min(idcol) FROM " + tableName + ")", null);
        Logger.debug("TasksQueue", "Remove head for " + this.getClass().getName());
    }
}
