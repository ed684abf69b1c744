package com.vmware.vsync.data;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A 16-byte replica id.
 */
public class UUIDSyncId extends SyncId {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the id from its 16 bytes, as a store reads them back.
     *
     * @param bytes the UUID's bytes, most significant first
     */
    public UUIDSyncId(byte[] bytes) {
        super(bytes, false);
    }

    /**
     * Creates the id from a UUID.
     *
     * @param uuid the replica's UUID
     */
    public UUIDSyncId(UUID uuid) {
        this(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array());
    }
}
