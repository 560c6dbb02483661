package com.dormerex.device.protocol;

import com.dormerex.code.Checksum;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

/**
 * A command file (KCG) sent to a key through KeypadHub.writeThenReadFile.
 * <p>
 * Frame layout (multi-byte header fields little-endian):
 * <pre>
 * [0]        commandType.code (KEYSETTING = 0x31)
 * [1..2]     flags, LE16: bit n set = the PacketFlag with ordinal n is in the set
 *            (0x001 RETURNBINARY, 0x002 BYPASSHSBIT, 0x004 REPLACEFILE, 0x008 ENCRYPTKEVENT,
 *             0x010 WRITEEVENTS, 0x020 FORCEREPLACE, 0x040 DOWNLOADEVENT, 0x080 CHANGELOCKNUM,
 *             0x100 CLEARALLEVENT)
 * [3]        setKeyTime: 1 = set the key's clock, 0 = leave it
 * [4..5]     recordCount, LE16 (the key's lock capacity; 0 for special keys)
 * [6..9]     securityCode, LE32
 * [10..18]   userCode, the key's 9-character token in ASCII
 * [19..26]   nonce, 8 bytes
 * [27..n-3]  payload: FrameWriter frames [type=4][len][address BE16][len data bytes], repeated
 * [n-2..n-1] Checksum.appendCheck over [0, n-2)
 * </pre>
 * then bytes [1, n) are XORed by Checksum.whiten with the key's id
 * (Bytes.readLittleEndianLong of its 8-byte Packet), as KeypadHub.prepareFirmware does.
 */
public class CommandPacket {

    public CommandType commandType;
    public EnumSet<PacketFlag> flags;
    public boolean setKeyTime;
    public int recordCount;
    public int securityCode;
    public String userCode;
    public byte[] nonce;

    public CommandPacket() {
        super();
    }

    public byte[] buildFrame(final byte[] payload, final long key) {

        int mask = 0;
        for (PacketFlag flag : flags) {
            mask |= 1 << flag.ordinal();
        }

        ByteBuffer frame = ByteBuffer.allocate(27 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.put(commandType.code);
        frame.putShort((short) mask);
        frame.put((byte) (setKeyTime ? 1 : 0));
        frame.putShort((short) recordCount);
        frame.putInt(securityCode);
        frame.put(userCode.getBytes(StandardCharsets.US_ASCII));
        frame.put(nonce);
        frame.put(payload);

        byte[] result = Checksum.appendCheck(frame.array(), frame.capacity());
        Checksum.whiten(result, key, result.length, 1);
        return result;
    }
}
