package app.math;

public class MathUtilsBase {
    /**
     * Rounds to the nearest int, ties towards positive infinity, as kotlin.math's Float.roundToInt; NaN throws
     * IllegalArgumentException.
     */
    public static int round(float f) {
        // Example: 2.5f gives 3, and -2.5f gives -2.
        return kotlin.math.MathKt.roundToInt(f);
    }
}
