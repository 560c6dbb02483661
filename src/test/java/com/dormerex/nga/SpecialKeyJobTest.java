package com.dormerex.nga;

import com.dormerex.device.protocol.KeyFileReader;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** Job 6: a special key (kind 111) is disabled, its firmware upgraded and programmed through KeyChipAccess. */
public class SpecialKeyJobTest {
	@Test
	public void specialKeyIsDisabledUpgradedAndProgrammed() throws Exception {
		HubHarness.start();
		int mark = HubHarness.mark();
		HubHarness.chip("insert 1 special 53000001");
		HubHarness.awaitText(1, "Enter   PIN", mark, 90000);
		HubHarness.chip("pin 1 1234");
		// Ready.* is awaited from the mark after "Key ready", so the Ready shown before the insert
		// does not count.
		mark = HubHarness.awaitText(1, "Key     ready", mark, 30000);
		HubHarness.chip("remove 1");
		HubHarness.awaitText(1, "Ready.*", mark, 30000);

		// the event bundles (disable read-back, programming read-back) reach the server
		List<KeyFileReader> bundles = new ArrayList<>();
		long end = System.currentTimeMillis() + 90000;
		// Polls until there are at least two bundles and the last one no longer has the disable
		// bundle's checkValue, or 90 s pass.
		while ((bundles.size() < 2 || bundles.get(bundles.size() - 1).checkValue == 254) && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			// The list is rebuilt on each pass, so a file is never counted twice.
			bundles.clear();
			for (File f : HubHarness.uploads("up_key-events.events.bin")) {
				KeyFileReader r = new KeyFileReader(Files.readAllBytes(f.toPath()));
				if (r.type.toString().equals("K53000001"))
					bundles.add(r);
			}
		}
		assertTrue("bundles " + bundles.size(), bundles.size() >= 2);
		// The first bundle for the key is the disable read-back and the last is the programming
		// read-back.
		KeyFileReader disabled = bundles.get(0), programmed = bundles.get(bundles.size() - 1);
		assertTrue(disabled.checkValue == 254 && disabled.extraData.length >= 8);
		assertTrue(programmed.checkValue == 16781314 && programmed.keySerial.getCode() == 206);
	}
}
