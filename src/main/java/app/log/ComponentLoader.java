/*
 * Creates a component from a class name given at run time and runs its initialize step, turning
 * every outcome into an InitResult. A failure anywhere, whether the class is missing, has no
 * usable no-argument constructor, is of the wrong type or throws while initializing, becomes a
 * failed result that carries the class name and the error.
 */
package app.log;

import android.content.Context;

public abstract class ComponentLoader {
    public static InitResult load(Context context, String className)
    {
        try
        {
            // The generic cast is unchecked, so a class that is not a ComponentLoader only fails
            // with ClassCastException at the next assignment; that is caught below like any other
            // error.
            Class<ComponentLoader> loaderClass = (Class<ComponentLoader>)Class.forName(className);
            ComponentLoader loader = loaderClass.newInstance();
            return loader.initialize(context);
        }
        catch (Throwable t)
        {
            // Throwable is caught rather than Exception so that linkage errors from Class.forName
            // are also reported as a failed result.
            return new InitResult(false, className, t);
        }
    }
    
    public abstract InitResult initialize(Context context);
    
    public static class InitResult
    {
        private boolean success;
        private String name;
        private Throwable error;
        
        public InitResult(boolean success, String name, Throwable error)
        {
            this.success = success;
            this.name = name;
            this.error = error;
        }
        
        public Throwable getError()
        {
            return error;
        }
        
        public String getName()
        {
            return name;
        }
        
        public boolean isSuccess()
        {
            return success;
        }
    }
}
