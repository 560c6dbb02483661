package com.dormerex.nga;

/** The server refused the key because it is in use (operation error 12 or 18). */
public class KeyInUseException extends DisplayMessageException
{
    public KeyInUseException(String msg)
    {
        super(msg);
    }
}
