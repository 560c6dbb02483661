/*
 * Key chip exception for lost key communication. The exception message and the user message come
 * from different bundle entries.
 */
package com.dormerex.nga.hardware;

import com.dormerex.nga.misc.MessageBundle;

/**
 * Communication with the key failed.
 */
public class KeyCommFailedException extends KeyChipException
    implements UserMessageSource
{
    public KeyCommFailedException()
    {
        super(MessageBundle.get("KeyCommFailedEx"));
    }

    @Override
    public String getUserMessage()
    {
        return MessageBundle.get("nkp.key_commfail");
    }
}
