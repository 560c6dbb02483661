package com.dormerex.nga;

import com.dormerex.util.Stopwatch;

/**
 * A background thread that manages a ServerConnection via two operations: connect and disconnect.
 */
public class ConnectionThread extends Thread
{
	/**
	 * Read by run() outside actionLock as well as inside it.
	 */
	private boolean stopRequested;
	private final Object actionLock = new Object();
	private int pendingAction;				// 0 = NONE, 1 = CONNECT, 2 = DISCONNECT

	private final Object connectionLock = new Object();
	private ServerConnection connection;
	private Stopwatch connectionTimer;
	private Exception lastError;			// set when opening a connection failed


	public ConnectionThread() {
		stopRequested = false;
		pendingAction = 0;
		connection = null;
		connectionTimer = new Stopwatch();
	}

	public void requestStop()
	{
		synchronized (actionLock) {
			stopRequested = true;
			actionLock.notify();
		}
	}

	@Override
	public void run()
	{
		while (! stopRequested)
		{
			try
			{
				int action;
				synchronized (actionLock) {
					try {
						// Loops to cover spurious wakeups. An interrupt ends the wait, and
						// whatever action is pending (possibly 0) is taken.
						while (! stopRequested && (pendingAction == 0))
							actionLock.wait();
					}
					catch (InterruptedException ix) {}

					// Taken and cleared under the lock, so requests made before the thread wakes
					// overwrite each other and only the latest one runs.
					action = pendingAction;
					pendingAction = 0;
				}

				if (! stopRequested)
				{
					synchronized (connectionLock)
					{
						if (action == 2)
							disconnect();
						else if ((lastError == null) || (connection != null))
						{
							// Reopens when there is no connection, when it dropped, or when it is
							// older than 15000 ms. These are the same limits takeConnection()
							// applies.
							if ((connection == null)
								|| (! connection.isConnected())
								|| (connectionTimer.elapsedMillis() > 15000))
							{
								// Also clears lastError before the new attempt.
								disconnect();
								try {
									connection = openConnection();
									connectionTimer.reset();
								}
								catch (Exception e) {
									lastError = e;
								}
								catch (Throwable e) {
									ErrorLogger.instance.error(e);
									lastError = new RuntimeException(e);
								}
							}
						}
					}
				}
			}
			catch (Throwable e) {
				ErrorLogger.instance.error(e);
			}
		}

		disconnect();
	}

	/**
	 * Pings before returning, so a connection that cannot answer is never stored or handed out. If
	 * the ping fails, the connection is closed and the exception propagates.
	 */
	private ServerConnection openConnection()
	{
		boolean ok = false;
		ServerConnection c = App.instance.openArchive();
		try {
			c.ping();
			ok = true;
		}
		finally {
			if (! ok)
				c.disconnectQuietly();
		}
		return c;
	}

	/**
	 * Asks the thread to open a connection in the background.
	 * Non-blocking method.
	 */
	public void requestConnect() {
		synchronized (actionLock) {
			pendingAction = 1;
			actionLock.notify();
		}
	}

	/**
	 * Asks the thread to close the stored connection in the background.
	 * Non-blocking method.
	 */
	public void requestDisconnect() {
		synchronized (actionLock) {
			pendingAction = 2;
			actionLock.notify();
		}
	}

	/**
	 * Closes the stored connection (if any). Blocking method.
	 */
	public void disconnect()
	{
		synchronized (connectionLock) {
			lastError = null;
			if (connection != null) {
				connection.disconnectQuietly();
				connection = null;
			}
		}
	}

	public boolean isConnectionUsable()
	{
		boolean usable = false;
		// Unlocked first check skips the lock when nothing is stored. The result is decided only
		// under connectionLock.
		if (connection != null) {
			synchronized (connectionLock) {
				// note: same limits as in takeConnection()
				usable = ((connection != null) && (lastError == null)
					&& connection.isConnected()
					&& (connectionTimer.elapsedMillis() <= 15000));
			}
		}
		return usable;
	}

	/**
	 * Generally, this is the method you should call to receive an 'open connection.' It is a blocking
	 * method that may have to open the remote connection if there was idle timeout or if requestDisconnect()
	 * had been called. Throws the error of the last failed background attempt, if any.
	 */
	public ServerConnection takeConnection()
	{
		ServerConnection c;
		synchronized (connectionLock) {
			if ((connection != null) && (lastError == null) && connection.isConnected()
				&& (connectionTimer.elapsedMillis() <= 15000))
			{
				c = connection;
				connection = null;
				return c;
			}

			if (lastError != null) {
				Exception lx = lastError;
				disconnect();
				throw sneakyThrow(lx);
			}

			disconnect();
		}

		// Opened outside connectionLock, so other callers are not blocked while the remote side is
		// contacted.
		c = openConnection();
		return c;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
