package com.dormerex.device.protocol;

import com.dormerex.b.a.a.schedule.CapacityMapper;
import com.dormerex.code.Checksum;
import com.dormerex.expression.DayExpr;
import com.dormerex.expression.TimeOffset;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HexFormat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Key record file -> key image -> KCG frame, as App.programKey builds it for a gen1 user key. */
public class KeyDatabaseTest {
	/**
	 * Built once. record() writes these bytes, and the first test expects the same 64 bytes in the
	 * key image at 1025.
	 */
	private static final byte[] SCHEDULE = schedule();

	@Test
	public void frameHoldsLocksSchedulesAndDstDatesWhitenedAndChecked() throws IOException {
		// Locks 0x5678 then 0x1234, with schedule and DST data.
		KeyDatabase db = KeyDatabase.parse(record(new int[] { 0x5678, 0x1234 }, true), false);
		DeviceInfo info = db.toDevicePacket(context(), 3, new LocalDate(2027, 3, 28), new LocalDate(2026, 10, 25), 1001);
		assertEquals(65, info.bufferSize);

		CommandPacket cmd = new CommandPacket();
		cmd.commandType = CommandType.KEYSETTING;
		cmd.flags = EnumSet.of(PacketFlag.RETURNBINARY, PacketFlag.CHANGELOCKNUM);
		cmd.recordCount = info.bufferSize;
		cmd.securityCode = db.seed;
		cmd.userCode = "K41000001";
		cmd.nonce = info.getIdentifier();
		long key = 0x1122334455667788L;
		// Byte 0 is checked before unwhitening, since whitening starts at byte 1.
		byte[] f = cmd.buildFrame(info.serialBytes, key);

		assertEquals(0x31, f[0]);
		// A second whitening with the same key gives back the plain frame, which must then pass
		// its check bytes.
		Checksum.whiten(f, key, f.length, 1);
		assertTrue(Checksum.verifyCheck(f, f.length));
		// flags, setKeyTime, recordCount, securityCode; userCode; nonce = deviceId, seed
		assertEquals("8100004100" + "78563412", HexFormat.of().formatHex(f, 1, 10));
		assertEquals("K41000001", new String(f, 10, 9, "US-ASCII"));
		// f5010000 is device 501 (0x1F5) little-endian, then the seed again.
		assertEquals("f501000078563412", HexFormat.of().formatHex(f, 19, 27));

		byte[] mem = new byte[0x10000];
		// From byte 27 up to the two check bytes come blocks: type 4, a length byte, a big-endian
		// address, then that many data bytes. Each is copied here into a 64 KiB image.
		for (int p = 27; p < f.length - 2; p += 4 + (f[p + 1] & 0xFF)) {
			assertEquals(4, f[p]);
			System.arraycopy(f, p + 4, mem, (f[p + 2] & 0xFF) << 8 | f[p + 3] & 0xFF, f[p + 1] & 0xFF);
		}
		// 3 as given, then the seed, then 1001 = 0x3E9 as e9030000.
		assertEquals("030078563412e9030000", HexFormat.of().formatHex(mem, 50, 60));
		// move ahead (2027 = epoch + 1), move back, the record's recurring date
		assertEquals("23281025e329", HexFormat.of().formatHex(mem, 716, 722));
		assertEquals(1, mem[1024]);
		assertArrayEquals(SCHEDULE, Arrays.copyOfRange(mem, 1025, 1025 + 64));
		// The lock table at 0x5000 holds four bytes per lock. 0x1234 comes before 0x5678, the
		// reverse of the record's order.
		assertEquals("3412000078560000", HexFormat.of().formatHex(mem, 20480, 20488));
		// The data area follows the 65 entries, and 0x1234's bytes 04 05 06 come first.
		assertEquals("040506010203", HexFormat.of().formatHex(mem, 20480 + 4 * 65, 20480 + 4 * 65 + 6));
	}

	@Test
	public void recordOverTheLockLimitIsRefused() throws IOException {
		// 3600 locks are accepted, while 3601 are refused with InvalidRangeException.
		int[] locks = new int[3601];
		for (int i = 0; i < locks.length; i++)
			locks[i] = i + 1;
		KeyDatabase db = KeyDatabase.parse(record(Arrays.copyOf(locks, 3600), false), false);
		assertEquals(3600, db.toDevicePacket(context(), 0, null, null, null).bufferSize);
		try {
			KeyDatabase.parse(record(locks, false), false).toDevicePacket(context(), 0, null, null, null);
			fail("3601 locks accepted");
		} catch (InvalidRangeException expected) {
		}
	}

	@Test
	public void negativeRestrictionOffsetSurvivesTheRecord() {
		KeyRecord r = new KeyRecord();
		r.restriction = new DayExpr(3, new TimeOffset(-90));
		assertEquals(-90, KeyRecord.fromBytes(r.toBytes()).restriction.getOffset());
	}

	private static RequestContext context() {
		RequestContext ctx = new RequestContext();
		ctx.currentTime = new DateTime(2026, 6, 1, 12, 0);
		ctx.maxKeyBytes = 3600;
		ctx.maxKeys = 3300;
		ctx.slotTable = new CapacityMapper(65);
		return ctx;
	}

	/** A key record file: seed 0x12345678, device 501; lock n has data bytes 3n+1..3n+3. */
	private static byte[] record(int[] locks, boolean scheduleAndDst) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(0x12345678);
		o.writeInt(501);
		o.writeBoolean(false);
		o.writeInt(0);
		o.writeShort(locks.length);
		for (int i = 0; i < locks.length; i++) {
			// Lock numbers are written little-endian, although DataOutputStream writes big-endian.
			o.writeInt(Integer.reverseBytes(locks[i]));
			o.write(new byte[] { (byte) (3 * i + 1), (byte) (3 * i + 2), (byte) (3 * i + 3) });
		}
		// One flag byte, then either the schedule and DST fields or a single 0 byte.
		o.writeByte(scheduleAndDst ? 1 : 0);
		if (scheduleAndDst) {
			o.write(SCHEDULE);
			o.writeByte(1);
			o.writeBoolean(true);
			o.writeShort(2000);
			o.writeByte(3);
			o.writeByte(29);
		} else
			o.writeByte(0);
		return b.toByteArray();
	}

	private static byte[] schedule() {
		KeyRecord r = new KeyRecord();
		r.startDate = new LocalDate(2026, 1, 1);
		r.expiry = new LocalDateTime(2027, 1, 1, 0, 0);
		return r.toBytes();
	}
}
