package com.dramenex.koc.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The PIN block sent with a QR payment (J32): PIN field XOR account field, for a PAN of 11
 * characters (country code 852 + an 8-digit phone number, no e-mail).
 */
@RunWith(RobolectricTestRunner.class)
public class PinBlockTest {

    @Test
    public void pinBlockOfAnElevenCharacterPan() {
        // PIN field 06 12 34 56 FF FF FF FF; account field 00 00 85 29 12 34 56 00
        assertEquals("0612B17FEDCBA9FF", PinBlock.pinBlock("123456", "85291234567"));
    }
}
