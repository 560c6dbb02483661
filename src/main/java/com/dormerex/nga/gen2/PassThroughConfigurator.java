/*
 * Configures a Gen2 key from a locally cached, scrambled record when one exists. configureKey
 * first looks for a record by the key's token. For a missionable key it applies the disabling
 * config, then looks up a record by the issue or mission code the user types. With no record it
 * logs KeyNotFound and hands the key to KeyConfigurator.configureKey. With a record it checks or
 * sets the PIN, then applyCachedRecord upgrades firmware, sends the time zone once, decodes the
 * record into a ConfigSession and runs runPassThrough, which answers each key HTTP request through
 * handleRequest. keyDevice, timeZoneSet and uploadIterations are instance state shared by these
 * steps, and the constructor binds the instance to one key and slot.
 */
package com.dormerex.nga.gen2;

import com.dormerex.code.Packet;
import com.dormerex.code.Token;
import com.dormerex.nga.App;
import com.dormerex.nga.DbConnection;
import com.dormerex.nga.ErrorLogger;
import com.dormerex.nga.EventType;
import com.dormerex.nga.KeyCode;
import com.dormerex.nga.KeyRequest;
import com.dormerex.nga.KeySession;
import com.dormerex.nga.KeyState;
import com.dormerex.nga.KeypadSlot;
import com.dormerex.nga.MissionDeniedException;
import com.dormerex.nga.ServerConnection;
import com.dormerex.nga.DormerexException;
import com.dormerex.nga.misc.MessageBundle;
import com.dormerex.util.Bytes;
import com.dormerex.util.Decompressor;
import com.dormerex.util.Pair;

import java.io.IOException;
import java.util.zip.DataFormatException;

/**
 * Configures a Gen2 key from a cached record, answering the key's HTTP
 * requests locally while the key is in pass-through mode.
 */
public class PassThroughConfigurator
{
    private final App app;
    private final KeypadSlot port;
    /**
     * Carries all traffic with the key: it polls and parses the key's HTTP requests, sends
     * responses and failures, upgrades firmware, sets the time zone, and serves as the fallback
     * configurator.
     */
    private final KeyConfigurator passThrough;
    private final Packet keyConfig;
    /**
     * Not final because updateKeyDevice replaces it with the device returned by a firmware
     * upgrade, so later KeySession records and ConfigSession.productId use the upgraded device.
     */
    private Packet keyDevice;
    /**
     * Token taken from the device at construction; it is not refreshed when keyDevice is replaced
     * after an upgrade.
     */
    private final Token keyId;
    private final KeyFileLoader keyFileLoader;
    /**
     * Indicates whether the time zone has already been sent to the key.
     */
    private boolean timeZoneSet;
    /**
     * Number of upload/events requests handled in the current pass-through.
     */
    private int uploadIterations;

    /**
     * Only builds helpers; nothing is sent to the key until configureKey runs.
     */
    public PassThroughConfigurator(App app, KeypadSlot port, Packet keyConfig,
            Packet keyDevice)
    {
        this.app = app;
        this.port = port;
        this.keyConfig = keyConfig;
        passThrough = new KeyConfigurator(app, port, keyDevice.toToken());
        this.keyDevice = keyDevice;
        this.keyId = keyDevice.toToken();
        keyFileLoader = new KeyFileLoader();
    }

    /**
     * Returns null when there is no key request for the token or no key file for its item. Bit 0
     * of flags sets skipPin and bit 1 sets flagThree, so flags 3 sets both and flags 2 sets only
     * flagThree. The pin pair is read as (needsNewPin, pinHash); label is left null.
     */
    private KeyState loadCachedKey(DbConnection db, Token keyToken)
    {
        KeyRequest kr = db.findKeyRequest(keyToken);
        if (kr != null) {
            byte[] data = keyFileLoader.loadKeyFile(kr.itemId, db);
            if (data != null) {
                KeyState state = new KeyState();
                state.itemId = kr.itemId;
                state.code = kr.owner;
                state.bytes = data;
                state.skipPin = (kr.flags & 0x01) > 0;
                state.flagThree = (kr.flags & 0x02) > 0;
                Pair cr = db.getPersonPinState(state.code);
                state.needsNewPin = (Boolean) cr.first;
                state.pinHash = (byte[]) cr.second;
                state.keyInfo = keyToken;
                return state;
            }
        }
        return null;
    }

