package com.dormerex.nga.hardware;

import com.dormerex.nga.DormerexException;

/**
 * The hub chip or the key reported an error.
 */
public class KeyChipException extends DormerexException
{
    public KeyChipException(String msg)
    {
        super(msg);
    }

    public KeyChipException(ChipPacket reply)
    {
        super("unexpected chip reply: " + reply.toHexString());
    }
}
