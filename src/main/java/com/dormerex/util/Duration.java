/*
 * Holds a count of one TimeUnit as an immutable value, with both fields set once by the
 * constructor.
 */
package com.dormerex.util;

import java.util.Objects;

/**
 * An amount of a time unit, such as 3 WEEKS.
 */
public class Duration {
    public final int amount;
    public final TimeUnit unit;

    public Duration(int amount, TimeUnit unit) {
        this.amount = amount;
        this.unit = unit;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Duration)) {
            return false;
        }
        Duration that = (Duration) o;
        // Units are never converted, so 7 DAYS and 1 WEEKS are unequal.
        return amount == that.amount && unit == that.unit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(amount, unit);
    }
}
