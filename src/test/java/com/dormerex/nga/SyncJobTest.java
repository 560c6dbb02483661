package com.dormerex.nga;

import com.dormerex.code.Timestamp;
import com.dormerex.code.Token;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 2: the periodic sync uploads key files, fills every table, uploads hub events. */
public class SyncJobTest {
	@Test
	public void syncUploadsSetsClockAndFillsTables() throws Exception {
		App app = HubHarness.start();
		DbConnection db = new DbConnection(app.settings);
		try {
			// "readback" is 8 bytes, which the upload reports as " (8 bytes)".
			db.addConfigResult(new Token("K41000077"), "readback".getBytes("ISO-8859-1"), new Timestamp(700000000), 42);
		} finally {
			db.close();
		}
		app.syncThread.scheduleSync(null, 0);
		long end = System.currentTimeMillis() + 45000;
		String upload = null;
		// Polls every 200 ms for the upload that names this key.
		while (upload == null && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			for (File f : HubHarness.uploads("config-result.txt"))
				if (new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains("kid=K41000077\n"))
					upload = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
		}
		assertTrue(upload, upload.contains("cfg-id=42\n") && upload.contains("dl-time=700000000\n"));
		assertTrue(upload, upload.contains("file=@") && upload.contains(" (8 bytes)"));
		// The same deadline is shared. The sync_success upload shows the tables are filled before
		// they are checked.
		while (HubHarness.uploads("sync_success").isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(200);

		db = new DbConnection(app.settings);
		try {
			// After the sync, no keyfiles row is left for the key.
			assertEquals(0, db.connection.createStatement().executeQuery("SELECT count(*) FROM keyfiles WHERE kf_serial = 'K41000077'").getInt(1));
			for (String t : new String[] { "missions", "static_keys", "people", "key_records WHERE kr_file NOT NULL",
					"missionable_keys", "locklist_filter", "key_firmware WHERE kfw_file_bytes NOT NULL" })
				assertTrue(t, db.connection.createStatement().executeQuery("SELECT count(*) FROM " + t).getInt(1) > 0);
		} finally {
			db.close();
		}

		// hub_events.bin is shared by every hub on the machine: check the uploads' record layout, not their events
		int records = 0;
		for (File f : HubHarness.uploads("nga-events.bin")) {
			DataInputStream in = new DataInputStream(new FileInputStream(f));
			// A record is a 4-byte int, a type byte, a flags byte under 8, a length byte and that
			// many bytes.
			while (in.available() > 0) {
				in.readInt();
				assertTrue(EventType.fromValue(in.readUnsignedByte()) != null);
				assertTrue(in.readUnsignedByte() < 8);
				in.readFully(new byte[in.readUnsignedByte()]);
				records++;
			}
			in.close();
		}
		assertTrue(records > 0);
		// Only the first nga-status upload is checked.
		String status = new String(Files.readAllBytes(HubHarness.uploads("nga-status").get(0).toPath()), "ISO-8859-1");
		assertTrue(status, status.contains("kp1=P00000001"));
	}
}
