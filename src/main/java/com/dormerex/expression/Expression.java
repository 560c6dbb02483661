package com.dormerex.expression;

/**
 * Contract for expressions: a numeric type code, a value and a minute offset.
 */
public interface Expression {
    int getType();
    int getValue();
    int getOffset();
}
