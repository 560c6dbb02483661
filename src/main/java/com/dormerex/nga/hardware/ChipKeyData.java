package com.dormerex.nga.hardware;

import com.dormerex.code.Packet;

/**
 * What the hub chip reports for one keypad port.
 */
public class ChipKeyData
{
    /** The keypad id. */
    public Packet keypadId;

    /** The serial of the key in the keypad, or null. */
    public Packet keySerial;

    /** The key serial as read when its checksum is bad, else null. */
    public byte[] rawBytes;
}
