package com.dormerex.nga;

import com.dormerex.nga.misc.ConfigReader;
import com.dormerex.nga.misc.PropertiesMap;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 1 and the sync's exits: App.main in a process of its own, against a server stand-in of its own. */
public class HubExitTest {
	/** Runs App.main in folder RUN against a new server stand-in serving DATA; returns its exit code. */
	private static int runHub(File data, File run, String config) throws Exception {
		int port = HubHarness.server(data, folder(run, "server-out"));
		Process p = HubHarness.startHub(run, "server.port=" + port + "\n" + config);
		assertTrue("hub did not exit", p.waitFor(60, TimeUnit.SECONDS));
		return p.exitValue();
	}

	/** The folder NAME in PARENT, emptied. */
	private static File folder(File parent, String name) throws Exception {
		File f = new File(parent, name);
		// rm -rf is used because File.delete() does not remove a folder that still holds files.
		new ProcessBuilder("rm", "-rf", f.getPath()).start().waitFor();
		f.mkdirs();
		return f;
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
	}

	/** A config whose jdbc_url is client.db in DIR. */
	static ConfigReader db(File dir) {
		Properties p = new Properties();
		p.setProperty("jdbc_url", "jdbc:sqlite:" + new File(dir, "client.db"));
		return new ConfigReader(new PropertiesMap(p));
	}

	@Test
	public void startUpgradesOldSchemaRunsDirectivesAndRebootExits103() throws Exception {
		HubHarness.start(); // error log for the migrator below
		File data = folder(HubHarness.dir, "exit103-data"), run = new File(HubHarness.dir, "exit103");
		File dbDir = folder(run, "db");
		write(new File(data, "props.properties"), "sync-period=30000\nserver.host=127.0.0.1\n"
				+ "directive.upload-diagnostics=\ndirective.reboot=\ndirective.purge-cache=\n");
		DbConnection db = new DbConnection(db(dbDir));
		try (Statement st = db.connection.createStatement()) {
			db.upgradeSchema(); // a schema 6 database: no key_firmware, key_records_g2 nor kr_file_g2 yet
			st.executeUpdate("DROP TABLE key_firmware");
			st.executeUpdate("DROP TABLE key_records_g2");
			st.executeUpdate("ALTER TABLE key_records DROP COLUMN kr_file_g2");
			st.executeUpdate("INSERT INTO people (p_id, rev) VALUES (4242, 7)");
			// Version 6 makes the hub apply patches 7 to 9 at start.
			st.executeUpdate("PRAGMA user_version = 6");
		} finally {
			db.close();
		}

		// This jdbc_url line comes after the default one and points the hub at the database
		// prepared above.
		assertEquals(103, runHub(data, run, "jdbc_url=jdbc:sqlite:" + new File(dbDir, "client.db") + "\n"));

		db = new DbConnection(db(dbDir));
		try (Statement st = db.connection.createStatement()) {
			assertEquals(9, st.executeQuery("PRAGMA user_version").getInt(1));
			// fails unless patches 7 to 9 made these tables and the column
			st.executeQuery("SELECT count(*) FROM key_firmware, key_records_g2, key_records WHERE kr_file_g2 IS NULL");
			// The row 4242 inserted above is gone.
			assertEquals("purge-cache", 0, st.executeQuery("SELECT count(*) FROM people").getInt(1));
		} finally {
			db.close();
		}
		File[] diag = new File(run, "server-out").listFiles((d, n) -> n.endsWith("up_diagnostics.archive.bin"));
		assertEquals(1, diag.length);
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(diag[0]))) {
			String tar = new String(in.readAllBytes(), "ISO-8859-1");
			assertTrue(tar.contains("tmp/diag/firmware.txt") && tar.contains("RAW Id Bytes: "));
		}
	}

	@Test
	public void wrongEnvVersionDownloadsUpdateAndExits102() throws Exception {
		File data = folder(HubHarness.dir, "exit102-data"), run = new File(HubHarness.dir, "exit102");
		// This is an absolute path outside RUN. It is deleted in finally so it does not outlast
		// the test.
		File update = new File("/mnt/app/update.tar.gz");
		// 9.9.9 differs from the 1.0.0 that startHub writes.
		write(new File(data, "server.properties"), "env-version=9.9.9\n");
		write(new File(data, "update.tar.gz"), "the new version");
		try {
			assertEquals(102, runHub(data, run, ""));
			assertEquals("the new version", new String(Files.readAllBytes(update.toPath()), "ISO-8859-1"));
			// The partial download file is gone once the update is in place.
			assertFalse(new File("/mnt/app/update.tar.gz.part").exists());
			assertTrue(new String(Files.readAllBytes(new File(run, "out.txt").toPath()), "ISO-8859-1")
					.contains("[KP1] Updating"));
		} finally {
			update.delete();
		}
	}
}
