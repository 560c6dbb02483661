/*
 * Handles a single keypad event on a thread named after its slot. run() reads the slot's status,
 * then sends a key-insert event to handleKeyInserted() or a pad-input event to handlePadInput().
 * Key handling reads the serial, checks the clock and disk, and either configures a Gen2 key or
 * programs an older key using state from the cache or the server. A server connection is taken
 * lazily into a field; code that hands it to the sync thread nulls the field first, so that
 * run()'s finally disconnects only a connection still held. Other threads can queue events;
 * hasPendingEvent() checks the queue under the same lock.
 */
package com.dormerex.nga;

import com.dormerex.util.Bytes;
import com.dormerex.util.Pair;
import com.dormerex.util.Stopwatch;
import com.dormerex.util.Strings;
import com.dormerex.code.CivilDateTime;
import com.dormerex.code.Packet;
import com.dormerex.code.Token;
import com.dormerex.device.protocol.InvalidRangeException;
import com.dormerex.device.protocol.KeyDataException;
import com.dormerex.device.protocol.KeyFileReader;
import com.dormerex.b.a.a.schedule.ScheduleRange;
import com.dormerex.nga.gen2.KeyConfigurator;
import com.dormerex.nga.gen2.KeyExpiration;
import com.dormerex.nga.gen2.PassThroughConfigurator;
import com.dormerex.nga.hardware.ChipDate;
import com.dormerex.nga.hardware.ChipEvent;
import com.dormerex.nga.hardware.ChipKeyData;
import com.dormerex.nga.hardware.KeyChipException;
import com.dormerex.nga.hardware.KeyCommFailedException;
import com.dormerex.nga.hardware.KeyGoneException;
import com.dormerex.nga.hardware.UserMessageSource;
import com.dormerex.nga.hardware.codes.HandHeldMessage;
import com.dormerex.nga.http.NetworkException;
import com.dormerex.nga.http.ServiceException;
import com.dormerex.nga.misc.FileLogger;
import com.dormerex.nga.misc.LogCategory;
import com.dormerex.nga.misc.MessageBundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.joda.time.LocalDateTime;

/**
 * A thread to handle keypad events.
 */
public class KeypadEventThread extends Thread {

    /**
     * The event that started this thread; it fixes the slot and picks the handler in run().
     */
    private ChipEvent event;
    private final KeypadSlot port;
    /**
     * Keypad id from the latest status read; it is passed to the configurators and to the disable,
     * upgrade and program calls.
     */
    private Packet keypadId;
    /**
     * Set when resolveKeyConfig disables a key for reissue. It is passed to programKey and cleared
     * after each pass, and while it is set the missionable-key branch does not disable the key
     * again.
     */
    private boolean keyReissued;
    private final ArrayList<ChipEvent> pendingEvents;
    /**
     * Held between getConnection() calls and disconnected at the end of run() unless another step
     * has already handed it off and nulled it.
     */
    private ServerConnection connection;


    public KeypadEventThread(ChipEvent event) {
        super(event.port.name());
        this.event = event;
        port = event.port;
        // Guarded by its own monitor because queueEvent() runs on other threads.
        pendingEvents = new ArrayList<>(4);
        keyReissued = false;
    }


    public void queueEvent(ChipEvent event) {
        synchronized (pendingEvents) {
            pendingEvents.add(event);
        }
    }