    /**
     * The mission pair is read as (KeyCode, itemId). label holds the typed code, and skipPin keeps
     * its default, so configureKey still runs the PIN step for this record. Returns null if the
     * code or its key file is unknown.
     */
    private KeyState loadCachedByName(DbConnection db, String issueCode)
    {
        Pair lr = db.findMission(issueCode);
        if (lr != null) {
            byte[] data = keyFileLoader.loadKeyFile((int) lr.second, db);
            if (data != null) {
                KeyState state = new KeyState();
                state.itemId = (int) lr.second;
                state.code = (KeyCode) lr.first;
                state.bytes = data;
                state.label = issueCode;
                Pair cr = db.getPersonPinState(state.code);
                state.needsNewPin = (Boolean) cr.first;
                state.pinHash = (byte[]) cr.second;
                return state;
            }
        }
        return null;
    }

    /**
     * Item id Integer.MAX_VALUE is used as the id of the disabling config. Only bytes is filled,
     * so code stays null and applyCachedRecord leaves personCode unset.
     */
    private KeyState loadDisablingConfig(DbConnection db)
    {
        byte[] data = keyFileLoader.loadKeyFile(Integer.MAX_VALUE, db);
        if (data == null) {
            return null;
        }
        KeyState state = new KeyState();
        state.bytes = data;
        return state;
    }

    /**
     * Logs the event first, then falls back to the regular KeyConfigurator path for this key.
     */
    private void reportKeyNotFound()
        throws IOException
    {
        app.logEvent(EventType.KeyNotFound, port, keyId.toString());
        passThrough.configureKey(keyId);
    }

    /**
     * Starts from 200 OK with a binary content type. Each known URI fills the body or leaves it
     * null; any other URI becomes a 404 with a plain-text message. Exceptions thrown here
     * propagate to runPassThrough.
     */
    private HttpResponseInfo handleRequest(ConfigSession configSession,
            HttpRequestSpec request)
    {
        HttpResponseInfo response = new HttpResponseInfo();
        response.status = 200;
        response.statusText = "OK";
        String contentType = "application/octet-stream";
        if (request.uri.equals("/endpoint/services/wifi/dormerex_time")) {
            /*
             * Answer time and date query.
             */
            long seconds = app.currentTime().seconds;
            // Clamps to the unsigned 32-bit range before the int cast. For example, a negative
            // time sends 0, and a value beyond range becomes 0xffffffff, whose int cast -1 is
            // written as bytes ff ff ff ff.
            if (seconds > 0xffffffffL) {
                seconds = 0xffffffffL;
            } else if (seconds < 0) {
                seconds = 0;
            }
            response.body = Bytes.toLittleEndianBytes((int) seconds);
        } else if (request.uri.equals("/endpoint/services/wifi/upload/events")) {
            /*
             * Store the events uploaded by the key.
             */
            assert request.body != null;
            // The counter is reset only in runPassThrough, so a 41st upload/events request in one
            // pass-through throws and ends the exchange.
            uploadIterations++;
            if (uploadIterations > 40) {
                throw new DormerexException("too many upload/events iterations");
            }
            // processEvents splits the upload into the bytes to store and the bytes to send back
            // as the response body.
            UploadState us = configSession.processEvents(request.body);
            KeySession sess = new KeySession(keyId, keyDevice, port,
                    keyConfig, app.currentTime());
            sess.sessionBytesA = us.requestBytes;
            // A connection is opened per request and closed in finally even if the insert throws.
            DbConnection db = app.openDatabase();
            try {
                db.addGen2KeyEvents(sess);
            } finally {
                db.close();
            }
            response.body = us.responseBytes;
        } else if (request.uri.equals("/endpoint/services/wifi/upload/lockdownload")
                || request.uri.equals("/endpoint/services/wifi/upload/Gen2LockDownload"))
        {
            /*
             * Store the lock download uploaded by the key.
             */
            assert request.body.length > 14;
            // Both lock-download URIs store the raw request body unchanged; the response body
            // stays null and becomes empty below.
            KeySession sess = new KeySession(keyId, keyDevice, port,
                    keyConfig, app.currentTime());
            sess.sessionBytesA = request.body;
            DbConnection db = app.openDatabase();
            try {
                db.addGen2LockDownload(sess);
            } finally {
                db.close();
            }
        } else if (request.uri.equals("/endpoint/services/wifi/banner")
                || request.uri.equals("/endpoint/services/wifi/firmware")) {

            /*
             * Nothing to do; answered with an empty body.
             */
        } else {
            response.status = 404;
            response.statusText = "Not Found";
            contentType = "text/plain";
            response.bodyAsString = "Unsupported URI: " + request.uri;
        }
        // Guarantees a non-null body, because runPassThrough reads body.length for logging and
        // encodes the body into the reply.
        if (response.body == null) {
            // Either set bytes or set bytesAsString.
            if (response.bodyAsString != null) {
                // String.getBytes() without arguments uses the platform default charset.
                response.body = response.bodyAsString.getBytes();
            } else {
                response.body = new byte[0];
            }
        }
        response.headers.put("content-type", contentType);
        return response;
    }

