/*
 * Runs one server sync flow per PeriodicWorker cycle. It uses the connection and delay handed over
 * by scheduleSync, or opens a new archive connection. It then syncs settings, clock, outgoing
 * missions, events, each cache table, status and network files, and its finally block closes the
 * connection and notifies waiters. Step failures go through handleSyncException, which swallows at
 * most two plain or status-500 failures per flow and rethrows the rest into the outer catch.
 * failureCount and changedTableCount are reset every flow, while lastError persists across flows
 * so a repeated message is logged only once.
 */
package com.dormerex.nga;

import com.dormerex.code.Timestamp;
import com.dormerex.nga.http.BoundClient;
import com.dormerex.nga.http.HttpStatusException;
import com.dormerex.nga.http.NetworkException;
import com.dormerex.nga.http.ServerBusyException;
import com.dormerex.nga.http.ServiceException;
import com.dormerex.nga.http.ServiceFailureException;
import com.dormerex.nga.misc.ConfigReader;
import com.dormerex.nga.misc.FileLogger;
import com.dormerex.nga.misc.LogCategory;
import com.dormerex.nga.misc.PeriodicWorker;
import com.dormerex.nga.sync.SyncTable;
import com.dormerex.util.FileIO;
import com.dormerex.util.Stopwatch;
import com.dormerex.util.Strings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class SyncThread extends PeriodicWorker
{
	/**
	 * Receives onReset at the start of each flow, onError for every failure (swallowed ones
	 * flagged false) and onClose in the finally block.
	 */
	private final ErrorListener listener;
	private final Object pendingLock = new Object();
	private ServerConnection pendingConnection;
	/**
	 * Set by scheduleSync and consumed once by the next doWork, always under pendingLock.
	 */
	private int pendingSyncDelay;
	private int failureCount;				// counts the number of ServiceExceptions handled in one flow (reset per flow)
	private int changedTableCount;				// counts the tables that reported changes (reset per flow)
	private Throwable lastError;			// last remote exception encountered during a flow (used to suppress repeats)


	/**
	 * @param listener Must not be null.
	 */
	public SyncThread(String description, int interval, ErrorListener listener)
	{
		super("SyncThread", interval, description);
		this.listener = listener;
	}

	@Override
	public void onTick() {
		App.instance.onSyncTick();
	}

	@Override
	public void doWork()
	{
		// Reset before the memory check so swallowed failures are counted per flow only;
		// changedTableCount is reset later, after the pending delay.
		failureCount = 0;

		App app = App.instance;

		if (FileLogger.enabled)
			FileLogger.log(LogCategory.SyncThread, "doWork", null);

		if (isLongInterval())
			ErrorLogger.instance.info("Sync");

		// Shutdown code 110 returns before the try, so neither the connection cleanup nor
		// listener.onClose runs for this tick.
		if (app.isMemoryLow())
		{
			app.showMessageWithOptions(KeypadSlot.KPNA, "nkp.memory_low", false, true, 0);
			app.shutdown(110);
			return;
		}

		ServerConnection connection = null;
		boolean rebootRequested = false;

		try
		{
			int delay;
			// Taking and clearing both values under the lock means a scheduleSync that arrives
			// during this flow prepares the next flow instead of this one.
			synchronized (pendingLock) {
				connection = pendingConnection;
				pendingConnection = null;
				delay = pendingSyncDelay;
				pendingSyncDelay = 0;
			}

			// Thread.sleep takes milliseconds; an interrupt lands in the outer Throwable catch and
			// ends the flow.
			if (delay > 0)
				Thread.sleep(delay);

			changedTableCount = 0;
			listener.onReset();

			if (connection == null) {
				connection = app.openArchive();
			}

			//-----------------------------------------------------------------
			// sync properties
			//-----------------------------------------------------------------
			try {
				// Settings come first; any exception here other than ServiceFailureException skips
				// every later step through the outer catch.
				syncProps(connection);

				// applyDirectives may already have called app.shutdown (reboot directive), in
				// which case the rest of the flow is skipped.
				if (app.isShutdown()) {
					FileLogger.log(LogCategory.SyncThread, "aborting sync", null);
					return;
				}

				app.onConnectionChanged(null);
			}
			catch (ServiceFailureException f) {
				// A service failure is treated as a request to update software: the update is
				// downloaded and the app shuts down with code 102.
				listener.onError(f, true);
				updateSoftware(connection);
				return;
			}

			//-----------------------------------------------------------------
			// sync time
			//-----------------------------------------------------------------
			try {
				syncTime(connection);
			}
			catch (ServiceException b) {
				handleSyncException(b);
			}

			//-----------------------------------------------------------------
			// send put-table (missions out)
			//-----------------------------------------------------------------
			try {
				// Key files share a try with MISSIONS_OUT, so if their upload is swallowed the
				// outgoing missions table is skipped for this flow.
				uploadKeyFiles(connection);
				syncTable(connection, SyncTable.MISSIONS_OUT);
			}
			catch (ServiceException b) {
				handleSyncException(b);
			}

			//-----------------------------------------------------------------
			// send events
			//-----------------------------------------------------------------
			try {
				uploadHubEvents(connection);
			}
			catch (ServiceException b) {
				handleSyncException(b);
			}

			//-----------------------------------------------------------------
			// sync get-tables (static/key records, missions, people)
			//-----------------------------------------------------------------
			try {
				// Each table has its own try so one swallowed failure does not skip the tables
				// after it.
				syncTable(connection, SyncTable.MISSIONS);
			}
			catch (ServiceException b) {
				handleSyncException(b);
			}

			try {
				syncTable(connection, SyncTable.STATIC_KEYS);
			}
			catch (ServiceException b) {
				handleSyncException(b);
			}

			try {
				syncTable(connection, SyncTable.PEOPLE);
			}
			catch (ServiceException b) {
				handleSyncException(b);
			}

			try {
				syncTable(connection, SyncTable.KEY_RECORDS);
			}
			catch (ServiceException b) {
				handleSyncException(b);
			}

			try {
				syncTable(connection, SyncTable.MISSIONABLE_KEYS);
			}
			catch (ServiceException b) {
				handleSyncException(b);
			}

			//-----------------------------------------------------------------
			// locklist filter
			//-----------------------------------------------------------------
			if (app.getSettings().getBoolean("locklistFilter.enable"))
			{
				try {
					syncTable(connection, SyncTable.LOCKLIST_FILTER);
				}
				catch (ServiceException b) {
					handleSyncException(b);
				}
			}
			else
			{
				// With the filter disabled, the local lock filter is cleared on every flow.
				DbConnection dbc = app.openDatabase();
				try {
					dbc.clearLockFilter();
				}
				finally {
					dbc.close();
				}
			}

			//-----------------------------------------------------------------
			// key firmware
			//-----------------------------------------------------------------
			try {
				syncTable(connection, SyncTable.KEY_FIRMWARE);
			}
			catch (ServiceException b) {
				handleSyncException(b);
			}

			try {
				// The flag tells verifyTables whether any table reported changes. A result of 0
				// clears cacheExpireTime, values above 1 replace it, and 1 or negative values
				// leave it unchanged.
				int expTime = connection.verifyTables(changedTableCount > 0);
				if (expTime == 0)
					app.cacheExpireTime = 0;
				else if (expTime > 1)
					app.cacheExpireTime = expTime;

				// Vacuum sits in the same try as verifyTables, so a verify failure skips the
				// vacuum.
				if (app.getSettings().getBoolean("vacuum_enable"))
				{
					DbConnection dbc = app.openDatabase();
					try {
						app.vacuumDatabase(dbc);
					}
					finally {
						dbc.close();
					}
				}
			}
			catch (ServiceException b) {
				handleSyncException(b);
			}

			//-----------------------------------------------------------------
			// send status
			//-----------------------------------------------------------------
			try {
				connection.uploadNgaStatus(app.hubChip.readKeypadStatus());
			}
			catch (ServiceException b) {
				handleSyncException(b);
			}

			try {
				// Network-file IOExceptions are only logged and do not count as sync failures.
				rebootRequested |= applyNetworkConfig();
			}
			catch (IOException e) {
				app.getLogger().error(e);
			}

			try {
				// A second event upload sends events logged since the first upload earlier in this
				// flow.
				uploadHubEvents(connection);
			}
			catch (ServiceException b) {
				handleSyncException(b);
			}

			// Swallowed failures also raise failureCount, so success is reported only when every
			// step passed; clearing lastError lets the next failure be logged again.
			if (failureCount == 0) {
				lastError = null;
				connection.reportSyncSuccess(app.getFreeDiskBytes(), app.getDiskSize(true));
				FileLogger.log(LogCategory.SyncThread, "syncSucceeded", null);
			}

			// The reboot for network changes happens after success reporting, with shutdown code
			// 104.
			if (rebootRequested)
				app.shutdown(104);
		}
		catch (Throwable e)
		{
			// Failures with the same message as the previous one are not logged again, even across
			// flows.
			if ((lastError == null) || (! Strings.equalsNullSafe(lastError.getMessage(), e.getMessage()))) {
				ErrorLogger.instance.error(e);
				lastError = e;
			}
			app.onConnectionChanged(e);
			listener.onError(e, true);

			if (e instanceof ServerBusyException) {
				app.logEvent(EventType.ServerBusy, null, null);
				// The busy delay is at least 30000 ms; for example a delayMs of 5000 becomes
				// 30000.
				int delay = Math.max(30000, ((ServerBusyException)e).delayMs);
				setPendingDelay(delay);
			}
			else if ((e instanceof NetworkException) && ((NetworkException)e).isTimedOut())
			{
				Integer connectTimeout = app.getSettings().getInteger("server.connect-timeout-sec");
				// Example: with a setting of 15 the offset grows 0, 5, 10, 15 over successive
				// timeouts, then stops because 15 + 15 is not below 30.
				if ((connectTimeout != null)
					&& (connectTimeout + BoundClient.connectTimeoutOffset < 30))
				{
					// raise the connect timeout in 5-second steps, up to 30 seconds in total
					BoundClient.connectTimeoutOffset += 5;
					ErrorLogger.instance.info("Connection-timeout adjustment set to: "
						+ BoundClient.connectTimeoutOffset);
				}
			}
		}
		finally
		{
			// Runs for early returns inside the try as well, so a connection that was taken or
			// opened is always closed there.
			if (connection != null)
				connection.disconnectQuietly();

			listener.onClose();

			// Wakes any thread waiting on this SyncThread for the flow to finish.
			synchronized (this) {
				notify();
			}

			System.gc();
		}
	}

	private void handleSyncException(ServiceException b)
	{
		// The first two failures of a flow that carry no HTTP status or status 500 are
		// logged and swallowed. Busy servers, UnknownNgaException and service failures
		// always propagate.

		failureCount++;

		// Non-HTTP service exceptions get -1 so they qualify for swallowing like status 500.
		int status = (b instanceof HttpStatusException) ? ((HttpStatusException)b).status : -1;

		// Example: a first failure with status 500 is swallowed, a status 404 is rethrown at once,
		// and a third failure in one flow is rethrown whatever its status.
		boolean canSwallow = (failureCount <= 2)
			&& ((status == -1) || (status == 500))
			&& (! (b instanceof ServerBusyException))
			&& (! (b instanceof UnknownNgaException))
			&& (! (b instanceof ServiceFailureException));

		if (canSwallow) {
			ErrorLogger.instance.warning(b);
			listener.onError(b, false);
			if (FileLogger.enabled)
				FileLogger.log(LogCategory.SyncThread, "swallowed exception", b);
		}
		else {
			if (FileLogger.enabled)
				FileLogger.log(LogCategory.SyncThread, "cannot swallow exception", b);
			// The rethrow lands in doWork's outer catch and ends the whole flow.
			throw b;		// propagate error
		}
	}

	/**
	 * @param connection Optional.
	 * @param delay Optional, in milliseconds.
	 */
	public void scheduleSync(ServerConnection connection, int delay)
	{
		// With no connection and no delay, an earlier handover is kept. Otherwise an unconsumed
		// pending connection is disconnected before it is replaced.
		if ((connection != null) || (delay > 0))
		{
			synchronized (pendingLock) {
				if (pendingConnection != null)
					pendingConnection.disconnect();

				pendingConnection = connection;
				pendingSyncDelay = delay;
			}
		}
		// The worker is triggered even when nothing was handed over.
		runNow();
	}

	private void updateSoftware(ServerConnection connection)
	{
		App app = App.instance;
		app.showMessage(KeypadSlot.KPNA, "nkp.env_updating");
		// updateTimer exists only while the download runs and is cleared even if it fails;
		// shutdown is reached only after a successful download.
		app.updateTimer = new Stopwatch();
		app.updateTimer.reset();
		String updVer;
		try {
			updVer = connection.downloadUpdate();
		}
		finally {
			app.updateTimer = null;
		}
		app.logEvent(EventType.SWUpdate, null, updVer);
		app.shutdown(102);
	}

	private void uploadHubEvents(ServerConnection connection)
		throws IOException
	{
		FileLogger.log(LogCategory.SyncThread, "uploadHubEvents", null);
		App app = App.instance;
		// Holding the log file's monitor keeps the read, upload and clear steps together.
		synchronized (app.hubEventLog.logFile)
		{
			if (! app.hubEventLog.logFile.isEmpty())
			{
				ByteArrayOutputStream os = new ByteArrayOutputStream(2048);
				app.hubEventLog.logFile.resetItr();
				boolean done = false;
				while (done == false)
				{
					byte[] record = app.hubEventLog.logFile.next();
					if (record != null)
						os.write(record);
					else
						done = true;

					// Bytes are sent once the buffer reaches 65536 or the records run out. A
					// record that crosses the limit goes into the same batch, so a batch can
					// exceed 65536 bytes.
					if ((os.size() >= 65536) || done)
					{
						byte[] events = os.toByteArray();
						os.reset();
						connection.uploadNgaEvents(events);
					}
				}

				// A failed upload throws before this line, so the whole log is kept and sent again
				// on the next flow.
				app.hubEventLog.logFile.clear();
			}
		}
	}

	private void uploadKeyFiles(ServerConnection connection)
	{
		FileLogger.log(LogCategory.SyncThread, "uploadKeyFiles", null);
		App app = App.instance;
		app.uploadEvents(connection, null);
	}

	void syncProps(ServerConnection connection)
	{
		FileLogger.log(LogCategory.SyncThread, "syncProps", null);
		App app = App.instance;
		Properties props = connection.fetchSyncProps();

		// Directives act before they are stripped, so they trigger actions but never reach the
		// saved settings.
		applyDirectives(connection, props);

		// directives are not kept with the stored settings
		Iterator<Map.Entry<Object,Object>> itr = props.entrySet().iterator();
		while (itr.hasNext()) {
			String key = (String)itr.next().getKey();
			if (key.startsWith("directive."))
				itr.remove();
		}

		// The old diag flag and port are read before saveConfig so that changes can be detected
		// afterwards.
		boolean oldDiagEnable = app.getSettings().getBoolean("enable_diag_service");

		int oldPort = app.getSettings().getInteger("push_notif_port");
		boolean updated;
		try {
			// An IOException here is logged and ends the method without refreshing the sync
			// interval.
			updated = app.saveConfig(props);
		}
		catch (IOException x) {
			app.getLogger().warning(x);
			return;
		}

		if (updated)
		{
			ConfigReader config = app.getSettings();
			setInterval(config.getInteger("sync-period"));
			if (! App.develMode)
				app.hubChip.setWatchdog(config.getInteger("watchdog-timeout"));

			// The diag service is started only when the flag goes from false to true; nothing here
			// stops it.
			if ((! oldDiagEnable) && config.getBoolean("enable_diag_service"))
			{
				String cmd = "/etc/init.d/diag-service start " + app.getSerialNumber();
				app.getLogger().info(cmd);
				app.chipComm.cstdlib_system(cmd);
			}

			if (oldPort != config.getInteger("push_notif_port"))
				app.restartPushNotifier();

			boolean initDebug = config.getBoolean("debug");
			if (initDebug != ErrorLogger.debugEnabled)
			{
				ErrorLogger.debugEnabled = initDebug;
				if (initDebug)
					ErrorLogger.instance.debug("debug logging enabled by server");
				else
					ErrorLogger.instance.info("debug logging disabled by server");
			}

			app.logEvent(EventType.ConfigPropsUpdated, null, null);
		}
		else
		{
			setInterval(app.getSettings().getInteger("sync-period"));
		}
	}

	private void applyDirectives(ServerConnection connection, Properties props)
	{
		App app = App.instance;

		// Only the presence of each directive key matters, never its value; diagnostics errors are
		// logged and the temp file is deleted.
		if (props.containsKey("directive.upload-diagnostics"))
		{
			File diagfile = null;
			try {
				diagfile = app.createDiagnosticsArchive();
				connection.uploadDiagnostics(diagfile);
				app.logEvent(EventType.DiagnosticsUploaded, null, null);
			}
			catch (Exception x) {
				app.getLogger().error(x);
			}
			finally {
				if (diagfile != null)
					diagfile.delete();
			}
		}

		// The reboot directive does not return, so a purge-cache directive in the same properties
		// still runs.
		if (props.containsKey("directive.reboot"))
		{
			app.logEvent(EventType.RebootRequested, null, null);
			app.shutdown(103);
		}

		if (props.containsKey("directive.purge-cache"))
		{
			DbConnection dbc = app.openDatabase();
			try {
				dbc.resetAllTables();
			}
			finally {
				dbc.close();
			}
			app.logEvent(EventType.CachePurged, null, null);
		}
	}

	private boolean applyNetworkConfig()
		throws IOException
	{
		// In develMode no network file is read or written.
		if (App.develMode)
			return false;

		App app = App.instance;

		boolean reboot = false;
		// Starts as true so resolv.conf is ignored unless an ifcfg value gives a BOOTPROTO other
		// than "dhcp".
		boolean dhcp = true;

		ConfigReader config = app.getSettings();
		String ifcfg = config.getString("ifcfg-eth0");
		if ((ifcfg != null) && (ifcfg.length() > 0))
		{
			Properties origIfcfg = new Properties();
			File origIfcfgFile = new File("/etc/sysconfig/ifcfg-eth0");
			FileInputStream fis = new FileInputStream(origIfcfgFile);
			try {
				origIfcfg.load(new BufferedInputStream(fis, 2048));
			}
			finally {
				fis.close();
			}

			Properties ifcfgP = new Properties();
			// Tabs in the setting value stand for line breaks, so the server sends the whole file
			// on one line.
			byte[] ifcfgBin = ifcfg
				.replace('\t', '\n')
				.getBytes("ISO-8859-1");
			ifcfgP.load(new ByteArrayInputStream(ifcfgBin));
			// The comparison uses parsed properties, so order or formatting differences alone do
			// not rewrite the file, and nothing is written without BOOTPROTO. The server text is
			// written exactly as received.
			if ((! ifcfgP.equals(origIfcfg)) && ifcfgP.containsKey("BOOTPROTO"))
			{
				FileIO.writeFileBytes(ifcfgBin, origIfcfgFile);
				reboot = true;
			}

			String bp = ifcfgP.getProperty("BOOTPROTO");
			dhcp = Strings.equalsNullSafe(bp, "dhcp");
		}

		Properties netcfgP = null;
		String netcfg = config.getString("network_cfg");
		if ((netcfg != null) && (netcfg.length() > 0))
		{
			Properties origNetcfg = new Properties();
			File origNetcfgFile = new File("/etc/sysconfig/network_cfg");
			FileInputStream fis = new FileInputStream(origNetcfgFile);
			try {
				origNetcfg.load(new BufferedInputStream(fis, 2048));
			}
			finally {
				fis.close();
			}

			netcfgP = new Properties();
			byte[] netcfgBin = netcfg
				.replace('\t', '\n')
				.getBytes("ISO-8859-1");
			netcfgP.load(new ByteArrayInputStream(netcfgBin));
			// HOSTNAME is blanked on both sides so a hostname difference alone never rewrites the
			// file, though the written bytes still carry the server's hostname.
			origNetcfg.setProperty("HOSTNAME", "");
			netcfgP.setProperty("HOSTNAME", "");	// do not apply hostname
			if ((! netcfgP.equals(origNetcfg)) && netcfgP.containsKey("NETWORKING"))
			{
				FileIO.writeFileBytes(netcfgBin, origNetcfgFile);
				reboot = true;
			}
		}

		Properties resolvcP = null;
		String resolvc = config.getString("resolv.conf");
		if ((resolvc != null) && (! dhcp))
		{
			// DNS settings are only applied for a static address
			resolvc = resolvc.replace('\t', '\n');
			File file = new File("/etc/resolv.conf");
			byte[] origBytes = FileIO.readFileBytes(file);
			String origStr = new String(origBytes, "ISO-8859-1");

			// Comments are stripped from both texts before comparing, and the stripped server text
			// is what gets written.
			String withoutComments = ByteUtils.stripLineComments(resolvc, '#');
			String resolvNoComments = ByteUtils.stripLineComments(origStr, '#');

			if (! resolvNoComments.equals(withoutComments))
			{
				FileIO.writeFileBytes(withoutComments.getBytes("ISO-8859-1"), file);
				reboot = true;
			}
		}

		// The caller folds this result into its rebootRequested flag.
		if (reboot)
			app.logEvent(EventType.NetworkCfgChanged, null, null);

		return reboot;
	}

	void syncTime(ServerConnection connection)
		throws IOException
	{
		FileLogger.log(LogCategory.SyncThread, "syncTime", null);
		App app = App.instance;

		// The allowed drift is compared against differences in seconds.
		int timeout = app.getSettings().getInteger("max-clock-drift");
		Stopwatch rtt = new Stopwatch();
		rtt.reset();
		int[] clock = connection.fetchSyncClock();
		int rttMilli = rtt.elapsedMillis();

		long localNow = new Timestamp(app.hubChip.getRtcTime()).seconds;
		long remoteNow = clock[0];
		// Half the round trip is rounded to seconds. For example, 3000 ms gives 1500 / 1000f =
		// 1.5, which rounds to 2, while 999 ms gives 0.499, which rounds to 0, so round trips from
		// 1000 ms on adjust the time.
		int rttSec = Math.round(rttMilli / 2 / 1000f);
		if (rttSec >= 1) {
			remoteNow += rttSec;			// add half of the round trip
			timeout += 5;					// and also add more timeout compensation
		}

		long drift = localNow - remoteNow;
		// Example: with a limit of 10 and a local clock 12 seconds ahead, drift is 12, so the
		// clock is set to the server time and 12 is logged.
		if (Math.abs(drift) > timeout)
		{
			Timestamp stamp = new Timestamp(remoteNow);
			app.setTime(stamp);
			app.logEvent(EventType.RTCCorrected, null, Long.toString(drift));
		}

		// The second and third clock values are always passed to setUtcOffset, whether or not the
		// clock was corrected.
		app.setUtcOffset(clock[1], clock[2]);
	}

	private void syncTable(ServerConnection connection, SyncTable which)
		throws IOException
	{
		// The count feeds the verifyTables flag at the end of doWork.
		if (connection.syncCacheTables(which))
			changedTableCount++;
	}
}
