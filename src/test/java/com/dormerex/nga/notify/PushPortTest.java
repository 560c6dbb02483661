package com.dormerex.nga.notify;

import com.dormerex.nga.HubHarness;

import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 3: the push port's status page, sync_now and 404. */
public class PushPortTest {
	private static HttpURLConnection request(String method, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HubHarness.pushPort + path).openConnection();
		c.setRequestMethod(method);
		// HttpURLConnection sends a body only with doOutput set. Closing the empty stream makes
		// the POST carry none.
		if (method.equals("POST")) {
			c.setDoOutput(true);
			c.getOutputStream().close();
		}
		return c;
	}

	@Test
	public void statusPageSyncNowAndNotFound() throws Exception {
		HubHarness.start();
		HttpURLConnection c = request("GET", "/");
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), "ISO-8859-1").contains("Online"));
		}
		// sync_now answers only POST. A GET of it gets 404, like an unknown command.
		assertEquals(404, request("GET", "/cmd/sync_now").getResponseCode());
		assertEquals(404, request("POST", "/cmd/other").getResponseCode());

		// the second sync_now comes right after a sync has ended, far from the next periodic one (30 s)
		for (int i = 0; i < 2; i++) {
			// sync_success uploads are counted before the request, so a rise within 15 s shows the
			// push set off a sync.
			int syncs = HubHarness.uploads("sync_success").size();
			assertEquals(200, request("POST", "/cmd/sync_now").getResponseCode());
			long end = System.currentTimeMillis() + 15000;
			while (HubHarness.uploads("sync_success").size() == syncs && System.currentTimeMillis() < end)
				Thread.sleep(100);
			assertTrue(HubHarness.uploads("sync_success").size() > syncs);
		}
	}
}
