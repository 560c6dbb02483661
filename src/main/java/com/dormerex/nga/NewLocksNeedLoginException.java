/*
 * Service exception whose message is MessageBundle's localized text saying new locks need a login.
 */
package com.dormerex.nga;

import com.dormerex.nga.http.ServiceException;
import com.dormerex.nga.misc.MessageBundle;

public class NewLocksNeedLoginException extends ServiceException {

    public NewLocksNeedLoginException() {
        super(MessageBundle.get("nkp.new_locks_need_login_num"));
    }
}
