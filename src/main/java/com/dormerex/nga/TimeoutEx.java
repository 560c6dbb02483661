package com.dormerex.nga;

import com.dormerex.nga.hardware.UserMessageSource;
import com.dormerex.nga.misc.MessageBundle;

import proguard.annotation.Keep;

/** Thrown when an operation times out. */
@Keep
public class TimeoutEx extends DormerexException implements UserMessageSource
{
    public TimeoutEx(String msg)
    {
        super(msg);
    }

    @Keep
    public TimeoutEx(String msg, String file, int line, String backtrace)
    {
        super(msg, file, line, backtrace);
    }

    /**
     * Every timeout shows the same text, whatever msg was given.
     */
    public String getUserMessage()
    {
        return MessageBundle.get("nkp.operation.timeout");
    }
}
