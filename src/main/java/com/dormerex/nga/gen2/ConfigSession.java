package com.dormerex.nga.gen2;

import org.joda.time.LocalDateTime;

/**
 * The cached-record side of the Gen2 pass-through: answers the key's
 * upload/events request from its cached record instead of the server.
 * <p>
 * The decoded cached record (key_records.kr_file_g2 after
 * PassThroughConfigurator's decoding) is the key's configuration: the same
 * bytes the server answers to the key's
 * POST /endpoint/services/wifi/upload/events. The events the key uploads are
 * kept as they are, to be uploaded later.
 */
public class ConfigSession
{
    /** Hub serial. */
    public String hubSerial;
    /** Key id. */
    public String keyId;
    /** Mission label, or null. */
    public String missionLabel;
    /** Key product id. */
    public int productId;
    /** Key record item id. */
    public int itemId;
    /** Person code. */
    public int personCode;
    public LocalDateTime startTime;
    public LocalDateTime localDateTime;
    /** The 16-byte gen2.cacheKey. */
    public byte[] secret;
    private byte[] cachedFiles;

    public void loadCachedFiles(byte[] data)
    {
        // The array is kept, not copied, so later changes to it show in the reply.
        cachedFiles = data;
    }

    /**
     * The reply is always the cached bytes. It is null if nothing was loaded or after
     * releaseCachedFiles. The events are kept unchanged for a later upload.
     */
    public UploadState processEvents(byte[] events)
    {
        UploadState us = new UploadState();
        us.requestBytes = events;
        us.responseBytes = cachedFiles;
        return us;
    }

    public void releaseCachedFiles()
    {
        cachedFiles = null;
    }
}
