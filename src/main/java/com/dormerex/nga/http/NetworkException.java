/*
 * Wraps a DormerexException as an unchecked exception and turns its message into a localized user
 * message by keyword matching.
 */
package com.dormerex.nga.http;

import com.dormerex.nga.DormerexException;
import com.dormerex.nga.hardware.UserMessageSource;
import com.dormerex.nga.misc.MessageBundle;

public class NetworkException extends RuntimeException
                              implements UserMessageSource {
  public NetworkException(DormerexException cause) {
    super(cause);
  }
  
  @Override
  public String getUserMessage() {
    // Matching is case-insensitive and the first branch whose keyword appears wins, so a message
    // containing both "timed out" and "ssl" gets the timeout text.
    String msg = getCause().getMessage().toLowerCase();
    String userMsg;
    if (msg.contains("timed out")) {
      userMsg = MessageBundle.get("nkp.net_err.timeout");
    }
    else if (msg.contains("no route")) {
      userMsg = MessageBundle.get("nkp.net_err.no_route");
    }
    else if (msg.contains("refused")) {
      userMsg = MessageBundle.get("nkp.net_err.refused");
    }
    else if (msg.contains("unreachable")) {
      userMsg = MessageBundle.get("nkp.net_unreachable");
    }
    else if (msg.contains("ssl")) {
      userMsg = MessageBundle.get("nkp.net_err.generic_ssl");
    }
    else if (msg.contains("resolve hostname")) {
      userMsg = MessageBundle.get("nkp.net_err.dns_lookup_failed");
    }
    else {
      userMsg = MessageBundle.get("nkp.net_err.unknown");
    }
    return userMsg;
  }
  
  /**
   * @return true if this exception represents a connection timeout.
   */
  public boolean isTimedOut() {
    // Unlike getUserMessage, this check is case-sensitive and needs the whole phrase, so a
    // lower-case "connection timed out" returns false.
    return getCause().getMessage().contains("Connection timed out");
  }
}
