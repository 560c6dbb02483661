/*
 * Plain holder for a request that WebServiceClient.sendHttpRequest turns into a server request.
 */
package com.dormerex.nga.gen2;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple HTTP request.
 */

public class HttpRequestSpec {
	public String method;    // GET/POST
	public String uri;
	public Map headers=new HashMap();
	public byte[] body;


	public String getUriWithoutQuery() {
		String displayUrl=uri;
		int pos=displayUrl.indexOf('?');
		// Since pos must be above zero, a '?' at index 0 is kept; "/a?b=1" becomes "/a?...".
		if (pos>0) displayUrl=displayUrl.substring(0, pos)+"?...";
		return displayUrl;
	}
}
