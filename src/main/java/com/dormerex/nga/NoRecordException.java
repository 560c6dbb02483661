/*
 * ServiceException whose message is the "nkp.no_record" bundle text.
 */
package com.dormerex.nga;

import com.dormerex.nga.http.ServiceException;
import com.dormerex.nga.misc.MessageBundle;

public class NoRecordException extends ServiceException
{
	public NoRecordException() {
		super(MessageBundle.get("nkp.no_record"));
	}
}
