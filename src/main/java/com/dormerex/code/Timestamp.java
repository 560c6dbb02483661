/*
 * Converts between a signed count of seconds from the 1996 epoch and calendar fields, and reads
 * those fields as UTC wall-clock time. The constructors turn fields or a CivilDateTime into
 * seconds through a Joda DateTime. toCivilDateTime goes the other way through secondsToLocal and
 * secondsToMillis, which add back the same 820454400-second shift. The static helpers also turn
 * Joda DateTime and LocalDateTime values into int seconds, clamped to whole days.
 */
package com.dormerex.code;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * Seconds since 1996-01-01 00:00:00 UTC.
 */
public class Timestamp {

    public final long seconds;

    public Timestamp(long seconds){
        this.seconds = seconds;
    }

    public Timestamp(int year, int month, int dayOfMonth, int hour, int minute, int second){
        assert month >= 1 && month <= 12;
        assert hour >= 0 && hour <= 23;
        // The asserts run only when assertions are enabled; an out-of-range field such as day 32
        // makes Joda throw here in either case.
        long stamp = new DateTime(year, month, dayOfMonth, hour, minute, second, 0, DateTimeZone.UTC).getMillis();
        // 820454400 = seconds from 1970-01-01 to 1996-01-01 UTC
        stamp = (stamp / 1000) - 820454400L;
        this.seconds = stamp;
    }

    public Timestamp(CivilDateTime time){
        this(time.year, time.month, time.dayOfMonth, time.hour, time.minute, time.second);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Timestamp && ((Timestamp)o).seconds == this.seconds;
    }

    @Override
    public int hashCode() {
        // Keeps the low 32 bits, so equal seconds give equal hashes, as equals requires.
        return (int)seconds;
    }

    public CivilDateTime toCivilDateTime(){
        // Example: seconds 0 gives 1996-01-01 00:00:00 with dayOfWeek 1, because that date is a
        // Monday.
        LocalDateTime date = secondsToLocal(seconds);
        CivilDateTime dt = new CivilDateTime();
        dt.second = date.getSecondOfMinute();
        dt.minute = date.getMinuteOfHour();
        dt.hour = date.getHourOfDay();
        dt.dayOfMonth = date.getDayOfMonth();
        dt.month= date.getMonthOfYear();
        dt.year = date.getYear();
        dt.dayOfWeek = toLegacyWeekday(date.getDayOfWeek());
        return dt;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder(64);
        sb.append(seconds);
        sb.append(" (");
        sb.append(toCivilDateTime().toString());
        sb.append(')');
        return sb.toString();
    }

    public static int dateTimeToSeconds(DateTime val){
        // withZoneRetainFields keeps the displayed fields and reads them as UTC, so 10:00 in any
        // zone counts as 10:00 UTC.
        val = val.withZoneRetainFields(DateTimeZone.UTC);
        long millis = val.getMillis();
        long seconds = (millis / 1000) - 820454400L;
        // clamp to whole days within the int range
        if(seconds > 2147385600L) {
            return 2147385600;
        } else if(seconds < -2147472000L) {
            return -2147472000;
        }
        return (int) seconds;
    }

    public static int localToSeconds(LocalDateTime local){
        return dateTimeToSeconds(local.toDateTime(DateTimeZone.UTC));
    }

    public static LocalDateTime secondsToLocal(long seconds){
        return new LocalDateTime(secondsToMillis(seconds), DateTimeZone.UTC);
    }

    private static long secondsToMillis(long seconds){
        // Reverses the shift made in the constructor, e.g. 60 seconds gives 820454460000 ms.
        return (seconds + 820454400L) * 1000L;
    }

    /**
     * Joda weekday (Monday = 1 ... Sunday = 7) to a numbering with Sunday = 0.
     */
    public static int toLegacyWeekday(int standardWeekday){
        // Monday to Saturday keep their Joda values 1 to 6, only Sunday moves from 7 to 0, and any
        // other input throws.
        switch(standardWeekday){
            case DateTimeConstants.SUNDAY:
                return 0;
            case DateTimeConstants.MONDAY:
                return DateTimeConstants.MONDAY;
            case DateTimeConstants.TUESDAY:
                return DateTimeConstants.TUESDAY;
            case DateTimeConstants.WEDNESDAY:
                return DateTimeConstants.WEDNESDAY;
            case DateTimeConstants.THURSDAY:
                return DateTimeConstants.THURSDAY;
            case DateTimeConstants.FRIDAY:
                return DateTimeConstants.FRIDAY;
            case DateTimeConstants.SATURDAY:
                return DateTimeConstants.SATURDAY;
            default:
                throw new IllegalArgumentException(standardWeekday+"");
        }
    }
}
