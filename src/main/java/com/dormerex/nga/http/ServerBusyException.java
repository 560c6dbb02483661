package com.dormerex.nga.http;

import com.dormerex.nga.misc.MessageBundle;

public class ServerBusyException extends ServiceException {
  public int delayMs;
  
  /**
   * 'Server busy'.
   * @param delayMs The time to wait before the next sync, in milliseconds
   */
  public ServerBusyException(int delayMs) {
    super(MessageBundle.get("nkp.server_busy"));
    this.delayMs = delayMs;
  }
}
