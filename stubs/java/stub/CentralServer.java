/*
 * A plain stand-in for the central server, not the real thing: the Dormerex server that commands the hubs
 * can't be had here. An HTTP server on 127.0.0.1 that answers every request the hub makes from a data folder
 * it reads when it starts, and keeps every upload it receives in an output folder.
 */
package stub;

import com.dormerex.code.Checksum;
import com.dormerex.code.Packet;
import com.dormerex.nga.sync.SyncTable;
import com.grack.nanojson.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/**
 * Stand-in for the central server: {@code java -cp <classes> stub.CentralServer <port> <dataDir> <outDir>}
 * serves on 127.0.0.1:port. Every answer is computed from the data folder, read once at start, and the request;
 * what requests change (a new PIN, a mission handed out, an issued key) is kept in memory. One line per request
 * goes to stdout. A path is matched by its tail, so any server.base-path / server.nga-path works;
 * /endpoint/services/... paths from the server root.
 *
 * <h2>Data folder</h2>
 * Row files (.txt) are plain text, one row a line, columns separated by blanks or tabs; the last column takes the
 * rest of the line and may be left out where marked [ ]; empty lines and lines starting with # are skipped;
 * {@code -} is an empty column. Keys are written as the hub shows them (K and 8 hex digits), locks as L and
 * 8 hex digits. A file column names a file of the data folder; a file ending in .hex holds hex digits (blanks and
 * line ends ignored), any other file is used as it is.
 * <pre>
 * server.properties    the stand-in's own settings, all optional:
 *   hubs=H1,H2             hub serials (nid / x-comm-serial) the server knows; others get 433 (default: any hub)
 *   env-version=V          the software version hubs must run; a User-Agent nga_v&lt;other&gt;-... gets 432
 *                          (X-env-version: V, plus X-env-version-upgrade-required when V is the newer)
 *   auth-token=T           requests without header x-auth-token: T get 403 with x-error-code: WRONG_TOKEN
 *   unavailable-seconds=N  every request in the first N s after start gets 503
 *   busy-seconds=N         sync/props in the first N s after start gets 435, body: the seconds left
 *   time-zone=ZONE         java.time zone of sync/clock's local time and UTC offset (default UTC)
 *   tz-index=N             the Dormerex time-zone index sync/clock sends (default 0)
 *   cache-valid-sec=N      verifyTables: the cache expires N s after the request (default 0: never)
 *   min-pin-length=N       assignNewPIN refuses (434/13) shorter or non-digit PINs (default 4)
 * props.properties     the body of sync/props (must hold sync-period and server.host; never jdbc_url)
 * update.tar.gz        the body of download/update.tar.gz (header X-env-version: env-version)
 * tables/missions.txt          rev person item digits
 * tables/missions_out.txt      rev person item key digits
 * tables/key_records.txt       rev item
 * tables/people.txt            rev person pin new-pin [name]    pin: digits (the hub gets their SHA-1); new-pin 0/1
 * tables/static_keys.txt       rev key item person flags        flags bit0 skip PIN, bit1 flagThree
 * tables/missionable_keys.txt  rev key
 * tables/locklist_filter.txt   rev lock
 * tables/key_firmware.txt      rev product threshold-ver file-ver file    (file_crc: Adler32 of the file)
 * records/ITEM.txt     gen1 key record of key item ITEM, encoded into KeyDatabase's file layout, one line each:
 *                        seed N | device-id N (default ITEM) | mission 0/1 | capabilities MASK |
 *                        lock L-TOKEN 6-HEX-DIGITS | schedule 128-HEX-DIGITS | dst RECURRING YEAR MONTH DAY
 * records/ITEM.bin|.hex  the same as a ready file
 * records/ITEM.g2      gen2 cached record payload; sent as kr_file_g2, scrambled with props' gen2.cacheKey
 * firmware/NAME.txt    a kind 108-110 key firmware image, built at start from one line: kind version size
 *                        (byte 0 kind, byte 1 version, zeros, 2 check bytes; whitened as KeypadHub expects)
 * keys.txt             keys only the server knows (getAbstractKeyRecord): key person item flags issue
 *                        flags bit0 skip PIN, bit1 flagThree, bit2 flagFour; issue: the issue number asked for, or -
 * config-keys.txt      programmer and grand-master keys (process/key-status, issueKey, config): key issue
 *                        issue: the issue number issueKey wants, "init": 434/5 until initGM, or -
 * configs.txt          config answers: key code version disabled flag-two file
 *                        code: the pcode that selects it; gm: the basic grand-master config (no pcode);
 *                        gm:DIGITS: a basic grand-master config that needs login number DIGITS
 * gen2/server.properties  account-name, account-id, timezone, account-disabled (true/false)
 * gen2/keys.txt        gen2 keys: key person verify-pin plan vault issue [name]
 * gen2/firmware.txt    product major minor file        (getServerInfo, cyberlink/getKeyFirmware)
 * gen2/scripts.txt     product version file            (checkKeyScript: LE int version + file, if newer)
 * gen2/dst.properties  zone=text                       (dstInfo)
 * </pre>
 * A table's rows need unique revisions from 1 up. A new PIN or a mission handed out gets the table's highest
 * revision + 1.
 *
 * <h2>Output folder</h2>
 * Every upload (up/..., sync/success, assignNewPIN, config, issueKey, initGM and the gen2 keys' wifi/upload/...)
 * is kept as {@code NNNNNN-<endpoint>.txt} (first line {@code # METHOD path time}, then User-Agent and each text
 * parameter as name=value) plus {@code NNNNNN-<endpoint>.<part>.bin} for each binary part (the raw body as
 * {@code body}); NNNNNN counts on from the highest number already in the folder.
 * A file {@code directives.properties} put into the output folder (e.g. {@code directive.upload-diagnostics=1})
 * is added to the body of the next sync/props once and then deleted.
 */
