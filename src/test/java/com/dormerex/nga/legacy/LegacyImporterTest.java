package com.dormerex.nga.legacy;

import com.dormerex.code.Timestamp;
import com.dormerex.nga.HubEventLog;
import com.dormerex.nga.HubHarness;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 10: the legacy data a hub finds in legacy_data/ at start-up. */
public class LegacyImporterTest {
	@Test
	public void hubImportsLegacyDataAtStartUp() throws Exception {
		HubHarness.start();
		File dir = new File(HubHarness.dir, "legacy-hub");
		File data = new File(dir, "legacy_data");
		new File(data, "uploads").mkdirs();
		int t = 970000000;
		write(new File(data, "events_primary.dat"), record(t, 0x11, 1, "legacy", true));
		// ByteBuffer writes big-endian: t, then 7, which are read back as dl-time and cfg-id, then
		// the config bytes.
		write(new File(data, "uploads/001_K41000091_2_1.STO"), ints(t, 7), "CFG".getBytes());
		write(new File(data, "uploads/002_K41000091_3_0.STO"), new byte[] { 2 }, new byte[8], new byte[] { 1, 0, 0, 0 },
				new byte[] { 0, 2 }, "EX".getBytes(), "LOG".getBytes());
		Process hub = HubHarness.startHub(dir, "");
		try {
			String config = await("up_config-result.txt", "kid=K41000091");
			assertTrue(config.contains("cfg-id=7") && config.contains("dl-time=" + t));
			assertTrue(await("up_key-events.txt", "kid=K41000091").matches("(?s).*\nevents=@\\S+ \\(3 bytes\\).*"));
			// The importer removes legacy_data once the import is done.
			assertFalse(data.exists());
		} finally {
			hub.destroy();
			hub.waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void skipsBadEventRecords() throws Exception {
		HubHarness.start();
		File data = Files.createTempDirectory(HubHarness.dir.toPath(), "legacy").toFile();
		// The record after the junk and the bad-CRC record is still read, so neither stops the
		// import.
		write(new File(data, "events_secondary.dat"), record(100, 0x11, 2, "one", true), "junk".getBytes(),
				record(101, 0x12, 0, "bad crc", false), record(102, 0x99, 1, "x", true));
		HubEventLog log = new HubEventLog(data);
		new LegacyImporter(data, new Timestamp(555)).importLegacy(null, log);
		List<String> got = new ArrayList<>();
		log.logFile.resetItr();
		for (byte[] r; (r = log.logFile.next()) != null;)
			got.add(r[4] + "/" + r[5] + "/" + new String(r, 7, r[6], "ISO-8859-1"));
		// good records kept (keypad 2 = flag 2), junk and a wrong CRC skipped, an unknown code kept as Unknown
		assertEquals("[17/2/one, 0/1/(0x99) x]", got.toString());
	}

	/** A legacy hub-event record: @NGA, length, CRC-16 (poly 0xA001 reflected) of the rest, time, code, keypad, text. */
	private static byte[] record(int time, int code, int keypad, String text, boolean goodCrc) {
		// The length 7 + text counts the bytes after the CRC: 4 for time, then code, keypad, text
		// length and the text.
		ByteBuffer b = ByteBuffer.allocate(15 + text.length()).put("@NGA".getBytes()).putShort((short) (7 + text.length()))
				.putShort((short) 0).putInt(time).put((byte) code).put((byte) keypad).put((byte) text.length())
				.put(text.getBytes());
		int crc = 0;
		// The CRC starts at byte 8, past the magic, the length and its own slot.
		for (int i = 8; i < b.capacity(); i++) {
			crc ^= b.get(i) & 0xFF;
			for (int k = 0; k < 8; k++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
		// The CRC is written at offset 6 only after it is computed. crc ^ 1 gives exactly one
		// wrong bit.
		return b.putShort(6, (short) (goodCrc ? crc : crc ^ 1)).array();
	}

	private static byte[] ints(int... v) {
		ByteBuffer b = ByteBuffer.allocate(4 * v.length);
		b.asIntBuffer().put(v);
		return b.array();
	}

	private static void write(File f, byte[]... parts) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts)
			b.write(p);
		Files.write(f.toPath(), b.toByteArray());
	}

	/** Waits for a server upload NAME whose text contains WHAT; returns that text. */
	private static String await(String name, String what) throws Exception {
		// Polls every 500 ms for up to 60 s, as the hub uploads in its own time.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(500))
			for (File f : HubHarness.uploads(name))
				if (new String(Files.readAllBytes(f.toPath())).contains(what))
					return new String(Files.readAllBytes(f.toPath()));
		throw new AssertionError("no upload " + name + " with " + what);
	}
}
