/*
 * Unchecked exception for bad key data, built from a message, from a wrapped cause, or from a
 * message with the hex of a byte range appended.
 */
package com.dormerex.device.protocol;

import com.dormerex.util.Bytes;

public class KeyDataException extends RuntimeException {

    public KeyDataException (final String message) {
        super(message);
    }

    /**
     * The hex text of bytes offset to offset+length-1 is appended straight after the message, with
     * no separator added.
     */
    public KeyDataException (final String message, final byte[] bytes, final int offset, final int length) {
        super(message + Bytes.toHex(bytes, offset, length));
    }

    public KeyDataException (final Throwable cause) {
        super(cause);
    }
}
