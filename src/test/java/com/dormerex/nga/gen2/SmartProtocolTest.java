package com.dormerex.nga.gen2;

import com.dormerex.code.Packet;
import com.dormerex.code.Token;
import com.dormerex.nga.App;
import com.dormerex.nga.DormerexException;
import com.dormerex.nga.HubHarness;
import com.dormerex.nga.KeypadSlot;
import com.dormerex.nga.hardware.KeypadHub;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The smart-packet link of KeyConfigurator's javadoc, and the key's HTTP requests and responses carried over it. */
public class SmartProtocolTest {
	private static final byte[] SERIAL = { 0x20, 2, 1, 0x20, 0, 0, 0x09, 0 };
	private static final Token TOKEN = new Packet(SERIAL, true).toToken();

	/** A key in KP1: keeps each packet the hub writes (op 0x34) and answers it with the next queued frame. */
	private static class FakeKey extends KeypadHub {
		final List<byte[]> packets = new ArrayList<>();
		final List<Integer> pointers = new ArrayList<>();
		final ArrayDeque<byte[]> replies = new ArrayDeque<>();
		private final ByteArrayOutputStream in = new ByteArrayOutputStream();
		private byte[] frame;

		FakeKey(byte[]... replies) {
			super(null, null);
			Collections.addAll(this.replies, replies);
		}

		@Override
		public void writeKeyBytes(int op, int pointer, byte[] data, KeypadSlot kp) {
			assertEquals(0x34, op);
			pointers.add(pointer);
			in.writeBytes(data);
			// Bit 15 of the pointer marks a packet's last chunk. Only then is the packet kept and
			// the next reply frame put up for reading.
			if ((pointer & 0x8000) != 0) {
				packets.add(in.toByteArray());
				in.reset();
				frame = replies.poll();
			}
		}

		@Override
		public byte[] readKeyBytes(int op, int pointer, int length, KeypadSlot kp) {
			// Op 0x31 reads from the start of the frame. Op 0x41 reads on from 4 + pointer, so
			// pointer 60 means frame byte 64.
			int from = op == 0x31 ? 0 : 4 + pointer;
			assertTrue(op == 0x31 || op == 0x41 && pointer >= 60);
			return Arrays.copyOfRange(frame, from, from + length);
		}

		@Override
		public Packet readKeySerial(KeypadSlot kp) {
			return new Packet(SERIAL, true);
		}
	}

	private static int fletcher(byte[] b, int off, int len) {
		int s1 = 0, s2 = 0;
		for (int i = off; i < off + len; i++) {
			s1 = (s1 + (b[i] & 0xff)) % 255;
			s2 = (s2 + s1) % 255;
		}
		return s2 << 8 | s1;
	}

	/** A reply frame: LE16 len, LE16 fletcher16 over type and data, LE16 type, data. */
	private static byte[] frame(int type, byte[] data) {
		byte[] f = new byte[6 + data.length];
		// The length counts the 2 type bytes and the data but not the 4-byte head, so empty data
		// gives 2.
		f[0] = (byte) (2 + data.length);
		f[1] = (byte) ((2 + data.length) >> 8);
		f[4] = (byte) type;
		f[5] = (byte) (type >> 8);
		System.arraycopy(data, 0, f, 6, data.length);
		// Only type and data are summed, so the check goes into bytes 2 and 3 after they are
		// filled.
		int chk = fletcher(f, 4, 2 + data.length);
		f[2] = (byte) chk;
		f[3] = (byte) (chk >> 8);
		return f;
	}

	private static int type(byte[] packet) {
		return (packet[2] & 0xff) | (packet[3] & 0xff) << 8;
	}

	private static byte[] params(byte[] packet) {
		// A hub packet's check covers everything before it, recNum and type included, unlike a
		// reply frame's check.
		int chk = fletcher(packet, 0, packet.length - 2);
		assertEquals(chk, (packet[packet.length - 2] & 0xff) | (packet[packet.length - 1] & 0xff) << 8);
		return Arrays.copyOfRange(packet, 4, packet.length - 2);
	}

