package com.dormerex.expression;

/**
 * Expression of type 262 that carries only an offset; its value is always 0, and two are equal
 * when their offsets are equal.
 */
public class EmptyExpr extends BaseExpr {
    public EmptyExpr(TimeOffset timeOffset){
        super(timeOffset);
    }

    @Override
    public int getValue() {
        return 0;
    }

    @Override
    public int getType() {
        return 262;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof EmptyExpr){
            EmptyExpr that = (EmptyExpr) o;
            return this.offset.equals(that.offset);
        }
        return false;
    }
}
