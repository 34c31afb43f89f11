/*
 * Holds three integer resource identifiers as compile-time constants.
 */
package app.ids;

public final class ResourceIdsSet1 {
    public static final int firstResourceId = 2130968619;

    public static final int secondResourceId = 2130968745;

    public static final int thirdResourceId = 2130968779;
}
