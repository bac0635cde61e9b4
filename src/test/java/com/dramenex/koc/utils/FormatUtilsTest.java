package com.dramenex.koc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules behind registration and password change (J07, J10, J39), the profile form (J38) and the
 * opening hours of the restaurant detail (J18), and the eat points of a coupon row (J12, J23).
 */
@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {

    @Test
    public void passwordNeedsUpperLowerAndDigitIn8To16Characters() {
        assertTrue(FormatUtils.validatePassword("Koc12345"));
        assertFalse(FormatUtils.validatePassword("koc12345"));
        assertFalse(FormatUtils.validatePassword("Koc1234"));
        assertFalse(FormatUtils.validatePassword("Koc12345678901234"));
        assertFalse(FormatUtils.validatePassword("Koc_12345"));
    }

    @Test
    public void emailNeedsNameAtDomainDotTopLevel() {
        assertTrue(FormatUtils.validateEmail("member.one@koc.example.com"));
        assertFalse(FormatUtils.validateEmail("member@koc"));
        assertFalse(FormatUtils.validateEmail("member one@koc.com"));
    }

    @Test
    public void quantitiesAreGroupedByThousandsFromZero() {
        assertEquals("0", AppUtils.formatQuantity(0));
        assertEquals("12,345", AppUtils.formatQuantity(12345));
    }

    @Test
    public void openingHoursAreShownOnA12HourClock() throws Exception {
        assertEquals("12:30 PM", FormatUtils.formatTime("12:30"));
        assertEquals("09:05 AM", FormatUtils.formatTime("09:05"));
        assertEquals("06:00 PM", FormatUtils.formatTime("18:00"));
    }
}
