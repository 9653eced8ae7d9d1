/*
 * Tests that version parts compare numerically, so 3.10 is above 3.9 and lies inside [3.2,4.0).
 */
package com.soltator.util.versioning;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionNumberTest {

    @Test
    public void twoDigitPartRanksAboveOneDigitPartSoRangeContainsIt() {
        assertTrue(new VersionNumber("3.10").compareTo(new VersionNumber("3.9")) > 0);
        assertTrue(new VersionNumberRange("[3.2,4.0)").contains(new VersionNumber("3.10")));
    }
}