public final class CentralServer {
	/** 1996-01-01 00:00 UTC in Unix seconds */
	private static final long EPOCH_1996 = 820454400L;
	private static final int MAGIC = 0x56696478;  // "Vidx"

	private static final Set<String> ENDPOINTS = Set.of("sync/props", "sync/clock", "sync/tables",
		"sync/verifyTables", "sync/success", "download/update.tar.gz", "downloadKeyRecords", "getKeyFirmware",
		"up/key-events", "up/config-result", "up/gen2KeyEvents", "up/gen2LockEvents", "up/nga-events",
		"up/nga-status", "up/diagnostics", "ping", "isMissionableKey", "canTouchKey", "getAbstractKeyRecord",
		"assignNewPIN", "process/key-status", "initGM", "issueKey", "config");
	private static final Set<String> STORED = Set.of("sync/success", "up/key-events", "up/config-result",
		"up/gen2KeyEvents", "up/gen2LockEvents", "up/nga-events", "up/nga-status", "up/diagnostics",
		"assignNewPIN", "initGM", "issueKey", "config", "wifi/upload/events", "wifi/upload/lockdownload",
		"wifi/upload/Gen2LockDownload");

	private final File out;
	private final Map<String, byte[]> files = new HashMap<>();
	private final Properties settings;
	private final Properties props;
	private final Map<SyncTable, List<String[]>> tables = new EnumMap<>(SyncTable.class);
	private final List<String[]> keys;
	private final List<String[]> configKeys;
	private final List<String[]> configs;
	private final Properties gen2;
	private final List<String[]> gen2Keys;
	private final List<String[]> gen2Firmware;
	private final List<String[]> gen2Scripts;
	private final Properties gen2Dst;
	private final long started = System.currentTimeMillis();
	/** keys whose issue number was given to issueKey */
	private final Set<String> issued = new HashSet<>();
	private int seq;
	private int sessions;

