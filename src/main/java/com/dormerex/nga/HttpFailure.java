package com.dormerex.nga;

/** The server refused the key operation (operation error 7 or 14); the message is shown. */
public class HttpFailure extends ServiceMessageException
{
    public HttpFailure(String message)
    {
        super(message);
    }
}
