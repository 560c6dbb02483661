package com.dormerex.nga;

import com.dormerex.code.Token;
import com.dormerex.device.protocol.KeyDatabase;

/** State of a key. */
public class KeyState
{
    /** Key code number. */
    public KeyCode code;
    /**
     * Nothing is set on construction: references start null, flags false and itemId 0.
     */
    public byte[] pinHash;

    public boolean needsNewPin;
    public boolean skipPin;
    public boolean flagThree;
    public boolean flagFour;

    /** The key's identification. */
    public Token keyInfo;

    /** User-readable description of the key. */
    public String label;

    /** Key type. */
    public KeyDatabase keyType;

    public byte[] bytes;

    public int itemId;
}
