package com.dormerex.nga.gen2;

import com.dormerex.code.Packet;
import com.dormerex.code.Timestamp;
import com.dormerex.code.Token;
import com.dormerex.nga.App;
import com.dormerex.nga.DormerexException;
import com.dormerex.nga.ErrorLogger;
import com.dormerex.nga.EventType;
import com.dormerex.nga.KeypadSlot;
import com.dormerex.nga.ServerConnection;
import com.dormerex.nga.hardware.KeyChipException;
import com.dormerex.nga.hardware.KeyCommFailedException;
import com.dormerex.nga.misc.MessageBundle;
import com.dormerex.util.Bytes;
import com.dormerex.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

/**
 * Talks to a Gen2 key over {@link SmartProtocol} and forwards the key's HTTP
 * requests to the server (pass-through).
 * <p>
 * <b>Smart packet link</b> (SmartProtocol, chip op 0x51 "access key"):
 * <ul>
 * <li>Hub to key: the packet {@code LE16 recNum, LE16 type, params, fletcher16}
 *     (fletcher16 = {@code Bytes.fletcher16} over recNum..params, its two bytes in order)
 *     is written with op 0x34 in chunks of at most 64 bytes, pointer = offset of the chunk in
 *     the packet; the last chunk has pointer {@code 0x8000|offset}. recNum counts up by one
 *     per packet from 1 for each KeyConfigurator.</li>
 * <li>Key to hub: the reply frame {@code LE16 len, LE16 fletcher16, LE16 type, data}, where
 *     len = 2 + data length (at most 7000) and the fletcher16 covers type and data. Op 0x31 with
 *     pointer = recNum of the packet reads the first 64 bytes of the frame (zero padded). If
 *     len &gt; 60, op 0x41 with pointer = n reads frame bytes [4+n, 4+n+64) for n = 60, 124, ...
 *     A key that did not get packet recNum answers type ErrSmartPacketNotReceived (0xff3a),
 *     and the hub sends it again.</li>
 * <li>Errors from the key: BadPacket (0xff01, no data), ErrorMsg (0xff04, text NUL) or
 *     ErrorCode (0xff03, LE32 code, text NUL).</li>
 * <li>All numbers are little-endian; text is UTF-8 ending in one NUL byte; "headers" is
 *     {@code Name: value} lines joined by {@code \r\n}; the hub's body chunks are at most 4096
 *     bytes and the key's at most 4096 bytes.</li>
 * </ul>
 * <b>Packets</b> (hub sends type: params; key answers type: data):
 * <ul>
 * <li>GetBasicInfo 0xff20: none; GetBasicInfo: LE16 battery voltage in millivolts
 *     (anything after it is ignored).</li>
 * <li>CustKeyExpiration 0x21: none; CustKeyExpiration: u8 farFuture (1 = never expires),
 *     u8 expired (1 = expired), LE32 expiry time in seconds since 1996-01-01 00:00 as the key
 *     holds it (KeypadEventThread shows it as is, adding utc-offset once expired).</li>
 * <li>CustSetTimeZoneInfo 0x22: time zone JSON text; Confirm 0xff02.</li>
 * <li>HttpReady 0xff30: none; HttpReady: the key's next HTTP request, empty if it has none.
 *     A request is {@code LE32 body length, method NUL, uri NUL, headers NUL}; the uri may carry
 *     a query string; the headers hold no Host or Content-Length.</li>
 * <li>HttpGetRequestBody 0xff31: LE32 offset; HttpGetRequestBody: the request body from that
 *     offset, 1 to 4096 bytes. Sent until the hub has the whole body.</li>
 * <li>HttpGotResponse 0xff32: {@code LE32 body length, LE16 status, status text NUL, headers NUL};
 *     Confirm, or, when the body is empty, HttpReady with the key's next request.</li>
 * <li>HttpGotResponseBody 0xff33: LE32 offset, body bytes; Confirm, or, after the last chunk,
 *     HttpReady with the key's next request (empty: the key is done).</li>
 * <li>HttpFail 0xff34: message text; Confirm. The key drops its request and the hub ends the
 *     pass-through.</li>
 * <li>WriteKeyFirmware 0xff45: {@code LE32 offset, LE32 image length, u8 major, u8 minor,
 *     up to 1024 image bytes}; Confirm.</li>
 * <li>SoftReset 0xff41: none; Confirm. The key then restarts; if it holds a whole firmware
 *     image its serial (op 1, address 0, 8 bytes) then reads byte 1 = major, byte 2 = minor,
 *     with byte 7 the crc8 again.</li>
 * </ul>
 * Product ids 0x10 to 0x1F are the slow-flash models ({@link #isSlowFlashModel}): only they
 * are configured from a cached record (PassThroughConfigurator); others always go to the server.
 * <p>
 * A key in pass-through typically asks {@code GET /endpoint/services/wifi/dormerex_time}
 * (reply: LE32 seconds since 1996, UTC), then {@code POST /endpoint/services/wifi/upload/events}
 * with its events (reply: its new configuration, which it keeps), then has no more requests.
 */
