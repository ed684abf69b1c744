package com.vmware.vsync.data;

import java.io.Serializable;
import java.util.Objects;

/**
 * The formats of the replica ids and the item ids that a provider uses.
 */
public class SyncIdFormatGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private SyncIdFormat replicaIdFormat;

    private SyncIdFormat itemIdFormat;

    /**
     * Creates an empty group; used when a group is read back from JSON.
     */
    public SyncIdFormatGroup() {
    }

    /**
     * Creates a group.
     *
     * @param replicaIdFormat the format of replica ids
     * @param itemIdFormat the format of item ids
     */
    public SyncIdFormatGroup(SyncIdFormat replicaIdFormat, SyncIdFormat itemIdFormat) {
        this.replicaIdFormat = replicaIdFormat;
        this.itemIdFormat = itemIdFormat;
    }

    public SyncIdFormat getReplicaIdFormat() {
        return replicaIdFormat;
    }

    public SyncIdFormat getItemIdFormat() {
        return itemIdFormat;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SyncIdFormatGroup that = (SyncIdFormatGroup) o;
        return Objects.equals(replicaIdFormat, that.replicaIdFormat)
                && Objects.equals(itemIdFormat, that.itemIdFormat);
    }

    @Override
    public int hashCode() {
        return Objects.hash(replicaIdFormat, itemIdFormat);
    }
}