    private void runPassThrough(ConfigSession configSession)
    {
        // Restarts the upload/events limit for every pass-through run.
        uploadIterations = 0;
        ErrorLogger log = app.getLogger();
        log.debug("Starting pass-through");
        app.showMessage(port, "nkp.reading");
        // encodeHttpResponse at the bottom returns the key's next request, so the loop ends when
        // the key answers with an empty request.
        byte[] requestBytes = passThrough.pollHttpRequest();
        HttpResponseInfo response = null;
        while (requestBytes.length > 0) {
            response = null;
            HttpRequestSpec request = passThrough.parseHttpRequest(requestBytes);
            if (ErrorLogger.debugEnabled) {
                int len = 0;
                if (request.body != null) {
                    len = request.body.length;
                }
                log.debug("Request from key: " + request.getUriWithoutQuery()
                        + " (" + len + " bytes)");
            }
            app.showMessage(port, "nkp.wait");
            try {
                response = handleRequest(configSession, request);
            } finally {
                // response is still null only when handleRequest threw, so the key gets a failure
                // reply before the exception continues upward. Errors while sending that reply are
                // logged and swallowed so they do not replace the original exception.
                if (response == null) {
                    try {
                        passThrough.sendHttpFail("NGA pass-through problem.");
                    } catch (Exception e) {
                        app.getLogger().error("Unable to sendHttpFail: "
                                + e.getMessage());
                    }
                }
            }
            if (ErrorLogger.debugEnabled) {
                log.debug("Response " + response.status + " "
                        + response.statusText + " Content-Length "
                        + response.body.length + " bytes");
            }
            // In handleRequest only the unknown-URI path produces a status other than 200. The key
            // is told of the failure, and the message, including any body text, is raised as an
            // exception.
            if (response.status != 200) {
                String msg = "emulateServer: HTTP "
                        + response.status + " " + response.statusText;
                if (response.bodyAsString != null
                        && response.bodyAsString.trim().length() > 0)
                {
                    msg += "; Text " + response.bodyAsString.trim();
                }
                passThrough.sendHttpFail("NGA emulateServer returned non 200");
                throw new DormerexException(msg);
            }
            requestBytes = passThrough.encodeHttpResponse(response);
        }
    }

