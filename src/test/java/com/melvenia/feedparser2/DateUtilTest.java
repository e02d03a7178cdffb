/*
 * Checks the three DateUtil readers against texts that should all give the same instant, and that
 * text fitting none of a reader's patterns gives null. MARCH_5 has to equal text written at 10:00
 * GMT and at 19:00 +0900, so it is read as a UTC time.
 */
package com.melvenia.feedparser2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;

import standin.StoreStandIn;

public class DateUtilTest {
    private static final Date MARCH_5 = StoreStandIn.parse("2014-03-05 10:00");

    @Test
    public void readsRfc822WithOrWithoutDayNameAndSecondsInAnyLocale() {
        Locale locale = Locale.getDefault();
        // A Korean default locale checks that English day and month names still parse, since
        // DateUtil.parse fixes Locale.US.
        Locale.setDefault(Locale.KOREA);
        try {
            assertEquals(MARCH_5, DateUtil.parseRfc822DateString("Wed, 05 Mar 2014 10:00:00 GMT"));
            // 19:00 at +0900 is 10:00 UTC; without a day name or seconds it takes the pattern "d
            // MMM yyyy HH:mm z".
            assertEquals(MARCH_5, DateUtil.parseRfc822DateString("5 Mar 2014 19:00 +0900"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void readsDublinCoreWithZonesFractionsAndBareDates() {
        assertEquals(MARCH_5, DateUtil.parseDoublinCoreDateString("2014-03-05T10:00:00Z"));
        // The .250 fraction is dropped and +09:00 becomes +0900 before parsing, so the result
        // equals MARCH_5 exactly.
        assertEquals(MARCH_5, DateUtil.parseDoublinCoreDateString("2014-03-05T19:00:00.250+09:00"));
        // A bare date has no zone and is read as midnight in the default zone, as
        // GregorianCalendar builds it.
        assertEquals(new GregorianCalendar(2014, 2, 5).getTime(), DateUtil.parseDoublinCoreDateString("2014-03-05"));
    }

    @Test
    public void readsOtherCommonForms() {
        assertEquals(new GregorianCalendar(2014, 2, 5, 10, 0).getTime(), DateUtil.parseETCDateString("2014-03-05 10:00:00"));
        assertEquals(new GregorianCalendar(2014, 2, 5).getTime(), DateUtil.parseETCDateString("2014/03/05"));
    }

    @Test
    public void textNoFormReadsGivesNull() {
        assertNull(DateUtil.parseRfc822DateString("2014-03-05T10:00:00Z"));
        assertNull(DateUtil.parseDoublinCoreDateString("Wed, 05 Mar 2014 10:00:00 GMT"));
        assertNull(DateUtil.parseETCDateString("yesterday"));
        // Month 13 and day 45 are refused because parsing is not lenient.
        assertNull(DateUtil.parseETCDateString("2014/13/45"));
    }
}
