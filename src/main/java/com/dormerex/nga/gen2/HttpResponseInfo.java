/*
 * Plain result that WebServiceClient.sendHttpRequest fills with the status, headers and body, both
 * raw and as text.
 */
package com.dormerex.nga.gen2;

import java.util.HashMap;
import java.util.Map;

public class HttpResponseInfo {
	public String url;
	public int status;
	public String statusText;
	public Map headers=new HashMap();
	public byte[] body;           // http body
	public String bodyAsString;   // a convenience
}
