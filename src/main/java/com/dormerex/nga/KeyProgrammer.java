package com.dormerex.nga;

import com.dormerex.code.Packet;
import com.dormerex.code.Token;
import com.dormerex.device.protocol.KeyFileReader;
import com.dormerex.nga.hardware.KeyGoneException;
import com.dormerex.nga.hardware.codes.HandHeldMessage;
import com.dormerex.util.Strings;

/** Key programming operations.
 *  <p> A KeyProgrammer uses a KeypadEventThread and a ServerConnection, and reports
 *  its progress to the user through message keys passed to the App. */
public class KeyProgrammer
{
    /**
     * The App singleton, captured once at construction.
     */
    private final App app;

    private KeypadEventThread keypadThread;

    public KeyProgrammer(KeypadEventThread keypadThread)
    {
        this.app = App.instance;
        this.keypadThread = keypadThread;
    }

    private void updateKeyStatus(ServerConnection conn, KeyFileReader key)
    {
        conn.updateKeyStatus(key);
    }


    /**
     * Status update, load, code prompt until accepted, write, verify, then upload. Removing the
     * key during the prompt ends it without writing.
     */
    public void configureProgrammer(
            Token keyInfo,
            KeypadSlot port,
            Packet keypadId,
            KeyFileReader key,
            ServerConnection conn
    )
    {
        if( App.develMode )
        {
            System.out.println("dynProgrammerConfigure: " + keyInfo);
        }
        boolean proLev2 = app.isProductLevelTwo();

        app.showMessage(port, "nkp.connecting");
        updateKeyStatus(conn, key);

        app.showMessage(port, "nkp.reading");
        KeySession session = app.loadKey(
                port, keypadId, key
        );
        app.logEvent(EventType.DLoadKey, port, keyInfo.toString());

        String promptKey = "nkp.enter_progcode";
        if( proLev2 )
        {
            promptKey = "nkp.enter_progcode.pro";
        }

        KeyResult result = null;
        // Repeats until the server accepts a code. Only HttpMessageException reprompts; any other
        // exception propagates.
        while( result == null )
        {
            try
            {
                String configCode = app.readDigits(promptKey, port, keyInfo, 8, 8, true);
                app.showMessage(port, "nkp.reading");
                result = conn.fetchConfig(keyInfo, session, configCode, false);
            }
            catch( KeyGoneException ex )
            {
                // The key was removed: store the session with no result and stop before writing.
                app.storeKeyRecord(session, null);
                return;
            }
            catch( HttpMessageException ex )
            {
                promptKey = "nkp.bad_progcode";
            }
        }

        app.showMessage(port, "nkp.writing");
        KeyWriteRequest wr = new KeyWriteRequest(keyInfo, result.keyVersion, app.currentTime());
        // The content read back from the key is uploaded, not the server payload.
        wr.keyPayload = app.hubChip.writeThenReadFile(result.keyPayload, port);

        app.showMessage(port, "nkp.verifying");
        app.hubChip.verifyKey(port, keyInfo);
        app.logEvent(EventType.ConfigKey, port, keyInfo.toString());

        // Runs after verification and before upload; a warning holds the display for 2000 ms.
        checkLowBattery(port);
        writeKey(wr, conn);
        app.showMessage(port, "nkp.key_ready");
    }

    private void checkLowBattery(KeypadSlot port)
    {
        boolean lowBatt = keypadThread.hasPendingEvent(port, HandHeldMessage.cHHMsgLowBattery);
        if( lowBatt )
        {
            app.showMessage(port, "nkp.low_battery");
            Strings.sleep(2000);
        }
    }

    /**
     * If the upload throws, the request is stored locally and the exception still propagates. On
     * success nothing is stored.
     */
    private void writeKey(KeyWriteRequest writeArgs, ServerConnection conn)
    {
        boolean success = false;
        try
        {
            conn.uploadConfigResult(writeArgs);
            success = true;
        }
        finally
        {
            if( !success )
            {
                app.storeKeyEvent(writeArgs);
            }
        }
    }

