/*
 * Unchecked application-layer exception that logs every construction under the Http category and
 * serves its detail string as the user message.
 */
package com.dormerex.nga.http;

import com.dormerex.nga.hardware.UserMessageSource;
import com.dormerex.nga.misc.FileLogger;
import com.dormerex.nga.misc.LogCategory;

/**
 * An exception due to an HTTP/REST/JSON application layer problem.
 */
public class ServiceException extends RuntimeException implements UserMessageSource {
  public String detail;
  
  public ServiceException(String message) {
    super(message);
    // The one-argument form reuses the message as the user-facing detail.
    detail = message;
    FileLogger.log(LogCategory.Http, "creating ServiceException", message);
  }
  
  public ServiceException(String message, String detail) {
    super(message);
    this.detail = detail;
    FileLogger.log(LogCategory.Http, "creating ServiceException", message);
  }
  
  @Override
  public String getUserMessage() {
    return detail;
  }
}
