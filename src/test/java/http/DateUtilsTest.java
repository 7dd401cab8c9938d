/*
 * Checks two DateUtils helpers: the message-retention cycle index at a given hour, and the
 * conversion of ISO timestamps to compact GMT form.
 */
package http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    /**
     * Builds half past the given hour on one fixed day in DateUtils' own time zone, so the result
     * does not depend on the machine's zone.
     */
    private static Calendar gmt(int hour) {
        Calendar c = Calendar.getInstance(DateUtils.getTimeZone());
        c.set(2026, Calendar.MARCH, 2, hour, 30, 0);
        return c;
    }

    @Test
    public void pushMessagesAreKeptSevenDaysFromFourPmGmtAndEightBefore() {
        // Half past three gives 8 and half past four gives 7, so the switch falls at 16:00.
        assertEquals(8, DateUtils.getCycleIndex(gmt(15)));
        assertEquals(7, DateUtils.getCycleIndex(gmt(16)));
    }

    @Test
    public void isoTimestampsBecomeCompactGmtAndBadOnesGiveNull() {
        assertEquals("20260302081530", DateUtils.isoToCompact("20260302T081530.000Z"));
        assertNull(DateUtils.isoToCompact("yesterday"));
    }
}
