package com.dormerex.nga.hardware;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The stopped-clock detection of the hub time. */
public class ChipTimeSourceTest {
	/** A chip whose clock shows the given seconds, valid bit set. */
	private static class Chip extends KeypadHub {
		int second;

		Chip() {
			super(null, null);
		}

		@Override
		public ChipDate getRtcTime() {
			ChipDate d = new ChipDate();
			d.year = 2026;
			d.second = second;
			d.dateValid = true;
			return d;
		}
	}

	@Test
	public void detectsStoppedClock() throws Exception {
		Chip chip = new Chip();
		ChipTimeSource time = new ChipTimeSource(chip, 60);
		time.refresh();
		assertFalse(time.clockStopped);
		// Over 2 s passes, so two whole seconds have elapsed despite timer jitter.
		Thread.sleep(2100);
		// between reads the hub extrapolates
		assertEquals(time.getTime().seconds, new com.dormerex.code.Timestamp(chip.getRtcTime()).seconds + 2);
		chip.second = 2;
		time.refresh();
		assertFalse(time.clockStopped);
		// a clock that reads the same after two seconds has stopped, even with the valid bit set
		Thread.sleep(2100);
		time.refresh();
		assertTrue(time.clockStopped);
		// Any change of the shown second clears the flag again.
		chip.second = 5;
		time.refresh();
		assertFalse(time.clockStopped);
	}
}
