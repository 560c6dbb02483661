package com.dormerex.nga;

import com.dormerex.nga.http.ServiceException;

/**
 * Carries only the caller's message text.
 */
public class ServiceMessageException extends ServiceException
{
    public ServiceMessageException(String message)
    {
        super(message);
    }
}
