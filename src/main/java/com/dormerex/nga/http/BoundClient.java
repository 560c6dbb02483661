package com.dormerex.nga.http;

import com.dormerex.nga.ByteUtils;
import com.dormerex.nga.misc.ConfigReader;
import com.dormerex.util.Bytes;

import proguard.annotation.Keep;

@Keep
public class BoundClient {
  @Keep
  private long native_pointer;

  /**
   * Added to the configured connect timeout.
   */
  public static int connectTimeoutOffset = 0; // in seconds!
  
  public BoundClient(ConfigReader props, RootType type) {
    StringBuilder confStr = new StringBuilder(128);
    // Server and proxy config
    appendParam("server.host", confStr, props);
    appendParam("server.port", confStr, props);
    appendParam("server.base-path", confStr, props);
    appendParam("server.secure", confStr, props);
    appendParam("server.nga-path", confStr, props);
    appendParam("proxy.host", confStr, props);
    appendParam("proxy.port", confStr, props);
    appendParam("proxy.user", confStr, props);
    String pw = props.getString("proxy.password");
    if (pw != null) {
      pw = unmaskPassword(pw);
      confStr.append("proxy.password").append('=').append(pw).append('\n');
    }
    Integer connectTimeout = props.getInteger("server.connect-timeout-sec");
    if (connectTimeout != null) {
      connectTimeout += connectTimeoutOffset;
      confStr.append("server.connect-timeout-sec").append('=')
        .append(connectTimeout.toString()).append('\n');
    }
    
    native_pointer = init_native(confStr.toString(), type.ordinal());
  }
  
  /**
   * "Unmasks" a masked password: the hex part after the marker is decoded
   * and XORed with a fixed key.
   */
  private static String unmaskPassword(String pw) {
    if (pw.startsWith("")) {
      byte[] encrypted = Bytes.fromHex(pw.substring(1));
      if (encrypted != null) {
        byte[] decrypted = new byte[encrypted.length];
        byte[] keystream = ByteUtils.toUtf8Bytes("");
        for (int i = 0; i < encrypted.length; ++i) {
          decrypted[i] = (byte)(encrypted[i] ^ keystream[i % keystream.length]);
        }
        pw = ByteUtils.fromUtf8Bytes(decrypted);
      }
    }
    return pw;
  }
  
  private native long init_native(String confStr, int type);
  
  /**
   * Append a config parameter string to a stringbuilder, if and only if
   * the parameter is not missing.
   * 
   * @param name Name of the config parameter
   * @param out Output string builder
   * @param props Config reader instance
   */
  private void appendParam(String name, StringBuilder out, ConfigReader props) {
    String value = props.getString(name);
    if (value != null) {
      out.append(name).append('=').append(value).append('\n');
    }
  }
  
  public native Request createRequest();
  
  /**
   * Execute a request and send it to the server. 
   */
  public native Response sendRequest(Request req);
  
  public native void disconnect();
  
  private native void native_finalize();
  
  public void finalize() throws Throwable {
    native_finalize();
    super.finalize();
  }
}
