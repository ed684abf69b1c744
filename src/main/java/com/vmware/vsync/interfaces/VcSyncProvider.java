package com.vmware.vsync.interfaces;

import com.vmware.vsync.metadataservices.ReplicaMetadata;

/**
 * A provider that keeps its replica in a metadata store and maintains that store.
 */
public interface VcSyncProvider extends SyncProvider {

    /**
     * Cleans up the replica's metadata, such as tombstones, when it is due.
     *
     * @throws Exception when the maintenance fails.
     */
    void performMetadataMaintenance() throws Exception;

    /**
     * @return the replica metadata the provider works on.
     */
    ReplicaMetadata getReplicaMetadata();
}