public class KeyConfigurator {
	private final App app;
	private final KeypadSlot port;
	private final Token keyId;
	private final ErrorLogger logger;
	private final SmartProtocol smart;
	/**
	 * Starts at 0, so the first packet is numbered 1.
	 */
	private int recNum;

	/**
	 * What GetBasicInfo returns.
	 */
	public static class BasicInfo {
		public int voltage;   // millivolts
	}


	public KeyConfigurator(App app, KeypadSlot port, Token keyId) {
		this.app=app;
		this.port=port;
		this.keyId=keyId;
		this.logger=app.getLogger();
		this.smart=new SmartProtocol(app.hubChip, port, keyId, logger);
	}

	/**
	 * Models whose flash is slow to write are configured from the cached
	 * record when the cache is enabled (product ids 0x10 to 0x1F).
	 */
	public static boolean isSlowFlashModel(int productKind) {
		return productKind>=0x10 && productKind<=0x1F;
	}

	/**
	 * Callers pass corruptedRetry true only for requests that read, and false for those that
	 * change the key's state.
	 */
	private byte[] transact(PacketType type, PacketType respType, byte[] params, boolean corruptedRetry) {
		// Every call gets a new number, which the key uses to tell which packet it did or did not
		// get.
		recNum++;
		return smart.transact(type, recNum, respType.value, params, corruptedRetry);
	}


	/**
	 * Forwards the key's HTTP requests to the server until the key has no more.
	 */
	public void configureKey(Token keyId) throws IOException {
		// The connection is disconnected in finally even when talking to the key fails.
		ServerConnection server=app.connectionThread.takeConnection();
		WebServiceClient client=new WebServiceClient(server);
		try {
			logger.debug("Starting server pass-through for "+keyId);
			app.showMessage(port, "nkp.reading");
			byte[] requestBytes=pollHttpRequest();
			// An empty request means the key has no more requests, which ends the pass-through.
			while (requestBytes.length>0) {
				HttpRequestSpec request=parseHttpRequest(requestBytes);
				logger.debug("Request from key: "+request.getUriWithoutQuery());
				app.showMessage(port, "nkp.wait");
				HttpResponseInfo response=null;
				try {
					response=client.sendHttpRequest(request);
				} finally {
					// Runs when sendHttpRequest throws. The key is told of the failure so it drops
					// its request, and then the exception propagates.
					if (response==null) sendHttpFail("NGA pass-through problem.");
				}
				// The key's answer to the response is its next request.
				requestBytes=encodeHttpResponse(response);
			}
		} finally {
			client.disconnect();
		}
	}


	/**
	 * @return the key's pending HTTP request; empty if it has none
	 */
	public byte[] pollHttpRequest() {
		return transact(PacketType.HttpReady, PacketType.HttpReady, null, true);
	}