    /**
     * Linear scan that returns true as soon as one queued event matches both the message type and
     * the slot; the local event variable hides the field.
     */
    public boolean hasPendingEvent(final KeypadSlot _port, final HandHeldMessage type) {
        synchronized (pendingEvents) {
            Iterator<ChipEvent> events = pendingEvents.iterator();
            while (events.hasNext()) {
                ChipEvent event = events.next();
                if ((event.type == type) && (event.port == _port)) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Picks this slot's entry from the keypad status. It stores keypadId and updates the
     * dispatcher's token for the slot, setting it to null when no serial is present. If the slot
     * has no entry, it warns and returns null.
     */
    private ChipKeyData queryKeypadStatus() {
        App app = App.instance;
        ChipKeyData result = app.hubChip.readKeypadStatus().forPort(port);
        if (result == null) {
            ErrorLogger.instance.warning("queryKeypadStatus() failed for " + port.name());
            return null;
        }
        keypadId = result.keypadId;
        if (result.keySerial != null) {
            app.chipEventDispatcher.setToken(port, result.keySerial.toToken());
        }
        else {
            app.chipEventDispatcher.setToken(port, null);
        }
        return result;
    }


    @Override
    public void run() {
        try {
            // A null status ends the thread without any keypad message, though the finally block
            // still runs.
            ChipKeyData eventData = queryKeypadStatus();
            if (eventData == null) {
                return;
            }
            // Any other event type is only logged.
            if (event.type == HandHeldMessage.cHHMsgKeyNotFound) {
                handleKeyInserted(eventData);
            }
            else if (event.type == HandHeldMessage.cHHMsgKeyPadInput) {
                handlePadInput();
            }
            else {
                ErrorLogger.instance.error("unsupported Keypad event: " + event);
            }
        }
        catch (Throwable error) {
            // Every failure is logged and then shown on the keypad. A UserMessageSource error
            // supplies its own text; any other error shows the generic message.
            ErrorLogger.instance.error(error);
            String msg = MessageBundle.get("nkp.generic_error");
            if (error instanceof UserMessageSource) {
                msg = ((UserMessageSource)error).getUserMessage();
            }
            try {
                if (error instanceof NetworkException) {
                    // After a network failure, the comm-fail text is shown for two seconds before
                    // the error message.
                    App.instance.hubChip.sendKeypadText(MessageBundle.get("nkp.server_commfail"), port);
                    Thread.sleep(2000L);  // two seconds.
                }
                Stopwatch errTime = new Stopwatch();
                errTime.reset();

                // The null token is passed straight to waitForKey while the error text is on
                // screen; afterwards the default message comes back.
                App.instance.hubChip.waitForKey(null, port, msg);

                // keep the error visible for a while if showing it returned quickly
                if (errTime.elapsedMillis() < 1000) {
                    Thread.sleep(5000L);  // five seconds.
                }
                App.instance.showMessageWithOptions(port, "nkp.default", true, false, 0);
            }
            catch (Throwable e) {
                // Errors raised while showing the error go only to stderr, so the finally block
                // still runs.
                System.err.println(e.toString());
            }
        }
        finally {
            // Disconnects only a connection this thread still holds; connections handed to the
            // sync thread were nulled beforehand.
            if (connection != null) {
                connection.disconnectQuietly();
                connection = null;
            }
            // The connection thread is asked to disconnect on every exit path.
            App.instance.connectionThread.requestDisconnect();
        }
    }


    /**
     * On first use, shows the connecting message and takes a connection from the connection
     * thread; later calls reuse it. The assert runs only when assertions are enabled.
     */
    private ServerConnection getConnection() {
        if (connection == null) {
            App.instance.showMessage(port, "nkp.connecting");
            connection = App.instance.connectionThread.takeConnection();
        }
        assert connection.isConnected();
        return connection;
    }


    /**
     * Corrupt raw serial bytes fail at once, while a missing serial only causes a warning. The
     * serial is then read up to three times with a 125 ms pause before each retry, and a success
     * is stored in both keyData and the dispatcher. For example, fail, fail, success returns after
     * about 250 ms of sleep; three failures rethrow the last KeyChipException.
     */
    private void readKeySerial(ChipKeyData keyData) {
        App app = App.instance;

        if (keyData.rawBytes != null) {
            app.getLogger().error("KeypadStatus contains corrupt key serial: " + Bytes.toHex(keyData.rawBytes));
            throw new KeyCommFailedException();
        }

        if (keyData.keySerial == null) {
            app.getLogger().warning("got KeyIn event but no key serial!");
        }

        final int MAX_RETRIES = 3;
        KeyChipException lastError = null;

        for (int i = 0; i < MAX_RETRIES; i++) {
            if (i > 0) {
                Strings.sleep(125L);
            }

            try {
                // read the serial number again
                Packet result = app.hubChip.readKeySerial(port);
                app.chipEventDispatcher.setToken(port, result.toToken());
                keyData.keySerial = result;
                return;
            }
            catch (KeyChipException error) {
                lastError = error;
            }
        }
        throw lastError;
    }


    private void handleKeyInserted(ChipKeyData keyData) throws ClockStoppedException, IOException {
        final App app = App.instance;

        // Sets the sync thread's pending delay to 60000 before the long key work begins.
        app.syncThread.setPendingDelay(60000);

        app.showMessage(port, "nkp.reading");

        readKeySerial(keyData);

        final Token token = app.chipEventDispatcher.getToken(port);
        // Uses the token that readKeySerial just stored for this slot.
        app.logEvent(EventType.KeyInserted, port, token.toString());

        // Created before the try block because the master-key and new-format branches both use it.
        final KeyProgrammer programmer = new KeyProgrammer(this);

        try {
            app.hubChip.clock.refresh();

            // stop if the real-time clock has stopped
            if (app.hubChip.clock.clockStopped) {
                // The RTC is stopped before the exception is thrown. The exception reaches run()'s
                // handler, since only KeyGone and InvalidRange are caught here, but the finally
                // below still schedules a sync.
                app.stopRtc();
                throw new ClockStoppedException();
            }

            // In-range tokens are Gen2 keys. This block handles them fully and returns, and the
            // finally still schedules a sync.
            if (token.isInRange()) {
                app.getLogger().info("Gen2 Key!");

                int diskFree = app.checkDiskSpace();
                // Gen2 keys are checked with isDiskLow; older keys below use isMemoryFull.
                if (app.isDiskLow(diskFree)) {
                    throw new MemoryFullException();
                }

                Packet keySerial = keyData.keySerial;

                // Keys without the signature get the firmware-too-old message and are not
                // configured.
                if (!app.hubChip.hasSmrtSignature(port)) {
                    app.getLogger().warning(
                        "Gen2 key firmware too old: PID=" + keySerial.getKind() + "; ver=" + keySerial.getSubtype() + "." + keySerial.getFlags()
                    );
                    app.hubChip.waitForKey(keySerial.toToken(), port, MessageBundle.get("nkp.gen2KeyFWTooOld"));
                    return;
                }

                // The cache pass-through is used only when the cache is valid, Gen2 caching is
                // enabled and the key model flashes slowly. Otherwise KeyNotFound is logged and
                // the key is configured directly.
                if (app.isCacheValid() && app.isGen2CacheEnabled() && KeyConfigurator.isSlowFlashModel(keySerial.getKind())) {
                    app.getLogger().debug("Will try cache.");
                    new PassThroughConfigurator(app, port, keypadId, keySerial).configureKey();
                }
                else {
                    app.getLogger().debug("Cannot use cache.");
                    app.logEvent(EventType.KeyNotFound, port, keySerial.toToken().toString());
                    new KeyConfigurator(app, port, token).configureKey(token);
                }
                app.logEvent(EventType.KeyReady, port, token.toString());
                app.hubChip.waitForKey(keySerial.toToken(), port, MessageBundle.get("nkp.key_ready"));
                app.showMessage(port, "nkp.default");
                return;
            }

            // stop if disk space is short
            int diskFree = app.checkDiskSpace();
            if (app.isMemoryFull(diskFree)) {
                throw new MemoryFullException();
            }

            KeyFileReader keyFile = app.hubChip.getKstFile(port);
            assert token.equals(keyFile.type);
            // Battery state is captured now so the low-battery message can be chosen after
            // programming.
            final boolean batteryOk = (keyFile.keySerial.isBatteryOk());
            app.showMessage(port, "nkp.wait");

            if (!token.equals(keyFile.type)) {
                // A key file whose type differs from the inserted token stops processing with the
                // wrong-key message.
                throw new DormerexException(MessageBundle.get("nkp.wrong_key"));
            }

            app.chipEventDispatcher.setToken(port, token);

            // Three paths: master keys configure the programmer, old-format files go through
            // resolve-and-program, and new-format files go through the grand-master loop.
            if (keyFile.flagMaster) {
                app.logEvent(EventType.KeyNotFound, port, token.toString());
                programmer.configureProgrammer(token, port, keypadId, keyFile, getConnection());
            }
            else if (!keyFile.isNewFormat) {
                // An optional pre-sync runs before the key state is resolved, so that fresh server
                // data can arrive first.
                if (app.getSettings().getBoolean("pre-sync.enabled")) {
                    runPreSync(port, token);
                }
                // At most two passes. A second pass happens only when the first resolves a
                // grandmaster state (flagThree or flagFour), and the key file is reread for it;
                // after the second pass the loop ends whatever state it finds.
                for (int i = 0; i < 2; ++i) {
                    Pair<KeyState, KeyFileReader> result = resolveKeyConfig(keyFile, port);
                    KeyFileReader target = result.second;

                    if (result.first.needsNewPin && !result.first.skipPin) {
                        // A new PIN is set only when one is needed and not skipped.
                        app.setPin(result.first.code, getConnection(), port, token);
                    }

                    app.programKey(port, keypadId, target, result.first, keyReissued);
                    // Cleared after use, so a second pass reports reissue only if resolveKeyConfig
                    // disables the key again.
                    keyReissued = false;

                    boolean keyExpired = result.first.skipPin || result.first.flagThree ||
                        result.first.flagFour || App.isSpecialKeyId(result.first.keyType.id);

                    // For these states, the disabled message is shown for up to 2500 via
                    // waitForKeyTimed; a false result throws KeyGoneException, which the catch
                    // below handles quietly.
                    if (keyExpired && !app.hubChip.waitForKeyTimed(2500, target.type, port, MessageBundle.get("nkp.key_disabled"))) {
                        throw new KeyGoneException();
                    }

                    boolean grandmasterKey = result.first.flagThree || result.first.flagFour;

                    if (!grandmasterKey) break;
                    if ((i == 0) && grandmasterKey) {
                        keyFile = app.hubChip.getKstFile(port);
                    }
                }
            }
            else {
                app.logEvent(EventType.KeyNotFound, port, token.toString());
                // repeat while the programmer asks for another pass
                while (programmer.configureGrandMaster(token, port, keypadId, keyFile, getConnection())) {
                    // Each extra pass is logged and the key file is reread before
                    // configureGrandMaster runs again.
                    FileLogger.log(LogCategory.App, "repeat Grand master config", token.toString());
                    keyFile = app.hubChip.getKstFile(port);
                }
            }

            app.logEvent(EventType.KeyReady, port, token.toString());
            // The low-battery message appears only if a low-battery event was queued for this slot
            // and the key file did not report an OK battery.
            if (hasPendingEvent(port, HandHeldMessage.cHHMsgLowBattery) && !batteryOk) {
                app.showMessage(port, "nkp.low_battery");
                Strings.sleep(2000L);  // two seconds.
            }
            app.hubChip.waitForKey(token, port, MessageBundle.get("nkp.key_ready"));
            app.showMessage(port, "nkp.default");
        }
        catch (KeyGoneException error) {
            // Removing the key ends processing quietly and restores the default message.
            app.getLogger().info("Key Gone");
            app.showMessage(port, "nkp.default");
        }
        catch (InvalidRangeException error) {
            // A range error shows the too-many-locks message for five seconds.
            app.getLogger().warning(error.toString());
            app.showMessage(port, "nkp.too_many_locks");
            Strings.sleep(5000L);
        }
        finally {
            // A connection that is held, or one the connection thread says is usable, is handed to
            // scheduleSync and the field is nulled so that run() will not close it. Otherwise the
            // sync is scheduled with null.
            ServerConnection con = null;
            if ((connection != null) || app.connectionThread.isConnectionUsable()) {
                con = getConnection();
                connection = null;
            }
            app.syncThread.scheduleSync(con, 1000);
        }
    }


    /**
     * Reads the entered digits, logs them and dispatches on the code. 11 shows the serial number
     * without its first character, 22 requests a sync, 33 shows RTC time, 55 the key serial, 66
     * battery voltage, 77 expiry, and 999 the server host (only when the app was never connected
     * and is not shut down). Any other code restores the default message, and every code ends with
     * a one-second pause.
     */
    private void handlePadInput() {
        App app = App.instance;
        String buttons = app.hubChip.getEnteredPin(port);

        app.logEvent(EventType.PadInput, port, buttons);

        if (buttons.equals("11")) {
            app.showMessageOnPorts(port, app.getSerialNumber().substring(1), false, false, 10000);
        }

        else if (buttons.equals("22")) {
            requestKeypadSync(port);
        }

        else if (buttons.equals("33")) {
            ChipDate now = app.hubChip.getRtcTime();
            String clock = ByteUtils.formatCivilDate(app.getSettings().getString("keypad-strftime-fmt"), now);
            app.showMessageOnPorts(port, clock, true, false, 10000);
        }

        else if (buttons.equals("55")) {
            // Waits up to 30000 for a key; a null packet means no key was inserted, and nothing
            // else happens.
            Packet packet = app.hubChip.waitForKeySerial(port, MessageBundle.get("nkp.insert_key"), 30000);
            if (packet != null) {
                app.logEvent(EventType.KeyInserted, port, packet.toToken().toString());
                // Shows the token text without its first character.
                app.hubChip.waitForKey(packet.toToken(), port, packet.toToken().toString().substring(1));
                app.showMessage(port, "nkp.default");
            }
        }

        else if (buttons.equals("66")) {
            // show battery voltage
            Packet packet = app.hubChip.waitForKeySerial(port, MessageBundle.get("nkp.insert_key"), 30000);
            if (packet != null) {
                app.logEvent(EventType.KeyInserted, port, packet.toToken().toString());
                int volt = 0;
                if (packet.toToken().isInRange()) {
                    KeyConfigurator kp = new KeyConfigurator(app, port, packet.toToken());
                    // Gen2 keys report voltage through the configurator; older keys compute it
                    // from the key file.
                    volt = kp.readBasicInfo().voltage;
                }
                else {
                    KeyFileReader keyFile = app.hubChip.getKstFile(port);
                    volt = keyFile.computeVoltageMillis();
                }
                String voltDisplay = Integer.toString(volt);
                if (voltDisplay.equals("0")) {
                    voltDisplay = "0.0";
                }
                else {
                    // The first digit, a dot and the next two digits, e.g. 3012 becomes "3.01"; a
                    // value of 0 is shown as "0.0" instead.
                    voltDisplay = voltDisplay.substring(0, 1) + "." + voltDisplay.substring(1, 3);
                }
                app.hubChip.waitForKey(packet.toToken(), port, MessageBundle.format("nkp.battery_voltage", voltDisplay));
                app.showMessage(port, "nkp.default");
            }
        }

        else if (buttons.equals("77")) {
            // show key expiry date
            Packet packet = app.hubChip.waitForKeySerial(port, MessageBundle.get("nkp.insert_key"), 30000);
            if (packet != null) {
                Token token = packet.toToken();
                app.logEvent(EventType.KeyInserted, port, token.toString());
                if (token.isInRange()) {
                    KeyConfigurator kp = new KeyConfigurator(app, port, token);
                    KeyExpiration keyExpiration = kp.getKeyExpiration();

                    // Far-future expirations are shown as never expiring instead of as a date.
                    if (keyExpiration.farFuture) {
                        app.hubChip.waitForKey(token, port, MessageBundle.get("nkp.never_expires"));
                    }
                    else {
                        LocalDateTime expires = keyExpiration.expiresAt;
                        if (keyExpiration.expired) {
                            // For expired keys only, the utc-offset setting is added in seconds
                            // before the date is formatted.
                            expires = expires.plusSeconds(app.getSettings().getInteger("utc-offset"));
                        }
                        // The Joda fields are copied into a CivilDateTime so the keypad strftime
                        // format can be applied.
                        CivilDateTime expire = new CivilDateTime();
                        expire.second = expires.getSecondOfMinute();
                        expire.minute = expires.getMinuteOfHour();
                        expire.hour = expires.getHourOfDay();
                        expire.dayOfMonth = expires.getDayOfMonth();
                        expire.month = expires.getMonthOfYear();
                        expire.year = expires.getYear();

                        String clock = ByteUtils.formatCivilDate(app.getSettings().getString("keypad-strftime-fmt"), expire);
                        app.hubChip.waitForKey(token, port, clock);
                    }
                }
                else {
                    KeyFileReader keyFile = app.hubChip.getKstFile(port);
                    // Older keys expire only when they have the temporary flag; for those, the
                    // schedule file's last range gives the expiry.
                    if (keyFile.hasFlagTemporary()) {
                        byte[] file = app.hubChip.getKeyScheduleFile(port, keyFile);
                        int dstRules = keyFile.getYear();
                        // The key file year supplies the DST rules for parsing; a year below 1996
                        // is treated as misconfigured.
                        if (dstRules >= 1996) {
                            try {
                                ScheduleRange lastRange = new ScheduleRange(file, dstRules);
                                LocalDateTime period_endDate = lastRange.getEndDateTime();
                                // One second is subtracted so the display shows the last valid
                                // moment; a range ending at midnight shows 23:59:59 of the day
                                // before.
                                period_endDate = period_endDate.minusSeconds(1);
                                CivilDateTime expires = new CivilDateTime();
                                expires.second      = period_endDate.getSecondOfMinute();
                                expires.minute      = period_endDate.getMinuteOfHour();
                                expires.hour        = period_endDate.getHourOfDay();
                                expires.dayOfMonth  = period_endDate.getDayOfMonth();
                                expires.month       = period_endDate.getMonthOfYear();
                                expires.year        = period_endDate.getYear();
                                String clock = ByteUtils.formatCivilDate(app.getSettings().getString("keypad-strftime-fmt"), expires);
                                app.hubChip.waitForKey(token, port, clock);
                            }
                            catch (KeyDataException typeMergeErr) {
                                // A schedule that cannot be parsed shows the misconfigured message
                                // instead of a date.
                                app.getLogger().warning(typeMergeErr);
                                app.hubChip.waitForKey(token, port, MessageBundle.get("nkp.key_misconfigured"));
                            }
                        }
                        else {
                            app.hubChip.waitForKey(token, port, MessageBundle.get("nkp.key_misconfigured"));
                        }
                    }
                    else {
                        app.hubChip.waitForKey(token, port, MessageBundle.get("nkp.never_expires"));
                    }
                }
                app.showMessage(port, "nkp.default");
            }
        }

        else if (buttons.equals("999") && !app.wasConnected() && !app.isShutdown()) {
            // show server host
            String serverHost = app.getSettings().getString("server.host");
            // With no server host configured, the WRONG_TOKEN message is shown.
            if (serverHost == null) {
                app.showMessage(port, "nkp.serverErrCode.WRONG_TOKEN");
            }
            else {
                app.showMessageOnPorts(port, serverHost, true, false, 10000);
            }
        }

        else {
            app.showMessage(port, "nkp.default");
        }
        // Applies to every code, including unknown ones.
        Strings.sleep(1000L);   // milliseconds
    }


    /**
     * Returns the key state together with the key file, which may have been replaced by disable or
     * upgrade. A valid cache is tried first by key type. If the app already knows the key, it
     * disables the key, upgrades its firmware, prompts for an issue or mission number and looks
     * that label up. Otherwise the server is asked, which can disable the key again; events are
     * uploaded, and the call loops until the server returns a state.
     */
    private Pair<KeyState, KeyFileReader> resolveKeyConfig(final KeyFileReader keyFile, final KeypadSlot port) throws IOException {
        App app = App.instance;
        KeyFileReader freshFile = keyFile;
        String issueCode = null;

        if (app.isCacheValid()) {
            KeyState ks = app.loadKeyRecord(freshFile.type);
            if (ks != null) {
                app.logEvent(EventType.KeyFound, port, freshFile.type.toString());
                return new Pair<>(ks, freshFile);
            }
            if (app.hasKey(freshFile.type)) {
                freshFile = app.disableKey(port, keypadId, freshFile);
                // Marking the key reissued stops the missionable branch below from disabling it a
                // second time.
                keyReissued = true;
                freshFile = app.upgradeKeyFirmware(port, keypadId, freshFile);
                app.hubChip.waitForKeyTimed(1000, freshFile.type, port, MessageBundle.get("nkp.key_disabled"));

                issueCode = app.readDigits("nkp.enter_issue_or_mission", port, freshFile.type, 2, 8, false);
                KeyState ks2 = app.loadKeyRecordByLabel(issueCode);
                if (ks2 != null) {
                    app.logEvent(EventType.KeyFound, port, freshFile.type.toString());
                    return new Pair<>(ks2, freshFile);
                }
            }
        }
        else {
            // With an expired cache, no lookup is made and the key goes straight to the server.
            app.logEvent(EventType.CacheExpired, port, null);
        }
        app.logEvent(EventType.KeyNotFound, port, freshFile.type.toString());

        if ((keyReissued == false) && getConnection().isMissionableKey(freshFile.type)) {
            freshFile = app.disableKey(port, keypadId, freshFile);
            keyReissued = true;
            freshFile = app.upgradeKeyFirmware(port, keypadId, freshFile);
            app.hubChip.waitForKeyTimed(1000, freshFile.type, port, MessageBundle.get("nkp.key_disabled"));
        }

        // This disable does not check keyReissued, so it can run even after an earlier disable.
        if (app.getSettings().getBoolean("ENWS1_enabled") && getConnection().canTouchKey(freshFile)) {
            freshFile = app.disableKey(port, keypadId, freshFile);
            keyReissued = true;
            app.showMessage(port, "nkp.wait");
        }

        try {
            // This key's events are uploaded before its state is requested; a ServiceException is
            // only logged.
            app.uploadEvents(getConnection(), freshFile.type);
        }
        catch (ServiceException error) {
            app.getLogger().warning(error);
        }

        // There is no retry limit; each issue-number error prompts again, and any other exception
        // ends the loop.
        while (true) {
            try {
                KeyState ks3 = getConnection().getAbstractKeyRecord(freshFile, issueCode);
                return new Pair<>(ks3, freshFile);
            }
            catch (IssueNumberRequiredException e) {
                // The server asked for an issue or mission number, so the user is prompted for
                // one.
                issueCode = app.readDigits("nkp.enter_issue_or_mission", port, freshFile.type, 2, 8, false);
            }
            catch (HttpMessageException error) {
                // The server rejected the number, so the user is prompted again with the
                // bad-number message.
                issueCode = app.readDigits("nkp.bad_issue_num", port, freshFile.type, 2, 8, false);
            }
        }
    }


    /**
     * Pings the server, then hands the connection to the sync thread, nulling the field so run()
     * will not close it. It then sets the keypad-sync flag and schedules the sync with no delay.
     */
    private void requestKeypadSync(final KeypadSlot port) {
        App app = App.instance;
        ServerConnection con = getConnection();
        con.ping();
        connection = null;
        app.keypadSyncRequested = true;
        app.syncThread.scheduleSync(con, 0);
    }


    /**
     * If no connection can be taken, the error is logged and the pre-sync is skipped.
     */
    private void runPreSync(final KeypadSlot port, final Token token) {
        App app = App.instance;
        ServerConnection con = null;
        try {
            con = getConnection();
        }
        catch (Exception error) {
            app.getLogger().warning(error);
            return;
        }
        // The connection now belongs to the sync thread, which is started with fastSyncFlag set.
        connection = null;
        app.fastSyncFlag = true;
        app.syncThread.scheduleSync(con, 0);
        int maxTime = app.getSettings().getInteger("pre-sync.timeout-sec").intValue() * 1000;

        Stopwatch timer = new Stopwatch();
        timer.reset();

        int iteration = 0;
        // Polls every 250 ms until fastSyncFlag clears or timeout-sec elapses, checking key access
        // on each poll. The sync message is redrawn every 60 polls, about 15 s; a 30-second
        // timeout allows about 120 polls.
        while ((timer.elapsedMillis() < maxTime) && app.fastSyncFlag) {
            if ((iteration % 60) == 0) {
                app.showMessage(port, "nkp.sync");
            }
            app.checkKeyAccess(token, port);
            Strings.sleep(250L);
            ++iteration;
        }
        // Success is logged only when the flag cleared and the app is online; both outcomes record
        // the elapsed whole seconds.
        if (app.fastSyncFlag || !app.isOnline()) {
            app.logEvent(EventType.PreSyncFailed, port, Integer.toString(timer.elapsedMillis() / 1000));
        }
        else {
            app.logEvent(EventType.PreSyncSuccess, port, Integer.toString(timer.elapsedMillis() / 1000));
        }
    }
}
