/*
 * Runs a minimal HTTP/1.1 listener on its own thread that handles one connection at a time. run
 * binds the port, reads and checks header lines, skips a body of at most 128 bytes and answers by
 * route; for a sync request it calls the SyncListener after closing the socket. shutdown, called
 * from another thread, sets the volatile stopped flag and opens a local connection so a blocked
 * accept returns and the loop sees the flag. A port below 1 disables the listener, and failure
 * logging is capped at 25 entries for the life of the object.
 */
package com.dormerex.nga.notify;

import com.dormerex.nga.ErrorLogger;
import com.dormerex.nga.misc.FileLogger;
import com.dormerex.nga.misc.LogCategory;
import com.dormerex.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * TCP-based listener for notifications. "GET /" answers with a status page,
 * "POST /cmd/sync_now" triggers a sync; anything else gets a 404.
 */
public class NotificationServer extends Thread {

    private SyncListener syncListener;
    private int port;
    /**
     * shutdown writes this on the caller's thread and the listener thread reads it, hence
     * volatile.
     */
    private volatile boolean stopped;
    /**
     * Nothing resets this count, so after 25 logged failures later errors go unreported.
     */
    private int errorCount;

    public NotificationServer(int port, SyncListener syncListener) {
        this.syncListener = syncListener;
        this.port = port;
        stopped = false;
        errorCount = 0;
    }

    public void shutdown() {
        // A second call, or a call on a disabled port, does nothing, so the wake-up connection is
        // made at most once.
        if (!stopped && port > 0) {
            stopped = true;

            try {
                // connect to ensure listener wakes up from accept
                Socket sock = new Socket("127.0.0.1", port);
                sock.close();
            } catch (IOException e) {
                ErrorLogger.instance.warning(e);
            }
        }
    }

    private void logError(Throwable t, boolean asWarning) {
        if (errorCount < 25) {
            errorCount++;
            if (asWarning) {
                ErrorLogger.instance.warning(t);
            } else {
                ErrorLogger.instance.error(t);
            }
        }
    }

    /**
     * Retries on BindException only; other IOExceptions from ServerSocket propagate. Attempt 1
     * warns, attempts 1 to 6 each wait 120 one-second sleeps, and the seventh failure breaks out,
     * so the method gives up after 7 attempts and about 12 minutes. Once stopped is set, the wait
     * ends within a second and the method throws with the attempts made so far, or with 0 if
     * stopped before the first.
     */
    private ServerSocket bind() throws IOException {
        int attempt = 0;
        while (!stopped) {
            try {
                attempt++;
                // With a backlog of 1, few connections queue while one is being handled.
                return new ServerSocket(port, 1);
            } catch (BindException bex) {
                if (attempt == 1) {
                    // warn only on the first failure
                    ErrorLogger.instance.warning("Port " + port + " is in use. Will retry in 2min.");
                } else if (attempt > 6) {
                    // six tries ~= 12minutes [120 * 6]
                    break;
                }

                // wait two minutes before retrying
                for (int t = 0; t < 120; t++) {
                    if (!stopped) {
                        Strings.sleep(1000);
                    } else {
                        break;
                    }
                }
            }
        }

        throw new IOException("Failed to bind to " + port + " after " + attempt + " attempts.");
    }

