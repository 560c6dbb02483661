package com.dormerex.nga.hardware;

import com.dormerex.code.Packet;

/**
 * What the hub chip reports for one keypad port.
 */
public class ChipKeyData
{
    /** The keypad id. */
    public Packet keyA;

    /** The serial of the key in the keypad, or null. */
    public Packet keyB;

    /** The key serial as read when its checksum is bad, else null. */
    public byte[] rawBytes;
}
