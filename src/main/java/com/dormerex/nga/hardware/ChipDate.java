package com.dormerex.nga.hardware;

import com.dormerex.code.CivilDateTime;

/**
 * Defaults to 1 January 1996; dateValid stays false until set.
 */
public class ChipDate extends CivilDateTime
{
    /**
     * Whether the chip's date is valid.
     */
    public boolean dateValid;

    public ChipDate()
    {
        dayOfMonth = 1;
        month = 1;
        year = 1996;
    }
}
