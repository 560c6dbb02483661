/*
 * Plain mutable holder of calendar fields that can be printed as text or turned into a Joda
 * LocalDateTime; no field is checked when it is set.
 */
package com.dormerex.code;

import org.joda.time.LocalDateTime;

public class CivilDateTime {
    public int year;
    public int month;
    public int dayOfMonth;
    public int hour;
    public int minute;
    public int second;
    public int dayOfWeek;

    @Override
    public String toString() {
        // Month, day, hour, minute and second below 10 get one leading zero, the year gets none,
        // and dayOfWeek is not printed, so year 1996, month 1, day 5, 9:30:00 prints as 1996-01-05
        // 09:30:00.
        StringBuilder sb = new StringBuilder(32);
        sb.append(year);
        sb.append('-');
        if (month < 10) sb.append("0");
        sb.append(month);
        sb.append('-');
        if (dayOfMonth < 10) sb.append("0");
        sb.append(dayOfMonth);
        sb.append(' ');
        if (hour < 10) sb.append("0");
        sb.append(hour);
        sb.append(':');
        if (minute < 10) sb.append("0");
        sb.append(minute);
        sb.append(':');
        if (second < 10) sb.append("0");
        sb.append(second);
        return sb.toString();
    }

    // MAY THROW!!!
    public LocalDateTime toLocalDateTime() {
        // Joda checks each field here, so month 13 or February 30 throws rather than rolling over.
        return new LocalDateTime(year, month, dayOfMonth, hour, minute, second, 0);
    }
}
