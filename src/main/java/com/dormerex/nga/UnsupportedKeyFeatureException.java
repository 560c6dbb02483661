package com.dormerex.nga;

import com.dormerex.nga.hardware.UserMessageSource;
import com.dormerex.nga.misc.MessageBundle;

/**
 * Has no message; the user text comes only from getUserMessage.
 */
public class UnsupportedKeyFeatureException extends RuntimeException implements UserMessageSource
{
    public String getUserMessage()
    {
        return MessageBundle.get("nkp.key_feature_not_supported");
    }
}
