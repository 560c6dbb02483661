/*
 * Month-and-day expression of type 264 that takes the month from bits 8 to 15 and the day from the
 * low byte, and stores them as a LocalDate in 1996.
 */
package com.dormerex.expression;

import org.joda.time.LocalDate;

public class DateExpr extends BaseExpr {
    public LocalDate date;

    public DateExpr(int typeValue, TimeOffset timeOffset){
        super(timeOffset);
        int month = (typeValue & 0xff00) >> 8;
        int day = typeValue & 0xff;
        if(month > 12){
            month = 12;
        }
        if(month < 1){
            month = 1;
        }
        if(day > 31){
            day = 31;
        }
        if(day < 1){
            day = 1;
        }
        // The month is clamped to 1..12 and the day to 1..31, then the day is capped at the
        // month's length in the leap year 1996, e.g. 0x021E (Feb 30) becomes Feb 29 and getValue
        // returns 0x021D.
        date = new LocalDate(1996, month, 1);
        date = date.withDayOfMonth(Math.min(day, date.dayOfMonth().getMaximumValue()));
    }

    @Override
    public int getValue() {
        int month = date.getMonthOfYear();
        int day = date.getDayOfMonth();
        if(month > 0 && month < 13 && day > 0 && day < 32){
            return month << 8 | day;
        } else {
            return 0;
        }
    }

    @Override
    public int getType() {
        return 264;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof DateExpr) {
            DateExpr that = (DateExpr) o;
            // Only month and day are compared, together with the offset.
            return this.offset.equals(that.offset) && this.date.getMonthOfYear() == that.date.getMonthOfYear() && this.date.getDayOfMonth() == that.date.getDayOfMonth();
        }
        return false;
    }
}
