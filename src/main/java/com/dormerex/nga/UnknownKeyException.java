/*
 * Service exception whose message is MessageBundle's localized unknown-key text.
 */
package com.dormerex.nga;

import com.dormerex.nga.http.ServiceException;
import com.dormerex.nga.misc.MessageBundle;

public class UnknownKeyException extends ServiceException {

    public UnknownKeyException() {
        super(MessageBundle.get("nkp.unknown_key"));
    }
}
