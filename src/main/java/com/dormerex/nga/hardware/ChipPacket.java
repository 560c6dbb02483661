/*
 * Represents a packet exchanged with the hub chip. toByteArray serializes the header fields and
 * data into the wire layout. checkResponse validates a reply against this sent packet, with rules
 * chosen by command code. Mismatches become KeyChipException, or a more specific subclass or
 * user-facing exception when the reply status identifies the cause.
 */
package com.dormerex.nga.hardware;

import com.dormerex.nga.hardware.codes.Coded;
import com.dormerex.nga.hardware.codes.HandHeldCommand;
import com.dormerex.nga.hardware.codes.KeyFileStatus;
import com.dormerex.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import proguard.annotation.Keep;

/**
 * A packet exchanged with the hub chip.
 */
@Keep
public class ChipPacket
{
    /**
     * Shared zero-length default, so data is never null after either constructor.
     */
    private static final byte[] EMPTY = new byte[0];

    /**
     * The command code.
     */
    @Keep
    private int cmd;
    /**
     * First pointer field.
     */
    @Keep
    public int pointer1;
    /**
     * Second pointer field.
     */
    @Keep
    public int pointer2;
    /**
     * Command status field.
     */
    @Keep
    public int status;
    /**
     * Last command field.
     */
    @Keep
    public int lastCmd;
    /**
     * Server ID field.
     */
    @Keep
    public int serverID;
    /**
     * Node ID field.
     */
    @Keep
    public int nodeID;
    /**
     * Packet data.
     */
    @Keep
    public byte[] data;

    public ChipPacket(Coded code)
    {
        cmd = code.getCode();
        data = EMPTY;
    }

    @Keep
    public ChipPacket(int cmd)
    {
        this.cmd = cmd;
        data = EMPTY;
    }

    /**
     * Get the command code.
     *
     * @return the cmd
     */
    @Keep
    public int getCmdCode()
    {
        return cmd;
    }

    /**
     * The layout is cmd, data length, low 2 bytes of pointer1 and pointer2 little-endian, then
     * status, lastCmd, serverID, nodeID and the data. write(int) keeps only the low 8 bits, so a
     * data length of 300 is written as 44.
     */
    public byte[] toByteArray()
    {
        ByteArrayOutputStream dat = new ByteArrayOutputStream(32);
        dat.write(getCmdCode());
        dat.write((data != null) ? data.length : 0);
        dat.write(Bytes.toLittleEndianBytes(pointer1), 0, 2);
        dat.write(Bytes.toLittleEndianBytes(pointer2), 0, 2);
        dat.write(status);
        dat.write(lastCmd);
        dat.write(serverID);
        dat.write(nodeID);
        if (data != null) {
            try {
                dat.write(data);
            } catch (IOException x) {
                // ByteArrayOutputStream does not fail on write, but write(byte[]) is declared to
                // throw IOException, so it is wrapped unchecked.
                throw new RuntimeException(x);
            }
        }
        return dat.toByteArray();
    }

    public String toHexString()
    {
        byte[] bytes = toByteArray();
        return Bytes.toHex(bytes, 0, bytes.length);
    }

