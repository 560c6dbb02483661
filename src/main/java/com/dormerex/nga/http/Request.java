package com.dormerex.nga.http;

import proguard.annotation.Keep;

@Keep
public class Request {  
  /**
   * HTTP GET
   */
  public static int METHOD_GET = 0;

  /**
   * HTTP POST
   */
  public static int METHOD_POST = 1;

  /**
   * HTTP PUT
   */
  public static int METHOD_PUT = 2;

  /**
   * HTTP DELETE
   */
  public static int METHOD_DELETE = 3;

  @Keep
  private long native_pointer;

  /**
   * This ctor is only called in the JNI, java code should not instantiate a 
   * Request instance on its own.
   */
  @Keep
  private Request(long handle) {
    native_pointer = handle;
  }
  
  public native void setPath(String path);
  
  public native String getURL();
  
  public native void setMethod(int method);
  
  public native void addTextParam(String name, String value);
  
  public native void addBinaryParam(String name, byte[] data);
  
  public native void setBody(byte[] data);
  
  public native void setUserAgent(String userAgent);
  
  public native void setHeader(String key, String value);
  
  public native void setDownloadPath(String path);
  
  private native void native_finalize();
  
  public void finalize() throws Throwable {
    native_finalize();
    super.finalize();
  }
}