    @Override
    public void run() {
        if (port < 1) {
            ErrorLogger.instance.info("Notification listener is disabled");
            return;
        }

        try {
            // A bind failure goes to the outer catch, is logged as an error, and the thread ends.
            final ServerSocket ss = bind();

            ErrorLogger.instance.info("Listening for notifications on port " + port);
            while (!stopped) {
                boolean syncNow = false;
                Socket sock = null;

                try {
                    // The wake-up connection from shutdown returns here with stopped set and is
                    // only closed in the finally block.
                    sock = ss.accept();
                    if (!stopped) {
                        // Each read on this socket waits at most one second; a slow client raises
                        // a timeout that is logged as a warning, and the connection is dropped.
                        sock.setSoTimeout(1000);
                        Thread.sleep(125);

                        // Consume request
                        final InputStream inStream = sock.getInputStream();
                        // From here on, any exception, including a rejected request, skips the
                        // response: the socket is closed in finally and the loop waits for the
                        // next client.
                        List lines = readRequestLines(inStream);
                        validateRequest(lines);

                        // Skim content
                        String strCl = findHeader("Content-Length", lines);
                        if (strCl != null) {
                            try {
                                int cl_bytes = Integer.parseInt(strCl);
                                // Bodies over 128 bytes are refused; smaller ones are skipped
                                // rather than read, since no route uses a body.
                                if (cl_bytes > 128) {
                                    throw new IOException("Request Content-Length too large: " + cl_bytes);
                                }
                                if (cl_bytes > 0) {
                                    // skip may return fewer bytes than asked for, which is treated
                                    // as an error rather than retried.
                                    long skipped = inStream.skip(cl_bytes);
                                    if (skipped != cl_bytes) {
                                        throw new IOException("Failed to skip over content " + cl_bytes + " != " + skipped);
                                    }
                                }
                            } catch (NumberFormatException e) {
                                throw new IOException("Invalid content-length header");
                            }
                        }

                        // Formulate a response
                        OutputStream response = sock.getOutputStream();
                        String requestCmd = (String) lines.get(0);
                        if (FileLogger.enabled) {
                            FileLogger.log(LogCategory.App, "TCPNotificationServer request", requestCmd);
                        }

                        // The trailing space restricts this to the root path, so "GET /x HTTP/1.1"
                        // gets a 404.
                        if (requestCmd.startsWith("GET / ")) {
                            sendStatusPage(response);
                        } else if (requestCmd.startsWith("POST /cmd/sync_now")) {
                            syncNow = true;
                            sendSyncAck(response);
                        } else {
                            send404(response, requestCmd);
                        }

                        response.flush();
                        sock.close();
                        sock = null;

                        if (syncNow) {
                            // notify only after the connection has been closed
                            syncListener.syncNow();
                        }

                        // nap
                        Thread.sleep(500);
                    }
                } catch (Exception ex) {
                    // Per-connection failures are warnings and the loop continues; only a bind
                    // failure or a failed close of the server socket reaches the outer error path.
                    logError(ex, true);
                } finally {
                    if (sock != null) {
                        try {
                            sock.close();
                        } catch (Exception ex) {
                            System.err.println(ex.toString());
                        }
                    }
                }
            }

            // Reached only once stopped is set.
            ss.close();
        } catch (IOException ex) {
            logError(ex, false);
        }
    }

    /**
     * Content-Length is the byte count of the UTF-8 body, computed before anything is written
     * because the header must precede the body.
     */
    private void send404(OutputStream response, String requestCmd) throws IOException {
        final String RESPONSE_TEMPLATE = "HTTP/1.1 404 Not Found\r\n"
                + "Content-Type: text/html;charset=UTF-8\r\n"
                + "Content-Length: ${CL}\r\n"
                + "Connection: close\r\n"
                + "\r\n";
        // \s keeps the space after the label, which a text block would otherwise strip as trailing
        // whitespace; the escaped request line follows it.
        final String RESPONSE_CONTENT
                = """
                  <!DOCTYPE HTML PUBLIC "-//W3C//DTD HTML 4.01 Transitional//EN" "http://www.w3.org/TR/html4/strict.dtd">
                  <html>
                  <head><title>404</title></head>
                  <body>
                  <b>404 Not Found:</b>\s""" + escapeHtml(requestCmd) + "\n"
                + "</body>\n"
                + "</html>";
        byte[] response_bytes = RESPONSE_CONTENT.getBytes("UTF-8");

        // send header
        response.write(RESPONSE_TEMPLATE.replace("${CL}", Integer.toString(response_bytes.length)).getBytes("ISO-8859-1"));

        // send content (UTF-8)
        response.write(response_bytes);

        // flush response
        response.flush();
    }

