package com.dormerex.device.protocol;

/**
 * The 6-byte key info at key address 50, written by LockWriter.writeKeyInfo:
 * [failures][state.toByte()][attempts LE32].
 */
public class StatusBlock {

    public int failures;
    public KeyFlags state = new KeyFlags();
    public int attempts;
}
