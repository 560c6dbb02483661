package com.dormerex.device.protocol;

/**
 * The type byte of a CommandPacket frame.
 */
public enum CommandType {

    KEYSETTING((byte) 0x31);

    public final byte code;

    private CommandType(final byte code) {
        this.code = code;
    }
}
