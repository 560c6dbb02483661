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

    public void checkResponse(ChipPacket c2)
    {
        if (cmd == HandHeldCommand.cHHSetupHub.code) {
            if (status != c2.lastCmd || c2.cmd != HandHeldCommand.cHHConfirm.code
                    || c2.status != 0)
            {
                throw new KeyChipException(c2);
            }
        } else if (cmd == HandHeldCommand.cHHAccessKeyPad.code) {
            if (pointer1 != c2.pointer1 || pointer2 != c2.pointer2
                    || status != c2.lastCmd || cmd != c2.cmd)
            {
                throw new KeyChipException(c2);
            }
        } else if (cmd == HandHeldCommand.cHHGetKSTFile.code) {
            if (cmd != c2.cmd || c2.status > 2 || pointer1 != c2.pointer1
                    || pointer2 != c2.pointer2)
            {
                if (c2.status == KeyFileStatus.cKFWrongKeyPW.code) {
                    throw new KeyStatusException(KeyFileStatus.cKFWrongKeyPW);
                }
                if (c2.status == KeyFileStatus.cKFKeyCommFailed.code) {
                    throw new KeyCommFailedException();
                }
                if (c2.status == KeyFileStatus.cKFKeyLocked.code) {
                    throw new KeyStatusException(KeyFileStatus.cKFKeyLocked);
                }
                if (c2.status == KeyFileStatus.cKFWrongKeyID.code) {
                    throw new KeyStatusException(KeyFileStatus.cKFWrongKeyID);
                }
                if (c2.status == KeyFileStatus.cKFDisconnected.code) {
                    throw new KeyGoneException();
                }
                throw new KeyChipException(c2);
            }
        } else if (cmd == HandHeldCommand.cHHGetKVTFile.code) {
            if (cmd != c2.cmd || status != c2.lastCmd || c2.status > 2) {
                if (c2.status == KeyFileStatus.cKFDisconnected.code) {
                    throw new KeyGoneException();
                }
                throw new KeyChipException(c2);
            }
            if (pointer1 != 0 || pointer1 != c2.pointer1) {
                if (pointer1 == c2.pointer1 && pointer2 == c2.pointer2) {
                    // ok
                } else if (c2.status == KeyFileStatus.cKFDisconnected.code) {
                    throw new KeyGoneException();
                } else {
                    throw new KeyChipException(c2);
                }
            }
        } else if (cmd == HandHeldCommand.cHHSendKCGFile.code) {
            if (cmd != c2.cmd || c2.status > 2 || pointer1 != c2.pointer1
                    || pointer2 != c2.pointer2)
            {
                if (c2.status == KeyFileStatus.cKFWrongKeyID.code
                        || c2.status == KeyFileStatus.cKFBadFileID.code
                        || c2.status == KeyFileStatus.cKFFileTooLarge.code
                        || c2.status == KeyFileStatus.cKFBadFile.code
                        || c2.status == KeyFileStatus.cKFCorruptFile.code)
                {
                    throw new ChipFileException(c2);
                }
                if (c2.status == KeyFileStatus.cKFDisconnected.code) {
                    throw new KeyGoneException();
                }
                throw new KeyChipException(c2);
            }
        } else if (cmd == HandHeldCommand.cHHHubStatus.code) {
            if (status != c2.lastCmd || cmd != c2.cmd) {
                throw new KeyChipException(c2);
            }
        } else if (cmd == HandHeldCommand.cHHGetFlashLEDs.code) {
            if (c2.cmd != HandHeldCommand.cHHConfirm.code
                    || pointer1 != c2.pointer1 || pointer2 != c2.pointer2
                    || c2.status != 0)
            {
                throw new KeyChipException(c2);
            }
        } else if (cmd == HandHeldCommand.cHHSoftReset.code) {
            if (c2.lastCmd != cmd) {
                throw new KeyChipException(c2);
            }
        } else if (cmd == HandHeldCommand.cHHGetHHMsg.code) {
            if (c2.lastCmd != cmd) {
                throw new KeyChipException(c2);
            }
        } else if (cmd == HandHeldCommand.cHHAccessKey.code) {
            if (c2.cmd != cmd || c2.lastCmd != status
                    || c2.pointer1 != pointer1 || c2.pointer2 != pointer2)
            {
                throw new KeyChipException(c2);
            }
            if (c2.status == 3) {
                throw new KeyCommFailedException();
            }
            if (c2.status == 31) {
                throw new KeyCommFailedException();
            }
            if (c2.status != 0) {
                throw new KeyChipException(c2);
            }
        } else {
            throw new UnsupportedOperationException(
                    "checkResponse() does not know how to check cmd 0x"
                            + Integer.toHexString(cmd));
        }
    }
}
