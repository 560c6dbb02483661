package com.dormerex.nga;

import com.dormerex.nga.http.HttpStatusException;
import com.dormerex.nga.http.NetworkException;
import com.dormerex.nga.http.Request;
import com.dormerex.nga.http.ServerBusyException;
import com.dormerex.nga.http.ServiceException;
import com.dormerex.nga.http.ServiceFailureException;
import com.dormerex.nga.misc.ConfigReader;
import com.dormerex.nga.misc.MessageBundle;
import com.dormerex.nga.misc.PropertiesMap;
import com.dormerex.nga.sync.SyncTable;

import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** ServerConnection's rules: HTTP status codes to exceptions, and the table sync by revisions. */
public class ServerConnectionTest {
	/**
	 * These status bytes make the stub server answer "unknown key" and "issue number required", as
	 * the 434 checks below rely on.
	 */
	private static final byte[] UNKNOWN_KEY = { 0x6E, 0, 0, 0x41, 0, 0, 4, 0 };
	private static final byte[] MISSIONABLE_KEY = { 0x6E, 0, 0, 0x41, 0, 0, 3, 0 };

	private static ServerConnection connect(int port) {
		Properties p = new Properties();
		p.setProperty("server.host", "127.0.0.1");
		p.setProperty("server.port", Integer.toString(port));
		return new ServerConnection(new ConfigReader(new PropertiesMap(p)));
	}

	/**
	 * What a POST of PATH throws (null if nothing): on a new server stand-in with the server.properties
	 * SETTINGS, or on the hub's own one if SETTINGS is null.
	 */
	private static RuntimeException post(String settings, String path, String issue, byte[] status) throws Exception {
		// Without SETTINGS, the hub's own stub server is used.
		int port = HubHarness.serverPort;
		if (settings != null) {
			// Each settings string gets its own data folder. Non-word characters become
			// underscores, so "busy-seconds=600" gives "server-busy_seconds_600".
			File data = new File(HubHarness.dir, "server-" + settings.replaceAll("\\W", "_"));
			data.mkdirs();
			Files.write(new File(data, "server.properties").toPath(), settings.getBytes("ISO-8859-1"));
			port = HubHarness.server(data, new File(data, "out"));
		}
		ServerConnection c = connect(port);
		try {
			Request req = c.createRequest(Request.METHOD_POST, path);
			if (issue != null)
				req.addTextParam("issueNum", issue);
			if (status != null)
				req.addBinaryParam("status", status);
			c.doTransaction(req);
			return null;
		} catch (RuntimeException e) {
			return e;
		} finally {
			c.disconnect();
		}
	}

	@Test
	public void statusCodesBecomeTheirExceptions() throws Exception {
		HubHarness.start();
		// The 600 s given to the stub yields 60000 ms here. The 435 answer below carries the
		// stub's seconds.
		assertEquals(60000, ((ServerBusyException) post("unavailable-seconds=600", "sync/props", null, null)).delayMs);
		int wait = ((ServerBusyException) post("busy-seconds=600", "sync/props", null, null)).delayMs;
		// The lower bound allows the wait to come in somewhat under the full 600 s.
		assertTrue("435 carries the seconds to wait: " + wait, wait > 500000 && wait <= 600000);
		assertEquals(MessageBundle.get("nkp.wrong_env_ver.upgrade"),
				((ServiceFailureException) post("env-version=9.9.9", "sync/props", null, null)).getMessage());
		assertEquals(MessageBundle.format("nkp.unknown_nga", "N12345642"),
				((UnknownNgaException) post("hubs=H00000001", "sync/props", null, null)).getMessage());
		RuntimeException e = post("auth-token=secret", "sync/props", null, null);
		// This checks the exact class, so a subclass of ServiceException would fail.
		assertEquals(ServiceException.class, e.getClass());
		assertEquals(MessageBundle.get("nkp.serverErrCode.WRONG_TOKEN"), e.getMessage());
		assertEquals(404, ((HttpStatusException) post(null, "no/such/endpoint", null, null)).status);

		// 434: the operation error code in the body
		assertTrue(post(null, "getAbstractKeyRecord", null, UNKNOWN_KEY) instanceof UnknownKeyException);
		assertFalse(((IssueNumberRequiredException) post(null, "getAbstractKeyRecord", null, MISSIONABLE_KEY)).retryable);
		assertEquals(MessageBundle.get("nkp.bad_issue_num"),
				((HttpMessageException) post(null, "getAbstractKeyRecord", "99", MISSIONABLE_KEY)).getMessage());
		assertTrue(post(null, "assignNewPIN", null, null) instanceof BadPinException);

		int closed;
		// The socket is closed at once, so nothing listens on CLOSED and the connection is
		// refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		ServerConnection c = connect(closed);
		try {
			c.doTransaction(c.createRequest(Request.METHOD_POST, "ping"));
			// AssertionError is not a NetworkException, so it escapes the catch and fails the
			// test.
			throw new AssertionError("no NetworkException");
		} catch (NetworkException expected) {
		} finally {
			c.disconnect();
		}
	}

	/** Runs SQL on the hub's database; the first column of a query's first row, or null. */
	private static String sql(App app, String sql) throws Exception {
		DbConnection db = new DbConnection(app.settings);
		try (Statement st = db.connection.createStatement()) {
			// Returns null for statements that give no result set, such as DELETE or INSERT.
			return st.execute(sql) ? st.getResultSet().getString(1) : null;
		} finally {
			db.close();
		}
	}

	@Test
	public void tableSyncAppliesNewerRowsAndDropsStaleOnes() throws Exception {
		App app = HubHarness.start();
		ServerConnection c = app.openArchive();
		try {
			// All people rows are joined in p_id order into one string, so one assertEquals
			// compares the whole table.
			String people = "SELECT group_concat(p_id || ' ' || hex(p_pin_hash) || ' ' || p_needs_new_pin || ' ' || rev, ';')"
					+ " FROM (SELECT * FROM people ORDER BY p_id)";
			// The first sync fills the table from the server, and its result is the reference for
			// every later sync.
			c.syncCacheTables(SyncTable.PEOPLE);
			String synced = sql(app, people);
			assertTrue(synced, synced.split(";").length >= 3);

			sql(app, "DELETE FROM people WHERE rev = (SELECT max(rev) FROM people)"); // maxRev falls: the newer row comes again
			c.syncCacheTables(SyncTable.PEOPLE);
			assertEquals(synced, sql(app, people));

			sql(app, "INSERT INTO people (p_id, rev) VALUES (4242, 999)"); // a rev the server no longer has
			c.syncCacheTables(SyncTable.PEOPLE);
			assertEquals(synced, sql(app, people));

			sql(app, "DELETE FROM people WHERE rev = (SELECT min(rev) FROM people)"); // a gap: revision rollback
			c.syncCacheTables(SyncTable.PEOPLE);
			assertEquals(synced, sql(app, people));
		} finally {
			c.disconnect();
		}
	}
}
