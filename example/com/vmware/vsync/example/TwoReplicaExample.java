/*
 * Builds two replicas in one PostgreSQL store, with three items on one and two on the other, and
 * prints them. It then synchronizes them both ways through a SyncOrchestrator while a local
 * AnalyticsCollector receives telemetry, and prints them again. Finally it waits briefly for
 * telemetry and removes both replicas from the store. Provider setup, printing and settings each
 * live in a small helper.
 */
package com.vmware.vsync.example;

import analytics.AnalyticsCollector;

import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.SyncIdFormat;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.data.UUIDSyncId;
import com.vmware.vsync.metadataservices.ItemMetadata;
import com.vmware.vsync.metadataservices.JavaSQLReplicaMetadata;
import com.vmware.vsync.postgresdbmetadatastore.PostgresDbMetadataStore;
import com.vmware.vsync.sync.SyncDirectionOrder;
import com.vmware.vsync.sync.SyncOrchestrator;
import com.vmware.vsync.sync.TombstoneCleanerUsingCountStrategy;
import com.vmware.vsync.sync.event.SyncOrchestratorStateChanged;
import com.vmware.vsync.sync.event.SyncStageProgress;
import com.vmware.vsync.telemetry.StatsDataItem;

import java.util.List;
import java.util.UUID;

/**
 * Two replicas in the local PostgreSQL, each with a few items, synchronized both ways. The
 * database is reached through VSYNC_DB_HOST, VSYNC_DB_PORT, VSYNC_DB_USER and VSYNC_DB_PASSWORD,
 * with local defaults. Telemetry goes to the collector stand-in, which prints what it receives.
 */
public class TwoReplicaExample {

    /**
     * Replica ids are fixed 16-byte ids, the size UUIDSyncId builds. Item ids are fixed 24-byte
     * ids, the size GlobalSyncId builds from an 8-byte prefix and a UUID. The same group is passed
     * when the replicas are removed.
     */
    static final SyncIdFormatGroup FORMATS =
            new SyncIdFormatGroup(new SyncIdFormat(false, 16), new SyncIdFormat(false, 24));

    public static void main(String[] args) throws Exception {
        // With no environment settings the address is "localhost:5432", with user and password
        // "postgres".
        PostgresDbMetadataStore store = new PostgresDbMetadataStore("vsync_example",
                setting("VSYNC_DB_HOST", "localhost") + ":" + setting("VSYNC_DB_PORT", "5432"),
                setting("VSYNC_DB_USER", "postgres"), setting("VSYNC_DB_PASSWORD", "postgres"));
        // Prefixes 1 and 2 keep the two replicas' item ids apart, so the printout after sync shows
        // which replica created each item.
        MetadataSyncProvider local = provider(store, 1, 3);
        MetadataSyncProvider remote = provider(store, 2, 2);
        print("before", local, remote);

        try (AnalyticsCollector collector = new AnalyticsCollector()) {
            // The collector's URL is published before the orchestrator is built and run.
            System.setProperty(StatsDataItem.COLLECTOR_URL_PROPERTY, collector.getUrl());
            SyncOrchestrator orchestrator = new SyncOrchestrator();
            orchestrator.setLocalProvider(local);
            orchestrator.setRemoteProvider(remote);
            orchestrator.setSyncDirection(SyncDirectionOrder.UPLOAD_AND_DOWNLOAD);
            orchestrator.setDomainId("example-domain");
            // The cast assumes every state event is a SyncOrchestratorStateChanged.
            orchestrator.getStateChanged().addObserver((o, e) -> {
                SyncOrchestratorStateChanged change = (SyncOrchestratorStateChanged) e;
                System.out.println("state: " + change.getOldState() + " -> " + change.getNewState());
            });
            orchestrator.getSessionProgress().addObserver((o, e) -> {
                SyncStageProgress progress = (SyncStageProgress) e;
                // A progress report without a session id gets no session suffix.
                System.out.println("progress: " + progress.getReportingProvider() + " "
                        + progress.getStage() + " " + progress.getCompletedWork() + "/"
                        + progress.getTotalWork()
                        + (progress.getSessionId() == null ? "" : " session " + progress.getSessionId()));
            });

            orchestrator.synchronize();

            print("after", local, remote);
            // two sessions, each pushing a maintenance item and a session item
            for (int i = 0; i < 50 && collector.getBodies().size() < 4; i++) {
                // Waits at most 50 rounds of 100 ms, about five seconds, and stops early once four
                // bodies have arrived.
                Thread.sleep(100);
            }
        }
        // Runs after the collector is closed, and deletes both replicas from the store so repeated
        // runs do not pile up replicas.
        for (MetadataSyncProvider provider : List.of(local, remote)) {
            store.removeReplicaMetadata(FORMATS, provider.getReplicaMetadata().getReplicaId());
        }
    }

    static MetadataSyncProvider provider(PostgresDbMetadataStore store, long prefix, int items)
            throws Exception {
        // Each run gets fresh random replica ids.
        SyncId replicaId = new UUIDSyncId(UUID.randomUUID());
        JavaSQLReplicaMetadata replica = (JavaSQLReplicaMetadata) store.initializeReplicaMetadata(
                FORMATS, replicaId, List.of(), List.of());
        // Batch size 100 exceeds the few items made here, so each direction needs one batch.
        MetadataSyncProvider provider =
                new MetadataSyncProvider(store, replica, 100, new TombstoneCleanerUsingCountStrategy());
        for (int i = 0; i < items; i++) {
            // Each item takes the replica's next tick, so three items use three successive ticks.
            provider.createItem(prefix);
        }
        return provider;
    }

    static void print(String when, MetadataSyncProvider... providers) throws Exception {
        for (MetadataSyncProvider provider : providers) {
            System.out.println("items of replica " + provider.getReplicaMetadata().getReplicaId()
                    + " " + when + " sync:");
            for (ItemMetadata item : provider.getReplicaMetadata().getAllItems(true)) {
                System.out.println("  " + item.getGlobalId() + " created " + item.getCreationVersion()
                        + " changed " + item.getChangeVersion() + (item.getIsDeleted() ? " deleted" : ""));
            }
        }
    }

    static String setting(String name, String fallback) {
        String value = System.getenv(name);
        // An unset variable and an empty one both fall back to the default.
        return value == null || value.isEmpty() ? fallback : value;
    }
}
