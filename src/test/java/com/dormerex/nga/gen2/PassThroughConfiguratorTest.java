package com.dormerex.nga.gen2;

import com.dormerex.code.Packet;
import com.dormerex.nga.HubHarness;
import com.dormerex.nga.KeypadSlot;
import org.junit.Test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The cached gen2 record, key_records.kr_file_g2, as PassThroughConfigurator decodes it. */
public class PassThroughConfiguratorTest {
	/**
	 * Key byte i is 0x11 * i, so the key runs 0x00, 0x11 ... 0xff.
	 */
	private static final byte[] KEY = new byte[16];
	static {
		for (int i = 0; i < 16; i++)
			KEY[i] = (byte) (0x11 * i);
	}

	/**
	 * payload, LE32 sum of the payload bytes (+ sumError), 16-byte tail; byte i before the tail XORed with
	 * (key ^ tail)[i % 16] + i / 16
	 */
	private static byte[] record(byte[] payload, int sumError) {
		// The payload is followed by 4 sum bytes and the 16-byte tail, so a 40-byte payload gives
		// 60 bytes.
		byte[] rec = new byte[payload.length + 20];
		System.arraycopy(payload, 0, rec, 0, payload.length);
		int sum = sumError;
		for (byte b : payload)
			sum += b & 0xff;
		// The sum goes low byte first. sumError lets a test make it wrong on purpose.
		for (int i = 0; i < 4; i++)
			rec[payload.length + i] = (byte) (sum >> 8 * i);
		for (int i = 0; i < 16; i++)
			rec[payload.length + 4 + i] = (byte) (0xa5 + 3 * i);
		// The sum is scrambled but the tail is not. Byte 17 uses (0x11 ^ tail[1]) + 1; tail[1] is
		// 0xa8, so that gives 0xba.
		for (int i = 0; i < payload.length + 4; i++)
			rec[i] ^= (byte) ((KEY[i & 15] ^ rec[payload.length + 4 + (i & 15)]) + (i >> 4));
		return rec;
	}

	@Test
	public void recordDecoding() throws Exception {
		PassThroughConfigurator ptc = new PassThroughConfigurator(HubHarness.start(), KeypadSlot.KP1, null,
				new Packet(new byte[] { 0x12, 2, 1, 0x20, 0, 0, 0x08, 0 }, true));
		// decodeRecord is private. Called through reflection, its exceptions arrive wrapped in
		// InvocationTargetException.
		Method decode = PassThroughConfigurator.class.getDeclaredMethod("decodeRecord", byte[].class, byte[].class);
		decode.setAccessible(true);

		// a plain payload (first LE32 not 0) is the configuration as it is; 40 bytes use the key bytes + 0, 1, 2
		byte[] plain = "gen2 configuration of key K20000008 ....".getBytes(StandardCharsets.US_ASCII);
		assertArrayEquals(plain, (byte[]) decode.invoke(ptc, record(plain, 0), KEY));

		// LE32 0, 0xCC, then a zlib block
		byte[] text = "a longer configuration, a longer configuration, a longer configuration".getBytes(StandardCharsets.US_ASCII);
		Deflater deflater = new Deflater();
		deflater.setInput(text);
		deflater.finish();
		byte[] block = new byte[200];
		int n = deflater.deflate(block);
		byte[] packed = new byte[5 + n];
		packed[4] = (byte) 0xcc;
		System.arraycopy(block, 0, packed, 5, n);
		assertArrayEquals(text, (byte[]) decode.invoke(ptc, record(packed, 0), KEY));

		// a wrong sum, or a record scrambled with another key, is refused
		byte[] otherKey = KEY.clone();
		// Key byte 5 scrambles bytes 5, 21 and 37 of the 44, so the unscrambled sum no longer
		// matches.
		otherKey[5]++;
		for (Object[] bad : new Object[][] { { record(plain, 1), KEY }, { record(plain, 0), otherKey } }) {
			try {
				decode.invoke(ptc, bad);
				fail("bad record accepted");
			} catch (InvocationTargetException e) {
				assertEquals("deo checksum fail", e.getCause().getMessage());
			}
		}
	}
}
