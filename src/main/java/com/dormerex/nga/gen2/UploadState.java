package com.dormerex.nga.gen2;

/**
 * Returned by ConfigSession.processEvents: bytes to store and bytes to answer.
 */
public class UploadState
{
    /**
     * Event bytes to store.
     */
    public byte[] requestBytes;
    /**
     * Bytes to send back to the key.
     */
    public byte[] responseBytes;
}
