/*
 * Expression of type 256 that holds a day number exactly as given, with no range check; two are
 * equal when both their offset and their day match.
 */
package com.dormerex.expression;

public class DayExpr extends BaseExpr {

    public final int day;

    public DayExpr(int day, TimeOffset timeOffset){
        super(timeOffset);
        this.day = day;
    }

    @Override
    public int getValue() {
        return this.day;
    }

    @Override
    public int getType() {
        return 256;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof DayExpr){
            DayExpr that = (DayExpr) o;
            return this.offset.equals(that.offset) && this.day == that.day;
        }
        return false;
    }
}
