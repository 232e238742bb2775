/*
 * The shift is not uniform: toDisplayValue maps 1 to 2 but keeps 0, and toSeekProgress maps 6 to 5
 * and clamps both 1 and 0 to 0.
 */
package gui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressConverterTest {

    @Test
    public void convertsBothWaysAndNeverGoesBelowZero() {
        assertEquals(0, ProgressConverter.toDisplayValue(0));
        assertEquals(2, ProgressConverter.toDisplayValue(1));
        assertEquals(5, ProgressConverter.toSeekProgress(6));
        assertEquals(0, ProgressConverter.toSeekProgress(1));
        assertEquals(0, ProgressConverter.toSeekProgress(0));
    }
}
