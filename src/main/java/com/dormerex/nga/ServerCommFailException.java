package com.dormerex.nga;

import com.dormerex.nga.http.ServiceException;
import com.dormerex.nga.misc.MessageBundle;

/**
 * A ServiceException indicating general inability to communicate with the server.
 */
public class ServerCommFailException extends ServiceException {

    /**
     * Uses the localized server comm-fail text as its message.
     */
    public ServerCommFailException() {
        super(MessageBundle.get("nkp.server_commfail"));
    }
}
