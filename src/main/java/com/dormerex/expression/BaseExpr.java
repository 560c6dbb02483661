/*
 * Stores the TimeOffset shared by the dated expressions and reports it in minutes through
 * getOffset.
 */
package com.dormerex.expression;

public abstract class BaseExpr implements Expression {
    public TimeOffset offset;
    public BaseExpr(TimeOffset timeOffset){
        this.offset = timeOffset;
    }

    @Override
    public int getOffset() {
        return offset.getMinuteOffset();
    }
}
