/*
 * Exception carrying a key file status. Its message, built once from the status, is also the text
 * shown to the user.
 */
package com.dormerex.nga.hardware;

import com.dormerex.nga.DormerexException;
import com.dormerex.nga.hardware.codes.KeyFileStatus;
import com.dormerex.nga.misc.MessageBundle;

/**
 * The key reported a status that the user should see.
 */
public class KeyStatusException extends DormerexException
    implements UserMessageSource
{
    public KeyFileStatus status;

    public KeyStatusException(KeyFileStatus status)
    {
        super(messageFor(status));
        this.status = status;
    }

    /**
     * Three statuses map to specific bundle entries. Any other status, null included, gets the
     * generic bad-key text.
     */
    private static String messageFor(KeyFileStatus status)
    {
        // Decode the status (which is generally an error code).
        if (status == KeyFileStatus.cKFWrongKeyPW) {
            return MessageBundle.get("nkp.bad_key_pwd");
        }
        if (status == KeyFileStatus.cKFKeyLocked) {
            return MessageBundle.get("nkp.key_disabled");
        }
        if (status == KeyFileStatus.cKFWrongKeyID) {
            return MessageBundle.get("nkp.old_key_remove");
        }
        return MessageBundle.get("nkp.bad_key_generic");
    }

    @Override
    public String getUserMessage()
    {
        return getMessage();
    }
}