    public void configureKey()
        throws IOException
    {
        KeyState state = null;
        DbConnection db = null;
        // The finally closes whichever connection db still holds, so every early return or throw
        // inside leaves no connection open.
        try {
            ErrorLogger log = app.getLogger();
            log.debug("Checking personal key");
            db = app.openDatabase();
            // A personal-key record takes priority; the missionable path is tried only when this
            // returns null.
            state = loadCachedKey(db, keyId);
            if (state == null) {
                log.debug("Checking missionable");
                if (db.hasMissionableKey(keyId)) {
                    log.debug("Key is missionable");
                    state = loadDisablingConfig(db);
                    // The connection is released before applyCachedRecord, which opens its own
                    // connections and runs a whole pass-through. db is nulled so the finally does
                    // not close it again.
                    db.close();
                    db = null;
                    if (state == null) {
                        log.error("Missing gen2 disabling config!");
                        reportKeyNotFound();
                        return;
                    }
                    // The disabling config is applied to the key before the user is asked for a
                    // mission code.
                    applyCachedRecord(state);
                    app.logEvent(EventType.DisableKey, port, keyId.toString());
                    db = app.openDatabase();
                    // Runs on a fresh connection that is closed right away, again keeping none
                    // open while waiting on the user.
                    db.deleteMissionOut(keyId);
                    db.close();
                    db = null;
                    app.hubChip.waitForKeyTimed(1000, keyId, port,
                            MessageBundle.get("nkp.key_disabled"));
                    String issFor = app.readDigits(
                            "nkp.enter_issue_or_mission", port, keyId, 2, 8,
                            false);
                    db = app.openDatabase();
                    // An unknown code leaves state null, so after the finally the key falls back
                    // to reportKeyNotFound.
                    state = loadCachedByName(db, issFor);
                    if (state != null) {
                        boolean denied = !app.isMissionAllowed(state.itemId,
                                db.getMissionKeyItems(state.code));
                        // A disallowed mission throws before any configuration; the finally still
                        // closes db.
                        if (denied) {
                            throw new MissionDeniedException();
                        }
                    }
                } else {
                    log.debug("Not missionable");
                }
            } else {
                log.debug("Personal key");
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
        // Reached when there is no personal record, the key is not missionable, or the typed code
        // matched no mission.
        if (state == null) {
            app.getLogger().debug("No cached record, contacting server");
            reportKeyNotFound();
            return;
        }
        app.getLogger().debug("Configuring from cache");
        app.logEvent(EventType.KeyFound, port, keyId.toString());
        // skipPin bypasses the PIN step. Otherwise needsNewPin has a new PIN set over a server
        // connection, and a stored hash is verified. When neither holds, no PIN check runs.
        if (!state.skipPin) {
            if (state.needsNewPin) {
                applyConfig(state.code);
            } else if (state.pinHash != null) {
                app.verifyPin(port, keyId, state.pinHash);
            }
        }
        applyCachedRecord(state);
        app.logEvent(EventType.ConfigKey, port, keyId.toString());
    }

    private void applyConfig(KeyCode per)
        throws IOException
    {
        // The connection is always released in finally, whether or not setPin throws.
        ServerConnection server = app.connectionThread
                .takeConnection();
        try {
            app.setPin(per, server, port, keyId);
        } finally {
            server.disconnectQuietly();
        }
    }

    /**
     * The version is stored as major*100+minor; for example, 312 gives major 3 and minor 12. An
     * upgrade happens only when the database returns update bytes, and the connection is closed
     * before the upgrade starts.
     */
    private void updateKeyDevice() {
        int vr = 0;
        byte[] upd = null;
        int kdv = keyDevice.getCode();
        DbConnection db = app.openDatabase();
        try {
            Pair or = db.getFirmwareUpdate(keyDevice.getKind(), kdv);
            if (or != null) {
                vr = (int) or.first;
                upd = (byte[]) or.second;
            }
        } finally {
            db.close();
        }

        if (upd != null) {
            int newMajor = vr / 100;
            int newMinor = vr % 100;
            keyDevice = passThrough.upgradeFirmware(upd, keyDevice, newMajor,
                    newMinor);
        }
    }

    private void applyCachedRecord(KeyState state)
    {
        app.getLogger().debug("Cached record is " + state.bytes.length
                + " bytes");
        // Firmware is updated first, so the session built below reads the upgraded device's kind.
        updateKeyDevice();
        // The time zone is sent at most once per instance, even when configureKey applies both the
        // disabling config and a mission record.
        if (!timeZoneSet) {
            String timeZoneJSON = app.getSettings().getValue(
                    "gen2.timeZoneJSON", true);
            // The setting must look like a JSON object, meaning it starts with "{".
            if (timeZoneJSON == null || !timeZoneJSON.startsWith("{")) {
                throw new DormerexException("gen2.timeZoneJSON was not set");
            }
            app.getLogger().debug("Setting time zone to: " + timeZoneJSON);
            passThrough.setTimeZone(timeZoneJSON);
            timeZoneSet = true;
        }
        ConfigSession session = new ConfigSession();
        session.hubSerial = app.getSerialNumber();
        session.keyId = keyId.toString();
        session.productId = keyDevice.getKind();
        session.missionLabel = state.label;
        session.itemId = state.itemId;
        if (state.code != null) {
            session.personCode = state.code.code;
        }
        session.startTime = app.getLocalTime();
        session.localDateTime = app.getLocalDateTime();
        String key = app.getSettings().getString("gen2.cacheKey");
        if (key != null) {
            session.secret = Bytes.fromHex(key);
        }
        // xorStream indexes the key by index & 0x0f, so the record decoding relies on exactly 16
        // key bytes.
        if (session.secret == null || session.secret.length != 16) {
            throw new DormerexException("invalid gen2.cacheKey");
        }
        // Cached files are released in finally even when decoding or the pass-through throws.
        try {
            session.loadCachedFiles(decodeRecord(state.bytes, session.secret));
            runPassThrough(session);
        } finally {
            session.releaseCachedFiles();
        }
    }

    /**
     * XORs the first count bytes of data with a 16-byte rolling key; each key
     * byte is incremented after it is used.
     */
    private static void xorStream(byte[] data, int count, byte[] key)
    {
        // Works on a copy, so the caller's key array is left unchanged.
        byte[] dynKey = new byte[key.length];
        System.arraycopy(key, 0, dynKey, 0, dynKey.length);
        for (int index = 0; index < count; index++) {
            // Position cycles 0..15. Bytes 0 and 16 both use slot 0, but byte 16 uses its value
            // plus 1, byte 32 plus 2, and so on. Running the same call again restores the data,
            // since the XOR sequence repeats.
            int oidx = (index & 0x0f);
            data[index] ^= dynKey[oidx];
            dynKey[oidx] = (byte) (dynKey[oidx] + 1);
        }
    }

    /**
     * Descrambles the record in place and verifies its checksum.
     *
     * @param data record from the database
     * @param key 16-byte cache key
     *
     * @return the number of bytes before the 4-byte checksum
     */
    private static int verifyRecord(byte[] data, byte[] key)
    {
        // The layout is payload, then a 4-byte little-endian checksum, then a 16-byte tail. The
        // 32-byte minimum therefore leaves at least 12 payload bytes. The data array is changed in
        // place.
        if (data.length < 32) {
            throw new RuntimeException("input too small");
        }
        byte[] iv = new byte[key.length];
        byte[] tail = new byte[iv.length];
        System.arraycopy(key, 0, iv, 0, iv.length);
        System.arraycopy(data, data.length - iv.length, tail, 0, tail.length);
        // Builds a per-record IV as key[i] XOR tail[i]; each tail byte is used once, so the
        // increments have no effect here. The tail itself stays scrambled.
        xorStream(iv, iv.length, tail);
        int offs = data.length - iv.length;
        // Descrambles payload and checksum together; the 16-byte tail is excluded.
        xorStream(data, offs, iv);
        offs -= 4;
        int deo = Bytes.readLittleEndianInt(Bytes.copyOfRange(data, offs, offs + 4));
        int sum = 0;
        // Sums unsigned byte values with int wraparound. For example, payload bytes 0x01 and 0xFF
        // give 256, which must equal the stored checksum.
        for (int j = 0; j < offs; j++) {
            sum += (data[j] & 0x00ff);
        }
        if (deo != sum) {
            throw new RuntimeException("deo checksum fail");
        }
        return offs;
    }

    private byte[] decodeRecord(byte[] encryptedData, byte[] key)
    {
        // verifyRecord returns the payload length, meaning the bytes before checksum and tail.
        int uncompressedBytes = verifyRecord(encryptedData, key);
        long fileId = Bytes.readLittleEndianInt(encryptedData);
        // An id of 0 marks a compressed payload, which must carry marker byte 0xCC at offset 4.
        // Data is inflated starting at offset 5, and the payload length is passed as the third
        // argument.
        if (fileId == 0) {
            if ((encryptedData[4] & 0x00ff) != 0xcc) {
                throw new RuntimeException("expected 0xCC");
            }
            try {
                return Decompressor.inflateBlock(encryptedData, 5,
                        uncompressedBytes);
            } catch (DataFormatException x) {
                throw new RuntimeException("gen2 key record decompress fail: "
                        + x.getMessage());
            }
        }
        // A non-zero id returns the payload as is, id bytes included, with checksum and tail
        // removed.
        byte[] header = new byte[uncompressedBytes];
        System.arraycopy(encryptedData, 0, header, 0, uncompressedBytes);
        return header;
    }
}
