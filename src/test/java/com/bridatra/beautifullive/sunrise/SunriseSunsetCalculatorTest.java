/*
 * Checks that getDateFromString turns "07:45" into that time on the current day, and gives null
 * for "99:99", the answer the calculator gives when the sun neither rises nor sets.
 */
package com.bridatra.beautifullive.sunrise;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

public class SunriseSunsetCalculatorTest {
    @Test
    public void timeOfDayIsThatTimeTodayAndNoTimeIsNull() {
        Date sunrise = SunriseSunsetCalculator.getDateFromString("07:45");
        Calendar now = Calendar.getInstance();
        Calendar at = Calendar.getInstance();
        at.setTime(sunrise);
        assertEquals(now.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        assertNull(SunriseSunsetCalculator.getDateFromString("99:99"));
    }
}
