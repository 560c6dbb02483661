package com.dormerex.nga;

/** Results of a transaction with the server. */
public class KeyResult
{
    /** New key version number. */
    public int keyVersion;
    /** New key data payload. */
    public byte[] keyPayload;
    /** Indicates that the key has been disabled. */
    public boolean disabled;
    /**
     * Public mutable fields; fetchConfig returns a filled result that the programmer reads.
     */
    public boolean flagTwo;
}
