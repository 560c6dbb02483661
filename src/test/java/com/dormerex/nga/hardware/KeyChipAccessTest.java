package com.dormerex.nga.hardware;

import com.dormerex.code.Checksum;
import com.dormerex.device.protocol.KeyFileReader;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Rule: the special key's event bundle is a key file KeyFileReader accepts, the records its event data. */
public class KeyChipAccessTest {
	@Test
	public void buildKeyPacketGivesKeyFileWithRecordsAsEventData() {
		byte[] kst = new byte[89];
		kst[0] = kst[49] = 111;
		kst[1] = kst[50] = 2;
		kst[2] = 5;
		kst[3] = 0x53;
		kst[6] = 1;
		kst[7] = Checksum.crc8(kst, 7);
		kst[45] = 2;
		byte[] records = new byte[16];
		for (int i = 0; i < records.length; i++)
			records[i] = (byte) (i + 1);

		KeyChipAccess access = new KeyChipAccess(null, null);
		KeyFileReader file = new KeyFileReader(access.buildKeyPacket(kst, records, 16781314));
		assertEquals("K53000001", file.type.toString());
		assertEquals(2, file.programCount);
		assertArrayEquals(records, file.extraData);
		assertEquals(16781314, file.checkValue);

		file = new KeyFileReader(access.buildKeyPacket(kst, new byte[0], 254));
		assertEquals(0, file.extraData.length);
		assertEquals(254, file.checkValue);
	}
}