	public static void main(String[] args) throws IOException {
		CentralServer server = new CentralServer(new File(args[1]), new File(args[2]));
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
			Integer.parseInt(args[0])), 16);
		http.createContext("/", server::handle);
		http.start();
		System.out.println("CentralServer: serving " + args[1] + " on 127.0.0.1:" + http.getAddress().getPort()
			+ ", uploads to " + args[2]);
	}

	CentralServer(File data, File out) throws IOException {
		this.out = out;
		out.mkdirs();
		try (Stream<Path> walk = Files.walk(data.toPath())) {
			for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
				byte[] b = Files.readAllBytes(p);
				String name = data.toPath().relativize(p).toString().replace(File.separatorChar, '/');
				if (name.endsWith(".hex"))
					b = HexFormat.of().parseHex(new String(b, StandardCharsets.US_ASCII).replaceAll("\\s", ""));
				files.put(name, b);
			}
		}
		for (String name : new ArrayList<>(files.keySet()))
			if (name.startsWith("firmware/") && name.endsWith(".txt"))
				files.put(name, firmware(rows(name, 3).get(0)));
		settings = properties("server.properties");
		props = properties("props.properties");
		tables.put(SyncTable.MISSIONS, rows("tables/missions.txt", 4));
		tables.put(SyncTable.MISSIONS_OUT, rows("tables/missions_out.txt", 5));
		tables.put(SyncTable.KEY_RECORDS, rows("tables/key_records.txt", 2));
		tables.put(SyncTable.PEOPLE, rows("tables/people.txt", 5));
		tables.put(SyncTable.STATIC_KEYS, rows("tables/static_keys.txt", 5));
		tables.put(SyncTable.MISSIONABLE_KEYS, rows("tables/missionable_keys.txt", 2));
		tables.put(SyncTable.LOCKLIST_FILTER, rows("tables/locklist_filter.txt", 2));
		tables.put(SyncTable.KEY_FIRMWARE, rows("tables/key_firmware.txt", 5));
		keys = rows("keys.txt", 5);
		configKeys = rows("config-keys.txt", 2);
		configs = rows("configs.txt", 6);
		gen2 = properties("gen2/server.properties");
		gen2Keys = rows("gen2/keys.txt", 7);
		gen2Firmware = rows("gen2/firmware.txt", 4);
		gen2Scripts = rows("gen2/scripts.txt", 3);
		gen2Dst = properties("gen2/dst.properties");

		String[] old = out.list();
		for (String name : old == null ? new String[0] : old)
			if (name.matches("\\d{6}-.*"))
				seq = Math.max(seq, Integer.parseInt(name.substring(0, 6)));
	}

	private Properties properties(String name) throws IOException {
		Properties p = new Properties();
		if (files.containsKey(name))
			p.load(new ByteArrayInputStream(files.get(name)));
		return p;
	}

	private List<String[]> rows(String name, int columns) {
		List<String[]> rows = new ArrayList<>();
		if (files.containsKey(name)) {
			for (String line : new String(files.get(name), StandardCharsets.UTF_8).split("\r?\n")) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#"))
					rows.add(line.split("\\s+", columns));
			}
		}
		return rows;
	}

	private int setting(String name, int def) {
		return Integer.parseInt(settings.getProperty(name, Integer.toString(def)).trim());
	}

	//-----------------------------------------------------------------
	// HTTP
	//-----------------------------------------------------------------

	/** A response: status, content type, body and extra headers. */
	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private static Reply ok(byte[] body) {
		return new Reply(200, "application/octet-stream", body);
	}

	private static Reply json(Map<String, Object> map) {
		return new Reply(200, "application/json", JsonWriter.string(map).getBytes(StandardCharsets.UTF_8));
	}

	private static Reply jsonError(String message) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("Error", message);
		return json(m);
	}

	/** 434 with the operation error code; code 2 (issue number required) carries a boolean */
	private static Reply error(int code) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(code);
		if (code == 2)
			o.writeBoolean(false);
		return new Reply(434, "application/octet-stream", b.toByteArray());
	}

	/** The endpoint of a request path: the part after /endpoint/services/, else the tail that names one. */
	private static String endpoint(String path) {
		int i = path.indexOf("/endpoint/services/");
		if (i >= 0)
			return path.substring(i + "/endpoint/services/".length());
		String p = path.replaceAll("^/+", "");
		while (!ENDPOINTS.contains(p) && p.indexOf('/') >= 0)
			p = p.substring(p.indexOf('/') + 1);
		return p;
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			ServerRequest r = new ServerRequest(ex);
			String ep = endpoint(r.path);
			reply = check(r, ep);
			if (reply == null) {
				if (STORED.contains(ep))
					r.save(out, ++seq, ep);
				reply = answer(r, ep);
			}
			if (reply == null)
				reply = new Reply(404, "text/plain", ("no such endpoint: " + r.path).getBytes(StandardCharsets.UTF_8));
			if (r.header("Cookie") == null)
				reply.headers.put("Set-Cookie", "JSESSIONID=stub" + (++sessions) + "; Path=/");
		}
		catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + reply.status);
		ex.getResponseHeaders().set("Content-Type", reply.type);
		for (Map.Entry<String, String> h : reply.headers.entrySet())
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(reply.body);
		}
	}

	/** The answers every request may get before its own: 503, WRONG_TOKEN, 433, 432, 435; null if none. */
	private Reply check(ServerRequest r, String ep) throws IOException {
		long elapsed = (System.currentTimeMillis() - started) / 1000;
		if (elapsed < setting("unavailable-seconds", 0))
			return new Reply(503, "text/plain", new byte[0]);

		String token = settings.getProperty("auth-token");
		if (token != null && !token.equals(r.header("x-auth-token"))) {
			Reply reply = new Reply(403, "text/plain", new byte[0]);
			reply.headers.put("x-error-code", "WRONG_TOKEN");
			return reply;
		}

		String hubs = settings.getProperty("hubs");
		String hub = r.param("nid") != null ? r.param("nid") : r.header("x-comm-serial");
		if (hubs != null && !Arrays.asList(hubs.trim().split("\\s*,\\s*")).contains(hub))
			return new Reply(433, "text/plain", new byte[0]);

		String version = settings.getProperty("env-version");
		String agent = r.header("User-Agent");
		if (version != null && !ep.equals("download/update.tar.gz") && agent != null && agent.startsWith("nga_v")) {
			String hubVersion = agent.substring(5, Math.max(5, agent.lastIndexOf('-')));
			if (!hubVersion.equals(version)) {
				Reply reply = new Reply(432, "text/plain", new byte[0]);
				reply.headers.put("X-env-version", version);
				if (compareVersions(version, hubVersion) > 0)
					reply.headers.put("X-env-version-upgrade-required", "true");
				return reply;
			}
		}

		int busy = setting("busy-seconds", 0);
		if (ep.equals("sync/props") && elapsed < busy) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			new DataOutputStream(b).writeInt((int) (busy - elapsed));
			return new Reply(435, "application/octet-stream", b.toByteArray());
		}
		return null;
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
			if (c != 0)
				return c;
		}
		return 0;
	}

	private static int number(String s) {
		String digits = s.replaceAll("\\D.*", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	private Reply answer(ServerRequest r, String ep) throws IOException {
		switch (ep) {
			case "sync/props": {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				b.write(files.getOrDefault("props.properties", new byte[0]));
				Path once = new File(out, "directives.properties").toPath();
				if (Files.exists(once)) {
					b.write('\n');
					b.write(Files.readAllBytes(once));
					Files.delete(once);
				}
				return new Reply(200, "text/plain; charset=ISO-8859-1", b.toByteArray());
			}
			case "sync/clock":
				return syncClock();
			case "sync/tables":
				return syncTables(r);
			case "sync/verifyTables":
				return verifyTables(r);
			case "downloadKeyRecords":
				return downloadKeyRecords(r);
			case "getKeyFirmware": {
				String[] row = find(tables.get(SyncTable.KEY_FIRMWARE), 1, r.param("pId"));
				return ok(row == null ? new byte[0] : file(row[4]));
			}
			case "download/update.tar.gz": {
				if (!files.containsKey("update.tar.gz"))
					return null;
				Reply reply = ok(files.get("update.tar.gz"));
				reply.headers.put("X-env-version", settings.getProperty("env-version", "?.?.?"));
				return reply;
			}
			case "sync/success":
			case "up/key-events":
			case "up/config-result":
			case "up/gen2KeyEvents":
			case "up/gen2LockEvents":
			case "up/nga-events":
			case "up/nga-status":
			case "up/diagnostics":
			case "ping":
				return ok(new byte[0]);
			case "initGM":
				issued.add(keyToken(r.bytes("status")).toUpperCase());
				return ok(new byte[0]);
			case "isMissionableKey":
				return ok(new byte[]{(byte) (isMissionable(r.param("serial")) ? 1 : 0)});
			case "canTouchKey": {
				String key = keyToken(r.bytes("status"));
				boolean known = find(keys, 0, key) != null || find(tables.get(SyncTable.STATIC_KEYS), 1, key) != null;
				return ok(new byte[]{(byte) (known ? 1 : 0)});
			}
			case "getAbstractKeyRecord":
				return abstractKeyRecord(r);
			case "assignNewPIN":
				return assignNewPin(r);
			case "process/key-status": {
				String key = keyToken(r.bytes("status"));
				String[] row = find(configKeys, 0, key);
				if (row == null)
					return error(3);
				if (!opt(row[1]).isEmpty() && !issued.contains(key.toUpperCase()))
					return error(row[1].equals("init") ? 5 : 2);
				return ok(new byte[0]);
			}
			case "issueKey": {
				String key = keyToken(r.bytes("status"));
				String[] row = find(configKeys, 0, key);
				if (row == null)
					return error(3);
				if (!opt(row[1]).equals(r.param("num")))
					return error(6);
				issued.add(key.toUpperCase());
				return ok("0".getBytes(StandardCharsets.US_ASCII));
			}
			case "config":
				return config(r);

			case "cyberlink/getServerInfo": {
				Map<String, Object> firmware = new LinkedHashMap<>();
				for (String[] row : gen2Firmware)
					firmware.put("P" + row[0], List.of(Integer.parseInt(row[1]), Integer.parseInt(row[2])));
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("keyFirmwareByProductID", firmware);
				m.put("defaultAccountName", gen2.getProperty("account-name", ""));
				return json(m);
			}
			case "cyberlink/getKeyFirmware": {
				String[] row = find(gen2Firmware, 0, r.param("productId"));
				return ok(row == null ? new byte[0] : file(row[3]));
			}
			case "cyberlink/getKeyPlan":
				return keyPlan(r);
			case "wifi/checkKeyScript": {
				String[] row = find(gen2Scripts, 0, r.param("keyPID"));
				String have = r.param("keyScriptVer");
				int version = row == null ? 0 : Integer.parseInt(row[1]);
				if (row == null || version <= (have == null ? 0 : Integer.parseInt(have)))
					return ok(new byte[0]);
				byte[] script = file(row[2]);
				byte[] body = new byte[4 + script.length];
				for (int i = 0; i < 4; i++)
					body[i] = (byte) (version >>> (8 * i));
				System.arraycopy(script, 0, body, 4, script.length);
				return ok(body);
			}
			case "cyberlink/findKeyNumber": {
				String[] row = find(gen2Keys, 5, r.param("digits"));
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("Result", row == null ? null : row[0]);
				return json(m);
			}
			case "cyberlink/verifyPIN": {
				String[] row = find(gen2Keys, 0, r.param("keyID"));
				if (row == null)
					return jsonError("unknown key " + r.param("keyID"));
				String[] person = find(tables.get(SyncTable.PEOPLE), 1, row[1]);
				String pin = person == null ? "" : opt(person[2]);
				CRC32 crc = new CRC32();
				crc.update(pin.getBytes(StandardCharsets.UTF_8));
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("Correct", !pin.isEmpty() && String.format("%08x", crc.getValue()).equals(r.param("pinCRCHex")));
				return json(m);
			}
			case "cyberlink/getCommunicatorInfo": {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("accountId", Integer.parseInt(gen2.getProperty("account-id", "0").trim()));
				m.put("timezone", gen2.getProperty("timezone", ""));
				return json(m);
			}
			case "cyberlink/getKeyInfo": {
				String[] row = find(gen2Keys, 0, r.param("keyID"));
				if (row == null)
					return jsonError("unknown key " + r.param("keyID"));
				String[] person = find(tables.get(SyncTable.PEOPLE), 1, row[1]);
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("keyName", column(row, 6));
				m.put("personName", person == null ? "" : column(person, 4));
				m.put("personId", person == null ? -1 : Integer.parseInt(person[1]));
				m.put("mustVerifyPIN", row[2].equals("1"));
				m.put("mustCreateNewPIN", person != null && person[3].equals("1"));
				return json(m);
			}
			case "wifi/dstInfo":
				return new Reply(200, "text/plain", gen2Dst.getProperty(String.valueOf(r.header("zone")), "")
					.getBytes(StandardCharsets.UTF_8));
			case "wifi/dormerex_time": {
				long seconds = Instant.now().getEpochSecond() - EPOCH_1996;
				return ok(new byte[]{(byte) seconds, (byte) (seconds >>> 8), (byte) (seconds >>> 16), (byte) (seconds >>> 24)});
			}
			case "wifi/upload/events":
			case "wifi/upload/lockdownload":
			case "wifi/upload/Gen2LockDownload":
			case "wifi/banner":
			case "wifi/firmware":
				return ok(new byte[0]);
		}
		return null;
	}

	//-----------------------------------------------------------------
	// sync run
	//-----------------------------------------------------------------

	/** int local wall time (1996 epoch), int UTC offset in seconds, byte Dormerex time-zone index */
	private Reply syncClock() throws IOException {
		Instant now = Instant.now();
		int offset = ZoneId.of(settings.getProperty("time-zone", "UTC").trim()).getRules().getOffset(now).getTotalSeconds();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt((int) (now.getEpochSecond() - EPOCH_1996 + offset));
		o.writeInt(offset);
		o.writeByte(setting("tz-index", 0));
		return ok(b.toByteArray());
	}

	private static int rev(String[] row) {
		return Integer.parseInt(row[0]);
	}

	private static int maxRev(List<String[]> rows) {
		int max = 0;
		for (String[] row : rows)
			max = Math.max(max, rev(row));
		return max;
	}

	private static SyncTable table(int id) {
		for (SyncTable t : SyncTable.values())
			if (t.value == id)
				return t;
		return null;
	}

	/**
	 * Empty when the hub's maxRev and rowCount match; otherwise int records, "Vidx", the rows newer than maxRev
	 * (int rev, the table's fields, 'V'), "Vidx", int n, every rev of the table, "Vidx".
	 */
	private Reply syncTables(ServerRequest r) throws IOException {
		SyncTable t = table(Integer.parseInt(r.param("tableType")));
		List<String[]> rows = tables.get(t);
		int hubMaxRev = Integer.parseInt(r.param("maxRev"));
		if (hubMaxRev == maxRev(rows) && Integer.parseInt(r.param("rowCount")) == rows.size())
			return ok(new byte[0]);

		List<String[]> newer = new ArrayList<>();
		for (String[] row : rows)
			if (rev(row) > hubMaxRev)
				newer.add(row);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(newer.size());
		o.writeInt(MAGIC);
		for (String[] c : newer) {
			o.writeInt(rev(c));
			switch (t) {
				case MISSIONS:
					o.writeInt(Integer.parseInt(c[1]));
					o.writeInt(Integer.parseInt(c[2]));
					o.writeUTF(c[3]);
					break;
				case MISSIONS_OUT:
					o.writeInt(Integer.parseInt(c[1]));
					o.writeInt(Integer.parseInt(c[2]));
					o.writeInt(tokenInt(c[3]));
					o.writeUTF(opt(column(c, 4)));
					break;
				case KEY_RECORDS:
					o.writeInt(Integer.parseInt(c[1]));
					o.writeInt(0);
					break;
				case PEOPLE: {
					String pin = opt(c[2]);
					o.writeInt(Integer.parseInt(c[1]));
					o.writeByte((c[3].equals("1") ? 1 : 0) | (pin.isEmpty() ? 0 : 2));
					if (!pin.isEmpty())
						o.write(sha1(pin));
					break;
				}
				case STATIC_KEYS:
					o.writeInt(tokenInt(c[1]));
					o.writeInt(Integer.parseInt(c[2]));
					o.writeInt(opt(c[3]).isEmpty() ? -1 : Integer.parseInt(c[3]));
					o.writeInt(Integer.parseInt(c[4]));
					break;
				case MISSIONABLE_KEYS:
				case LOCKLIST_FILTER:
					o.writeInt(tokenInt(c[1]));
					break;
				case KEY_FIRMWARE: {
					Adler32 adler = new Adler32();
					adler.update(file(c[4]));
					o.writeInt(Integer.parseInt(c[1]));
					o.writeInt(Integer.parseInt(c[2]));
					o.writeInt(Integer.parseInt(c[3]));
					o.writeInt((int) adler.getValue());
					break;
				}
			}
			o.writeByte('V');
		}
		o.writeInt(MAGIC);
		o.writeInt(rows.size());
		for (String[] row : rows)
			o.writeInt(rev(row));
		o.writeInt(MAGIC);
		return ok(b.toByteArray());
	}

	/**
	 * byte upToDate (every tuple of tableTuples equals the server's maxRev and row count; the lock-list filter
	 * only when props enable it), int value: 0 (never expires) or the 1996-epoch expiry, 1 when not up to date.
	 */
	private Reply verifyTables(ServerRequest r) throws IOException {
		boolean lockFilter = props.getProperty("locklistFilter.enable", "").trim().equalsIgnoreCase("true");
		boolean upToDate = true;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(r.bytes("tableTuples")));
		while (in.available() >= 12) {
			SyncTable t = table(in.readInt());
			int hubMaxRev = in.readInt();
			int hubRows = in.readInt();
			if (t == null || (t == SyncTable.LOCKLIST_FILTER && !lockFilter))
				continue;
			List<String[]> rows = tables.get(t);
			if (hubMaxRev != maxRev(rows) || hubRows != rows.size())
				upToDate = false;
		}
		int valid = setting("cache-valid-sec", 0);
		int value = !upToDate ? 1 : valid == 0 ? 0 : (int) (Instant.now().getEpochSecond() - EPOCH_1996 + valid);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeBoolean(upToDate);
		o.writeInt(value);
		return ok(b.toByteArray());
	}

	/** int n, then per requested id: 'E', int id, byte haveMask, [int len, gen1 file], [int len, gen2 file] */
	private Reply downloadKeyRecords(ServerRequest r) throws IOException {
		List<Integer> ids = new ArrayList<>();
		for (String id : r.param("kItemIds").split(","))
			if (!id.trim().isEmpty())
				ids.add(Integer.parseInt(id.trim()));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(ids.size());
		for (int id : ids) {
			byte[] gen1 = keyRecord(id);
			byte[] gen2 = gen2Record(id);
			o.writeByte('E');
			o.writeInt(id);
			o.writeByte((gen1 != null ? 1 : 0) | (gen2 != null ? 2 : 0));
			for (byte[] f : new byte[][]{gen1, gen2}) {
				if (f != null) {
					o.writeInt(f.length);
					o.write(f);
				}
			}
		}
		return ok(b.toByteArray());
	}

	//-----------------------------------------------------------------
	// key sessions
	//-----------------------------------------------------------------

	private boolean isMissionable(String key) {
		return find(tables.get(SyncTable.MISSIONABLE_KEYS), 1, key) != null;
	}

	/**
	 * Mission digits given for a missionable key: the mission (a missions_out row is added); a key of keys.txt:
	 * its record once the issue number is right (434/2 without one, 434/6 when wrong); a static key: its record;
	 * a missionable key: 434/2, or 434/6 for digits of no mission; any other key: 434/3.
	 */
	private Reply abstractKeyRecord(ServerRequest r) throws IOException {
		String key = keyToken(r.bytes("status"));
		String issue = r.param("issueNum");
		if (issue != null && isMissionable(key)) {
			String[] mission = find(tables.get(SyncTable.MISSIONS), 3, issue);
			if (mission != null) {
				List<String[]> out = tables.get(SyncTable.MISSIONS_OUT);
				out.removeIf(row -> row[1].equals(mission[1]) && row[2].equals(mission[2]));
				out.add(new String[]{Integer.toString(maxRev(out) + 1), mission[1], mission[2], key, issue});
				return keyRecordReply(Integer.parseInt(mission[1]), null, 0, Integer.parseInt(mission[2]));
			}
		}
		String[] row = find(keys, 0, key);
		if (row != null) {
			String wanted = opt(row[4]);
			if (!wanted.isEmpty() && issue == null)
				return error(2);
			if (!wanted.isEmpty() && !wanted.equals(issue))
				return error(6);
			return keyRecordReply(opt(row[1]).isEmpty() ? 0 : Integer.parseInt(row[1]), key,
				Integer.parseInt(row[3]), Integer.parseInt(row[2]));
		}
		row = find(tables.get(SyncTable.STATIC_KEYS), 1, key);
		if (row != null)
			return keyRecordReply(opt(row[3]).isEmpty() ? 0 : Integer.parseInt(row[3]), key,
				Integer.parseInt(row[4]), Integer.parseInt(row[2]));
		if (isMissionable(key))
			return error(issue == null ? 2 : 6);
		return error(3);
	}

	/** int person, 4 bytes key serial, 4 flags, 20 bytes SHA-1 of the PIN, the key record file; 434/1 without one */
	private Reply keyRecordReply(int person, String key, int flags, int item) throws IOException {
		byte[] record = keyRecord(item);
		if (record == null)
			return error(1);
		String[] p = find(tables.get(SyncTable.PEOPLE), 1, Integer.toString(person));
		String pin = p == null ? "" : opt(p[2]);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(person);
		o.writeInt(key == null ? 0 : tokenInt(key));
		o.writeBoolean(p != null && p[3].equals("1"));
		o.writeBoolean((flags & 1) != 0);
		o.writeBoolean((flags & 2) != 0);
		o.writeBoolean((flags & 4) != 0);
		o.write(pin.isEmpty() ? new byte[20] : sha1(pin));
		o.write(record);
		return ok(b.toByteArray());
	}

	/** Stores the new PIN (the hub then syncs its SHA-1) with a new people rev; 434/13 for an unknown person or a bad PIN */
	private Reply assignNewPin(ServerRequest r) throws IOException {
		List<String[]> people = tables.get(SyncTable.PEOPLE);
		String[] p = find(people, 1, r.param("person"));
		String pin = r.param("pin");
		if (p == null || pin == null || pin.length() < setting("min-pin-length", 4) || !pin.matches("\\d+"))
			return error(13);
		p[0] = Integer.toString(maxRev(people) + 1);
		p[2] = pin;
		p[3] = "0";
		return ok(new byte[0]);
	}

	/**
	 * byte 6, int version, byte disabled, byte flagTwo, the payload, chosen by kid and pcode from configs.txt;
	 * 434/3 unknown key, 434/9 login number needed, 434/6 bad login number, 434/8 bad program code, 434/1 none.
	 */
	private Reply config(ServerRequest r) throws IOException {
		String key = r.param("kid");
		if (find(configKeys, 0, key) == null)
			return error(3);
		boolean gm = r.text.containsKey("wantBasicGMConfig");
		String pcode = r.param("pcode");
		String[] chosen = null;
		boolean needsLogin = false;
		for (String[] row : configs) {
			if (!row[0].equalsIgnoreCase(key))
				continue;
			if (!gm && row[1].equals(pcode))
				chosen = row;
			else if (gm && pcode == null && row[1].equals("gm"))
				chosen = row;
			else if (gm && row[1].startsWith("gm:")) {
				if (pcode == null)
					needsLogin = true;
				else if (row[1].substring(3).equals(pcode))
					chosen = row;
			}
		}
		if (chosen == null)
			return error(needsLogin ? 9 : gm && pcode != null ? 6 : pcode != null ? 8 : 1);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeByte(6);
		o.writeInt(Integer.parseInt(chosen[2]));
		o.writeByte(Integer.parseInt(chosen[3]));
		o.writeByte(Integer.parseInt(chosen[4]));
		o.write(file(chosen[5]));
		return ok(b.toByteArray());
	}

	//-----------------------------------------------------------------
	// gen2
	//-----------------------------------------------------------------

	/** Plan of the key; DENY_ACCOUNT_DISABLED / DENY_ACCOUNT_NOT_FOUND for a disabled or other account */
	private Reply keyPlan(ServerRequest r) {
		String plan;
		String vault = "";
		if (gen2.getProperty("account-disabled", "false").trim().equals("true"))
			plan = "DENY_ACCOUNT_DISABLED";
		else if (!gen2.getProperty("account-name", "").equals(r.param("account_name")))
			plan = "DENY_ACCOUNT_NOT_FOUND";
		else {
			String[] row = find(gen2Keys, 0, r.param("key_serial"));
			if (row == null)
				return jsonError("unknown key " + r.param("key_serial"));
			plan = row[3];
			vault = opt(row[4]);
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("Plan", plan);
		m.put("AccountId", Integer.parseInt(gen2.getProperty("account-id", "0").trim()));
		m.put("vault_name", vault);
		return json(m);
	}

	/**
	 * kr_file_g2: payload, LE uint32 sum of the payload bytes, 16-byte tail; every byte but the tail XORed with
	 * iv[i % 16] + i / 16, iv = gen2.cacheKey XOR tail. Null without a records/ITEM.g2 file or a cache key.
	 */
	private byte[] gen2Record(int item) {
		byte[] payload = files.get("records/" + item + ".g2");
		String cacheKey = props.getProperty("gen2.cacheKey");
		if (payload == null || cacheKey == null)
			return null;
		byte[] key = HexFormat.of().parseHex(cacheKey.trim());
		byte[] rec = new byte[payload.length + 4 + 16];
		System.arraycopy(payload, 0, rec, 0, payload.length);
		int sum = 0;
		for (byte v : payload)
			sum += v & 0xff;
		for (int i = 0; i < 4; i++)
			rec[payload.length + i] = (byte) (sum >>> (8 * i));
		byte[] tail = new byte[16];
		new Random().nextBytes(tail);
		System.arraycopy(tail, 0, rec, rec.length - 16, 16);
		for (int i = 0; i < payload.length + 4; i++)
			rec[i] ^= (byte) ((key[i & 15] ^ tail[i & 15]) + (i >> 4));
		return rec;
	}

	//-----------------------------------------------------------------
	// data
	//-----------------------------------------------------------------

	/** A file of the data folder; an empty array if missing. */
	private byte[] file(String name) {
		return files.getOrDefault(name, new byte[0]);
	}

	/**
	 * The gen1 key record of the item: records/ITEM.bin or .hex as it is, or records/ITEM.txt encoded in
	 * KeyDatabase's file layout; null if none.
	 */
	private byte[] keyRecord(int item) throws IOException {
		byte[] ready = files.getOrDefault("records/" + item + ".bin", files.get("records/" + item + ".hex"));
		if (ready != null || !files.containsKey("records/" + item + ".txt"))
			return ready;
		int seed = 0;
		int deviceId = item;
		boolean mission = false;
		int capabilities = 0;
		ByteArrayOutputStream locks = new ByteArrayOutputStream();
		ByteArrayOutputStream schedules = new ByteArrayOutputStream();
		ByteArrayOutputStream dst = new ByteArrayOutputStream();
		DataOutputStream dstOut = new DataOutputStream(dst);
		for (String[] c : rows("records/" + item + ".txt", 5)) {
			switch (c[0]) {
				case "seed": seed = Integer.parseInt(c[1]); break;
				case "device-id": deviceId = Integer.parseInt(c[1]); break;
				case "mission": mission = c[1].equals("1"); break;
				case "capabilities": capabilities = Integer.parseInt(c[1]); break;
				case "lock": {
					int lock = tokenInt(c[1]);
					locks.write(new byte[]{(byte) lock, (byte) (lock >>> 8), (byte) (lock >>> 16), (byte) (lock >>> 24)});
					locks.write(HexFormat.of().parseHex(c[2]));
					break;
				}
				case "schedule": schedules.write(HexFormat.of().parseHex(c[1])); break;
				case "dst":
					dstOut.writeBoolean(c[1].equals("1"));
					dstOut.writeShort(Integer.parseInt(c[2]));
					dstOut.writeByte(Integer.parseInt(c[3]));
					dstOut.writeByte(Integer.parseInt(c[4]));
					break;
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(seed);
		o.writeInt(deviceId);
		o.writeBoolean(mission);
		o.writeInt(capabilities);
		o.writeShort(locks.size() / 7);
		o.write(locks.toByteArray());
		o.writeByte(schedules.size() / 64);
		o.write(schedules.toByteArray());
		o.writeByte(dst.size() / 5);
		o.write(dst.toByteArray());
		return b.toByteArray();
	}

	/** A key firmware image from its line kind version size, whitened from byte 1 with KeypadHub's fixed key. */
	private static byte[] firmware(String[] c) {
		byte[] image = new byte[Integer.parseInt(c[2]) - 2];
		image[0] = (byte) Integer.parseInt(c[0]);
		image[1] = (byte) Integer.parseInt(c[1]);
		image = Checksum.appendCheck(image, image.length);
		Checksum.whiten(image, 2032913468418974276L, image.length, 1);
		return image;
	}

	/** The first row whose column col equals value (case ignored), or null. */
	private static String[] find(List<String[]> rows, int col, String value) {
		for (String[] row : rows)
			if (row.length > col && row[col].equalsIgnoreCase(value))
				return row;
		return null;
	}

	private static String column(String[] row, int col) {
		return row.length > col ? row[col] : "";
	}

	/** "-" stands for an empty column */
	private static String opt(String s) {
		return s.equals("-") ? "" : s;
	}

	/** A token's 8 hex digits as an int (Token.toInt) */
	private static int tokenInt(String token) {
		return Integer.parseUnsignedInt(token.substring(1), 16);
	}

	/** The key token of a key file image, as KeyFileReader derives it */
	private static String keyToken(byte[] status) {
		return new Packet(Arrays.copyOf(status, 8), (status[0] & 0xff) != 0x75).toToken().toString();
	}

	private static byte[] sha1(String pin) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(pin.getBytes(StandardCharsets.US_ASCII));
		}
		catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
