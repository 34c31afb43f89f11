package app.serial;

import java.lang.reflect.Type;

/**
 * Turns src into a TreeNode; typeOfSrc and context come from the caller.
 */
public interface ValueSerializer<T> {
  TreeNode serialize(T src, Type typeOfSrc, SerializeContext context);
}
