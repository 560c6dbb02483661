package com.dormerex.nga.gen2;

import com.dormerex.nga.HubHarness;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Job 7: a gen2 key is configured over the server pass-through (KeyConfigurator); a slow-flash gen2 key with a
 * cached record (K20000002, item 510) from its record (PassThroughConfigurator), its events stored and uploaded.
 */
public class Gen2KeyJobTest {
	@Test
	public void passThroughAndCachedRecord() throws Exception {
		HubHarness.start();
		// Waits for a finished sync. The empty text matches any file with that name.
		awaitUpload("sync_success.txt", "");
		// The pass-through count before the inserts.
		int served = HubHarness.uploads("wifi_upload_events.txt").size();
		int mark = HubHarness.mark();
		HubHarness.chip("insert 1 gen2 20000001");
		HubHarness.awaitText(1, "Key     ready", mark, 30000);
		// The first key causes exactly one server pass-through.
		assertEquals(served + 1, HubHarness.uploads("wifi_upload_events.txt").size());
		HubHarness.chip("remove 1");

		HubHarness.chip("insert 2 gen2 20000002 kind=0x12");
		// The mark moves past KP2's "Key ready", so the Ready.* wait below sees only later text.
		mark = HubHarness.awaitText(2, "Key     ready", mark, 30000);
		assertEquals("answered by the hub, not the server", served + 1,
				HubHarness.uploads("wifi_upload_events.txt").size());
		HubHarness.chip("remove 2");
		HubHarness.awaitText(2, "Ready.*", mark, 30000);
		// The stored events of the second key must reach the server.
		awaitUpload("up_gen2KeyEvents.txt", "kserial=K20000002");
	}

	private static void awaitUpload(String name, String text) throws Exception {
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end) {
			for (File f : HubHarness.uploads(name))
				if (new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains(text))
					return;
			Thread.sleep(500);
		}
		fail("no upload " + name + " with " + text);
	}
}
