package com.dormerex.nga.hardware;

/**
 * The key was removed or disconnected.
 */
public class KeyGoneException extends KeyChipException
{
    public KeyGoneException()
    {
        super("key removed");
    }
}
