/*
 * A stand-in, not the real thing: one request received by stub.CentralServer, the plain stand-in for the
 * central server. It parses the text and binary parameters and stores an upload in the output folder.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request as the hub sent it: text parameters from the query string, a urlencoded form or the text parts of a
 * multipart/form-data body; binary parameters from the multipart parts that carry a file name or a content type
 * other than text/plain; otherwise the raw body.
 */
final class ServerRequest {
	final HttpExchange exchange;
	final String method;
	final String path;
	final Map<String, String> text = new LinkedHashMap<>();
	final Map<String, byte[]> binary = new LinkedHashMap<>();
	/** the raw body when it is not multipart/form-data, else null */
	byte[] body;

	ServerRequest(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		method = exchange.getRequestMethod();
		path = exchange.getRequestURI().getRawPath();
		parseUrlencoded(exchange.getRequestURI().getRawQuery());

		byte[] data = exchange.getRequestBody().readAllBytes();
		String type = header("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
			parseMultipart(data, attribute(type, "boundary"));
		else if (data.length > 0) {
			body = data;
			if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded"))
				parseUrlencoded(new String(data, StandardCharsets.ISO_8859_1));
		}
	}

	String header(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	/** The text parameter, or null. */
	String param(String name) {
		return text.get(name);
	}

	/** The binary parameter (or a text parameter's bytes), or null. */
	byte[] bytes(String name) {
		byte[] b = binary.get(name);
		if (b == null && text.containsKey(name))
			b = text.get(name).getBytes(StandardCharsets.UTF_8);
		return b;
	}

	private void parseUrlencoded(String s) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int i = pair.indexOf('=');
			String name = i < 0 ? pair : pair.substring(0, i);
			String value = i < 0 ? "" : pair.substring(i + 1);
			text.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** The value of attribute name in a header value such as {@code form-data; name="x"}, or null. */
	private static String attribute(String headerValue, String name) {
		for (String item : headerValue.split(";")) {
			item = item.trim();
			if (item.toLowerCase().startsWith(name + "=")) {
				String v = item.substring(name.length() + 1);
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
					v = v.substring(1, v.length() - 1);
				return v;
			}
		}
		return null;
	}

	private void parseMultipart(byte[] data, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(data, delimiter, 0);
		while (pos >= 0) {
			pos += delimiter.length;
			if (pos + 2 > data.length || (data[pos] == '-' && data[pos + 1] == '-'))
				return;
			pos += 2;  // CRLF after the delimiter
			int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			if (headersEnd < 0)
				return;
			String name = null;
			String fileName = null;
			String partType = null;
			for (String line : new String(data, pos, headersEnd - pos, StandardCharsets.UTF_8).split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon < 0)
					continue;
				String hname = line.substring(0, colon).trim().toLowerCase();
				String hvalue = line.substring(colon + 1).trim();
				if (hname.equals("content-disposition")) {
					name = attribute(hvalue, "name");
					fileName = attribute(hvalue, "filename");
				}
				else if (hname.equals("content-type"))
					partType = hvalue.toLowerCase();
			}
			int start = headersEnd + 4;
			int end = indexOf(data, next, start);
			if (end < 0)
				return;
			byte[] value = java.util.Arrays.copyOfRange(data, start, end);
			if (name != null) {
				if (fileName != null || (partType != null && !partType.startsWith("text/plain")))
					binary.put(name, value);
				else
					text.put(name, new String(value, StandardCharsets.UTF_8));
			}
			pos = end + 2;
		}
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/**
	 * Stores the request in dir as {@code NNNNNN-<endpoint>.txt} (first line {@code # METHOD path time}, then the
	 * User-Agent and every text parameter as {@code name=value}) and each binary part as
	 * {@code NNNNNN-<endpoint>.<name>.bin} (the raw body as {@code .body.bin}); the .txt names each part as
	 * {@code name=@file (n bytes)}.
	 */
	void save(File dir, int seq, String endpoint) throws IOException {
		String base = String.format("%06d-%s", seq, endpoint.replaceAll("[^A-Za-z0-9._-]", "_"));
		StringBuilder sb = new StringBuilder();
		sb.append("# ").append(method).append(' ').append(exchange.getRequestURI().getPath()).append(' ')
			.append(Instant.now()).append('\n');
		List<String> ua = exchange.getRequestHeaders().get("User-Agent");
		if (ua != null)
			sb.append("User-Agent=").append(ua.get(0)).append('\n');
		for (Map.Entry<String, String> e : text.entrySet())
			sb.append(e.getKey()).append('=').append(e.getValue().replace("\n", "\\n")).append('\n');
		Map<String, byte[]> parts = new LinkedHashMap<>(binary);
		if (body != null)
			parts.put("body", body);
		for (Map.Entry<String, byte[]> e : parts.entrySet()) {
			String file = base + "." + e.getKey().replaceAll("[^A-Za-z0-9._-]", "_") + ".bin";
			Files.write(new File(dir, file).toPath(), e.getValue());
			sb.append(e.getKey()).append("=@").append(file).append(" (").append(e.getValue().length).append(" bytes)\n");
		}
		Files.write(new File(dir, base + ".txt").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}
}