	private static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 7 + seed);
		return b;
	}

	@Test
	public void packetFramingAndChecks() throws Exception {
		App app = HubHarness.start();
		byte[] longData = bytes(150, 3);
		byte[] corrupt = frame(0xff02, new byte[0]);
		// Raising the low check byte keeps the frame well formed but makes it fail its check.
		corrupt[2]++;
		FakeKey key = new FakeKey(frame(0xff02, new byte[0]), frame(0xff20, longData), corrupt,
				frame(0xff3a, new byte[0]), frame(0xff20, new byte[] { (byte) 0xb8, 0x0b }));
		SmartProtocol smart = new SmartProtocol(key, KeypadSlot.KP1, TOKEN, app.getLogger());

		// LE16 recNum, LE16 type, params, fletcher16 (sum1, sum2): "abcde" gives the known pair 0xF0, 0xC8
		assertEquals(0, smart.transact(PacketType.CustSetTimeZoneInfo, 1, 0xff02, "abcde".getBytes(), false).length);
		assertArrayEquals(new byte[] { 1, 0, 0x22, 0, 'a', 'b', 'c', 'd', 'e', 0x14, (byte) 0xc0 }, key.packets.get(0));
		// The 11-byte packet fits in one chunk, so its single write is at offset 0 with the
		// last-chunk bit set.
		assertEquals(List.of(0x8000), key.pointers);

		// a packet over 64 bytes goes in 64-byte chunks; a frame over 60 bytes is read on with op 0x41
		byte[] params = bytes(100, 1);
		assertArrayEquals(longData, smart.transact(PacketType.GetBasicInfo, 2, 0xff20, params, true));
		// 4 head bytes, 100 params and 2 check bytes make 106: 64 go at pointer 0, then 42 at
		// 0x8000 | 64. The first 0x8000 belongs to the earlier packet.
		assertEquals(List.of(0x8000, 0, 0x8000 | 64), key.pointers);
		assertArrayEquals(params, params(key.packets.get(1)));

		try {
			smart.transact(PacketType.Confirm, 3, 0xff02, null, false);
			fail("corrupt frame accepted");
		} catch (DormerexException e) {
			assertTrue(e.getMessage().contains("FletcherCheckSum"));
		}

		// a packet the key did not get is sent again
		assertArrayEquals(new byte[] { (byte) 0xb8, 0x0b }, smart.transact(PacketType.GetBasicInfo, 4, 0xff20, null, true));
		// After the 0xff3a reply, packet 3 goes out again unchanged as packet 4, recNum included.
		assertEquals(5, key.packets.size());
		assertArrayEquals(key.packets.get(3), key.packets.get(4));
	}

	@Test
	public void httpRequestAndResponseEncoding() throws Exception {
		App app = HubHarness.start();
		byte[] body = bytes(5000, 5);
		byte[] next = { 0, 0, 0, 0, 'G', 'E', 'T', 0, '/', 0, 0 };
		// There is one reply per packet, in order: the two body chunks (4096 + 904 bytes),
		// acknowledgements for the response head and first chunk, the next request after the last
		// chunk, and an empty frame for the 404 head.
		FakeKey key = new FakeKey(frame(0xff31, Arrays.copyOfRange(body, 0, 4096)),
				frame(0xff31, Arrays.copyOfRange(body, 4096, 5000)), frame(0xff02, new byte[0]), frame(0xff02, new byte[0]),
				frame(0xff30, next), frame(0xff30, new byte[0]));
		KeyConfigurator kc = new KeyConfigurator(app, KeypadSlot.KP1, TOKEN);
		Field smart = KeyConfigurator.class.getDeclaredField("smart");
		smart.setAccessible(true);
		// The private field smart is replaced so that the configurator talks to FakeKey.
		smart.set(kc, new SmartProtocol(key, KeypadSlot.KP1, TOKEN, app.getLogger()));

		// LE32 body length, method NUL, uri NUL, headers NUL; the body read in chunks from LE32 offsets
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		// 0x1388 = 5000, the body length.
		r.writeBytes(new byte[] { (byte) 0x88, 0x13, 0, 0 });
		r.writeBytes("POST\0/endpoint/services/wifi/upload/events?n=1\0Content-Type: application/octet-stream\r\nX-Key: K1\0"
				.getBytes(StandardCharsets.UTF_8));
		HttpRequestSpec request = kc.parseHttpRequest(r.toByteArray());
		assertEquals("POST", request.method);
		assertEquals("/endpoint/services/wifi/upload/events?...", request.getUriWithoutQuery());
		assertEquals("application/octet-stream", request.headers.get("Content-Type"));
		assertEquals("K1", request.headers.get("X-Key"));
		assertArrayEquals(body, request.body);
		// The second chunk is asked for at offset 4096.
		assertArrayEquals(new byte[] { 0, 0x10, 0, 0 }, params(key.packets.get(1)));

		// LE32 body length, LE16 status, status text NUL, headers NUL; then LE32 offset + up to 4096 body bytes
		HttpResponseInfo response = new HttpResponseInfo();
		response.status = 200;
		response.statusText = "OK";
		response.headers.put("content-type", "application/octet-stream");
		response.body = body;
		assertArrayEquals(next, kc.encodeHttpResponse(response));
		byte[] head = params(key.packets.get(2));
		assertEquals(0xff32, type(key.packets.get(2)));
		// LE32 5000, then LE16 200.
		assertArrayEquals(new byte[] { (byte) 0x88, 0x13, 0, 0, (byte) 200, 0 }, Arrays.copyOf(head, 6));
		assertEquals("OK\0content-type: application/octet-stream\0", new String(head, 6, head.length - 6, StandardCharsets.UTF_8));
		byte[] last = params(key.packets.get(4));
		assertEquals(0xff33, type(key.packets.get(4)));
		assertArrayEquals(new byte[] { 0, 0x10, 0, 0 }, Arrays.copyOf(last, 4));
		assertArrayEquals(Arrays.copyOfRange(body, 4096, 5000), Arrays.copyOfRange(last, 4, last.length));

		// an empty body: the key answers HttpGotResponse with its next request
		response.body = null;
		response.status = 404;
		assertEquals(0, kc.encodeHttpResponse(response).length);
		// 0x194 = 404, after a body length of 0. With no body only the head packet goes out, so
		// five packets become six.
		assertEquals(6, key.packets.size());
		assertArrayEquals(new byte[] { 0, 0, 0, 0, (byte) 0x94, 1 }, Arrays.copyOf(params(key.packets.get(5)), 6));
	}
}
