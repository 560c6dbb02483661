/*
 * Unchecked exception raised when a count exceeds its allowed limit; for example, count 9 and
 * limit 8 give the message "9 > 8!".
 */
package com.dormerex.device.protocol;

public class InvalidRangeException extends RuntimeException {

    public InvalidRangeException(final int count, final int limit) {
            super(count + " > " + limit + "!");
    }
}
