package rendator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** FixedPoint as MapCanvas uses it. */
public class FixedPointTest {
    private static final FixedPoint SW = new FixedPoint(240);
    private static final FixedPoint SH = new FixedPoint(320);

    @Test
    public void fitBoundsKeepsTheWidthAndDerivesTheHeightWithoutOverflow() {
        FixedPoint width = new FixedPoint(1000);
        FixedPoint height = new FixedPoint(1000);
        // 1000 * 1000 exceeds 240 * 320 = 76800, and 1000 / 320 * 240 = 750.
        assertTrue(width.multiply(height).greaterThan(SW.multiply(SH)));
        assertEquals(750, new FixedPoint(0).add(width.divide(SH).multiply(SW)).toLong());
        assertFalse(new FixedPoint(200).multiply(new FixedPoint(300)).greaterThan(SW.multiply(SH)));

        // a city of 1,000,000 units a side: its area does not overflow, and the derived side is whole
        FixedPoint big = new FixedPoint(1000000);
        // 1000000 squared is exactly 10^12: above 999999999999, not above 10^12.
        assertTrue(big.multiply(big).greaterThan(new FixedPoint(999999999999L)));
        assertFalse(big.multiply(big).greaterThan(new FixedPoint(1000000000000L)));
        assertEquals(1250000, new FixedPoint(500000).add(big.divide(SH).multiply(SW)).toLong());
        // 1000000 / 176 is not whole, yet times 176 it gives 1000000 back, so the fraction is
        // kept.
        assertEquals(1000000, big.divide(new FixedPoint(176)).multiply(new FixedPoint(176)).toLong());
    }

    @Test
    public void cursorToMapAndToleranceAreInMapUnits() {
        // 2400 units over 240 pixels: 10 units a pixel
        assertEquals(1200, new FixedPoint(2400).divide(240).multiply(120).toLong());
        assertEquals(50, new FixedPoint(2400).divide(240).multiply(5L).toLong());
        // 100,000 units over 176 pixels, rounded to the nearest unit
        assertEquals(50568, new FixedPoint(100000).divide(176).multiply(89).toLong());
        // 100000 / 176 * 5 = 2840.9, which rounds to 2841.
        assertEquals(2841, new FixedPoint(100000).divide(176).multiply(5L).toLong());
        assertEquals(1000000, new FixedPoint(1000000).divide(176).multiply(176).toLong());
    }
}
