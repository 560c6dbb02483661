package com.dormerex.nga;

import com.dormerex.code.Packet;
import com.dormerex.code.Timestamp;
import com.dormerex.code.Token;

/** Data about a key currently being programmed. */
public class KeySession
{
    /**
     * Stores the given references as they are; no copies are made.
     */
    public KeySession(Token keyInfo, Packet keyData, KeypadSlot port, Packet keyDataAlt, Timestamp clock)
    {
        this.keyInfo = keyInfo;
        this.keyData = keyData;
        this.slot = port;
        this.keyDataAlt = keyDataAlt;
        this.clock = clock;
    }

    /** Key information. */
    public Token keyInfo;
    /** Key data. */
    public Packet keyData;
    /** Key pad slot associated with this key. */
    public KeypadSlot slot;

    /** Secondary key data. */
    public Packet keyDataAlt;

    /**
     * Not set by the constructor; null until assigned.
     */
    public byte[] sessionBytesA;
    public byte[] sessionBytesB;

    /** Clock reading. */
    public Timestamp clock;
}
