package com.dormerex.expression;

/**
 * Day-of-month expression of type 260; create clamps its input, while the constructor stores any
 * day unchanged.
 */
public class DayOfMonthExpr extends BaseExpr {

    public final int day;

    public DayOfMonthExpr(int day, TimeOffset timeOffset){
        super(timeOffset);
        this.day = day;
    }

    /**
     * Zero or values above 31 become 31, negative values become 1.
     */
    public static DayOfMonthExpr create(int day, TimeOffset offset){
        if(day == 0 || day > 31){
            day = 31;
        } else if(day < 1){
            day = 1;
        }
        return new DayOfMonthExpr(day, offset);
    }

    @Override
    public int getType() {
        return 260;
    }

    @Override
    public int getValue() {
        // Day 31, which create gives for 0, is reported as 0, so create(0) returns 0 here while
        // create(15) returns 15; negative days report 1.
        if(day < 0){
            return 1;
        } else if(day > 30){
            return 0;
        } else {
            return this.day;
        }
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof DayOfMonthExpr){
            DayOfMonthExpr that = (DayOfMonthExpr) o;
            return this.offset.equals(that.offset) && this.day == that.day;
        }
        return false;
    }
}
