package com.dormerex.nga.http;

import com.dormerex.nga.misc.MessageBundle;

public class ServerBusyException extends ServiceException {
  public int value;
  
  /**
   * 'Server busy'.
   * @param value The value reported with the busy state
   */
  public ServerBusyException(int value) {
    super(MessageBundle.get("nkp.server_busy"));
    this.value = value;
  }
}
