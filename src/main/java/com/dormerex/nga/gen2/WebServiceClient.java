/*
 * Calls the server's HTTP endpoints through a ServerConnection and turns each reply into a small
 * value object. Each method builds a request with named text parameters and sends it with
 * doTransaction. Most of them pass the reply to parseJsonResponse, which raises the server's Error
 * field as Gen2WebserviceException. sendHttpRequest instead forwards any HttpRequestSpec and
 * returns the raw status, headers and body. All calls share the one public connection, and
 * disconnect closes it quietly.
 */
package com.dormerex.nga.gen2;

import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;
import com.grack.nanojson.JsonParserException;
import com.dormerex.code.Packet;
import com.dormerex.nga.ByteUtils;
import com.dormerex.nga.ServerConnection;
import com.dormerex.nga.DormerexException;
import com.dormerex.nga.http.Request;
import com.dormerex.nga.http.Response;
import com.dormerex.util.Bytes;

/**
 * Web service client for the CyberLink server endpoints.
 */
public class WebServiceClient {
	public ServerConnection connection;

	public WebServiceClient(ServerConnection connection) {
		this.connection=connection;
	}

	public void disconnect() {
		this.connection.disconnectQuietly();
	}

	private Request createRequest(int method, String uri) {
		return connection.createRequest(method, uri);
	}

	private Response sendRequest(Request req) {
		return connection.doTransaction(req);
	}

	public ServerInfo getServerInfo() {
		Request req=createRequest(Request.METHOD_GET,"/endpoint/services/cyberlink/getServerInfo");
		req.addTextParam("CyberLinkAPIVer","90");
		Response rsp=sendRequest(req);

		JsonObject jo=parseJsonResponse(rsp);
		ServerInfo info=new ServerInfo(jo);
		return info;
	}


	/**
	 * Returns the raw body bytes, or null when the body is empty.
	 */
	public byte[] getKeyFirmware(int productId) {
		Request req=createRequest(Request.METHOD_GET,"/endpoint/services/cyberlink/getKeyFirmware");
		req.addTextParam("productId", Integer.toString(productId));
		Response rsp=sendRequest(req);

		byte[] data=rsp.getBodyBytes();
		if (data.length>0) {
			return data;
		}

		return null;
	}

	public KeyPlan getKeyPlan(String keyId, int accountId, String accountName) {
		Request req=createRequest(Request.METHOD_GET, "/endpoint/services/cyberlink/getKeyPlan");
		req.addTextParam("key_serial",keyId);
		req.addTextParam("key_account_id", ""+accountId);
		req.addTextParam("account_name", accountName);
		Response response=sendRequest(req);

		JsonObject jo=parseJsonResponse(response);
		KeyPlan keyPlan=new KeyPlan();
		// The comma-separated Plan string becomes plans, whose first entry checkAccountStatus
		// tests; "DENY_ACCOUNT_DISABLED,X" gives two entries. A missing vault_name becomes an
		// empty string.
		keyPlan.plans=jo.getString("Plan").split(",");
		keyPlan.accountId=jo.getInt("AccountId");
		keyPlan.vaultName=jo.getString("vault_name","");


		return keyPlan;
	}


	public KeyRecordInfo checkKeyScript(Packet keyInfo, int scriptVersion, byte[] crc32_script) {
		Request req=createRequest(Request.METHOD_GET, "/endpoint/services/wifi/checkKeyScript");
		req.addTextParam("keyPID",Integer.toString(keyInfo.getKind()));
		req.addTextParam("keyFWMaj",Integer.toString(keyInfo.getSubtype()));
		req.addTextParam("keyFWMin",Integer.toString(keyInfo.getFlags()));
		// The script version is sent only when it is positive, and the CRC only when one is given,
		// as hex.
		if (scriptVersion>0) req.addTextParam("keyScriptVer",Integer.toString(scriptVersion));
		if (crc32_script!=null) req.addTextParam("keyBytecodeCRC", Bytes.toHex(crc32_script));

		Response response=sendRequest(req);
		JsonObject jo=parseJsonResponse(response);
		byte[] data=response.getBodyBytes();

		KeyRecordInfo info=new KeyRecordInfo();
		// A body longer than four bytes is read as a little-endian count followed by the payload.
		// A shorter body leaves the record as constructed.
		if (data!=null && data.length>4) {
			info.enabled=true;
			info.count= Bytes.readLittleEndianInt(data);
			info.payload= Bytes.copyOfRange(data, 4, data.length);
		}

		return info;
	}


	public String findKeyNumber(String digits, String accountName) {
		Request req=createRequest(Request.METHOD_GET, "/endpoint/services/cyberlink/findKeyNumber");
		req.addTextParam("digits", digits);
		req.addTextParam("account_name", accountName);
		Response response=sendRequest(req);

		// A non-OK status throws with the status text before any JSON is parsed.
		if (!response.isStatusOK()) throw new DormerexException(response.getStatusStr());

		JsonObject jo=parseJsonResponse(response);
		// A JSON null Result means no match, and the method returns null.
		if (jo.isNull("Result")) return null;
		String result=jo.getString("Result");
		return result;
	}


