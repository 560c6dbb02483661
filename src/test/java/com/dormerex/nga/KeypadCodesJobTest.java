package com.dormerex.nga;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.fail;

/** Job 8: the keypad codes 11, 22, 33, 55, 66, 77 and 999. */
public class KeypadCodesJobTest {
	/**
	 * The 11 and 33 codes go to KP1 and 22 to KP2. The three waits run one after another, each
	 * from the mark it is given.
	 */
	@Test
	public void keypadCodesShowTheirText() throws Exception {
		HubHarness.start();
		int mark = HubHarness.mark();
		HubHarness.chip("keys 1 11");
		// The mark moves past the 11 text, so the 33 and 22 waits look only at text shown after
		// it.
		mark = HubHarness.awaitText(1, "12345642", mark, 10000);
		Thread.sleep(1500);   // the pad input thread ends a second after its text
		HubHarness.chip("keys 1 33");
		HubHarness.awaitText(1, "\\d\\d/\\d\\d/\\d\\d\\d\\d:\\d\\d:\\d\\d", mark, 10000);
		HubHarness.chip("keys 2 22");
		HubHarness.awaitText(2, "Sync    done", mark, 60000);

		// Each array is {code, key to insert, text to await}. The first array drives KP1 and the
		// second KP2, and both pads run at the same time.
		keyCodes(new String[] { "55", "user 41000055", "41000055" }, new String[] { "66", "gen2 20000066", "Battery 3\\.00V" });
		keyCodes(new String[] { "66", "user 41000066", "Battery 4\\.14V" }, new String[] { "77", "gen2 20000077", "Never   expires" });
		keyCodes(new String[] { "77", "user 41000077 temp", "\\d\\d/\\d\\d/\\d\\d23:59:59" });

		// 999 shows the server host on a hub that has never reached its server
		File dir = new File(HubHarness.dir, "offline-hub");
		// Port 1 keeps this hub from ever reaching a server, so it stays offline.
		Process hub = HubHarness.startHub(dir, "server.port=1\n");
		try {
			awaitOutput(dir, "[KP1] Ready   offline");
			// This writes to the offline hub's own chip-control file in append mode.
			// HubHarness.chip would drive the shared hub instead.
			try (Writer w = new FileWriter(new File(dir, "chip-control"), true)) {
				w.write("keys 1 999\n");
			}
			awaitOutput(dir, "[KP1] 127.0.0.1");
		} finally {
			// The wait lets this process end before another test starts a hub in the same
			// offline-hub folder.
			hub.destroy();
			hub.waitFor();
		}
	}

	/** On KP1 (and KP2): types the code, puts the key in when asked and waits for the text, then takes the key out. */
	private static void keyCodes(String[]... codeKeyText) throws Exception {
		Thread.sleep(1500);   // the last pad input threads have ended
		int mark = HubHarness.mark();
		int[] marks = new int[codeKeyText.length];
		// Every step is done on all pads before the next step starts, so both pads move through
		// their sessions together.
		for (int p = 0; p < codeKeyText.length; p++)
			HubHarness.chip("keys " + (p + 1) + " " + codeKeyText[p][0]);
		for (int p = 0; p < codeKeyText.length; p++)
			HubHarness.awaitText(p + 1, "Insert  key", mark, 10000);
		for (int p = 0; p < codeKeyText.length; p++)
			HubHarness.chip("insert " + (p + 1) + " " + codeKeyText[p][1]);
		for (int p = 0; p < codeKeyText.length; p++)
			marks[p] = HubHarness.awaitText(p + 1, codeKeyText[p][2], mark, 20000);
		for (int p = 0; p < codeKeyText.length; p++)
			HubHarness.chip("remove " + (p + 1));
		for (int p = 0; p < codeKeyText.length; p++)
			HubHarness.awaitText(p + 1, "Ready.*", marks[p], 20000);
	}

	/**
	 * Polls out.txt every 500 ms for up to 60 s. It needs a whole line equal to LINE, not a
	 * substring.
	 */
	private static void awaitOutput(File dir, String line) throws Exception {
		File out = new File(dir, "out.txt");
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(500))
			if (out.exists() && Files.readAllLines(out.toPath(), StandardCharsets.ISO_8859_1).contains(line))
				return;
		fail("the offline hub never showed " + line);
	}
}