	/**
	 * Decodes a request from the key and reads its body from the key.
	 */
	public HttpRequestSpec parseHttpRequest(byte[] requestBytes) {
		HttpRequestSpec request=new HttpRequestSpec();
		// The first 4 bytes are the body length, little-endian.
		int bodyLength=Bytes.readLittleEndianInt(requestBytes);
		int pos=4;
		// indexOfNul has no bound, so method, uri and headers must each end in NUL. Otherwise
		// ArrayIndexOutOfBoundsException is thrown.
		int end=indexOfNul(requestBytes, pos);
		request.method=new String(requestBytes, pos, end-pos, StandardCharsets.UTF_8);
		pos=end+1;
		end=indexOfNul(requestBytes, pos);
		request.uri=new String(requestBytes, pos, end-pos, StandardCharsets.UTF_8);
		pos=end+1;
		end=indexOfNul(requestBytes, pos);
		String headers=new String(requestBytes, pos, end-pos, StandardCharsets.UTF_8);
		for (String line : headers.split("\r\n")) {
			// Splits at the first colon only, so values such as "12:00" stay whole. Lines without
			// a colon are skipped, and a repeated name keeps its last value.
			String[] kv=line.split(":", 2);
			if (kv.length==2) request.headers.put(kv[0].trim(), kv[1].trim());
		}

		if (bodyLength>0) {
			request.body=new byte[bodyLength];
			int offset=0;
			while (offset<bodyLength) {
				// The key returns 1 to 4096 bytes from the given offset. An empty chunk throws,
				// because the offset would never advance.
				byte[] chunk=transact(PacketType.HttpGetRequestBody, PacketType.HttpGetRequestBody, Bytes.toLittleEndianBytes(offset), true);
				if (chunk.length==0) throw new DormerexException("empty request body chunk");
				System.arraycopy(chunk, 0, request.body, offset, chunk.length);
				offset+=chunk.length;
			}
		}
		return request;
	}

	/**
	 * Sends the response to the key.
	 * @return the key's next request; empty if it has none
	 */
	public byte[] encodeHttpResponse(HttpResponseInfo response) {
		// A null body is sent as an empty one.
		byte[] body=(response.body==null)?new byte[0]:response.body;

		StringBuilder headers=new StringBuilder();
		for (Iterator it=response.headers.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry e=(Map.Entry)it.next();
			if (headers.length()>0) headers.append("\r\n");
			// Values are trimmed; names are sent as they are.
			headers.append(e.getKey()).append(": ").append(e.getValue().toString().trim());
		}

		ByteArrayOutputStream head=new ByteArrayOutputStream();
		head.writeBytes(Bytes.toLittleEndianBytes(body.length));
		// Status as LE16, low byte first.
		head.write(response.status & 0xFF);
		head.write((response.status>>8) & 0xFF);
		writeString(head, response.statusText);
		writeString(head, headers.toString());

		// With no body, the key answers HttpGotResponse directly with its next request, and no
		// body packets follow.
		if (body.length==0)
			return transact(PacketType.HttpGotResponse, PacketType.HttpReady, head.toByteArray(), false);
		transact(PacketType.HttpGotResponse, PacketType.Confirm, head.toByteArray(), false);

		int offset=0;
		while (true) {
			// A 10000-byte body goes as 4096, 4096 and 1808 bytes at offsets 0, 4096 and 8192.
			// Only the last expects HttpReady.
			int len=Math.min(4096, body.length-offset);
			ByteArrayOutputStream chunk=new ByteArrayOutputStream();
			chunk.writeBytes(Bytes.toLittleEndianBytes(offset));
			chunk.write(body, offset, len);
			offset+=len;
			if (offset>=body.length)
				return transact(PacketType.HttpGotResponseBody, PacketType.HttpReady, chunk.toByteArray(), false);
			transact(PacketType.HttpGotResponseBody, PacketType.Confirm, chunk.toByteArray(), false);
		}
	}

	/**
	 * Tells the key that its request failed.
	 */
	public void sendHttpFail(String message) {
		transact(PacketType.HttpFail, PacketType.Confirm, toText(message), false);
	}