    /**
     * Returns normally when the reply is accepted and throws otherwise. In several branches the
     * sent packet's status field holds the command the reply's lastCmd must echo. An unhandled
     * command code throws UnsupportedOperationException.
     */
    public void checkResponse(ChipPacket reply)
    {
        if (cmd == HandHeldCommand.cHHSetupHub.code) {
            if (status != reply.lastCmd || reply.cmd != HandHeldCommand.cHHConfirm.code
                    || reply.status != 0)
            {
                throw new KeyChipException(reply);
            }
        } else if (cmd == HandHeldCommand.cHHAccessKeyPad.code) {
            if (pointer1 != reply.pointer1 || pointer2 != reply.pointer2
                    || status != reply.lastCmd || cmd != reply.cmd)
            {
                throw new KeyChipException(reply);
            }
        } else if (cmd == HandHeldCommand.cHHGetKSTFile.code) {
            // A reply is rejected when the echo does not match or its status is above 2. Known
            // statuses map to specific exceptions before the generic one.
            if (cmd != reply.cmd || reply.status > 2 || pointer1 != reply.pointer1
                    || pointer2 != reply.pointer2)
            {
                if (reply.status == KeyFileStatus.cKFWrongKeyPW.code) {
                    throw new KeyStatusException(KeyFileStatus.cKFWrongKeyPW);
                }
                if (reply.status == KeyFileStatus.cKFKeyCommFailed.code) {
                    throw new KeyCommFailedException();
                }
                if (reply.status == KeyFileStatus.cKFKeyLocked.code) {
                    throw new KeyStatusException(KeyFileStatus.cKFKeyLocked);
                }
                if (reply.status == KeyFileStatus.cKFWrongKeyID.code) {
                    throw new KeyStatusException(KeyFileStatus.cKFWrongKeyID);
                }
                if (reply.status == KeyFileStatus.cKFDisconnected.code) {
                    throw new KeyGoneException();
                }
                throw new KeyChipException(reply);
            }
        } else if (cmd == HandHeldCommand.cHHGetKVTFile.code) {
            if (cmd != reply.cmd || status != reply.lastCmd || reply.status > 2) {
                if (reply.status == KeyFileStatus.cKFDisconnected.code) {
                    throw new KeyGoneException();
                }
                throw new KeyChipException(reply);
            }
            // Pointers are skipped only when both the sent and reply pointer1 are 0. For example,
            // sent pointer1 5 needs reply pointer1 5 and an equal pointer2.
            if (pointer1 != 0 || pointer1 != reply.pointer1) {
                if (pointer1 == reply.pointer1 && pointer2 == reply.pointer2) {
                    // ok
                } else if (reply.status == KeyFileStatus.cKFDisconnected.code) {
                    throw new KeyGoneException();
                } else {
                    throw new KeyChipException(reply);
                }
            }
        } else if (cmd == HandHeldCommand.cHHSendKCGFile.code) {
            if (cmd != reply.cmd || reply.status > 2 || pointer1 != reply.pointer1
                    || pointer2 != reply.pointer2)
            {
                // File-related statuses become ChipFileException, so callers can tell a bad file
                // from a lost key.
                if (reply.status == KeyFileStatus.cKFWrongKeyID.code
                        || reply.status == KeyFileStatus.cKFBadFileID.code
                        || reply.status == KeyFileStatus.cKFFileTooLarge.code
                        || reply.status == KeyFileStatus.cKFBadFile.code
                        || reply.status == KeyFileStatus.cKFCorruptFile.code)
                {
                    throw new ChipFileException(reply);
                }
                if (reply.status == KeyFileStatus.cKFDisconnected.code) {
                    throw new KeyGoneException();
                }
                throw new KeyChipException(reply);
            }
        } else if (cmd == HandHeldCommand.cHHHubStatus.code) {
            if (status != reply.lastCmd || cmd != reply.cmd) {
                throw new KeyChipException(reply);
            }
        } else if (cmd == HandHeldCommand.cHHGetFlashLEDs.code) {
            if (reply.cmd != HandHeldCommand.cHHConfirm.code
                    || pointer1 != reply.pointer1 || pointer2 != reply.pointer2
                    || reply.status != 0)
            {
                throw new KeyChipException(reply);
            }
        } else if (cmd == HandHeldCommand.cHHSoftReset.code) {
            if (reply.lastCmd != cmd) {
                throw new KeyChipException(reply);
            }
        } else if (cmd == HandHeldCommand.cHHGetHHMsg.code) {
            if (reply.lastCmd != cmd) {
                throw new KeyChipException(reply);
            }
        } else if (cmd == HandHeldCommand.cHHAccessKey.code) {
            // The echo is checked before the status. Statuses 3 and 31 mean communication failed,
            // and any other non-zero status is a generic chip error.
            if (reply.cmd != cmd || reply.lastCmd != status
                    || reply.pointer1 != pointer1 || reply.pointer2 != pointer2)
            {
                throw new KeyChipException(reply);
            }
            if (reply.status == 3) {
                throw new KeyCommFailedException();
            }
            if (reply.status == 31) {
                throw new KeyCommFailedException();
            }
            if (reply.status != 0) {
                throw new KeyChipException(reply);
            }
        } else {
            throw new UnsupportedOperationException(
                    "checkResponse() does not know how to check cmd 0x"
                            + Integer.toHexString(cmd));
        }
    }
}
