package com.dormerex.nga.hardware;

/**
 * The key chip reported a problem with a file sent to it.
 *
 */
public class ChipFileException extends KeyChipException
{
    /**
     * Thrown by checkResponse for file-related statuses on cHHSendKCGFile.
     */
    public ChipFileException(ChipPacket reply)
    {
        super(reply);
    }
}
