package com.dormerex.nga;

import com.dormerex.code.CivilDateTime;
import com.dormerex.code.Timestamp;
import com.dormerex.util.Pair;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The DST rule App.adjustForDst applies and the keypad date format. */
public class ByteUtilsTest {
	private static final Timestamp AHEAD = new Timestamp(1000000), BACK = new Timestamp(2000000);

	private static Pair<Timestamp, Boolean> dst(long now, boolean on) {
		return ByteUtils.computeDstChange(new Timestamp(now), on, AHEAD, BACK, 3600, 60);
	}

	@Test
	public void dstChangesOnceNearItsMoment() {
		// Ten seconds after BACK with DST on, the time moves back 3600 s and DST turns off.
		Pair<Timestamp, Boolean> p = dst(BACK.seconds + 10, true);
		assertEquals(BACK.seconds + 10 - 3600, p.first.seconds);
		assertEquals(Boolean.FALSE, p.second);
		// One second before AHEAD, nothing changes yet.
		assertNull(dst(AHEAD.seconds - 1, false));
		// moments long past are not acted on
		assertNull(dst(BACK.seconds + 86400, false));
		assertNull(dst(BACK.seconds + 86400, true));
		// With no moments given, there is no change.
		assertNull(ByteUtils.computeDstChange(new Timestamp(AHEAD.seconds), false, null, null, 3600, 60));
	}

	@Test
	public void formatsKeypadDate() {
		CivilDateTime t = new CivilDateTime();
		t.year = 2026;
		t.month = 3;
		t.dayOfMonth = 5;
		t.hour = 7;
		t.minute = 8;
		t.second = 9;
		// %% prints %, while %Q and a trailing % are kept as written.
		assertEquals("2026-03-05 100% %Q%", ByteUtils.formatCivilDate("%Y-%m-%d 100%% %Q%", t));
	}
}
