package com.dormerex.nga;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

/**
 * Job 5: programmer (master) and grand-master keys through KeyProgrammer, then the rules of its prompts:
 * 8 digits, a bad code or number prompts again, ServerCommFail leads to initGM, a login number when the
 * server asks for one, a code of 0 skips the second step, a disabled key is shown as such.
 */
public class KeyProgrammerJobTest {
	/** Whether a stored upload whose name contains NAME holds every one of the lines. */
	private static boolean uploaded(String name, String... lines) throws Exception {
		for (File f : HubHarness.uploads(name)) {
			String text = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
			boolean all = true;
			for (String l : lines)
				all &= text.contains("\n" + l + "\n");
			// All the lines must be in the same upload.
			if (all)
				return true;
		}
		return false;
	}

	@Test
	public void programmerKeyIsConfiguredWithItsProgramCode() throws Exception {
		HubHarness.start();
		// Every test shares one hub, so texts before this mark are not counted.
		int mark = HubHarness.mark();
		HubHarness.chip("insert 1 master 4D000001");
		HubHarness.awaitText(1, "Program code", mark, 30000);
		HubHarness.chip("pin 1 11112222");
		// The following waits look only after the ready text.
		mark = HubHarness.awaitText(1, "Key     ready", mark, 30000);
		HubHarness.chip("remove 1");
		// Back to Ready, so the slot is idle for the next test on the shared hub.
		HubHarness.awaitText(1, "Ready.*", mark, 30000);
		assertTrue(uploaded("up_config-result", "kid=K4D000001", "cfg-id=3"));
	}

	@Test
	public void grandMasterKeyIsIssuedAndGivenASecondCode() throws Exception {
		HubHarness.start();
		int mark = HubHarness.mark();
		HubHarness.chip("insert 2 gm 47000001");
		HubHarness.awaitText(2, "Issue   number", mark, 30000);
		HubHarness.chip("pin 2 11111111");
		mark = HubHarness.awaitText(2, "Bad     issue no", mark, 30000);
		HubHarness.chip("pin 2 87654321");
		mark = HubHarness.awaitText(2, "Program code", mark, 30000);
		HubHarness.chip("pin 2 33334444");
		mark = HubHarness.awaitText(2, "Key     ready", mark, 30000);
		HubHarness.chip("remove 2");
		HubHarness.awaitText(2, "Ready.*", mark, 30000);
		assertTrue(uploaded("issueKey", "num=87654321"));
		assertTrue(uploaded("up_config-result", "kid=K47000001", "cfg-id=1"));
		assertTrue(uploaded("up_config-result", "kid=K47000001", "cfg-id=2"));
	}

	@Test
	public void programCodeNeedsEightDigitsAndABadCodePromptsAgain() throws Exception {
		HubHarness.start();
		int mark = HubHarness.mark();
		HubHarness.chip("insert 1 master 4D000001");
		mark = HubHarness.awaitText(1, "Program code", mark, 30000);
		HubHarness.chip("pin 1 123");
		mark = HubHarness.awaitText(1, "More    digits", mark, 30000);
		// After "More digits", the prompt comes back.
		mark = HubHarness.awaitText(1, "Program code", mark, 30000);
		HubHarness.chip("pin 1 99998888");
		mark = HubHarness.awaitText(1, "Bad     code", mark, 30000);
		HubHarness.chip("remove 1");
		HubHarness.awaitText(1, "Ready.*", mark, 30000);
	}

	@Test
	public void grandMasterInitGmLoginNumberAndZeroSkip() throws Exception {
		HubHarness.start();
		int mark = HubHarness.mark();
		HubHarness.chip("insert 2 gm 47000002");
		mark = HubHarness.awaitText(2, "Login   number", mark, 30000);
		// initGM was sent before the login prompt.
		assertTrue(uploaded("initGM"));
		HubHarness.chip("pin 2 11111111");
		mark = HubHarness.awaitText(2, "Bad     login no", mark, 30000);
		HubHarness.chip("pin 2 24681357");
		mark = HubHarness.awaitText(2, "Program code", mark, 30000);
		// A code of 0 ends after one step, so only cfg-id=4 is checked.
		HubHarness.chip("pin 2 0");
		mark = HubHarness.awaitText(2, "Key     ready", mark, 30000);
		HubHarness.chip("remove 2");
		HubHarness.awaitText(2, "Ready.*", mark, 30000);
		assertTrue(uploaded("up_config-result", "kid=K47000002", "cfg-id=4"));

		// A new mark, so the second key's texts are looked for from here.
		mark = HubHarness.mark();
		HubHarness.chip("insert 2 gm 47000003");
		mark = HubHarness.awaitText(2, "Key     disabled", mark, 30000);
		HubHarness.chip("remove 2");
		HubHarness.awaitText(2, "Ready.*", mark, 30000);
	}
}
