/*
 * Plain JUnit checks of the finger mappings in Common and of tryParseInt's fallback. Numbers
 * outside 1 to 10 give the unknown label, which maps back to 0. null and non-numeric text both
 * give the fallback.
 */
package com.nortatec.android.sdkwrapibscan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommonTest {
    @Test
    public void fingerCodesLabelsAndNumbersMapOntoEachOther() {
        assertEquals(2, Common.getFingerNumberByLabelTwoCharacter("RI"));
        assertEquals(10, Common.getFingerNumberByLabelTwoCharacter("LL"));
        assertEquals("Right Index", Common.getFingerLabel(2));
        assertEquals("Left Thumb", Common.getFingerLabel(6));
        assertEquals(2, Common.getFingerNumberByLabel("Right Index"));
        assertEquals(0, Common.getFingerNumberByLabelTwoCharacter("XX"));
        assertEquals(0, Common.getFingerNumberByLabel(Common.getFingerLabel(0)));
        assertEquals(0, Common.getFingerNumberByLabel(Common.getFingerLabel(11)));
    }

    @Test
    public void tryParseIntFallsBackOnMissingOrBadText() {
        assertEquals(7, Common.tryParseInt("7", 2));
        assertEquals(2, Common.tryParseInt(null, 2));
        assertEquals(3, Common.tryParseInt("RI", 3));
    }
}
