/*
 * The detail message comes from the caller, while the user always sees the fixed
 * nkp.key_not_verified bundle text.
 */
package com.dormerex.nga.hardware;

import com.dormerex.nga.DormerexException;
import com.dormerex.nga.misc.MessageBundle;

public class KeyNotVerifiedException extends DormerexException
    implements UserMessageSource
{
    public KeyNotVerifiedException(String message)
    {
        super(message);
    }

    @Override
    public String getUserMessage()
    {
        return MessageBundle.get("nkp.key_not_verified");
    }
}
