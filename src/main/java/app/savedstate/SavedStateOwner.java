package app.savedstate;

import androidx.lifecycle.LifecycleOwner;

/**
 * A lifecycle owner that also owns a {@link SavedStateRegistry}.
 */
public interface SavedStateOwner extends LifecycleOwner {
    /**
     * Returns the SavedStateRegistry of this owner.
     *
     * @return SavedStateRegistry of this owner.
     */
    SavedStateRegistry getSavedStateRegistry();
}
