package com.dormerex.device.protocol;

/**
 * A key image built by KeyDatabase.toDevicePacket.
 */
public class DeviceInfo {

    /** The key's lock capacity. */
    public int bufferSize;

    /** The image: FrameWriter frames, the payload of a CommandPacket. */
    public byte[] serialBytes;

    /** deviceId LE32, then seed LE32. */
    byte[] identifier;

    public byte[] getIdentifier() {
        return identifier;
    }
}