	public boolean verifyPin(String keyId, String pinDigits, String accountName) {
		// Only a CRC-32 of the PIN's UTF-8 bytes is sent, as eight lowercase hex digits padded
		// with zeros on the left; a CRC of 0x1a2b is sent as 00001a2b.
		long crc=ByteUtils.crc32(ByteUtils.toUtf8Bytes(pinDigits));
		String crcHex="00000000"+Long.toHexString(crc);
		crcHex=crcHex.substring(crcHex.length()-8);

		Request req=createRequest(Request.METHOD_POST, "/endpoint/services/cyberlink/verifyPIN");
		req.addTextParam("keyID", keyId);
		req.addTextParam("pinCRCHex", crcHex);
		req.addTextParam("account_name", accountName);
		Response response=sendRequest(req);
		JsonObject jo=parseJsonResponse(response);
		return jo.getBoolean("Correct");
	}


	public CodedMessage getCommunicatorInfo() {
		Request req=createRequest(Request.METHOD_GET,"/endpoint/services/cyberlink/getCommunicatorInfo");
		Response rsp=sendRequest(req);

		JsonObject jo=parseJsonResponse(rsp);

		CodedMessage m=new CodedMessage();
		// The reply's accountId and timezone are carried in the code and name fields of
		// CodedMessage.
		m.code=jo.getInt("accountId");
		m.name=jo.getString("timezone");
		return m;

	}

	public KeyInfo getKeyInfo(String keyId, String accountName) {
		Request req=createRequest(Request.METHOD_GET, "/endpoint/services/cyberlink/getKeyInfo");
		req.addTextParam("keyID",keyId);
		req.addTextParam("account_name", accountName);
		Response response=sendRequest(req);

		// Parsed only so that an Error reply throws; KeyInfo parses the body string again on its
		// own.
		JsonObject jo=parseJsonResponse(response);   // will throw exception on failure!
		KeyInfo keyInfo=new KeyInfo(keyId, response.getBodyAsString());
		return keyInfo;
	}



	public String getDstInfo(String zone) {
		Request req=createRequest(Request.METHOD_GET,"/endpoint/services/wifi/dstInfo");
		// The zone is sent in a request header, and the body is returned as text without parsing.
		req.setHeader("zone", zone);
		Response rsp=sendRequest(req);
		String dst=rsp.getBodyAsString();
		return dst;
	}


	// a general purpose HTTP request method
	public HttpResponseInfo sendHttpRequest(HttpRequestSpec requestInfo) {
		Request req;
		// Only the exact string GET selects GET; any other method, including null, is sent as
		// POST.
		if ("GET".equals(requestInfo.method))
			req=createRequest(Request.METHOD_GET, requestInfo.uri);
		else
			req=createRequest(Request.METHOD_POST, requestInfo.uri);

		for (Object key : requestInfo.headers.keySet()) {
			// Each header value is cast to String, so every map value must be a String.
			String value=(String)requestInfo.headers.get(key);
			req.setHeader(key.toString(), value);
		}

		if (requestInfo.body!=null) req.setBody(requestInfo.body);

		Response rsp=sendRequest(req);

		HttpResponseInfo responseInfo=new HttpResponseInfo();
		responseInfo.url=req.getURL();
		responseInfo.status=rsp.getStatusCode();
		responseInfo.statusText=rsp.getStatusStr();
		responseInfo.body=rsp.getBodyBytes();
		responseInfo.bodyAsString=rsp.getBodyAsString();

		// The string from getHeader("*") is split on CRLF and each line at its first colon, so
		// "Content-Type: text/plain" maps to " text/plain" with its leading space. A repeated name
		// keeps its last value.
		String headers=rsp.getHeader("*");
		String[] pairs=headers.split("\r\n");
		for (int i=0; i<pairs.length; i++) {
			String[] kv=pairs[i].split(":", 2);
			responseInfo.headers.put(kv[0], kv[1]);
		}

		return responseInfo;
	}


	// parse the response as json.
	// if the server returns an error (indicated by an 'Error' key) then
	// throw an exception.
	// otherwise return the parsed JsonObject
	// (null if the response is not json).
	private JsonObject parseJsonResponse(Response rsp) {
		// The content type must equal application/json exactly; any other value, including one
		// with parameters, returns null instead of parsing.
		String type=rsp.getHeader("content-type");
		if (type==null || !type.equals("application/json")) return null;

		String js=rsp.getBodyAsString();
		JsonObject jo;
		try {
			jo=JsonParser.object().from(js);

			// An object with an Error key becomes Gen2WebserviceException, with "?" as the
			// fallback message.
			if (jo.has("Error")) {
				String errorMessage=jo.getString("Error", "?");
				throw new Gen2WebserviceException(errorMessage);
			}
		} catch (JsonParserException e) {
			// Malformed JSON becomes a DormerexException carrying the parser's message.
			throw new DormerexException(e.getMessage());
		}

		return jo;
	}

}
