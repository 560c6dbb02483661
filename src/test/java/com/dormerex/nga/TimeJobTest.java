package com.dormerex.nga;

import com.dormerex.code.Timestamp;
import com.dormerex.util.FileIO;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 9: clock sync and UTC offset from the server, DST change, stopped clock. */
public class TimeJobTest {
	/** Unix seconds of 1996-01-01 00:00 UTC. */
	private static final long EPOCH_1996 = 820454400L;

	@Test
	public void syncCorrectsClockAndUtcOffset() throws Exception {
		App app = HubHarness.start();
		int uploaded = HubHarness.uploads("nga-events.bin").size();
		// The chip clock is set 1000 s behind and utc-offset to 0, so the sync must correct both.
		app.setTime(new Timestamp(app.hubChip.clock.getTime().seconds - 1000));
		config(app, "utc-offset", "0");
		app.syncThread.scheduleSync(null, 0);
		// Only uploads after the first UPLOADED files count, so earlier events cannot satisfy the
		// wait.
		List<int[]> events = awaitEvents(uploaded, EventType.UTCOffsetChanged, 0);
		assertTrue(app.getSettings().getInteger("utc-offset") != 0);
		// the chip holds local time, so the hub's UTC time is right again
		assertTrue(Math.abs(app.currentTime().seconds - (System.currentTimeMillis() / 1000 - EPOCH_1996)) <= 5);
		assertTrue(has(events, EventType.UTCOffsetChanged, 0));
		assertTrue(has(events, EventType.RTCCorrected, 0));
	}

	@Test
	public void dstMovesClockAheadOnce() throws Exception {
		App app = HubHarness.start();
		int offset = app.getSettings().getInteger("utc-offset");
		long before = new Timestamp(app.hubChip.getRtcTime()).seconds;
		// the clock moves at 02:00 of the dst-move-ahead day; that was 90 s ago
		config(app, "dst-on", "false", "dst-move-ahead", Long.toString(before - 2 * 3600 - 90));
		app.onSyncTick();
		try {
			long after = new Timestamp(app.hubChip.getRtcTime()).seconds;
			// Allows 5 s of drift.
			assertEquals(before + 3600, after, 5);
			assertEquals(Boolean.TRUE, app.getSettings().getBoolean("dst-on"));
			assertEquals(offset + 3600, (int) app.getSettings().getInteger("utc-offset"));
			// dst-on is now true, so a second tick must not move the clock again.
			app.onSyncTick();
			assertEquals(after, new Timestamp(app.hubChip.getRtcTime()).seconds, 5);
		} finally {
			// Puts the clock back an hour and restores the offset and DST settings for the tests
			// that share this hub.
			app.setTime(new Timestamp(app.hubChip.clock.getTime().seconds - 3600));
			config(app, "dst-on", "false", "dst-move-ahead", "", "utc-offset", Integer.toString(offset));
		}
	}

	@Test
	public void stoppedClockIsShownAndFlagged() throws Exception {
		App app = HubHarness.start();
		int uploaded = HubHarness.uploads("nga-events.bin").size();
		int mark = HubHarness.mark();
		HubHarness.chip("rtcstop");
		Thread.sleep(1000);
		HubHarness.chip("insert 1 user 41000001");
		try {
			// "Clock stopped" is awaited from the mark after "Reading", so it must follow that
			// text.
			HubHarness.awaitText(1, "Clock +stopped", HubHarness.awaitText(1, "Reading.*", mark, 20000), 20000);
		} finally {
			HubHarness.chip("remove 1");
			// Unix seconds minus EPOCH_1996 plus utc-offset gives the local time the chip holds.
			app.setTime(new Timestamp(System.currentTimeMillis() / 1000 - EPOCH_1996
					+ app.getSettings().getInteger("utc-offset")));
		}
		// events logged while the clock is stopped carry flag 4
		List<int[]> events = awaitEvents(uploaded, EventType.KeyInserted, 4 | 1);
		assertTrue(has(events, EventType.KeyInserted, 4 | 1));
		assertTrue(has(events, EventType.RTCStop, 0));
	}

	/**
	 * KV holds key, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
	 */
	static void config(App app, String... kv) throws Exception {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		app.saveConfig(p);
	}

	/** True if an event of that type has all of the flags. */
	private static boolean has(List<int[]> events, EventType type, int flags) {
		for (int[] e : events)
			if (e[0] == type.value && (e[1] & flags) == flags)
				return true;
		return false;
	}

	/**
	 * Waits for an event of that type with those flags in the hub-event uploads after the first SKIP ones;
	 * returns their events as {type, flags}.
	 */
	private static List<int[]> awaitEvents(int skip, EventType type, int flags) throws Exception {
		long end = System.currentTimeMillis() + 70000;
		while (true) {
			List<int[]> r = new ArrayList<>();
			List<File> files = HubHarness.uploads("nga-events.bin");
			// Uploads only grow, so SKIP never exceeds the file count.
			for (File f : files.subList(skip, files.size())) {
				byte[] b = FileIO.readFileBytes(f);
				// Byte 4 is the type, byte 5 the flags and byte 6 the data length, so a record is
				// 7 + length bytes. With length 3 the next record starts 10 bytes on. A trailing
				// part shorter than 7 bytes is ignored.
				for (int i = 0; i + 7 <= b.length; i += 7 + (b[i + 6] & 0xFF))
					r.add(new int[] { b[i + 4] & 0xFF, b[i + 5] & 0xFF });
			}
			// On timeout, what was found is returned without failing. Callers assert on it.
			if (has(r, type, flags) || System.currentTimeMillis() > end)
				return r;
			Thread.sleep(500);
		}
	}
}
