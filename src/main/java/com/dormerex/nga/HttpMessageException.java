/*
 * A ServiceException whose only constructor takes a message.
 */
package com.dormerex.nga;

import com.dormerex.nga.http.ServiceException;

public class HttpMessageException extends ServiceException {
	public HttpMessageException(String message) {
		super(message);
	}
}
