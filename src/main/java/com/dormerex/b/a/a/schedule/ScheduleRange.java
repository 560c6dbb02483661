/*
 * Decodes a schedule record relative to a base year: start and stop dates, then up to seven daily
 * time windows, each with a day mask. The constructor reads the bytes in order and turns the
 * inclusive last day and last minute on the wire into exclusive bounds. Any bad field is reported
 * as a KeyDataException. getEndDateTime derives the last moment the schedule covers from these
 * fields, and equals, hashCode and toString use the same three fields.
 */
package com.dormerex.b.a.a.schedule;

import com.dormerex.code.Checksum;
import com.dormerex.device.protocol.KeyDataException;
import com.dormerex.device.protocol.TimeWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class ScheduleRange {
    /**
     * These bounds stand for an unlimited range and are chosen when the date bytes are the 00 00
     * FF 00 marker.
     */
    public static LocalDate MIN_DATE = new LocalDate(1996,1,1);
    public static LocalDate MAX_DATE = new LocalDate(2064,1,1);

    public LocalDate startDate;
    public LocalDate stopDate;
    public List<TimeWindow> slots;

    public ScheduleRange() {
        slots = new ArrayList<TimeWindow>(2);
    }

    public ScheduleRange(byte[] data, int base) {
        this(data,0,base);
    }

    public ScheduleRange(byte[] data, int pos, int base) {
        // The largest record is 40 bytes: 4 date bytes, 1 count byte and 7 slots of 5 bytes.
        // Length is checked against that before the count is known.
        if (data.length-pos < 40) {
            throw new KeyDataException("Too few bytes: " + (data.length-pos));
        }

        if (base<1996) {
            throw new KeyDataException("Invalid base year: "+base);
        }
        try {
            // read the dates
            if (data[pos]==0x00 && data[pos+1]==0x00 && data[pos+2]==(byte)0xFF && data[pos+3]==0x00) {
                // The marker takes the same four bytes as two real dates, so pos moves past it
                // either way.
                pos += 4;
                startDate = MIN_DATE;
                stopDate = MAX_DATE;
            } else {
                int[] ymd = new int[3];
                if (!parseDate(data, pos, ymd)) {
                    throw new KeyDataException("Invalid start date: ",data,pos,2);
                }
                // For example, bytes 0x45 0x15 give packed year 2, month 5 and day 15, so the year
                // is base + 2. A day the month lacks makes LocalDate throw, and the catch below
                // rethrows it as KeyDataException.
                startDate = new LocalDate(base + ymd[0], ymd[1], ymd[2]);
                pos += 2;
                if (!parseDate(data, pos, ymd)) {
                    throw new KeyDataException("Invalid stop date: ",data,pos,2);
                }
                stopDate = new LocalDate(base + ymd[0], ymd[1], ymd[2]);
                // The stop day is stored inclusive, so adding one day makes stopDate exclusive,
                // matching the [start, stop) that toString prints.
                stopDate = stopDate.plusDays(1);
                pos += 2;
            }

            // read the times
            int count = data[pos++]&0xFF;
            if (count>7) {
                throw new KeyDataException("Invalid number of time slots: "+count);
            }
            slots = new ArrayList<TimeWindow>(count);
            int[] time = new int[2];
            for (int i=0; i<count; i++) {
                if (!parseTime(data, pos, time)) {
                    throw new KeyDataException("Invalid slot start time: ",data,pos,2);
                }
                pos += 2;
                int hour1 = time[0];
                int minute1 = time[1];
                if (!parseTime(data, pos, time)) {
                    throw new KeyDataException("Invalid slot stop time: ",data,pos,2);
                }
                pos += 2;
                int hour2 = time[0];
                int minute2 = time[1];
                TimeWindow slot = new TimeWindow();
                slot.start = new LocalTime(hour1, minute1);
                // A stop of 24:mm becomes 00:mm without the extra minute, so 24:00 means the day's
                // closing midnight. Other stops are the last included minute, so 17:29 gives an
                // end of 17:30. A start hour of 24 makes LocalTime throw.
                if (hour2==24) {
                    slot.end = new LocalTime(0, minute2);
                } else {
                    slot.end = new LocalTime(hour2, minute2).plusMinutes(1);
                }
                slot.setDaysMask(data[pos++]);
                slots.add(slot);
            }
        } catch (IllegalFieldValueException ex) {
            throw new KeyDataException(ex);
        }
    }

    /**
     * Reads hour and minute from two BCD bytes. It returns false, leaving 0:00, if either byte is
     * not BCD, the hour is above 24 or the minute is above 59.
     */
    private static boolean parseTime(byte[] data, int pos, int[] time) {
        time[0] = 0;
        time[1] = 0;

        if (!Checksum.isBcd(data[pos]) || !Checksum.isBcd(data[pos+1])) {
            return false;
        }

        byte hour = Checksum.fromBcd(data[pos]);
        byte minute = Checksum.fromBcd(data[pos+1]);
        if (hour<0 || hour>24 || minute<0 || minute>59) {
            return false;
        }

        time[0] = hour;
        time[1] = minute;
        return true;
    }

    /**
     * The first byte's top three bits are a year offset from 0 to 7 and its low five bits the BCD
     * month; the next byte is the BCD day. On failure, date holds 0, 1, 1.
     */
    private static boolean parseDate(byte[] data, int pos, int[] date) {
        date[0] = 0;
        date[1] = 1;
        date[2] = 1;

        byte b1 = (byte)(data[pos] & 0x1F);
        byte b2 = data[pos+1];
        if (!Checksum.isBcd(b1) || !Checksum.isBcd(b2)) {
            return false;
        }

        byte month = Checksum.fromBcd(b1);
        int packedYear = (data[pos] & 0x00E0) >> 5;
        int dayOfMonth = Checksum.fromBcd(b2) & 0x00FF;
        if (month<1 || month>12 || dayOfMonth<1 || dayOfMonth>31 || packedYear<0 || packedYear>7) {
            return false;
        }

        date[0] = packedYear;
        date[1] = month;
        date[2] = dayOfMonth;

        return true;
    }

    /**
     * Returns the fixed earliest time when no slot can match. When one slot, or an overnight pair
     * of slots, defines the end, it returns that slot end on the last day. In every other case it
     * returns midnight at stopDate.
     */
    public LocalDateTime getEndDateTime() {
        switch (slots.size()) {
            case 0:
                return new LocalDateTime(1996,1,1,0,0);
            case 1:
                TimeWindow slot = slots.get(0);
                if (slot.hasNoDays()) {
                    return new LocalDateTime(1996,1,1,0,0);
                }
                // A midnight end falls on stopDate itself; any other end falls on stopDate minus
                // one. So with last day D and an end of 17:30, the result is D at 17:30.
                if (slot.end.equals(LocalTime.MIDNIGHT)) {
                    return stopDate.toLocalDateTime(slot.end);
                }
                return stopDate.minusDays(1).toLocalDateTime(slot.end);
            case 2:
                TimeWindow slot1 = slots.get(0);
                TimeWindow slotN = slots.get(1);
                // Two single-day slots, where the first runs to midnight and the second starts
                // there on the next day (day 6 wraps to 0), form one overnight window, so the
                // second slot's end is used. An index of -1 is treated as not a single day.
                if (slot1.end.equals(LocalTime.MIDNIGHT) && slotN.start.equals(LocalTime.MIDNIGHT)) {
                    int d1 = slot1.singleDayIndex();
                    int d2 = slotN.singleDayIndex();
                    if (d1!=-1 && d2!=-1 && ((d1+1)==d2 || (d1==6 && d2==0))) {
                        if (slotN.end.equals(LocalTime.MIDNIGHT)) {
                            return stopDate.toLocalDateTime(slotN.end);
                        }
                        return stopDate.minusDays(1).toLocalDateTime(slotN.end);
                    }
                }
                // fall through
            default:
                return stopDate.toLocalDateTime(LocalTime.MIDNIGHT);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ScheduleRange))
            return false;
        ScheduleRange other = (ScheduleRange)obj;
        // slots is compared directly, so it must not be null, while either date may be null.
        return Objects.equals(startDate, other.startDate) && Objects.equals(stopDate, other.stopDate) && slots.equals(other.slots);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startDate, stopDate, slots);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('\n');
        sb.append('[');
        sb.append(startDate);
        sb.append(", ");
        sb.append(stopDate);
        sb.append(")\n");
        for (TimeWindow slot : slots) {
            sb.append("\t[");
            sb.append(slot.start);
            sb.append(", ");
            sb.append(slot.end);
            sb.append(")\t");
            sb.append(slot.describeDays());
            sb.append('\n');
        }
        return sb.toString();
    }
}
