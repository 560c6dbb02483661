/*
 * Locates device addresses inside a key image made of records. Each record is one address-space
 * byte, one length byte and a big-endian 2-byte start address, followed by that many data bytes.
 */
package com.dormerex.device.protocol;

import com.dormerex.util.Bytes;

public class KeyImageLocator {

	/**
	 * Returns {image offset of address, bytes left in the record from address}, or null when
	 * nothing matches. For example, a first record with length 16 and start 0x0100 searched for
	 * 0x0105 gives {9, 11}. In exact mode only a record starting at the address matches, giving
	 * {data offset, length}. The first matching record wins.
	 */
	public static int[] findRecord(final byte[] keyImage, final int address, final boolean exact) {
		 
		byte[] scratch = new byte[2];

		for (int offset = 0; offset < keyImage.length;) {

			final byte addressSpace = keyImage[offset++];
			final int length = keyImage[offset++] & 0xFF;

			scratch[0] = keyImage[offset++];
	        scratch[1] = keyImage[offset++];

			final int start = Bytes.readBigEndianShortAsInt(scratch);
			final int end = start + length;

			final boolean matches = exact ? (start == address) : (address >= start && address < end);

			if (matches) {
				return new int[] { offset + address - start, end - address };
			}

			offset += length;
		}

		return null;
	}

	/**
	 * Throws unless some record covers the address with at least length bytes remaining. The
	 * result is the image offset at which to write.
	 */
	public static int findWriteOffset(final byte[] keyImage, final int address, final int length) {
		final int[] writeArea = findRecord(keyImage, address, false);
		if (writeArea == null) {
			throw new RuntimeException("key-image does not write to " + address);
		}
		if (writeArea[1] < length) {
			throw new RuntimeException("key-image does not write " + length + " to " + address);
		}
		return writeArea[0];
	}
}
