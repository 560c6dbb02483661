/*
 * Stores a time of day as seconds since midnight, built from seconds or minutes and compared by
 * that count.
 */
package com.dormerex.util;

/**
 * A time of day, to the second.
 */
public class TimeOfDay {
    private final int secondOfDay;

    private TimeOfDay(int secondOfDay) {
        this.secondOfDay = secondOfDay;
    }

    public static TimeOfDay ofSeconds(int s) {
        return new TimeOfDay(s);
    }

    public static TimeOfDay ofMinutes(int m) {
        return new TimeOfDay(m * 60);
    }

    /** Whole minutes since midnight. */
    public int getMinutes() {
        // Integer division drops leftover seconds, so ofSeconds(5430) gives 90, the same as
        // ofMinutes(90).
        return secondOfDay / 60;
    }

    @Override
    public boolean equals(Object o) {
        // ofMinutes(1) equals ofSeconds(60), since both hold second 60.
        return o instanceof TimeOfDay && ((TimeOfDay) o).secondOfDay == secondOfDay;
    }

    @Override
    public int hashCode() {
        return secondOfDay;
    }
}
