package com.vmware.vsync.example;

import com.vmware.vsync.data.ChangeBatch;
import com.vmware.vsync.data.ChangeBatchBase;
import com.vmware.vsync.data.ChangeKind;
import com.vmware.vsync.data.FullEnumerationChangeBatch;
import com.vmware.vsync.data.GlobalSyncId;
import com.vmware.vsync.data.ItemChange;
import com.vmware.vsync.data.ItemSyncVersion;
import com.vmware.vsync.data.SyncBatchParameters;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.data.SyncProviderConfiguration;
import com.vmware.vsync.data.knowledge.ForgottenKnowledge;
import com.vmware.vsync.data.knowledge.SyncKnowledge;
import com.vmware.vsync.exceptions.SyncException;
import com.vmware.vsync.exceptions.SyncInvalidOperationException;
import com.vmware.vsync.interfaces.ChangeDataRetriever;
import com.vmware.vsync.interfaces.VcSyncProvider;
import com.vmware.vsync.metadataservices.ItemMetadata;
import com.vmware.vsync.metadataservices.JavaSQLReplicaMetadata;
import com.vmware.vsync.metadataservices.ReplicaMetadata;
import com.vmware.vsync.postgresdbmetadatastore.PostgresDbMetadataStore;
import com.vmware.vsync.sync.ConflictResolutionPolicy;
import com.vmware.vsync.sync.FullEnumerationAction;
import com.vmware.vsync.sync.SyncEventHandler;
import com.vmware.vsync.sync.SyncSessionContext;
import com.vmware.vsync.sync.TombstoneCleanerStrategyBase;

import java.sql.Timestamp;
import java.util.UUID;

/**
 * A caller's provider: a replica kept by PostgresDbMetadataStore, whose items are metadata alone.
 * It applies the changes it receives and learns their knowledge, and cleans its tombstones when
 * its cleaner says so.
 */
public class MetadataSyncProvider implements VcSyncProvider {

    private final PostgresDbMetadataStore store;
    private final JavaSQLReplicaMetadata replica;
    private final int batchSize;
    private final TombstoneCleanerStrategyBase cleaner;
    private final SyncProviderConfiguration configuration = new SyncProviderConfiguration();
    private SyncSessionContext session;

    /**
     * @param store the store that keeps the replica
     * @param replica the replica this provider syncs
     * @param batchSize the number of changes asked for in one batch
     * @param cleaner decides on and runs the tombstone cleanup of metadata maintenance
     */
    public MetadataSyncProvider(PostgresDbMetadataStore store, JavaSQLReplicaMetadata replica,
            int batchSize, TombstoneCleanerStrategyBase cleaner) {
        this.store = store;
        this.replica = replica;
        this.batchSize = batchSize;
        this.cleaner = cleaner;
    }

    /**
     * Creates an item on this replica, versioned with the replica's next tick.
     *
     * @param prefix the prefix of the new item's id
     * @return the new item's id
     */
    public SyncId createItem(long prefix) throws Exception {
        SyncId id = new GlobalSyncId(prefix, UUID.randomUUID());
        ItemMetadata item = replica.createItemMetadata(id, nextVersion());
        item.setChangeVersion(item.getCreationVersion());
        replica.saveItemMetadata(item);
        return id;
    }

    /**
     * Deletes an item on this replica, leaving a tombstone versioned with the next tick.
     *
     * @param id the item to delete
     */
    public void deleteItem(SyncId id) throws Exception {
        ItemMetadata item = replica.findItemMetadataById(id);
        item.setChangeVersion(nextVersion());
        item.setIsDeleted(true);
        replica.saveItemMetadata(item);
    }

    private ItemSyncVersion nextVersion() throws Exception {
        return new ItemSyncVersion(replica.getNextTickCount(), replica.getReplicaId());
    }

    @Override
    public SyncProviderConfiguration getSyncProviderConfiguration() {
        return configuration;
    }

    @Override
    public SyncIdFormatGroup getIdFormats() {
        return replica.getIdFormats();
    }

