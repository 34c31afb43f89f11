/*
 * Checks MathUtils.round: halves go toward positive infinity, values too large for an int give
 * Integer.MAX_VALUE, and NaN is rejected.
 */
package app.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MathUtilsTest {

    @Test
    public void roundsHalfUpAndRejectsNaN() {
        assertEquals(3, MathUtils.round(2.5f));
        // -2.5 goes up to -2, not down to -3, so the rounding is half up rather than half away
        // from zero.
        assertEquals(-2, MathUtils.round(-2.5f));
        // 1e20 is far beyond the int range, and the result stops at Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, MathUtils.round(1e20f));
        assertThrows(IllegalArgumentException.class, () -> MathUtils.round(Float.NaN));
    }
}
