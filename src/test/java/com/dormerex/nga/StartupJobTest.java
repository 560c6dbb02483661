package com.dormerex.nga;

import org.junit.Test;

import java.sql.ResultSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 1 and 2: start-up creates the schema and reads the hub serial; the periodic sync fills the tables. */
public class StartupJobTest {
	@Test
	public void startsCreatesSchemaAndSyncs() throws Exception {
		App app = HubHarness.start();
		assertEquals("N12345642", app.getSerialNumber());
		long end = System.currentTimeMillis() + 60000;
		while (HubHarness.uploads("sync_success").isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertFalse(HubHarness.uploads("sync_success").isEmpty());
		DbConnection db = new DbConnection(app.settings);
		try (ResultSet rs = db.connection.createStatement().executeQuery("SELECT count(*) FROM static_keys")) {
			assertTrue(rs.getInt(1) > 0);
		} finally {
			db.close();
		}
	}
}
