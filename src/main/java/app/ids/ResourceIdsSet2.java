/*
 * Holds two integer resource identifiers as compile-time constants.
 */
package app.ids;

public final class ResourceIdsSet2 {
    public static final int firstResourceId = 2131165273;

    public static final int secondResourceId = 2131165274;
}
