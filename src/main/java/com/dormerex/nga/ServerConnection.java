/*
 * Wraps a single HTTP client session to the service and exposes one method per server call: device
 * key status, key configuration and events, table synchronisation, software update download and
 * diagnostics. Each call builds a request with createRequest, which stamps identity, account and
 * cookie data onto it. It then sends the request through doTransaction, which keeps the session
 * cookie current and turns every non-OK reply into a typed exception. Callers therefore only ever
 * parse successful response bodies. The instance must be connected for these calls to work, and
 * after disconnect the client is gone, so no request can be built.
 */
package com.dormerex.nga;

import com.dormerex.device.protocol.KeyDatabase;
import com.dormerex.device.protocol.KeyFileReader;
import com.dormerex.code.Token;
import com.dormerex.nga.http.BoundClient;
import com.dormerex.nga.http.NetworkException;
import com.dormerex.nga.http.Request;
import com.dormerex.nga.http.Response;
import com.dormerex.nga.http.RootType;
import com.dormerex.nga.http.HttpStatusException;
import com.dormerex.nga.http.ServerBusyException;
import com.dormerex.nga.http.ServiceException;
import com.dormerex.nga.http.ServiceFailureException;
import com.dormerex.nga.hardware.KeypadSlots;
import com.dormerex.nga.misc.ConfigReader;
import com.dormerex.nga.misc.DatabaseException;
import com.dormerex.nga.misc.FileLogger;
import com.dormerex.nga.misc.LogCategory;
import com.dormerex.nga.misc.MessageBundle;
import com.dormerex.nga.sync.KeyFirmwareSync;
import com.dormerex.nga.sync.KeyRecord;
import com.dormerex.nga.sync.KeyRecordSync;
import com.dormerex.nga.sync.LocklistFilterSync;
import com.dormerex.nga.sync.MissionOutSync;
import com.dormerex.nga.sync.MissionSync;
import com.dormerex.nga.sync.MissionableKeySync;
import com.dormerex.nga.sync.PeopleSync;
import com.dormerex.nga.sync.RetrySyncException;
import com.dormerex.nga.sync.StaticKeySync;
import com.dormerex.nga.sync.SyncTable;
import com.dormerex.nga.sync.SyncHandler;
import com.dormerex.util.Bytes;
import com.dormerex.util.FileIO;
import com.dormerex.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class ServerConnection
{
    /**
     * Null once disconnect has run; createRequest and doTransaction assert it is set, so no calls
     * may follow a disconnect.
     */
    private BoundClient client;
    /**
     * Holds the whole Set-Cookie value last received for JSESSIONID, attributes included;
     * createRequest trims it before sending.
     */
    private String sessionCookie;
    /**
     * Count of instances constructed but not yet disconnected, shared by all instances;
     * checkForLeaks only reports it and never limits it.
     */
    public static int activeConnections = 0;

    /**
     * Logs the instance hash so later log lines from disconnect can be matched to it, then counts
     * the new connection before the leak check runs.
     */
    public ServerConnection(ConfigReader cfg)
    {
        if (FileLogger.enabled)
            FileLogger.log(LogCategory.Http, "create ServerConnection", Integer.toHexString(hashCode()));
        client = new BoundClient(cfg, RootType.SERVICE_ROOT);

        activeConnections++;
        checkForLeaks();
    }

    private void checkForLeaks()
    {
        // With three connections already open, constructing a fourth logs and warns, as does every
        // later construction while the count stays at four or more.
        if (activeConnections >= 4)
        {
            FileLogger.log(LogCategory.Http, "checkForLeaks", activeConnections);
            ErrorLogger.instance.warning("ServerConnection: " + activeConnections + " active connections exist.  Perhaps you're leaking?");
        }
    }

    /**
     * Reports only whether disconnect has been called; it does not probe the network.
     */
    public boolean isConnected()
    {
        return client != null;
    }

    /**
     * Clearing client makes a second call a no-op, so the shared counter is decremented at most
     * once per instance.
     */
    public void disconnect()
    {
        if (client != null)
        {
            if (FileLogger.enabled)
                FileLogger.log(LogCategory.Http, "disconnect ServerConnection", Integer.toHexString(hashCode()));
            // The counter is lowered before client.disconnect, so it stays decremented even if
            // that call throws.
            activeConnections--;
            client.disconnect();
            client = null;
        }
    }

    /**
     * Catches Throwable, errors included, and only logs it, for callers that must keep going
     * whatever the close does.
     */
    public void disconnectQuietly()
    {
        try
        {
            disconnect();
        }
        catch (Throwable t)
        {
            ErrorLogger.instance.warning(t);
        }
    }

    /**
     * Only GET and POST are accepted (checked by assertion). The path is stored as given, and its
     * prefix decides how identity is sent.
     */
    public Request createRequest(int method, String path)
    {
        assert client != null;
        Request req = client.createRequest();
        req.setPath(path);
        assert method == Request.METHOD_GET || method == Request.METHOD_POST;
        req.setMethod(method);

        // The user agent is "nga_v" plus the environment version, a dash and the hub id token; for
        // example version 3.1.0 gives "nga_v3.1.0-" followed by the token.
        StringBuilder ua = new StringBuilder(32);
        ua.append("nga_v");
        ua.append(App.instance.getEnvVersion());
        ua.append('-');
        ua.append(App.instance.getHubId().toToken());
        req.setUserAgent(ua.toString());

        ConfigReader cfg = App.instance.getSettings();

        // Paths under this prefix carry serial and account in x- headers; all other paths send
        // them as the form parameters nid and acc.
        boolean commv3 = path.startsWith("/endpoint/services/cyberlink/");

        String authToken = cfg.getString("auth-token");
        if (authToken != null)
        {
            req.setHeader("x-auth-token", authToken);
        }
        String rid = App.instance.getSerialNumber();
        if (commv3)
            req.setHeader("x-comm-serial", rid);
        else
            req.addTextParam("nid", rid);

        String cawAccount = cfg.getString("caw.account");
        if (cawAccount != null)
        {
            if (commv3)
                req.setHeader("x-account", cawAccount);
            else
                req.addTextParam("acc", cawAccount);
        }

        // Without a cookie the request still goes out unauthenticated by session; the absence is
        // only logged.
        if (sessionCookie != null)
        {
            // Only the name=value part before the first ';' is sent, so "JSESSIONID=abc; Path=/"
            // is sent as "JSESSIONID=abc"; a value without ';' is sent whole.
            int i = sessionCookie.indexOf(';');
            if (i == -1)
                i = sessionCookie.length();
            req.setHeader("Cookie", sessionCookie.substring(0, i));
        }
        else
        {
            FileLogger.log(LogCategory.Http, "stdReq", "no session cookie");
        }

        return req;
    }

    /**
     * Looks at a single set-cookie header and accepts it only if it begins with the given name;
     * any other cookie yields null, and the stored cookie is left unchanged.
     */
    private String findSessionCookie(Response resp, String name)
    {
        String s = resp.getHeader("set-cookie");
        if (s != null)
        {
            if (s.startsWith(name))
                return s;
        }
        return null;
    }

    /**
     * Sends the request, performs session-cookie management, and checks for the HTTP 200 status code.
     */
    public Response doTransaction(Request req)
    {
        if (FileLogger.enabled)
            FileLogger.log(LogCategory.Http, "doTransaction send", req.getURL());
        assert client != null;
        Response resp;
        try
        {
            // Transport failures from the client surface as NetworkException, so callers can tell
            // an unreachable server from a server that answered with an error.
            resp = client.sendRequest(req);
        }
        catch (DormerexException e)
        {
            throw new NetworkException(e);
        }

        final int SC_SERVER_BUSY = 503;  // HttpServletResponse.SC_SERVICE_UNAVAILABLE
        final int SC_BUSY = 435;  // the body carries the wait time

        final int SC_WRONG_ENV_VERSION = 432;
        final int SC_UNKNOWN_NGA = 433;

        int sc = resp.getStatusCode();
        if (FileLogger.enabled)
            FileLogger.log(LogCategory.Http, "doTransaction resp", req.getURL() + ": " + sc);

        // it's okay to update the cookie, even if the response code was non-200.
        String newCookie = findSessionCookie(resp, "JSESSIONID");
        // The cookie is stored before the status is checked, so even a failing reply can refresh
        // the session used by the next request.
        if (newCookie != null)
        {
            sessionCookie = newCookie;
            FileLogger.log(LogCategory.Http, "doTransaction", "set a new cookie");
        }

        // Past this point every branch throws; the checks run in a fixed order, so a status
        // matched here never reaches the x-error-code or body decoding below.
        if (resp.isStatusOK())
            return resp;

        if (sc == SC_WRONG_ENV_VERSION)
        {
            String msg;
            String serverVersion = resp.getHeader("X-env-version");
            // A server version of "?.?.?" picks the unknown-version message. Otherwise the
            // presence of the upgrade-required header picks upgrade over downgrade.
            if (serverVersion != null && serverVersion.equals("?.?.?"))
                msg = MessageBundle.get("nkp.wrong_env_ver.server_version_unknown");
            else if (resp.getHeader("X-env-version-upgrade-required") != null)
                msg = MessageBundle.get("nkp.wrong_env_ver.upgrade");
            else
                msg = MessageBundle.get("nkp.wrong_env_ver.downgrade");

            ErrorLogger.instance.info("SC_WRONG_ENV_VERSION: client=" + App.instance.getEnvVersion() + "; server=" + serverVersion);
            throw new ServiceFailureException(msg);
        }

        if (sc == SC_UNKNOWN_NGA)
        {
            throw new UnknownNgaException(MessageBundle.format("nkp.unknown_nga", App.instance.getSerialNumber()));
        }

        // A plain 503 carries no wait time, so a fixed 60000 ms delay is reported.
        if (sc == SC_SERVER_BUSY)
        {
            throw new ServerBusyException(60000);
        }

        if (sc == SC_BUSY)
        {
            // The body's first four bytes give the wait in seconds; a body of 0,0,0,30 yields 30,
            // which becomes a 30000 ms delay.
            int seconds = Bytes.readBigEndianInt(resp.getBodyBytes());
            throw new ServerBusyException(seconds * 1000);
        }

        // Any remaining status with this header is reported through the message bundle entry for
        // that code, or the raw code text when no entry exists. This includes 434, whose body is
        // then never decoded.
        if (resp.getHeader("x-error-code") != null)
        {
            String errCode = resp.getHeader("x-error-code");
            ErrorLogger.instance.info("HTTP " + resp.getStatusCode() + "; " + errCode);
            String key = "nkp.serverErrCode." + errCode;
            if (MessageBundle.containsKey(key))
                throw new ServiceException(MessageBundle.get(key));
            else
                throw new ServiceException(errCode);
        }

        // operation error codes carried in the response body
        if (sc == 434)
        {
            // The body starts with a four-byte operation error code; only code 2 reads anything
            // further.
            byte[] bodyBytes = resp.getBodyBytes();
            try
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bodyBytes));
                // Codes 15, 16 and 17 all map to MissionDeniedException, while 12 and 18 give
                // KeyInUseException with different messages. Unlisted codes such as 11 fall out of
                // the switch to the generic unknown-operation error.
                int svrErr = in.readInt();
                switch (svrErr)
                {
                    case 1:
                        throw new NoRecordException();

                    case 2:
                        // For code 2 the byte after the code says whether the issue number is held
                        // in the GM; a body that ends early sends control to the IOException
                        // handler.
                        boolean issuNumKeyInGM = in.readBoolean();
                        throw new IssueNumberRequiredException(issuNumKeyInGM);

                    case 3:
                        throw new UnknownKeyException();

                    case 4:
                        throw new WrongKeyTypeException();

                    case 5:
                        throw new ServerCommFailException();

                    case 6:
                        throw new HttpMessageException(MessageBundle.get("nkp.bad_issue_num"));
                    case 7:
                        throw new HttpFailure(MessageBundle.get("nkp.key_addition_denied"));
                    case 8:
                        throw new HttpMessageException(MessageBundle.get("nkp.bad_progcode"));

                    case 9:
                        throw new NewLocksNeedLoginException();
                    case 10:
                        throw new LoginNumLocksException();
                    case 14:
                        throw new HttpFailure(MessageBundle.get("nkp.key_feature_not_supported"));
                    case 12:
                        throw new KeyInUseException(MessageBundle.get("nkp.key_in_use"));
                    case 18:
                        throw new KeyInUseException(MessageBundle.get("nkp.key_in_use.vault"));
                    case 13:
                        throw new BadPinException();

                    case 15:
                    case 16:
                    case 17:
                        throw new MissionDeniedException();
                }
                throw new ServiceException(MessageBundle.format("unknown_operation_error", svrErr));
            }
            catch (IOException e)
            {
                // Only a body too short to read lands here. The exceptions thrown from the switch
                // are unchecked, so they pass this handler untouched.
                ErrorLogger.instance.error(e);
                throw new ServiceException(MessageBundle.get("nkp.server_commfail"));
            }
        }

        // Every status not handled above ends with HttpStatusException, whose message includes the
        // request URL.
        String message = MessageBundle.format("nkp.server_commfail.http", sc, resp.getStatusCode());

        // For a 500, the server's error page is parsed only for logging and development output; it
        // does not change the exception thrown.
        if (sc == 500)
        {
            String exception = parseServerException(resp.getBodyAsString());
            if (exception != null)
            {
                FileLogger.log(LogCategory.Http, "*** Parsed Server Exception ***", exception);
                if (App.develMode)
                {
                    System.out.println("HTTP " + sc);
                    System.out.println("*** Parsed Server Exception ***");
                    exception = "\t" + exception.replace("\n", "\n\t");
                    System.out.println(exception);
                }
            }
        }

        String outMsg = message + "(" + req.getURL() + ")";
        throw new HttpStatusException(outMsg, message, sc);
    }

    /**
     * Extracts a Tomcat error screen message.
     *
     * @return the server's error message printed on the most recent error page, or null if the input string contains no
     * such error message.
     */
    private String parseServerException(String html)
    {
        // Returns the text between the last "<pre>" and the next "</pre>". For example, a page
        // mentioning Tomcat and ending "<pre>Boom</pre>" yields "Boom".
        try
        {
            // A null html makes contains throw, which the handler below turns into null.
            if (!html.contains("Tomcat"))
                return null;
            String BEGCODE = "<pre>";
            String ENDCODE = "</pre>";
            int i = html.lastIndexOf(BEGCODE);
            if (i == -1)
                return null;
            int j = html.indexOf(ENDCODE, i);
            // A missing closing tag gives j = -1 and an empty block gives j = i + 5; both are at
            // or below the start of the content, so both return null.
            if (j <= i + BEGCODE.length())
                return null;
            String code = html.substring(i + BEGCODE.length(), j);
            return code;
        }
        catch (Exception e)  // supply an exception handler, just in case
        {
            System.err.println("parse500Exception: " + e);
            return null;
        }
    }

    /**
     * Sends the issue number and raw key status, plus GM data only when supplied. The reply body's
     * first character tells whether the key got a mission.
     */
    public boolean issueKey(String ngacode, KeyFileReader keyStatus, byte[] gmsetBytes)
    {
        Request req = createRequest(Request.METHOD_POST, "issueKey");
        req.addTextParam("num", ngacode);
        req.addBinaryParam("status", keyStatus.data);
        if (gmsetBytes != null)
            req.addBinaryParam("gminfo", gmsetBytes);

        Response resp = doTransaction(req);

        String result = resp.getBodyAsString();
        // Any first character other than '0', not just '1', counts as a mission.
        boolean isMission = result.charAt(0) != '0';
        return isMission;
    }

    /**
     * Reports the key status bytes and ignores the reply body; failures arrive only as exceptions
     * from doTransaction.
     */
    public void updateKeyStatus(KeyFileReader keyStatus)
    {
        Request req = createRequest(Request.METHOD_POST, "process/key-status");
        req.addBinaryParam("status", keyStatus.data);
        doTransaction(req);
    }

    /**
     * Builds the 13-byte extra block used by fetchConfig: one slot byte, the eight alternate key
     * data bytes, then the session clock seconds cast to int.
     */
    private byte[] buildKeyEventExtra(KeySession session)
    {
        try
        {
            ByteArrayOutputStream temp = new ByteArrayOutputStream();
            // ByteArrayOutputStream.write keeps only the low eight bits, so the slot ordinal is
            // assumed to fit in one byte.
            temp.write(session.slot.ordinal());

            assert session.keyDataAlt.bytes.length == 8;
            temp.write(session.keyDataAlt.bytes);

            // Casting to int truncates the seconds, so only clocks within the int range are sent
            // unchanged.
            temp.write(Bytes.toBigEndianBytes((int) session.clock.seconds));
            return temp.toByteArray();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uploads the session's event bytes, the optional lock list and the extra block, and returns
     * the decoded header plus the remaining key payload.
     */
    public KeyResult fetchConfig(Token keyinfo, KeySession session, String programCode, boolean getGMConfig)
    {
        Request req = createRequest(Request.METHOD_POST, "config");
        req.addTextParam("kid", keyinfo.toString());
        // The wantBasicGMConfig flag is sent with an empty value; the server sees only its
        // presence.
        if (getGMConfig)
            req.addTextParam("wantBasicGMConfig", "");
        if (programCode != null && programCode.length() > 0)
            req.addTextParam("pcode", programCode);
        assert session.sessionBytesA.length > 0;
        req.addBinaryParam("events", session.sessionBytesA);
        // The lock list is optional, but the events array must be non-empty (checked by
        // assertion).
        if (session.sessionBytesB != null && session.sessionBytesB.length > 0)
            req.addBinaryParam("lockList", session.sessionBytesB);
        req.addBinaryParam("extra", buildKeyEventExtra(session));

        Response resp = doTransaction(req);
        KeyResult result = new KeyResult();

        byte[] respBytes = resp.getBodyBytes();
        ByteArrayInputStream respIn = new ByteArrayInputStream(respBytes);
        DataInputStream dis = new DataInputStream(respIn);
        try
        {
            // The header is one format byte, a four-byte key version and two flag bytes, seven
            // bytes in all.
            int formatVersion = dis.readByte() & 0xff;
            assert formatVersion == 6;
            result.keyVersion = dis.readInt();
            result.disabled = dis.readByte() != 0;
            result.flagTwo = dis.readByte() != 0;
            // With the asserted format version 6, idx is 7, equal to the 1 + 4 + 1 + 1 header
            // bytes just read, so the payload copy starts right after the header.
            int idx = formatVersion + 1;

            result.keyPayload = new byte[respBytes.length - idx];
            System.arraycopy(respBytes, idx, result.keyPayload, 0, result.keyPayload.length);
            return result;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reports that a configuration was written to the key, sending its version, download time and
     * payload.
     */
    public void uploadConfigResult(KeyWriteRequest result)
    {
        Request req = createRequest(Request.METHOD_POST, "up/config-result");
        req.addTextParam("kid", result.keyInfo.toString());
        req.addTextParam("cfg-id", Integer.toString(result.keyVersion));
        req.addTextParam("dl-time", Long.toString(result.clock.seconds));
        req.addBinaryParam("file", result.keyPayload);
        doTransaction(req);
    }

    /**
     * Uploads a generation-two key's event file with its serial and download time in UTC seconds.
     */
    public void uploadGen2KeyEvents(Keyfile keyfile)
    {
        Request req = createRequest(Request.METHOD_POST, "up/gen2KeyEvents");
        req.addTextParam("kserial", keyfile.serial.toString());
        req.addTextParam("dlTimeUTC", Long.toString(keyfile.timestamp.seconds));
        req.addBinaryParam("file", keyfile.file);
        doTransaction(req);
    }

    /**
     * Same as the key-event upload, but for lock events and without a timestamp.
     */
    public void uploadGen2LockEvents(Keyfile keyfile)
    {
        Request req = createRequest(Request.METHOD_POST, "up/gen2LockEvents");
        req.addTextParam("kserial", keyfile.serial.toString());
        req.addBinaryParam("file", keyfile.file);
        doTransaction(req);
    }

    /**
     * Sends an empty POST; success means only that doTransaction did not throw.
     */
    public void ping()
    {
        doTransaction(createRequest(Request.METHOD_POST, "ping"));
    }

    /**
     * Sends key status and GM data; unlike issueKey, the GM bytes are passed unconditionally.
     */
    public void initGM(KeyFileReader keyStatus, byte[] gmsetBytes)
    {
        Request req = createRequest(Request.METHOD_POST, "initGM");
        req.addBinaryParam("status", keyStatus.data);
        req.addBinaryParam("gminfo", gmsetBytes);
        doTransaction(req);
    }

    /**
     * Fetches key records by item id and decodes each record's optional first- and
     * second-generation files.
     */
    public List downloadKeyRecords(Collection itemIds)
    {
        // The ids are joined with commas using their toString text, so [5, 9, 12] becomes
        // "5,9,12"; an empty collection sends an empty parameter.
        StringBuilder temp = new StringBuilder(itemIds.size() * 10);
        boolean first = true;
        for (Object ii : itemIds)
        {
            if (first)
                first = false;
            else
                temp.append(',');
            temp.append(ii);
        }

        Request req = createRequest(Request.METHOD_GET, "downloadKeyRecords");
        req.addTextParam("kItemIds", temp.toString());

        Response resp = doTransaction(req);

        List list = new ArrayList(128);
        // The body layout is a four-byte record count, then per record an 'E' marker byte, a
        // four-byte item id, a presence mask and the files it flags.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(resp.getBodyBytes()));
        try
        {
            int numRecords = dis.readInt();
            for (int i = 0; i < numRecords; i++)
            {
                if ((dis.readByte() & 0xff) != 'E')
                    throw new IOException("bad marker");
                KeyRecord rec = new KeyRecord();
                rec.itemId = dis.readInt();
                // Bit 1 flags fileData and bit 2 fileDataG2, so mask 3 carries both in that order
                // and mask 0 neither; any value above 3 is rejected.
                int haveMask = dis.readByte() & 0xff;
                if (haveMask > 3)
                    throw new IOException("invalid haveMasK");
                if ((haveMask & 1) != 0)
                    rec.fileData = readFileBytes(dis);
                if ((haveMask & 2) != 0)
                    rec.fileDataG2 = readFileBytes(dis);
                list.add(rec);
            }
            return list;
        }
        catch (IOException e)
        {
            // Only the exception's text is kept, and every decoding error, including a short body,
            // surfaces here as a RuntimeException.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Reads a four-byte length and then that many bytes, capped at 200 KiB.
     */
    private byte[] readFileBytes(DataInputStream dis) throws IOException
    {
        final int MAX_FILE_LENGTH = 200 * 1024;
        int length = dis.readInt();
        // Negative lengths and lengths over 204800 are rejected before allocation, so a corrupt
        // length cannot force a huge array.
        if (length < 0 || length > MAX_FILE_LENGTH)
            throw new IOException("invalid datalen");
        byte[] data = new byte[length];
        // The stream is backed by a byte array, so a short count from a single read means the body
        // ended early; a zero length skips the read and yields an empty array.
        if (length > 0 && dis.read(data) != length)
            throw new IOException("readOneFile: EOF " + length);
        return data;
    }

    /**
     * Decodes a fixed 32-byte header, then treats all remaining bytes as the key-type manifest.
     */
    public KeyState getAbstractKeyRecord(KeyFileReader status, String issueNum) throws IOException
    {
        final String URL_PATH = "getAbstractKeyRecord";

        Request req = createRequest(Request.METHOD_POST, URL_PATH);
        if (issueNum != null)
            req.addTextParam("issueNum", issueNum);
        req.addBinaryParam("status", status.data);

        Response resp = doTransaction(req);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(resp.getBodyBytes()));
        KeyState state = new KeyState();

        // A code of 0 leaves state.code unset rather than wrapping it.
        int keyCode = dis.readInt();
        if (keyCode != 0)
            state.code = new KeyCode(keyCode);

        // The four key info bytes become a 'K' token only when ByteUtils.isAllZero rejects them;
        // otherwise state.keyInfo is left unset.
        byte[] keyInfo = new byte[4];
        dis.readFully(keyInfo);
        if (!ByteUtils.isAllZero(keyInfo))
            state.keyInfo = new Token('K', keyInfo);

        // Four single-byte booleans follow in a fixed order; readBoolean treats any non-zero byte
        // as true.
        state.needsNewPin = dis.readBoolean();
        state.skipPin = dis.readBoolean();
        state.flagThree = dis.readBoolean();
        state.flagFour = dis.readBoolean();

        // The 20-byte block is stored as the PIN hash unless ByteUtils.isAllZero accepts it.
        byte[] filePayload = new byte[20];
        dis.readFully(filePayload);
        if (!ByteUtils.isAllZero(filePayload))
            state.pinHash = filePayload;

        // With a byte-array stream, available returns exactly the unread bytes, so the manifest
        // takes the rest of the body, which may be empty.
        byte[] manifestFileBytes = new byte[dis.available()];
        dis.readFully(manifestFileBytes);
        state.keyType = KeyDatabase.parse(manifestFileBytes, false);

        return state;
    }

    /**
     * Reports free and total storage after a sync.
     */
    public void reportSyncSuccess(int freeBytes, int totalBytes)
    {
        Request req = createRequest(Request.METHOD_POST, "sync/success");
        req.addTextParam("freeBytes", Integer.toString(freeBytes));
        req.addTextParam("totalBytes", Integer.toString(totalBytes));
        doTransaction(req);
    }

    /**
     * Streams the update to a .part file, promotes it to the final name, and returns the server's
     * X-env-version header, which may be null.
     */
    public String downloadUpdate()
    {
        Request req = createRequest(Request.METHOD_POST, "download/update.tar.gz");
        // The response body is written to this path instead of being held in memory; doTransaction
        // throws on any non-OK status, so a failed download never reaches the rename.
        File file = new File("/mnt/app/update.tar.gz.part");
        req.setDownloadPath(file.getPath());
        Response resp = doTransaction(req);
        String availableVersion = resp.getHeader("X-env-version");

        File outFile = new File("/mnt/app/update.tar.gz");
        // The old archive is deleted first, because renameTo's behaviour with an existing target
        // depends on the platform; a failed rename throws.
        outFile.delete();
        if (!file.renameTo(outFile))
            throw new DormerexException("Failed to rename " + file.getPath() + " to " + outFile.getPath());

        return availableVersion;
    }

    /**
     * Loads server-supplied sync settings, sending the device's IPv4 address when the chip comm
     * reports one.
     */
    public Properties fetchSyncProps()
    {
        Request req = createRequest(Request.METHOD_GET, "sync/props");
        String ipAddr = App.instance.chipComm.getClientIPv4Address();
        if (ipAddr != null)
            req.addTextParam("cIP", ipAddr);
        Response resp = doTransaction(req);

        // A non-text reply, such as an HTML page from a wrong host, is rejected before parsing.
        String ct = resp.getHeader("content-type");
        if (ct == null || !ct.startsWith("text/plain"))
            throw new RuntimeException("/sync/props returned invalid Content-Type! Bad server URL?");

        Properties props = new Properties();
        ByteArrayInputStream in = new ByteArrayInputStream(resp.getBodyBytes());
        try
        {
            props.load(in);  // throws IOException
            // Both sync-period and server.host must be present, otherwise the properties are
            // refused as invalid.
            if (props.getProperty("sync-period") == null || props.getProperty("server.host") == null)
                throw new RuntimeException("/sync/props returned invalid data. Bad server URL?");
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }

        return props;
    }

    /**
     * Returns server time, UTC offset and time-zone index, read from nine bytes of body.
     */
    public int[] fetchSyncClock() throws IOException
    {
        Request req = createRequest(Request.METHOD_GET, "sync/clock");
        Response resp = doTransaction(req);

        DataInputStream dis = new DataInputStream((new ByteArrayInputStream(resp.getBodyBytes())));
        int serverTime = dis.readInt();
        int utcOffset = dis.readInt();
        // The mask reads the index as unsigned, so a byte 0xF0 gives 240 rather than -16.
        int dormerexTzIndex = dis.readByte() & 0xff;

        return new int[]{serverTime, utcOffset, dormerexTzIndex};
    }

    /**
     * Uploads the device's own event file as one binary parameter.
     */
    public void uploadNgaEvents(byte[] fileBytes)
    {
        Request req = createRequest(Request.METHOD_POST, "up/nga-events");
        req.addBinaryParam("nga-events", fileBytes);
        doTransaction(req);
    }

    /**
     * Shares its parameter building with addKeyEventParams and ignores the reply body.
     */
    public void uploadKeyEvents(KeySession session)
    {
        Request req = createRequest(Request.METHOD_POST, "up/key-events");
        addKeyEventParams(session, req);
        doTransaction(req);
    }

    /**
     * The extra block here is eight bytes of key data, the slot byte, the alternate key data and
     * the four-byte clock seconds, a different layout from buildKeyEventExtra.
     */
    private void addKeyEventParams(KeySession session, Request req)
    {
        req.addTextParam("kid", session.keyInfo.toString());
        req.addBinaryParam("events", session.sessionBytesA);
        if (session.sessionBytesB != null)
            req.addBinaryParam("lockList", session.sessionBytesB);

        ByteArrayOutputStream disBacking = new ByteArrayOutputStream(64);
        DataOutputStream dos = new DataOutputStream(disBacking);
        try
        {
            // Key data that is missing or not exactly eight bytes is replaced by eight zero bytes,
            // so the later fields stay at fixed offsets.
            if (session.keyData != null && session.keyData.bytes.length == 8)
                dos.write(session.keyData.bytes);
            else
                dos.write(new byte[8]);
            dos.writeByte(session.slot.ordinal());
            dos.write(session.keyDataAlt.bytes);
            dos.writeInt((int) session.clock.seconds);
            dos.flush();
            req.addBinaryParam("extra", disBacking.toByteArray());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only BadPinException is turned into false; every other failure from doTransaction still
     * propagates.
     */
    public boolean assignNewPin(KeyCode code, String newPIN)
    {
        Request req = createRequest(Request.METHOD_POST, "assignNewPIN");
        req.addTextParam("person", Integer.toString(code.code));
        req.addTextParam("pin", newPIN);
        try
        {
            doTransaction(req);
            return true;
        }
        catch (BadPinException e)
        {
            return false;
        }
    }

    /**
     * Gives a table at most two sync attempts; only a RetrySyncException causes another attempt.
     */
    public boolean syncCacheTables(SyncTable tab) throws IOException
    {
        final int SYNCTABLE_MAX_TRIES = 2;

        // For example, a first attempt that detects a server rollback clears the table and throws
        // RetrySyncException, and the second attempt then refills the now-empty table.
        int i = 0;
        while (i < SYNCTABLE_MAX_TRIES)
        {
            if (i > 0)
            {
                ErrorLogger.instance.debug("retrying sync: " + tab.tableName);
                if (FileLogger.enabled)
                    FileLogger.log(LogCategory.SyncThread, "retrying sync", tab.tableName);
                else if (App.develMode)
                    System.out.printf("syncCacheTables: %s\tRetrying\n", tab.name());
            }
            try
            {
                return syncTable(tab);
            }
            catch (RetrySyncException e)
            {
                i++;
            }
        }
        // Reached only when both attempts asked for a retry, so false here can also mean rows were
        // changed.
        return false;
    }

    /**
     * Sends the local maximum revision and row count, imports the rows the server returns, then
     * deletes local rows the server no longer lists. It returns true when any rows were imported
     * or deleted.
     */
    public boolean syncTable(SyncTable table) throws RetrySyncException, IOException
    {
        boolean syncedTable = false;

        Pair<Integer, Integer> stats;
        // The stats come from a short-lived connection closed before the network call, so no
        // database connection is held while waiting on the server.
        DbConnection conn = App.instance.openDatabase();
        try
        {
            stats = conn.getRevisionStats(table);
        }
        finally
        {
            conn.close();
        }

        Request req;
        Response resp;

        req = createRequest(Request.METHOD_GET, "sync/tables");
        req.addTextParam("maxRev", "" + stats.first);
        req.addTextParam("rowCount", "" + stats.second);
        req.addTextParam("tableType", "" + table.value);
        resp = doTransaction(req);

        SyncHandler upToSync;
        // Each handler's importRows, onPrepare, onRemove and onFetch are called below in that
        // order; an unlisted table type throws before the body is read.
        if (table == SyncTable.MISSIONS)
            upToSync = new MissionSync();
        else if (table == SyncTable.KEY_RECORDS)
            upToSync = new KeyRecordSync();
        else if (table == SyncTable.PEOPLE)
            upToSync = new PeopleSync();
        else if (table == SyncTable.MISSIONS_OUT)
            upToSync = new MissionOutSync();
        else if (table == SyncTable.STATIC_KEYS)
            upToSync = new StaticKeySync();
        else if (table == SyncTable.MISSIONABLE_KEYS)
            upToSync = new MissionableKeySync();
        else if (table == SyncTable.LOCKLIST_FILTER)
            upToSync = new LocklistFilterSync();
        else if (table == SyncTable.KEY_FIRMWARE)
            upToSync = new KeyFirmwareSync();
        else
            throw new UnsupportedOperationException(table.name());

        // An empty body means the table is current; nothing is imported or deleted, but onFetch
        // still runs.
        byte[] respBytes = resp.getBodyBytes();
        if (respBytes.length > 0)
        {
            if (FileLogger.enabled)
                FileLogger.log(LogCategory.DB, "syncCacheTables: " + table.tableName + " needs update",
                               "rowCount=" + stats.second + "; max-rev=" + stats.first);

            ByteArrayInputStream bais = new ByteArrayInputStream(respBytes);
            DataInputStream dis = new DataInputStream(bais);

            // The body layout is a record count, the magic number, the rows, the magic number
            // again, a row-id count with its ids, and a final magic number.
            int records = dis.readInt(); //  number of records
            int SYNC_TYPE_MAGIC_NUMBER = 0x56696478;  // "Vidx"
            int magic = dis.readInt();
            if (magic != SYNC_TYPE_MAGIC_NUMBER)
                throw new IllegalStateException("Stream is corrupt: " + magic);

            // The handler reads exactly the given number of rows from the shared stream; the
            // trailing magic check catches a handler that reads too few or too many bytes.
            if (records > 0)
            {
                DbConnection conn2 = App.instance.openDatabase();
                try
                {
                    conn2.beginTransaction();
                    upToSync.importRows(conn2, dis, records);

                    magic = dis.readInt();
                    if (magic != SYNC_TYPE_MAGIC_NUMBER)
                        throw new IllegalStateException("Stream is corrupt: " + magic + "; " + table.name());
                    // The imported rows are committed here, before the row-id list is read, so
                    // errors found later do not undo the import.
                    conn2.endTransaction(true);
                }
                catch (SQLException e)
                {
                    throw new DatabaseException(e);
                }
                finally
                {
                    conn2.close();
                }
                // onPrepare runs only after the import transaction has committed and the
                // connection has closed.
                upToSync.onPrepare(records);
                syncedTable = true;

                String msg = table.name() + "\tReplaced " + records + " records";
                if (ErrorLogger.debugEnabled)
                    ErrorLogger.instance.debug(msg);
                else if (App.develMode)
                    System.out.println(msg);
                if (FileLogger.enabled)
                    FileLogger.log(LogCategory.DB, msg, null);
            }
            else
            {
                // completely empty database response (no rows)
                magic = dis.readInt();
                // Even with zero records the stream still carries the second magic number, so the
                // layout stays the same.
                if (magic != SYNC_TYPE_MAGIC_NUMBER)
                    throw new IllegalStateException("Stream is corrupt: " + magic + "; " + table.name());
            }

            // Counts from 0 to 499999 are accepted; larger or negative values are treated as
            // corruption before any allocation.
            int remoteRowCount = dis.readInt();
            if (remoteRowCount < 0 || remoteRowCount >= 500000)
                throw new IllegalStateException("Stream is corrupt: row count " + remoteRowCount + "; " + table.name());
            // Duplicate ids collapse in the set, so the size compared below is the number of
            // distinct ids.
            Set<Integer> remoteRows = new HashSet<>(remoteRowCount * 2);
            for (int i = 0; i < remoteRowCount; i++)
                remoteRows.add(dis.readInt());

            magic = dis.readInt();
            if (magic != SYNC_TYPE_MAGIC_NUMBER)
                throw new IllegalStateException("Stream is corrupt: " + magic + "; " + table.name());
            // Any bytes left after the final magic number mean the layout was misread, so the
            // whole reply is rejected.
            if (dis.available() != 0)
                throw new IllegalStateException("Stream still has " + dis.available() + " bytes! " + table.name());

            int localDeletedRows = 0;
            boolean recoveringFromRevisionRollback = false;

            DbConnection conn3 = App.instance.openDatabase();
            try
            {
                conn3.beginTransaction();
                // deleteStaleRows returns the number of rows deleted and the number still present.
                // If the server lists 100 ids but 90 rows remain locally, the counts differ and
                // the table is cleared.
                int[] deletes = conn3.deleteStaleRows(remoteRows, table);
                localDeletedRows = deletes[0];
                int localRemainingRows = deletes[1];

                if (localRemainingRows != remoteRows.size())
                {
                    FileLogger.log(LogCategory.DB, "Recovering from revision number rollback on server", table.tableName);
                    if (App.develMode)
                        System.out.printf("syncCacheTables: %s\tDetected revision number rollback on server.\n", table.name());
                    localDeletedRows += localRemainingRows;  // this forces localDeletedRows > 0

                    // Server must have had a data reset: drop the local records and try again.
                    conn3.clearTable(table);
                    // The flag defers the retry until after the transaction commits and onRemove
                    // has run, so the clearing is both saved and reported.
                    recoveringFromRevisionRollback = true;
                }

                conn3.endTransaction(true);
            }
            finally
            {
                conn3.close();
            }

            // The count includes rows cleared during rollback recovery, so onRemove also sees
            // them.
            if (localDeletedRows > 0)
            {
                if (FileLogger.enabled)
                    FileLogger.log(LogCategory.DB, "syncCacheTables: deleted records: " + localDeletedRows, table.tableName);
                if (App.develMode)
                    System.out.printf("syncCacheTables: %s\tDeleted %d records\n", table.name(), localDeletedRows);
                syncedTable = true;
                upToSync.onRemove(localDeletedRows);
            }

            // onFetch is skipped on this path, and syncCacheTables starts the next attempt.
            if (recoveringFromRevisionRollback)
                throw new RetrySyncException(table);
        }

        // Runs after both a sync with changes and an empty reply, and receives this connection so
        // the handler can make further requests.
        upToSync.onFetch(this);
        return syncedTable;
    }

    /**
     * Sends every table's id, maximum revision and row count; the server answers with up-to-date
     * status and an expiry time.
     */
    public int verifyTables(boolean finishedSync) throws IOException
    {
        SyncTable[] tables = SyncTable.values();
        ByteArrayOutputStream ba = new ByteArrayOutputStream(tables.length * 12);  // table-id, max-rev, row-count
        DataOutputStream dos = new DataOutputStream(ba);

        DbConnection conn = App.instance.openDatabase();
        try
        {
            // Twelve bytes are written per table in enum order, so three tables produce 36 bytes.
            for (SyncTable tab : tables)
            {
                Pair<Integer, Integer> stats = conn.getRevisionStats(tab);
                dos.writeInt(tab.value);  // table-id
                dos.writeInt(stats.first);  // max-rev
                dos.writeInt(stats.second);  // rowCount
            }
        }
        finally
        {
            conn.close();
        }
        dos.close();
        ba.close();

        Request req;
        req = createRequest(Request.METHOD_POST, "sync/verifyTables");
        // The sync completion time is sent only when the caller says a sync has just finished.
        if (finishedSync)
            req.addTextParam("tablesWereSynchronized", Long.toString(App.instance.currentTime().seconds));
        req.addBinaryParam("tableTuples", ba.toByteArray());
        Response resp = doTransaction(req);

        byte[] respBytes = resp.getBodyBytes();
        // Byte 0 is the up-to-date flag and bytes 1 to 4 the expiry time. A shorter body or a
        // false flag returns 1.
        if (respBytes.length >= 5)
        {
            boolean upToDate = respBytes[0] != 0;
            int expireTime = Bytes.readBigEndianInt(respBytes, 1);
            if (upToDate)
                return expireTime;
        }
        return 1;
    }

    /**
     * Reads the whole archive into memory and sends it as one binary parameter.
     */
    public void uploadDiagnostics(File diagZip) throws IOException
    {
        Request req = createRequest(Request.METHOD_POST, "up/diagnostics");
        req.addBinaryParam("archive", FileIO.readFileBytes(diagZip));
        doTransaction(req);
    }

    public void uploadNgaStatus(KeypadSlots slots)
    {
        Request req = createRequest(Request.METHOD_POST, "up/nga-status");
        // Empty strings stand in for absent slots, so kp1 and kp2 are always both sent.
        if (slots.kp1Slot != null)
            req.addTextParam("kp1", slots.kp1Slot.keypadId.toString());
        else
            req.addTextParam("kp1", "");
        if (slots.kp2Slot != null)
            req.addTextParam("kp2", slots.kp2Slot.keypadId.toString());
        else
            req.addTextParam("kp2", "");
        doTransaction(req);
    }

    /**
     * Asks whether the key with this serial can take missions.
     */
    public boolean isMissionableKey(Token keyinfo)
    {
        Request req = createRequest(Request.METHOD_GET, "isMissionableKey");
        req.addTextParam("serial", keyinfo.toString());
        Response resp = doTransaction(req);
        byte[] ret = resp.getBodyBytes();
        // Only a body of exactly one non-zero byte means yes; an empty or longer body means no.
        return (ret.length == 1 && ret[0] != 0);
    }

    /**
     * Uses the same one-byte yes or no reply as isMissionableKey, but keyed by the raw key status.
     */
    public boolean canTouchKey(KeyFileReader status)
    {
        Request req = createRequest(Request.METHOD_POST, "canTouchKey");
        req.addBinaryParam("status", status.data);
        Response resp = doTransaction(req);
        byte[] ret = resp.getBodyBytes();
        return (ret.length == 1 && ret[0] != 0);
    }

    /**
     * Fetches firmware for a product id.
     */
    public byte[] getKeyFirmware(int pId)
    {
        Request req = createRequest(Request.METHOD_GET, "getKeyFirmware");
        req.addTextParam("pId", Integer.toString(pId));
        Response resp = doTransaction(req);
        byte[] result = resp.getBodyBytes();
        // An empty body is returned as null, so callers can tell no firmware from a firmware
        // image.
        if (result.length > 0)
            return result;
        return null;
    }
}
