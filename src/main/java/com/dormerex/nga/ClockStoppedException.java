package com.dormerex.nga;

import com.dormerex.nga.hardware.UserMessageSource;
import com.dormerex.nga.misc.MessageBundle;

/**
 * An exception indicating that the clock has stopped.
 */
public class ClockStoppedException extends Exception implements UserMessageSource {

    /**
     * Uses the localized clock-stopped text as both the exception message and the keypad message.
     */
    public ClockStoppedException() {
        super(MessageBundle.get("nkp.clock_stopped"));
    }

    public String getUserMessage() { return getMessage(); }
}