	/**
	 * Writes a firmware image to the key and restarts it.
	 * @return the key's serial after the restart
	 */
	public Packet upgradeFirmware(byte[] image, Packet keyDevice, int major, int minor) {
		// The version is major*100+minor, so 2.5 gives 205. It is compared with the serial's code
		// after the restart.
		String fwName=keyId+"\t"+keyDevice.getCode()+"\t"+(major*100+minor);
		app.logEvent(EventType.KeyFirmwareUpgradeStarted, port, fwName);
		app.hubChip.sendKeypadText(MessageBundle.get("nkp.key_fw_upgrading"), port);

		int offset=0;
		while (offset<image.length) {
			// Every 1024-byte chunk also carries the total length and the version.
			int len=Math.min(1024, image.length-offset);
			ByteArrayOutputStream chunk=new ByteArrayOutputStream();
			chunk.writeBytes(Bytes.toLittleEndianBytes(offset));
			chunk.writeBytes(Bytes.toLittleEndianBytes(image.length));
			chunk.write(major);
			chunk.write(minor);
			chunk.write(image, offset, len);
			transact(PacketType.WriteKeyFirmware, PacketType.Confirm, chunk.toByteArray(), false);
			offset+=len;
			// Percent done after each chunk: 2048 of 4096 bytes shows 50.
			app.hubChip.sendKeypadText(MessageBundle.format("nkp.key_fw_progress", offset*100/image.length), port);
		}
		transact(PacketType.SoftReset, PacketType.Confirm, null, false);

		Packet serial=readSerialAfterReset();
		if (serial.getCode()==major*100+minor) {
			app.logEvent(EventType.KeyFirmwareUpgradeSuccess, port, fwName);
			app.hubChip.sendKeypadText(MessageBundle.get("nkp.key_fw_success"), port);
		} else {
			app.hubChip.sendKeypadText(MessageBundle.get("nkp.key_fw_failed"), port);
			logger.warning("FW upgrade failed "+fwName+"\t"+serial.getCode());
		}
		return serial;
	}

	private Packet readSerialAfterReset() {
		// Up to 20 tries, 500 ms before each, about 10 s in all. A KeyChipException means the key
		// is not back yet; other exceptions propagate.
		for (int i=0; i<20; i++) {
			Strings.sleep(500);
			try {
				return app.hubChip.readKeySerial(port);
			} catch (KeyChipException ex) {
				logger.debug("waiting for key restart: "+ex);
			}
		}
		throw new KeyCommFailedException();
	}

	/**
	 * Sends the time zone (CustSetTimeZoneInfo) to the key.
	 */
	public void setTimeZone(String json) {
		transact(PacketType.CustSetTimeZoneInfo, PacketType.Confirm, toText(json), false);
	}

	public BasicInfo readBasicInfo() {
		byte[] data=transact(PacketType.GetBasicInfo, PacketType.GetBasicInfo, null, true);
		BasicInfo info=new BasicInfo();
		// Only the first two bytes are read. A reply shorter than that throws.
		info.voltage=Bytes.littleEndianShort(data[0], data[1]);
		return info;
	}

	public KeyExpiration getKeyExpiration() {
		byte[] data=transact(PacketType.CustKeyExpiration, PacketType.CustKeyExpiration, null, true);
		KeyExpiration exp=new KeyExpiration();
		exp.farFuture=data[0]!=0;
		exp.expired=data[1]!=0;
		// Masked as unsigned, so times past 2^31 seconds do not become negative.
		exp.expiresAt=Timestamp.secondsToLocal(Bytes.readLittleEndianInt(Bytes.copyOfRange(data, 2, 6)) & 0xFFFFFFFFL);
		return exp;
	}


	private static byte[] toText(String s) {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		writeString(out, s);
		return out.toByteArray();
	}

	private static void writeString(ByteArrayOutputStream out, String s) {
		out.writeBytes(s.getBytes(StandardCharsets.UTF_8));
		out.write(0);
	}

	private static int indexOfNul(byte[] b, int from) {
		int i=from;
		while (b[i]!=0) i++;
		return i;
	}
}