    /**
     * Returns true only when the server marks the key disabled. Skipping with code zero or
     * removing the key returns false.
     */
    public boolean configureGrandMaster(
            Token keyInfo,
            KeypadSlot port,
            Packet keypadId,
            KeyFileReader key,
            ServerConnection conn
    )
    {
        if( App.develMode )
        {
            System.out.println("dynGMConfigure: " + keyInfo);
        }

        boolean success = false;
        try
        {
            app.showMessage(port, "nkp.connecting");
            updateKeyStatus(conn, key);
            success = true;
        }
        catch( IssueNumberRequiredException ex )
        {
            // The issue number is prompted for below.
        }
        catch( ServerCommFailException ex )
        {
            // On a communication failure the key's challenge initialises it with the server, then
            // status is retried. A second failure propagates.
            app.showMessage(port, "nkp.reading");
            byte[] challenge = app.hubChip.getGmkFile(port);
            conn.initGM(key, challenge);
            app.showMessage(port, "nkp.busy");
            updateKeyStatus(conn, key);
            success = true;
        }

        // Reached only when an issue number is required.
        if( !success )
        {
            app.showMessage(port, "nkp.reading");
            byte[] challenge = app.hubChip.getGmkFile(port);
            String msgKey = "nkp.enter_issue";
            // Reprompts until issueKey and the status update both succeed. Only
            // HttpMessageException reprompts.
            while( true )
            {
                String issueNum = app.readDigits(msgKey, port, keyInfo, 8, 8, false);
                try
                {
                    app.showMessage(port, "nkp.busy");
                    conn.issueKey(issueNum, key, challenge);
                    app.showMessage(port, "nkp.busy");
                    updateKeyStatus(conn, key);
                    break;
                }
                catch( HttpMessageException ex )
                {
                    msgKey = "nkp.bad_issue_num";
                }
            }
        }

        app.showMessage(port, "nkp.reading");
        KeySession session = app.loadKey(port, keypadId, key);
        app.logEvent(EventType.DLoadKey, port, keyInfo.toString());

        app.showMessage(port, "nkp.reading");
        KeyResult result = null;
        try
        {
            // The first fetch sends no code. A login number is asked for only when new locks need
            // one.
            result = conn.fetchConfig(keyInfo, session, null, true);
        }
        catch( NewLocksNeedLoginException ex )
        {
            String promptKey = "nkp.new_locks_need_login_num";
            while( true )
            {
                try
                {
                    String loginCode = app.readDigits(promptKey, port, keyInfo, 8, 8, false);
                    app.showMessage(port, "nkp.reading");
                    result = conn.fetchConfig(keyInfo, session, loginCode, true);
                    break;
                }
                catch( HttpMessageException e )
                {
                    promptKey = "nkp.bad_login_num";
                }
            }
        }

        // Loaded at most once, on the first nonzero code, and reused when a bad code is retried.
        KeySession currentKey = null;

        app.showMessage(port, "nkp.writing");
        KeyWriteRequest writeArgs = new KeyWriteRequest(keyInfo, result.keyVersion, app.currentTime());
        writeArgs.keyPayload = app.hubChip.writeThenReadFile(result.keyPayload, port);

        app.showMessage(port, "nkp.verifying");
        app.hubChip.verifyKey(port, keyInfo);
        app.logEvent(EventType.ConfigKey, port, keyInfo.toString());

        checkLowBattery(port);
        writeKey(writeArgs, conn);

        // A disabled key still gets the first write and upload, then programming stops.
        if( result.disabled )
        {
            app.showMessage(port, "nkp.key_disabled");
            Strings.sleep(2000);
            return true;
        }

        assert currentKey == null;
        String promptKey = app.isProductLevelTwo() ? "nkp.enter_progcode.pro" : "nkp.enter_progcode";
        while( true )
        {
            String configCode = null;
            try
            {
                configCode = app.readDigits(promptKey, port, keyInfo, 8, 8, true);
                // Any all-zero entry, such as 00000000, parses to 0.
                int n = Integer.parseInt(configCode);
                if( n == 0 )
                {
                    // A code of zero skips the second programming step.
                    app.showMessage(port, "nkp.key_ready");
                    return false;
                }

                if( currentKey == null )
                {
                    currentKey = app.loadKey(port, keypadId, key);
                    app.logEvent(EventType.DLoadKey, port, keyInfo.toString());
                }

                app.showMessage(port, "nkp.reading");
                result = conn.fetchConfig(keyInfo, currentKey, configCode, false);
                break;
            }
            catch( HttpMessageException ex )
            {
                promptKey = "nkp.bad_progcode";
            }
            catch( KeyGoneException e )
            {
                // The key was removed: the second configuration is neither written nor stored.
                return false;
            }
        }

        // The second write repeats the write, verify, battery check and upload steps of the first.
        app.showMessage(port, "nkp.writing");
        writeArgs = new KeyWriteRequest(keyInfo, result.keyVersion, app.currentTime());
        writeArgs.keyPayload = app.hubChip.writeThenReadFile(result.keyPayload, port);

        app.showMessage(port, "nkp.verifying");
        app.hubChip.verifyKey(port, keyInfo);
        app.logEvent(EventType.ConfigKey, port, keyInfo.toString());

        checkLowBattery(port);
        writeKey(writeArgs, conn);
        app.showMessage(port, "nkp.key_ready");
        return false;
    }
}
