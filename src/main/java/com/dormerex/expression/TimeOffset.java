/*
 * Normalises a signed minute count so that equal counts give equal days and adjustment, which is
 * what equals compares.
 */
package com.dormerex.expression;

import com.dormerex.util.TimeOfDay;

import org.joda.time.DateTimeConstants;

/**
 * A minute offset kept as whole days minus a time of day adjustment.
 */
public class TimeOffset {

    private int days;
    private TimeOfDay adjustment;

    public TimeOffset(int minutes){
        if(minutes == 0){
            // no offset
            days = 0;
            adjustment = TimeOfDay.ofSeconds(0);
        } else {
            days = Math.floorDiv(minutes, DateTimeConstants.MINUTES_PER_DAY);
            int mod = Math.floorMod(minutes, DateTimeConstants.MINUTES_PER_DAY);
            // Example: 90 gives floorDiv 0 and mod 90, so days becomes 1 and the adjustment 1350
            // minutes, and getMinuteOffset returns 1440 - 1350 = 90. For -90, days goes from -1 to
            // 0 with an adjustment of 90, giving -90.
            if(mod > 0){
                // round up to the next whole day
                days += 1;
                adjustment = TimeOfDay.ofMinutes(DateTimeConstants.MINUTES_PER_DAY - mod);
            } else {
                adjustment = TimeOfDay.ofSeconds(0);
            }
        }
    }

    public int getMinuteOffset(){
        int mins = days * DateTimeConstants.MINUTES_PER_DAY;
        mins -= adjustment.getMinutes();
        return mins;
    }

    @Override
    public boolean equals(Object o) {
        TimeOffset that = (TimeOffset) o;
        return this.days == that.days && this.adjustment.equals(that.adjustment);
    }
}
