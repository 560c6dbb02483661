package com.dormerex.nga;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 1: start-up creates the schema and reads the hub serial. */
public class StartupJobTest {
	@Test
	public void startsCreatesSchemaAndSyncs() throws Exception {
		App app = HubHarness.start();
		assertEquals("N12345642", app.getSerialNumber());
	}
}
