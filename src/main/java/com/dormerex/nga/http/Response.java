package com.dormerex.nga.http;

import proguard.annotation.Keep;

@Keep
public class Response {
  
  @Keep
  private long native_pointer;

  /**
   * This ctor is only called in the JNI, java code should not instantiate a 
   * Response instance on its own.
   */
  @Keep
  private Response(long handle) {
    native_pointer = handle;
  }
  
  public native int getStatusCode();
  
  public native boolean isStatusOK();
  
  public native String getStatusStr();
  
  public native String getBodyAsString();
  
  public native byte[] getBodyBytes();
  
  public native String getHeader(String key);
  
  private native void native_finalize();
  
  public void finalize() throws Throwable {
    native_finalize();
    super.finalize();
  }
  
}
