package com.dormerex.nga;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The USB drive: a partition under /dev/scsi ends the hub with 102. App.main in a process of its own; run by a
 * surefire execution of its own, after the other tests, whose shared hub would see the same /dev/scsi.
 */
public class UsbDriveJobTest {
	@Test
	public void usbDriveEndsHubWith102() throws Exception {
		File dir = new File(HubHarness.dir, "usb-hub"), scsi = new File("/dev/scsi");
		int push = HubHarness.freePort();
		int port = HubHarness.server(new File(System.getProperty("basedir", "../.."), "stubs/server-data"),
				new File(dir, "server-out"));
		Process hub = HubHarness.startHub(dir, "server.port=" + port + "\npush_notif_port=" + push + "\n");
		try {
			HubHarness.awaitReady(dir);
			// A part1 folder under /dev/scsi is the drive the hub must see. mkdirs returns false
			// if the folder already exists, which fails the test.
			assertTrue(new File(scsi, "host0/bus0/target0/lun0/part1").mkdirs());
			// The push port starts a sync at once instead of waiting for the next one.
			HubHarness.syncNow(push);
			assertTrue("hub did not exit", hub.waitFor(70, TimeUnit.SECONDS));
			assertEquals(102, hub.exitValue());
			assertTrue(new String(Files.readAllBytes(new File(dir, "nga_error.log").toPath()))
					.contains("USBDriveInserted(KPNA)"));
		} finally {
			hub.destroy();
			// The /dev/scsi tree is removed even on failure, so later hubs see no drive.
			new ProcessBuilder("rm", "-rf", scsi.getPath()).start().waitFor();
		}
	}
}
