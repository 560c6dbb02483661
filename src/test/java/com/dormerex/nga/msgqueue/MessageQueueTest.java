package com.dormerex.nga.msgqueue;

import com.dormerex.nga.App;
import com.dormerex.nga.HubHarness;
import com.dormerex.nga.KeypadSlot;
import com.dormerex.nga.hardware.ChipEvent;
import com.dormerex.nga.hardware.codes.HandHeldMessage;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The queue delivers sync callbacks in order on the posting thread and routes the chip's verify results. */
public class MessageQueueTest {
	@Test
	public void deliversInOrderAndRoutesVerifyResults() throws Exception {
		App app = HubHarness.start();
		MessageQueue q = new MessageQueue();
		List<String> calls = new ArrayList<>();
		Exception error = new Exception("x");
		q.onReset();
		// Chip events give no callback. KeyConfigured with 2 sets TRUE on KP2, and KeyBadPin with
		// 1 sets FALSE on KP1.
		q.handleChipEvent(new ChipEvent(HandHeldMessage.cHHMsgKeyConfigured.code, 2, null));
		q.onError(error, true);
		q.handleChipEvent(new ChipEvent(HandHeldMessage.cHHMsgKeyBadPin.code, 1, null));
		q.syncNow();
		q.onClose();
		try {
			q.post(new QueueHandler() {
				public void onUsbDriveInserted() {
					calls.add("usb");
				}

				public void onSyncStart() {
					calls.add("start " + Thread.currentThread().getName());
				}

				public void onSyncError(Throwable e, boolean show) {
					calls.add("error " + (e == error) + " " + show);
				}

				public void onSyncFinish() {
					calls.add("finish");
					// Stops the queue at its last queued event, ending the delivery that post runs
					// on this thread.
					q.shutdown();
				}

				public void onSyncNow() {
					calls.add("now");
				}
			});
			assertEquals("[start " + Thread.currentThread().getName() + ", error true true, now, finish]", calls.toString());
			assertEquals(Boolean.TRUE, app.hubChip.getKeypadResult(KeypadSlot.KP2).awaitValue(0));
			assertEquals(Boolean.FALSE, app.hubChip.getKeypadResult(KeypadSlot.KP1).awaitValue(0));
		} finally {
			// Cleared so that the results do not carry over to other tests of the same app.
			app.hubChip.getKeypadResult(KeypadSlot.KP1).clear();
			app.hubChip.getKeypadResult(KeypadSlot.KP2).clear();
		}
	}
}
