package com.dormerex.nga;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 4: gen1 user keys on KP1 (sample data in stubs/server-data). Keys inserted with ver=6 already carry the
 * key firmware the server offers, so only the first test waits for the upgrade.
 */
public class UserKeyJobTest {
	/**
	 * Every wait in this class is bounded by 60 s.
	 */
	private static final long WAIT = 60000;
	private static App app;

	/**
	 * One hub serves all tests in the class, so each test must leave KP1 empty.
	 */
	@BeforeClass
	public static void start() throws Exception {
		app = HubHarness.start();
	}

	/** Takes the key out of KP1 and waits until its key session has ended. */
	@Before
	@After
	public void remove() throws Exception {
		HubHarness.chip("remove 1");
		long end = System.currentTimeMillis() + WAIT;
		// Does not fail on timeout. A session still running shows up in the next test's waits.
		while (app.chipEventDispatcher.isRunning(KeypadSlot.KP1) && System.currentTimeMillis() < end)
			Thread.sleep(200);
	}

	@Test
	public void cachedKeyIsUpgradedPinCheckedProgrammedAndUploaded() throws Exception {
		int m = insert("41000011");
		m = HubHarness.awaitText(1, "Key fw\\s+updated", m, WAIT);
		// A wrong PIN first, then the right one on the next prompt.
		m = typeAt("Enter\\s+PIN", m, "9999");
		m = HubHarness.awaitText(1, "Wrong\\s+PIN", m, WAIT);
		HubHarness.awaitText(1, "Key\\s+ready", typeAt("Enter\\s+PIN", m, "1234"), WAIT);
		remove();
		assertFalse(awaitUploads("kid=K41000011", 1).isEmpty());
	}

	@Test
	public void serverRecordAsksIssueNumberAgainUntilRight() throws Exception {
		// The first issue number is wrong and the second is right.
		int m = typeAt("Issue.*", insert("41000002 ver=6"), "11111111");
		m = typeAt("Bad\\s+issue no", m, "12345678");
		HubHarness.awaitText(1, "Key\\s+ready", typeAt("Enter\\s+PIN", m, "5678"), WAIT);
		// waits that bring no text of their own
		assertTrue(app.hubChip.waitForKeyTimed(500, null, KeypadSlot.KP1, null));
		// The key is removed after 500 ms, so waitForKey below can return. Exceptions in the
		// thread are ignored.
		new Thread(() -> {
			try {
				Thread.sleep(500);
				HubHarness.chip("remove 1");
			} catch (Exception e) {
			}
		}).start();
		app.hubChip.waitForKey(null, KeypadSlot.KP1, null);
	}

	@Test
	public void missionableKeyTakesMissionByLabelAndSetsNewPin() throws Exception {
		int m = typeAt("Issue.*", insert("41000003 ver=6"), "4711");
		m = typeAt("New PIN", m, "2468");
		HubHarness.awaitText(1, "Key\\s+ready", typeAt("Confirm PIN", m, "2468"), WAIT);
		assertFalse(awaitUploads("person=1003\npin=2468", 1).isEmpty());  // the assignNewPIN upload
		// the key session syncs the people table right after the server took the PIN
		DbConnection db = new DbConnection(app.settings);
		try {
			try (ResultSet rs = db.connection.createStatement()
					.executeQuery("SELECT p_pin_hash, p_needs_new_pin FROM people WHERE p_id = 1003")) {
				// p_pin_hash holds the SHA-1 of the PIN's ASCII bytes.
				assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("2468".getBytes("US-ASCII")), rs.getBytes(1));
				// The flag is cleared once the server took the new PIN.
				assertEquals(0, rs.getInt(2));
			}
			try (ResultSet rs = db.connection.createStatement()
					.executeQuery("SELECT mo_person_id, mo_mission_digits FROM missions_out WHERE mo_key_serial = 'K41000003'")) {
				assertEquals(1003, rs.getInt(1));
				assertEquals("4711", rs.getString(2));
			}
		} finally {
			db.close();
		}
	}

	@Test
	public void unknownKeyShowsUnknownKey() throws Exception {
		HubHarness.awaitText(1, "Unknown key", insert("41000004 ver=6"), WAIT);
	}

	@Test
	public void lockListFilterDropsFilteredLockFromProgrammedKey() throws Exception {
		// dup: the hub reads the key's lock list when it disables it, so the second insertion uploads what the first wrote
		for (int i = 0; i < 2; i++) {
			HubHarness.awaitText(1, "Key\\s+ready", typeAt("Enter\\s+PIN", insert("41000012 ver=6 dup"), "1234"), WAIT);
			remove();
		}
		ByteArrayOutputStream lockLists = new ByteArrayOutputStream();
		// Two insertions give at least 4 uploads that name the key.
		for (File f : awaitUploads("kid=K41000012", 4)) {
			// A lock list is stored beside its upload, with .lockList.bin in place of .txt.
			File locks = new File(f.getPath().replace(".txt", ".lockList.bin"));
			if (locks.exists())
				lockLists.write(Files.readAllBytes(locks.toPath()));
		}
		String hex = HexFormat.of().formatHex(lockLists.toByteArray());
		assertTrue(hex, hex.contains("34120000"));   // L00001234
		assertFalse(hex, hex.contains("78560000"));  // L00005678, in locklist_filter
	}

	@Test
	public void missionOfPersonWithActiveMissionIsDenied() throws Exception {
		HubHarness.awaitText(1, "Mission denied", typeAt("Issue.*", insert("41000013 ver=6"), "4712"), WAIT);
	}

	/** Puts a user key with the given id and options into KP1; returns the mark. */
	private static int insert(String idAndOptions) throws Exception {
		int m = HubHarness.mark();
		HubHarness.chip("insert 1 user " + idAndOptions);
		return m;
	}

	/** Waits for the prompt on KP1, then types the digits; returns the mark after the prompt. */
	private static int typeAt(String prompt, int mark, String digits) throws Exception {
		// Returns the mark after the prompt, so the next wait cannot match the prompt itself.
		int m = HubHarness.awaitText(1, prompt, mark, WAIT);
		HubHarness.chip("pin 1 " + digits);
		return m;
	}

	/** Waits for at least n uploads (.txt) containing the text; returns them. */
	private static List<File> awaitUploads(String text, int n) throws Exception {
		// On timeout, fewer than N files may be returned. Callers assert on the result.
		long end = System.currentTimeMillis() + WAIT;
		while (true) {
			List<File> r = new ArrayList<>();
			for (File f : HubHarness.uploads(".txt"))
				if (Files.readString(f.toPath()).contains(text))
					r.add(f);
			if (r.size() >= n || System.currentTimeMillis() > end)
				return r;
			Thread.sleep(500);
		}
	}
}
