package com.dormerex.nga;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 10: vacuum, watchdog signal, disk and memory checks, offline auto reset. */
public class MaintenanceJobTest {
	@Test
	public void syncVacuumsDatabase() throws Exception {
		App app = HubHarness.start();
		DbConnection db = new DbConnection(app.settings);
		try (Statement st = db.connection.createStatement()) {
			// A blob of about 200000 bytes is written and then dropped, which leaves more than
			// 100000 free bytes in the file.
			st.executeUpdate("CREATE TABLE t2_junk (b BLOB)");
			st.executeUpdate("INSERT INTO t2_junk VALUES (zeroblob(200000))");
			st.executeUpdate("DROP TABLE t2_junk");
			assertTrue(db.getFreeBytes() > 100000);
		} finally {
			db.close();
		}
		// The 50 KB threshold is below the free space made above, so the next sync must vacuum.
		TimeJobTest.config(app, "vacuum_enable", "true", "vacuum_threshold_kb", "50");
		try {
			int mark = HubHarness.mark();
			app.syncThread.scheduleSync(null, 0);
			HubHarness.awaitText(1, "Tidy DB \\d+%", mark, 70000);
			HubHarness.awaitText(1, "Ready +online", mark, 30000);
		} finally {
			// Vacuum is turned off again even if the waits fail, because the hub is shared with
			// other tests.
			TimeJobTest.config(app, "vacuum_enable", "false");
		}
		db = new DbConnection(app.settings);
		try {
			// 50 * 1024 = 51200 bytes, the vacuum threshold set above.
			assertTrue(db.getFreeBytes() < 50 * 1024);
		} finally {
			db.close();
		}
	}

	@Test
	public void watchdogGetsSignal() throws Exception {
		App app = HubHarness.start();
		File got = new File(HubHarness.dir, "watchdog-got");
		got.delete();
		// The trap appends to GOT on each USR1. "ready" is printed only after the trap is set.
		Process wd = new ProcessBuilder("bash", "-c",
				"trap 'echo got >> " + got + "' USR1; echo ready; while :; do sleep 0.1; done").start();
		File pid = new File("/var/nga-watchdog.pid");
		try {
			// Blocks until "ready", so no signal can arrive before the trap exists.
			new BufferedReader(new InputStreamReader(wd.getInputStream())).readLine();
			Files.write(pid.toPath(), (wd.pid() + "\n").getBytes("ISO-8859-1"));
			// One sync tick must signal the pid written to the file.
			app.onSyncTick();
			for (long end = System.currentTimeMillis() + 10000; !got.exists() && System.currentTimeMillis() < end;)
				Thread.sleep(100);
			assertTrue(got.exists());
		} finally {
			pid.delete();
			wd.destroy();
		}
	}

	@Test
	public void lowMemoryEndsHubWith110() throws Exception {
		File dir = new File(HubHarness.dir, "lowram-hub");
		// The threshold is 100000000 MB, so any machine is below it and the hub must end with 110.
		Process hub = HubHarness.startHub(dir, "mem_low_threshold_mb=100000000\n");
		assertTrue(hub.waitFor(60, TimeUnit.SECONDS));
		assertEquals(110, hub.exitValue());
		assertTrue(new String(Files.readAllBytes(new File(dir, "out.txt").toPath())).contains("[KP1] Memory  low"));
	}

	@Test
	public void offlineTooLongEndsHubWith103() throws Exception {
		HubHarness.start();
		File dir = new File(HubHarness.dir, "offline-hub");
		int port, push;
		// Ports are taken from closed ServerSockets, so the hub and the stub can bind them.
		try (ServerSocket s = new ServerSocket(0); ServerSocket s2 = new ServerSocket(0)) {
			port = s.getLocalPort();
			push = s2.getLocalPort();
		}
		Process hub = HubHarness.startHub(dir, "server.port=" + port + "\npush_notif_port=" + push
				+ "\noffline-reset-threshold=0\n");
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "stub.CentralServer", Integer.toString(port),
				new File(System.getProperty("basedir", "../.."), "stubs/server-data").getPath(),
				new File(dir, "server-out").getPath()).redirectErrorStream(true)
				.redirectOutput(new File(dir, "server.txt")).start();
		try {
			// The hub must be online once before the server goes away.
			HubHarness.awaitReady(dir);
			server.destroy();
			server.waitFor();
			// the next sync finds the server gone: offline for longer than 0 minutes
			HubHarness.syncNow(push);
			assertTrue(hub.waitFor(70, TimeUnit.SECONDS));
			assertEquals(103, hub.exitValue());
		} finally {
			// Also covers failures before the server was destroyed above.
			server.destroy();
			hub.destroy();
		}
	}
}
