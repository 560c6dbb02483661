/*
 * Service exception whose message is MessageBundle's localized text for a wrong key type.
 */
package com.dormerex.nga;

import com.dormerex.nga.http.ServiceException;
import com.dormerex.nga.misc.MessageBundle;

public class WrongKeyTypeException extends ServiceException {

    public WrongKeyTypeException() {
        super(MessageBundle.get("nkp.wrong_key_type"));
    }
}
