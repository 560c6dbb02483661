/*
 * Lets exceptions supply text meant for display to the user.
 */
package com.dormerex.nga.hardware;

public interface UserMessageSource
{
    String getUserMessage();
}
