package com.dormerex.device.protocol;

import java.util.Objects;

import org.joda.time.LocalTime;

/**
 * One daily time slot [start, end) on the days of a mask; end MIDNIGHT is the end of the day.
 * Bit n of the days mask is day n of the week, Sunday = 0 (Timestamp.toLegacyWeekday).
 * On the wire (ScheduleHeader) a slot is 5 bytes: BCD start hour, minute, BCD inclusive end hour,
 * minute (24:00 for MIDNIGHT), days mask.
 */
public class TimeWindow {

    public LocalTime start;
    public LocalTime end;
    private byte daysMask;

    public TimeWindow() {
        super();
    }

    /** Copies the days (days[n] = bit n of the mask); the array is not kept. */
    public TimeWindow(final LocalTime start, final LocalTime end, final boolean[] days) {
        this.start = start;
        this.end = end;
        for (int day = 0; day < days.length; ++day) {
            if (days[day]) {
                daysMask |= 1 << day;
            }
        }
    }

    /** 00:00 to midnight on all seven days. */
    public static TimeWindow allDay() {
        TimeWindow slot = new TimeWindow(LocalTime.MIDNIGHT, LocalTime.MIDNIGHT, new boolean[8]);
        slot.setDaysMask((byte) 0x7F);
        return slot;
    }

    public byte getDaysMask() {
        return daysMask;
    }

    public void setDaysMask(final byte daysMask) {
        this.daysMask = daysMask;
    }

    public boolean hasNoDays() {
        return daysMask == 0;
    }

    /** @return the only day set (0..6), or -1 if not exactly one day is set */
    public int singleDayIndex() {
        int mask = daysMask & 0xFF;
        return Integer.bitCount(mask) == 1 ? Integer.numberOfTrailingZeros(mask) : -1;
    }

    /** The days as "SMTWTFS", '-' for a day not set. */
    public String describeDays() {
        StringBuilder days = new StringBuilder(7);
        for (int day = 0; day < 7; ++day) {
            days.append((daysMask & (1 << day)) != 0 ? "SMTWTFS".charAt(day) : '-');
        }
        return days.toString();
    }

    @Override
    public boolean equals(final Object another) {
        if (!(another instanceof TimeWindow)) {
            return false;
        }
        TimeWindow that = (TimeWindow) another;
        return Objects.equals(start, that.start) && Objects.equals(end, that.end) && daysMask == that.daysMask;
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end, daysMask);
    }
}
