/*
 * Rounds a size up: 65 or less gives 0x41, above half the limit up to the limit gives the limit,
 * and anything else gives the value plus a tenth plus one.
 */
package com.dormerex.b.a.a.schedule;

import com.dormerex.device.protocol.IntConverter;

public class CapacityMapper implements IntConverter {
    public final int limit;

    public CapacityMapper(int limit) {
        this.limit = limit;
    }

    public int transform(int value) {
        if (value <= 65) {
            return 0x41;
        } else if (value == limit) {
            return value;
        } else if (value < limit && value > limit/2) {
            return limit;
        } else {
            // For example, limit 200 and value 80 give 80 + 8 + 1 = 89.
            return value + value/10 + 1;
        }
    }
}
