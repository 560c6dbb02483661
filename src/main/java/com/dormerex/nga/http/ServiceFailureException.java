/*
 * A ServiceException whose message also serves as the user-facing detail text.
 */
package com.dormerex.nga.http;

public class ServiceFailureException extends ServiceException {
  public ServiceFailureException(String message) {
    super(message);
  }
}
