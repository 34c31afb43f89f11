/*
 * Queue storage: append tasks, read or drop the head, count, clear.
 */
package app.taskqueue;

public interface TaskStore {
  void clear();

  int count();

  TaskRecord peekHead();

  void add(String className, String extra);

  void remove();
}
