package com.dormerex.nga;

import com.dormerex.nga.hardware.UserMessageSource;
import com.dormerex.nga.misc.MessageBundle;

/** Thrown when the hub has no room left to store a key's events. */
public class MemoryFullException extends RuntimeException implements UserMessageSource
{
    @Override
    public String getUserMessage()
    {
        return MessageBundle.get("nkp.memory_full");
    }
}
