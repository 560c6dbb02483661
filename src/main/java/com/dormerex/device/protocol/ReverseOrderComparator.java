/*
 * Orders byte arrays by their first four bytes, with byte 3 compared first, as in little-endian
 * values.
 */
package com.dormerex.device.protocol;

import java.util.Comparator;

final class ReverseOrderComparator implements Comparator {

    /**
     * Bytes are compared as signed values, so 0x80 sorts below 0x01. For example, {1,0,0,0} vs
     * {0,0,0,1} gives -1. Arrays shorter than four bytes throw ArrayIndexOutOfBoundsException.
     */
    public int compareReversed(final byte[] firstInput, final byte[] secondInput) {

        int result = 0;

        for (int index = 3; index >= 0; --index) {
            result = firstInput[index] - secondInput[index];
            if (result != 0) {
                break;
            }
        }

        return result;
    }

    public int compare(final Object left, final Object right) {
        return compareReversed((byte[])left, (byte[])right);
    }
}
