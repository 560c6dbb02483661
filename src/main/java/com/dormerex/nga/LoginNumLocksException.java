package com.dormerex.nga;

import com.dormerex.nga.http.ServiceException;
import com.dormerex.nga.misc.MessageBundle;

/** Thrown when new locks cannot be added with the given login number. */
public class LoginNumLocksException extends ServiceException
{
    /**
     * The message comes from the bundle; there is no other state.
     */
    public LoginNumLocksException()
    {
        super(MessageBundle.get("nkp.login_num_cant_add_new_locks"));
    }
}
