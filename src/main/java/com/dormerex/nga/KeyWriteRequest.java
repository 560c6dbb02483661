package com.dormerex.nga;

import com.dormerex.code.Timestamp;
import com.dormerex.code.Token;

/** Data about a key update in progress. */
public class KeyWriteRequest
{
    /**
     * keyPayload is not set here; the caller fills it after writing the key.
     */
    public KeyWriteRequest(Token keyInfo, int keyVersion, Timestamp clock)
    {
        this.keyInfo = keyInfo;
        this.keyVersion = keyVersion;
        this.clock = clock;
    }

    /** Key identification */
    Token keyInfo;
    /** Key version number */
    int keyVersion;
    /** Key payload data */
    byte[] keyPayload;
    /** Clock reading taken for the key update */
    Timestamp clock;
}
