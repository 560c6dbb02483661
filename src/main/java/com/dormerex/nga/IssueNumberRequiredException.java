package com.dormerex.nga;

import com.dormerex.nga.http.ServiceException;
import com.dormerex.nga.misc.MessageBundle;

/** Thrown when an issue number has to be entered. */
public class IssueNumberRequiredException extends ServiceException
{
    public final boolean retryable;

    /**
     * The message is always the issue-number prompt; retryable is only stored.
     */
    public IssueNumberRequiredException(boolean retryable)
    {
        super(MessageBundle.get("nkp.enter_issue"));
        this.retryable = retryable;
    }

}
