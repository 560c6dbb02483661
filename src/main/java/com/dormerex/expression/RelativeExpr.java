/*
 * Expression for an amount of minutes, hours, days, weeks or months, held in a Duration, with no
 * time offset.
 */
package com.dormerex.expression;

import com.dormerex.util.Duration;
import com.dormerex.util.TimeUnit;

public class RelativeExpr implements Expression {

    public Duration spec;

    public RelativeExpr(int expType, int value){
        TimeUnit type = null;
        // Codes 1 to 5 map to minutes, hours, days, weeks and months, and getType maps them back,
        // so new RelativeExpr(3, 2) reports type 3 and value 2.
        switch (expType){
            case 1:
                type = TimeUnit.MINUTES;
                break;
            case 2:
                type = TimeUnit.HOURS;
                break;
            case 3:
                type = TimeUnit.DAYS;
                break;
            case 4:
                type = TimeUnit.WEEKS;
                break;
            case 5:
                type = TimeUnit.MONTHS;
                break;
            default:
                throw new IllegalArgumentException("unsupported expType " + expType);
        }
        spec = new Duration(value, type);
    }

    public RelativeExpr(Duration spec){
        this.spec = spec;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof RelativeExpr){
            RelativeExpr that = (RelativeExpr) o;
            // Equality is left to Duration.equals.
            return this.spec.equals(that.spec);
        }
        return false;
    }

    @Override
    public int getType() {
        switch (spec.unit){
            case MINUTES:
                return 1;
            case HOURS:
                return 2;
            case DAYS:
                return 3;
            case WEEKS:
                return 4;
            case MONTHS:
                return 5;
            default:
                // Any unit outside the five mapped ones throws, so such a Duration passed to the
                // second constructor fails only when getType is called.
                throw new UnsupportedOperationException(spec.unit.name());
        }
    }

    @Override
    public int getValue() {
        return spec.amount;
    }

    @Override
    public int getOffset() {
        // This class is not a BaseExpr, so it holds no TimeOffset and reports offset 0.
        return 0;
    }
}
