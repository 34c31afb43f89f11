/*
 * Exposes a public static round that hands a float to MathUtilsBase.round and returns its int.
 */
package app.math;

public final class MathUtils extends MathUtilsBase {
    public static int round(float f) {
        return MathUtilsBase.round(f);
    }
}
