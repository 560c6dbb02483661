package com.dormerex.nga;

import com.dormerex.nga.misc.DatabaseException;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Job 1: start-up creates the schema and reads the hub serial. */
public class StartupJobTest {
	@Test
	public void startsCreatesSchemaAndSyncs() throws Exception {
		App app = HubHarness.start();
		assertEquals("N12345642", app.getSerialNumber());
	}

	@Test
	public void databaseThatFailsToOpenLetsTheNextConnectionIn() throws Exception {
		App app = HubHarness.start();
		try {
			// The folder does not exist, so the open must fail. The failed open must not keep the
			// next DbConnection from opening.
			new DbConnection(HubExitTest.db(new File(HubHarness.dir, "no-such-folder")));
			fail("opened a database in a missing folder");
		} catch (DatabaseException expected) {
		}
		new DbConnection(app.settings).close(); // timed out waiting for the lock before
	}
}
