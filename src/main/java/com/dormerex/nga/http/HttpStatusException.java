/*
 * Adds the HTTP status code to a ServiceException's message and user-facing detail.
 */
package com.dormerex.nga.http;

/**
 * Reports a particular HTTP status.
 */
public class HttpStatusException extends ServiceException {
  public final int status;
  
  public HttpStatusException(String text, String detail, int httpStatus) {
    super(text, detail);
    status = httpStatus;
  }
}