    @Override
    public void beginSession(SyncSessionContext context) throws SyncException {
        if (session != null) {
            throw new SyncInvalidOperationException("a session is in progress on this replica");
        }
        session = context;
    }

    @Override
    public void endSession(SyncSessionContext context) throws SyncException {
        session = null;
    }

    @Override
    public SyncSessionContext getSyncSessionContext() {
        return session;
    }

    @Override
    public SyncBatchParameters getSyncBatchParameters() throws Exception {
        return new SyncBatchParameters(batchSize, replica.getKnowledge());
    }

    @Override
    public ChangeBatchParameters getChangeBatch(int batchSize, SyncKnowledge ticksFilter)
            throws Exception {
        return new ChangeBatchParameters(replica.getChangeBatch(batchSize, ticksFilter), null);
    }

    @Override
    public ChangeBatchParameters getFullEnumerationChangeBatch(int batchSize, SyncId lowerBoundId,
            SyncKnowledge ticksFilter) throws Exception {
        return new ChangeBatchParameters(
                replica.getFullEnumerationChangeBatch(batchSize, lowerBoundId, ticksFilter), null);
    }

    /**
     * Applies the batch unless the source has forgotten versions this replica has not seen; then
     * it answers FAILURE with reason Full, asking for a full enumeration.
     */
    @Override
    public SyncStatus processChangeBatch(ConflictResolutionPolicy crp, ChangeBatch sourceChanges,
            ChangeDataRetriever changeDataRetriever, SyncEventHandler progress,
            SyncOperationStats stats) throws Exception {
        SyncKnowledge knowledge = replica.getKnowledge();
        ForgottenKnowledge forgotten = sourceChanges.getSourceForgottenKnowledge();
        if (forgotten != null && !knowledge.contains(forgotten)) {
            return new SyncStatus(SyncStatus.SyncStatusEnum.FAILURE, FullEnumerationAction.Full.name(),
                    stats);
        }
        stats.incrementChangesCount(apply(sourceChanges), 0);
        learn(knowledge, sourceChanges.getLearnedKnowledge());
        return new SyncStatus(SyncStatus.SyncStatusEnum.SUCCESS, null, stats);
    }

    /**
     * Applies every item of the source and learns the source's knowledge.
     */
    @Override
    public SyncStatus processFullEnumerationChangeBatch(ConflictResolutionPolicy crp,
            FullEnumerationChangeBatch sourceChanges, ChangeDataRetriever changeDataRetriever,
            SyncEventHandler progress) throws Exception {
        SyncOperationStats stats = new SyncOperationStats();
        stats.incrementChangesCount(apply(sourceChanges), 0);
        learn(replica.getKnowledge(), sourceChanges.getMadeWithKnowledge());
        return new SyncStatus(SyncStatus.SyncStatusEnum.SUCCESS, null, stats);
    }

    private int apply(ChangeBatchBase batch) throws Exception {
        for (ItemChange change : batch.getChanges()) {
            ItemMetadata item = replica.findItemMetadataById(change.getItemId());
            if (item == null) {
                item = replica.createItemMetadata(change.getItemId(), change.getCreationVersion());
            }
            item.setChangeVersion(change.getChangeVersion());
            item.setIsDeleted(change.getChangekind() == ChangeKind.DELETED);
            replica.saveItemMetadata(item);
        }
        return batch.getChanges().size();
    }

    private void learn(SyncKnowledge knowledge, SyncKnowledge learned) throws Exception {
        replica.setKnowledge(knowledge.combine(learned));
        replica.saveReplicaMetadata();
    }

    @Override
    public void performMetadataMaintenance() throws Exception {
        if (cleaner.cleanupRequired(replica, store)) {
            cleaner.clean(replica, store);
        }
        store.saveLastMetadataMaintenanceTime(replica.getReplicaId(),
                new Timestamp(System.currentTimeMillis()));
    }

    @Override
    public ReplicaMetadata getReplicaMetadata() {
        return replica;
    }
}
