package com.dormerex.nga;

import com.dormerex.nga.hardware.NativeChipComm;
import com.dormerex.nga.misc.MessageBundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import static org.junit.Assert.fail;

/**
 * Test helper: starts the central server stand-in and the hub once per test JVM, the way App.main joins them
 * (native library, error log, message bundle, new App(), the message queue on its own thread), in the
 * surefire working directory. Drives the chip stand-in through its control file and watches the keypad
 * texts it prints.
 */
public final class HubHarness {
	/**
	 * The working directory the test runner starts this JVM in.
	 */
	public static final File dir = new File("").getAbsoluteFile();
	public static final File serverOut = new File(dir, "server-out");
	public static int serverPort, pushPort;
	/**
	 * Guarded by itself. teeStdout notifies on each new line.
	 */
	private static final List<String> lines = new ArrayList<>();
	private static File control;
	private static App app;

	private HubHarness() {
	}

	/** Starts the server stand-in and the hub, once. */
	public static synchronized App start() throws Exception {
		// One hub per JVM: later calls return the same App, even from other test classes.
		if (app != null)
			return app;
		// These may be left over from an earlier run. client.db is removed so the hub starts with
		// a new database.
		for (String f : new String[] { "client.db", "config.properties", "chip-control" })
			new File(dir, f).delete();
		File[] old = serverOut.listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
		serverPort = freePort();
		pushPort = freePort();
		write("config.properties", "server.host=127.0.0.1\nserver.port=" + serverPort + "\npush_notif_port=" + pushPort
				+ "\njdbc_url=jdbc:sqlite:" + new File(dir, "client.db") + "\n");
		write("env-version", "1.0.0\n");
		control = new File(dir, "chip-control");
		System.setProperty("chipsim.control", control.getPath());
		// Done before the server and hub start, so every keypad line reaches awaitText.
		teeStdout();
		stub.CentralServer.main(new String[] { Integer.toString(serverPort),
				new File(System.getProperty("basedir", "../.."), "stubs/server-data").getPath(), serverOut.getPath() });

		NativeChipComm.write_pid_file("/var/client.pid");
		ErrorLogger.instance = new ErrorLogger();
		MessageBundle.defaultInstance = new MessageBundle("com.dormerex.nga.ApplicationResources", new Locale("zz", "ZZ"));
		app = App.instance = new App();
		// post() returns only on shutdown(). As a daemon, this thread does not keep the JVM alive.
		Thread loop = new Thread(() -> {
			try {
				app.eventHandler.post(new SyncListener(app));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "main-queue");
		loop.setDaemon(true);
		loop.start();
		// With mark 0, start() returns only after KP1 has shown the ready text.
		awaitText(1, "Ready   online", 0, 60000);
		return app;
	}

	/** Appends one command to the chip stand-in's control file. */
	public static void chip(String command) throws IOException {
		try (Writer w = new FileWriter(control, true)) {
			w.write(command + "\n");
		}
	}

	/** The number of keypad lines printed so far: a mark for {@link #awaitText}. */
	public static int mark() {
		synchronized (lines) {
			return lines.size();
		}
	}

	/** Waits until keypad PORT shows a text matching REGEX, printed after MARK; returns its index. */
	public static int awaitText(int port, String regex, int mark, long ms) throws InterruptedException {
		// The whole line must match, after its "[KPn] " prefix.
		Pattern p = Pattern.compile("\\[KP" + port + "\\] " + regex);
		long end = System.currentTimeMillis() + ms;
		synchronized (lines) {
			while (true) {
				for (int i = mark; i < lines.size(); i++)
					if (p.matcher(lines.get(i)).matches())
						return i + 1;
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					fail("KP" + port + " never showed /" + regex + "/; it showed " + lines.subList(mark, lines.size()));
				// Woken by each new line, after which the remaining time is worked out again.
				lines.wait(left);
			}
		}
	}

	/** The server stand-in's stored uploads whose file name contains NAME. */
	public static List<File> uploads(String name) {
		List<File> r = new ArrayList<>();
		File[] all = serverOut.listFiles();
		if (all != null)
			for (File f : all)
				if (f.getName().contains(name))
					r.add(f);
		// Sorted by path so callers see uploads in a fixed order.
		r.sort(null);
		return r;
	}

	/**
	 * Starts another hub with App.main in its own JVM and folder DIR (emptied first), on the server stand-in
	 * started here unless CONFIG (lines added to its config.properties) says otherwise; its chip stand-in's
	 * control file is DIR/chip-control, its output goes to DIR/out.txt.
	 */
	public static Process startHub(File dir, String config) throws IOException {
		// Only files are deleted. Subfolders, such as a prepared db or server-out folder, are
		// kept.
		File[] old = dir.listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			if (old[i].isFile())
				old[i].delete();
		dir.mkdirs();
		Files.write(new File(dir, "config.properties").toPath(), ("server.host=127.0.0.1\nserver.port=" + serverPort
				+ "\npush_notif_port=" + freePort() + "\njdbc_url=jdbc:sqlite:" + new File(dir, "client.db") + "\n"
				+ config).getBytes("ISO-8859-1"));
		Files.write(new File(dir, "env-version").toPath(), "1.0.0\n".getBytes("ISO-8859-1"));
		// Uses the same java, library path and class path as this JVM.
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Dchipsim.control=" + new File(dir, "chip-control"), "-cp", System.getProperty("java.class.path"),
				"com.dormerex.nga.App").directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.txt")).start();
	}

	/** Waits up to a minute until the hub that startHub started in DIR shows "Ready   online". */
	public static void awaitReady(File dir) throws Exception {
		File out = new File(dir, "out.txt");
		// Reads out.txt every 200 ms. After a minute it returns without failing.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
				&& !new String(Files.readAllBytes(out.toPath())).contains("Ready   online");)
			Thread.sleep(200);
	}

	/** Asks the hub whose push port is PUSH for a sync now. */
	public static void syncNow(int push) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + push + "/cmd/sync_now").openConnection();
		c.setRequestMethod("POST");
		// Sends the request and waits for the reply. The status is not checked.
		c.getResponseCode();
	}

	/** Starts another server stand-in on a free port, serving DATA and keeping uploads in OUT; returns its port. */
	public static int server(File data, File out) throws IOException {
		int port = freePort();
		stub.CentralServer.main(new String[] { Integer.toString(port), data.getPath(), out.getPath() });
		return port;
	}

	private static void write(String name, String text) throws IOException {
		Files.write(new File(dir, name).toPath(), text.getBytes("ISO-8859-1"));
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void teeStdout() {
		PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();

			@Override
			public void write(int b) {
				// Every byte still reaches the real stdout. A line is recorded only once its
				// newline arrives.
				out.write(b);
				if (b != '\n') {
					line.write(b);
					return;
				}
				synchronized (lines) {
					lines.add(line.toString());
					lines.notifyAll();
				}
				line.reset();
			}
		}, true));
	}
}
