package app.savedstate;

/**
 * The saved-state registry a {@link SavedStateOwner} owns.
 */
public final class SavedStateRegistry {
}
