package com.vmware.vsync.data;

import java.io.Serializable;
import java.util.Objects;

/**
 * A version of an item: the replica that made the change and that replica's tick count then.
 */
public class ItemSyncVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long tickCount;

    private final SyncId replicaId;

    /**
     * Creates a version.
     *
     * @param tickCount the replica's tick count at the change
     * @param replicaId the replica that made the change
     */
    public ItemSyncVersion(long tickCount, SyncId replicaId) {
        this.tickCount = tickCount;
        this.replicaId = replicaId;
    }

    /**
     * @param replicaId the replica the version belongs to
     * @return the version at tick 0, which no knowledge lacks
     */
    public static ItemSyncVersion getUnknownVersion(SyncId replicaId) {
        return new ItemSyncVersion(0, replicaId);
    }

    public long getTickCount() {
        return tickCount;
    }

    public SyncId getReplicaId() {
        return replicaId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ItemSyncVersion that = (ItemSyncVersion) o;
        return tickCount == that.tickCount && Objects.equals(replicaId, that.replicaId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tickCount, replicaId);
    }

    @Override
    public String toString() {
        return "(" + replicaId + ", " + tickCount + ")";
    }
}
