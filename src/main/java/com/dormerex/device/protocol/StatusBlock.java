package com.dormerex.device.protocol;

/**
 * The 6-byte key info at key address 50, written by LockWriter.writeKeyInfo:
 * [tzIndex][state.toByte()][seed LE32].
 */
public class StatusBlock {

    /**
     * Written as one byte of the key info, so keep it within 0 to 255.
     */
    public int tzIndex;
    public KeyFlags state = new KeyFlags();
    public int seed;
}
