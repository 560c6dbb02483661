package com.dormerex.device.protocol;

import com.dormerex.code.Checksum;
import com.dormerex.code.CodeException;

import org.joda.time.LocalDateTime;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** A key's KST file (89 bytes: the key header, the check value, the two check bytes). */
public class KeyFileReaderTest {

	@Test
	public void readsKstImageAndRefusesCorruptOnes() {
		// ver1 0x85 is 0x80 | 5, and getCode() still reads 5.
		KeyFileReader k = new KeyFileReader(kst(0x85, 0x01));
		assertEquals("K41000001", k.type.toString());
		assertEquals(110, k.keySerial.getKind());
		assertEquals(5, k.keySerial.getCode());
		assertTrue(k.flagMaster);
		assertTrue(k.flagDuplicates);
		assertFalse(k.hasFlagTemporary());
		assertTrue(k.ready);
		assertEquals(65, k.getLockCount());
		// 6600 × 0xA0 / 255 = 6600 × 160 / 255 = 4141 with integer division.
		assertEquals(6600 * 0xA0 / 255, k.computeVoltageMillis());
		assertEquals(new LocalDateTime(2026, 6, 1, 12, 30, 15), k.clockSet);
		// Read big-endian from bytes 75 to 78.
		assertEquals(0x12345678, k.checkValue);
		assertEquals(2026, k.getYear());

		byte[] corrupt = kst(0x05, 0);
		// Changed after the check bytes were appended, so the check fails.
		corrupt[60] ^= 1;
		expectRefused(corrupt, "crc fail");
		byte[] otherHeader = kst(0x05, 0);
		// Byte 50 no longer matches serial byte 1. The check is recomputed, so only that mismatch
		// is refused.
		otherHeader[50] = 6;
		expectRefused(Checksum.appendCheck(otherHeader, 87), "discrepancy");
	}

	private static void expectRefused(byte[] file, String why) {
		try {
			new KeyFileReader(file);
			fail("accepted a KST with " + why);
		} catch (CodeException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains(why));
		}
	}

	/** Key K41000001 kind 110 version 5 (serial byte 1 = ver1), header flags byte [63] = flags. */
	private static byte[] kst(int ver1, int flags) {
		byte[] b = new byte[87];
		byte[] serial = { 0x6E, (byte) ver1, 0, 0x41, 0, 0, 1 };
		System.arraycopy(serial, 0, b, 0, 7);
		b[7] = Checksum.crc8(b, 7);
		// Seconds are stored times four, so 60 reads back as 15.
		byte[] clock = { 15 * 4, 30, 12, 1, 6, 0, 30 };
		System.arraycopy(clock, 0, b, 24, 7);
		b[48] = (byte) 0x80;
		b[49] = 0x6E;
		b[50] = (byte) ver1;
		b[52] = 0x30;
		b[59] = (byte) 0xA0;
		b[61] = 65;
		b[63] = (byte) flags;
		b[75] = 0x12;
		b[76] = 0x34;
		b[77] = 0x56;
		b[78] = 0x78;
		// Appends the two check bytes: 87 + 2 = 89.
		return Checksum.appendCheck(b, 87);
	}
}
