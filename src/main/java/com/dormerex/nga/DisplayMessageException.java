package com.dormerex.nga;

import com.dormerex.nga.http.ServiceException;

/**
 * Service exception carrying only the caller's message text.
 */
public class DisplayMessageException extends ServiceException
{
    public DisplayMessageException(String msg)
    {
        super(msg);
    }
}
