/*
 * Stand-in for the HTTP client of the maker's native library nga_jni, not the real thing: the
 * state behind the handles of BoundClient (this class), Request (Req) and Response (Resp), used
 * by stub.NgaJni and handed on to the JDK's HTTP client.
 *
 * Wire form: the base URL is http[s]://host[:port]/ plus, for WEBAPP_ROOT, server.base-path and,
 * for SERVICE_ROOT, server.base-path/server.nga-path/; a request path is resolved against it
 * (relative paths below it, paths starting with / from the server root). GET sends the text
 * params in the query string. POST sends multipart/form-data with the text params and the binary
 * params (application/octet-stream), or, after setBody, the raw body with the text params in the
 * query string.
 */
package stub;

import com.dormerex.nga.DormerexException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

final class NgaHttp {
    private static final String[] METHODS = { "GET", "POST", "PUT", "DELETE" };
    /** Headers the JDK's client sets itself and refuses from callers */
    private static final Set<String> RESTRICTED = Set.of("connection", "content-length", "expect", "host", "upgrade");

    static {
        // The JDK's client retries a failed connect once and loses the reason ("Connection refused"...)
        System.setProperty("jdk.httpclient.disableRetryConnect", "true");
    }

    private final HttpClient http;
    private final URI base;

    /** confStr: the key=value lines of BoundClient; type: RootType.ordinal() */
    NgaHttp(String confStr, int type) {
        Map<String, String> conf = new HashMap<>();
        for (String line : confStr.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0)
                conf.put(line.substring(0, eq), line.substring(eq + 1));
        }
        String secure = conf.getOrDefault("server.secure", "0");
        StringBuilder url = new StringBuilder(secure.equals("1") || secure.equalsIgnoreCase("true") ? "https://" : "http://");
        url.append(conf.get("server.host"));
        if (conf.containsKey("server.port"))
            url.append(':').append(conf.get("server.port"));
        url.append('/');
        if (type >= 1)
            appendDir(url, conf.get("server.base-path"));
        if (type == 2)
            appendDir(url, conf.get("server.nga-path"));
        base = URI.create(url.toString());

        HttpClient.Builder b = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL);
        if (conf.containsKey("server.connect-timeout-sec"))
            b.connectTimeout(Duration.ofSeconds(Integer.parseInt(conf.get("server.connect-timeout-sec"))));
        if (conf.containsKey("proxy.host")) {
            b.proxy(ProxySelector.of(new InetSocketAddress(conf.get("proxy.host"),
                    Integer.parseInt(conf.getOrDefault("proxy.port", "1080")))));
            if (conf.containsKey("proxy.user")) {
                PasswordAuthentication auth = new PasswordAuthentication(conf.get("proxy.user"),
                        conf.getOrDefault("proxy.password", "").toCharArray());
                b.authenticator(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return getRequestorType() == RequestorType.PROXY ? auth : null;
                    }
                });
            }
        }
        http = b.build();
    }

    private static void appendDir(StringBuilder url, String dir) {
        if (dir != null) {
            dir = dir.replaceAll("^/+|/+$", "");
            if (!dir.isEmpty())
                url.append(dir).append('/');
        }
    }

    /** A request being built */
    static final class Req {
        final NgaHttp client;
        String path = "";
        int method;
        /** name and value: a String (text param) or a byte[] (binary param) */
        final List<Object[]> params = new ArrayList<>();
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        String downloadPath;

        Req(NgaHttp client) {
            this.client = client;
        }

        void setHeader(String key, String value) {
            if (!RESTRICTED.contains(key.toLowerCase()))
                headers.put(key, value);
        }

        /** Text params go in the query string unless they go in a multipart body */
        boolean paramsInQuery() {
            return method == 0 || body != null;
        }

        String url() {
            StringBuilder url = new StringBuilder(client.base.resolve(path).toString());
            if (paramsInQuery()) {
                char sep = url.indexOf("?") < 0 ? '?' : '&';
                for (Object[] p : params) {
                    if (p[1] instanceof String) {
                        url.append(sep).append(URLEncoder.encode((String) p[0], StandardCharsets.UTF_8))
                                .append('=').append(URLEncoder.encode((String) p[1], StandardCharsets.UTF_8));
                        sep = '&';
                    }
                }
            }
            return url.toString();
        }
    }

    /** A response: every HTTP status, the final response's headers, the body (empty when downloaded to a file) */
    static final class Resp {
        final int status;
        final HttpHeaders headers;
        final byte[] body;

        Resp(int status, HttpHeaders headers, byte[] body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }

        /** The first value of the header, case ignored; "*": all as "Name: value" lines joined by \r\n */
        String header(String key) {
            if (key.equals("*")) {
                return headers.map().entrySet().stream()
                        .flatMap(e -> e.getValue().stream().map(v -> e.getKey() + ": " + v))
                        .collect(Collectors.joining("\r\n"));
            }
            return headers.firstValue(key).orElse(null);
        }
    }

    Resp send(Req r) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(r.url()));
        r.headers.forEach(b::header);
        HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.noBody();
        if (r.body != null) {
            body = HttpRequest.BodyPublishers.ofByteArray(r.body);
        } else if (!r.paramsInQuery()) {
            String boundary = "----nga" + UUID.randomUUID().toString().replace("-", "");
            b.header("Content-Type", "multipart/form-data; boundary=" + boundary);
            body = HttpRequest.BodyPublishers.ofByteArray(multipart(r.params, boundary));
        }
        b.method(METHODS[r.method], body);
        HttpResponse.BodyHandler<?> handler = r.downloadPath == null ? HttpResponse.BodyHandlers.ofByteArray()
                : HttpResponse.BodyHandlers.ofFile(Paths.get(r.downloadPath), StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        try {
            HttpResponse<?> resp = http.send(b.build(), handler);
            return new Resp(resp.statusCode(), resp.headers(),
                    resp.body() instanceof byte[] ? (byte[]) resp.body() : new byte[0]);
        } catch (IOException ex) {
            throw networkError(ex, URI.create(r.url()).getHost());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new DormerexException("Interrupted");
        }
    }

    private static byte[] multipart(List<Object[]> params, String boundary) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object[] p : params) {
            StringBuilder head = new StringBuilder("--").append(boundary)
                    .append("\r\nContent-Disposition: form-data; name=\"").append(p[0]).append('"');
            byte[] data;
            if (p[1] instanceof byte[]) {
                head.append("; filename=\"").append(p[0]).append("\"\r\nContent-Type: application/octet-stream");
                data = (byte[]) p[1];
            } else {
                data = ((String) p[1]).getBytes(StandardCharsets.UTF_8);
            }
            out.writeBytes(head.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.writeBytes(data);
            out.writeBytes("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        out.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    /** A DormerexException whose message http.NetworkException recognises */
    private static DormerexException networkError(IOException ex, String host) {
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof HttpConnectTimeoutException || t instanceof HttpTimeoutException)
                return new DormerexException("Connection timed out");
            if (t instanceof UnresolvedAddressException || t instanceof UnknownHostException)
                return new DormerexException("Unable to resolve hostname " + host);
            if (t instanceof SSLException)
                return new DormerexException("SSL error: " + t.getMessage());
            // "Connection refused", "No route to host", "Network is unreachable", ...
            if ((t instanceof ConnectException || t instanceof SocketException) && t.getMessage() != null)
                return new DormerexException(t.getMessage());
        }
        return new DormerexException(ex.toString());
    }

    /** The reason phrase of an HTTP status (the JDK's client does not pass it on) */
    static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            default: return "";
        }
    }
}
