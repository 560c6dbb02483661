/*
 * Exception for an error text returned by the web service; errorMessage keeps the server's text,
 * while users see one bundled message.
 */
package com.dormerex.nga.gen2;

import com.dormerex.nga.http.ServiceException;
import com.dormerex.nga.misc.MessageBundle;

public class Gen2WebserviceException extends ServiceException {
	public String errorMessage;

	public Gen2WebserviceException(String msg) {
		super(msg);
		errorMessage=msg;
	}

	@Override
	public String getUserMessage() {
		return MessageBundle.get("nkp.gen2WebserviceError");
	}
}
