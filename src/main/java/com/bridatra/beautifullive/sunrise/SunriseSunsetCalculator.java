package com.bridatra.beautifullive.sunrise;

import com.luckycatlabs.sunrisesunset.dto.Location;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Official sunrise and sunset as "HH:mm" in the given time zone, computed by the served
 * calculator, which answers "99:99" where the sun does not rise or set that day.
 */
public class SunriseSunsetCalculator extends com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator {
    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})");

    public SunriseSunsetCalculator(Location location, String timeZoneId) {
        super(location, timeZoneId);
    }

    /**
     * "HH:mm" as that time today, or null where the text is no time of day.
     */
    public static Date getDateFromString(String time) {
        Matcher m = TIME.matcher(time);
        if (!m.matches()) return null;
        int hours = Integer.parseInt(m.group(1));
        int minutes = Integer.parseInt(m.group(2));
        if (hours > 23 || minutes > 59) return null;
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, hours);
        today.set(Calendar.MINUTE, minutes);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();
    }
}
