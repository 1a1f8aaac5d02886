/*
 * Checks three input rules without showing any screen: which ZIP and postal codes the address form
 * accepts, which time zone a UTC offset and daylight-saving flag select, and how numeric Wi-Fi
 * security ids map to encryption types.
 */
package com.solvalor.pro1wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dataTypes.TimeZone;
import dataTypes.WifiEncryptionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the forms and the thermostat's answers rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void zipCodeMatchesFiveDigitsAndCanadianPostalCodes() {
        // The fragment is never attached, so the code check runs without a view.
        AddressFragment f = new AddressFragment();
        assertTrue(f.zipCodeMatches("62704"));
        assertTrue(f.zipCodeMatches("K1A 0B1"));
        assertTrue(f.zipCodeMatches("K1A0B1"));
        assertFalse(f.zipCodeMatches(""));
        assertFalse(f.zipCodeMatches(null));
        assertFalse(f.zipCodeMatches("6270"));
        // ZIP+4, lowercase letters, a leading W and a D in the letter positions are all refused.
        assertFalse(f.zipCodeMatches("62704-1234"));
        assertFalse(f.zipCodeMatches("k1a 0b1"));
        assertFalse(f.zipCodeMatches("W1A 0B1"));
        assertFalse(f.zipCodeMatches("K1D 0B1"));
    }

    @Test
    public void timeZoneByOffsetShiftsForDstAndFallsBackToAtlantic() {
        assertEquals(TimeZone.Central, TimeZone.getByOffset(-6, false));
        // With daylight saving, -4 is taken back to standard -5, which is Eastern.
        assertEquals(TimeZone.Eastern, TimeZone.getByOffset(-4, true));
        assertEquals(TimeZone.Hawaii, TimeZone.getByOffset(-10, false));
        // No zone has offset +1, so the lookup falls back to Atlantic.
        assertEquals(TimeZone.Atlantic, TimeZone.getByOffset(1, false));
    }

    @Test
    public void encryptionTypeForIntReadsWireIdsAndRefusesUnknownOnes() {
        assertEquals(WifiEncryptionType.WLAN_SECURITY_NONE, WifiEncryptionType.forInt(0));
        assertEquals(WifiEncryptionType.WLAN_SECURITY_WPA2, WifiEncryptionType.forInt(4));
        // Id 7 has no type, so forInt must throw; fail() runs only if it returns.
        try {
            WifiEncryptionType.forInt(7);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
