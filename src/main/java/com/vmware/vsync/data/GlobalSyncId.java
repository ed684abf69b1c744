package com.vmware.vsync.data;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A 24-byte item id: an 8-byte prefix followed by a UUID. Its string form is prefix-uuid, the
 * form SyncUtils.getGlobalSyncIdFromString reads.
 */
public class GlobalSyncId extends SyncId {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the id from a prefix and a UUID.
     *
     * @param prefix the item's prefix
     * @param uuid the item's UUID
     */
    public GlobalSyncId(long prefix, UUID uuid) {
        this(ByteBuffer.allocate(24).putLong(prefix).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array());
    }

    /**
     * Creates the id from its 24 bytes, as a store reads them back.
     *
     * @param bytes prefix then UUID bytes
     */
    public GlobalSyncId(byte[] bytes) {
        super(bytes, false);
    }

    @Override
    public String toString() {
        ByteBuffer buffer = ByteBuffer.wrap(getBytes());
        long prefix = buffer.getLong();
        return prefix + "-" + new UUID(buffer.getLong(), buffer.getLong());
    }
}
