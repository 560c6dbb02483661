package com.dormerex.nga;

/** The server does not know this hub (HTTP 433). Unlike HttpMessageException it never
 *  means "ask the user again", and a sync never swallows it. */
public class UnknownNgaException extends ServiceMessageException
{
    /**
     * The message goes to ServiceMessageException as it is.
     */
    public UnknownNgaException(String message)
    {
        super(message);
    }
}
