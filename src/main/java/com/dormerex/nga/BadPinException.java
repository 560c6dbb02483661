package com.dormerex.nga;

import com.dormerex.nga.misc.MessageBundle;

/** The server refused a new PIN (operation error 13). */
public class BadPinException extends DisplayMessageException
{
    public BadPinException()
    {
        super(MessageBundle.get("nkp.bad_pin"));
    }
}