    // the request line is echoed into HTML, so markup characters are escaped
    private static String escapeHtml(String text) {
        // Replaces the five characters <, >, &, " and ' with entities and copies the rest, e.g.
        // "<a&b>" becomes "&lt;a&amp;b&gt;".
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '&':
                    out.append("&amp;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&#39;");
                    break;
                default:
                    out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * The acknowledgement has headers only, with Content-Length 0, so the client can finish
     * without waiting for a body.
     */
    private void sendSyncAck(OutputStream response) throws IOException {
        final String RESPONSE_TEMPLATE = "HTTP/1.1 200 OK\r\n"
                + "Content-Type: text/plain\r\n"
                + "Content-Length: 0\r\n"
                + "Connection: close\r\n"
                + "\r\n";

        // send header
        response.write(RESPONSE_TEMPLATE.getBytes("ISO-8859-1"));

        // flush response
        response.flush();
    }

    private void sendStatusPage(OutputStream response) throws IOException {
        final String RESPONSE_TEMPLATE = "HTTP/1.1 200 OK\r\n"
                + "Content-Type: text/html;charset=UTF-8\r\n"
                + "Content-Length: ${CL}\r\n"
                + "Connection: close\r\n"
                + "\r\n";
        final String RESPONSE_CONTENT
                = """
                  <!DOCTYPE HTML PUBLIC "-//W3C//DTD HTML 4.01 Transitional//EN" "http://www.w3.org/TR/html4/strict.dtd">
                  <html>
                  <head><title>Online</title></head>
                  <body>
                  Online
                  </body>
                  </html>""";
        // The length placed in the header is taken from these bytes, not from the string's
        // character count.
        byte[] response_bytes = RESPONSE_CONTENT.getBytes("UTF-8");

        // send header
        response.write(RESPONSE_TEMPLATE.replace("${CL}", Integer.toString(response_bytes.length)).getBytes("ISO-8859-1"));

        // send content (UTF-8)
        response.write(response_bytes);

        // flush response
        response.flush();
    }

    /**
     * Reads byte by byte: CR ends a line, LF is dropped, and an empty line ends the header. A byte
     * of 0 or of 128 or more, or end of stream, stops reading and returns the lines so far,
     * dropping any unterminated text; a line longer than 256 characters throws. For "GET /
     * HTTP/1.1\r\nHost: a\r\n\r\n" the result is ["GET / HTTP/1.1", "Host: a"]. With LF-only
     * endings no line is ever completed, so the list stays empty and validateRequest rejects it.
     */
    private List readRequestLines(InputStream inStream) throws IOException {
        List result = new ArrayList(16);
        StringBuilder str = new StringBuilder(128);

        int bi = inStream.read();
        while ((bi != -1) && (bi > 0) && (bi < 128)) {
            if ((bi == 13) || (bi == 10)) {
                if (bi == 13) {
                    final String line = str.toString();
                    str.setLength(0);

                    if (line.length() > 0) {
                        result.add(line);
                    } else {
                        break;
                    }
                }
            } else {
                if (str.length() < 256) {
                    str.append((char) bi);
                } else {
                    throw new IOException("request line too long");
                }
            }
            bi = inStream.read();
        }

        return result;
    }

    /**
     * Rejects an empty list, and a first line that does not end in " HTTP/1.1" or does not start
     * with GET or POST; each failure is an IOException that run logs as a warning.
     */
    private void validateRequest(List lines) throws IOException {
        if (lines.isEmpty()) {
            throw new IOException("empty request!");
        }

        String protocol = (String) lines.get(0);
        if (!protocol.endsWith(" HTTP/1.1")) {
            throw new IOException("Only HTTP 1.1 is supported");
        }

        if (!(protocol.startsWith("GET ") || protocol.startsWith("POST "))) {
            throw new IOException("Only POST or GET method is supported");
        }
    }

    /**
     * Returns the trimmed value of the first line whose text before its first colon equals
     * header_name, ignoring case, or null if none does. A line needs a colon after position 0 and
     * at least one character after it, so "Content-Length:" with nothing following is skipped.
     */
    private String findHeader(String header_name, List lines) {
        for (Iterator iter = lines.iterator(); iter.hasNext();) {
            final String line = (String) iter.next();
            final int pos = line.indexOf(":");
            if (pos > 0) {
                if ((pos + 1) < line.length()) {
                    final String key = line.substring(0, pos);
                    if (key.equalsIgnoreCase(header_name)) {
                        return line.substring(pos + 1).trim();
                    }
                }
            }
        }

        return null;
    }

}
