package com.dormerex.expression;

import com.dormerex.util.TimeOfDay;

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
            days = Math.floorDiv(minutes, 1440);
            int mod = Math.floorMod(minutes, 1440);
            if(mod > 0){
                // round up to the next whole day
                days += 1;
                adjustment = TimeOfDay.ofMinutes(1440 - mod);
            } else {
                adjustment = TimeOfDay.ofSeconds(0);
            }
        }
    }

    public int getMinuteOffset(){
        int mins = days * 1440;
        mins -= adjustment.getMinutes();
        return mins;
    }

    @Override
    public boolean equals(Object o) {
        TimeOffset that = (TimeOffset) o;
        return this.days == that.days && this.adjustment.equals(that.adjustment);
    }
}
