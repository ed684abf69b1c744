/*
 * Runs the sync orchestrator end to end between two metadata sync providers that share one
 * database-backed metadata store, each with its own replica. Each test builds fresh providers
 * through provider(), wires them with connect() and calls synchronize. It then compares the
 * replicas' items, the progress or state events observed, or the error thrown. A new database is
 * named per test instance, opened before each test and dropped after it. Telemetry is checked
 * through a local HTTP collector that the stats URL system property points at.
 */
package com.vmware.vsync.sync;

import static com.vmware.vsync.TestDatabase.FORMATS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import analytics.AnalyticsCollector;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vsync.TestDatabase;
import com.vmware.vsync.data.FullEnumerationChangeBatch;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.SyncIdFormat;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.data.UUIDSyncId;
import com.vmware.vsync.example.MetadataSyncProvider;
import com.vmware.vsync.interfaces.ChangeDataRetriever;
import com.vmware.vsync.exceptions.SyncException;
import com.vmware.vsync.exceptions.SyncIdFormatMismatchException;
import com.vmware.vsync.exceptions.SyncInProgressException;
import com.vmware.vsync.metadataservices.ItemMetadata;
import com.vmware.vsync.metadataservices.JavaSQLReplicaMetadata;
import com.vmware.vsync.postgresdbmetadatastore.PostgresDbMetadataStore;
import com.vmware.vsync.sync.event.SyncOrchestratorStateChanged;
import com.vmware.vsync.sync.event.SyncStageProgress;
import com.vmware.vsync.telemetry.StatsDataItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class SyncOrchestratorTest {

   /**
    * Field initializers run for each test instance under JUnit's default lifecycle, so every test
    * gets its own database name and a fresh orchestrator.
    */
   String dbName = TestDatabase.newName();
   PostgresDbMetadataStore store;
   SyncOrchestrator orchestrator = new SyncOrchestrator();

   @BeforeEach
   void openStore() throws Exception {
      store = TestDatabase.open(dbName);
   }

   @AfterEach
   void dropDatabase() throws Exception {
      // The switch is reset before the drop, so a test that turned it on does not leave it on for
      // the next test.
      TestDatabase.setHybridSyncSwitch(false);
      TestDatabase.drop(dbName);
   }

   /**
    * Creates a replica with a random id in the shared store and wraps it in a provider whose
    * count-based cleaner uses tombstoneThreshold. That cleaner counts as due once the replica
    * holds at least that many tombstones.
    */
   MetadataSyncProvider provider(SyncIdFormatGroup formats, int tombstoneThreshold) throws Exception {
      JavaSQLReplicaMetadata replica = (JavaSQLReplicaMetadata) store.initializeReplicaMetadata(
            formats, new UUIDSyncId(UUID.randomUUID()), List.of(), List.of());
      return new MetadataSyncProvider(store, replica, 2,
            new TombstoneCleanerUsingCountStrategy(tombstoneThreshold));
   }

   MetadataSyncProvider provider() throws Exception {
      // A threshold of 1 makes a single tombstone enough for cleanup to be due.
      return provider(FORMATS, 1);
   }

   /**
    * The same orchestrator is reused, so each call replaces its providers and direction; tests
    * rely on this to run further sessions with swapped or new pairings.
    */
   void connect(MetadataSyncProvider local, MetadataSyncProvider remote, SyncDirectionOrder order) {
      orchestrator.setLocalProvider(local);
      orchestrator.setRemoteProvider(remote);
      orchestrator.setSyncDirection(order);
   }

   /** @return the replica's items, each as id and deletion state */
   static Map<SyncId, Boolean> items(MetadataSyncProvider provider) throws Exception {
      // Passing true includes deleted items, so tombstones appear with the value true;
      // Collectors.toMap throws if two items share a global id.
      return provider.getReplicaMetadata().getAllItems(true).stream()
            .collect(Collectors.toMap(ItemMetadata::getGlobalId, ItemMetadata::getIsDeleted));
   }

   @ParameterizedTest
   @EnumSource(SyncDirectionOrder.class)
   void eachDirectionOrderMovesTheChangesItShould(SyncDirectionOrder order) throws Exception {
      MetadataSyncProvider local = provider();
      MetadataSyncProvider remote = provider();
      // Three local items against one remote item give each direction a distinct count, so the
      // COMPLETED values show which passes ran and in what order: 3 for upload, 1 for download.
      for (int i = 0; i < 3; i++) {
         local.createItem(1);
      }
      remote.createItem(2);
      Map<SyncId, Boolean> localBefore = items(local);
      Map<SyncId, Boolean> remoteBefore = items(remote);
      connect(local, remote, order);
      List<Integer> applied = new ArrayList<>();
      // Only the COMPLETED stage is recorded, once per direction pass, along with the work it
      // completed.
      orchestrator.getSessionProgress().addObserver((o, e) -> {
         if (((SyncStageProgress) e).getStage() == SessionProgressStage.COMPLETED) {
            applied.add(((SyncStageProgress) e).getCompletedWork());
         }
      });

      orchestrator.synchronize();

      // The two-way orders set both flags; UPLOAD sets only up and DOWNLOAD only down.
      boolean up = order != SyncDirectionOrder.DOWNLOAD;
      boolean down = order != SyncDirectionOrder.UPLOAD;
      // The union of both replicas' items is what a receiving side should hold afterwards; the ids
      // are distinct, so putAll only adds entries.
      Map<SyncId, Boolean> all = new java.util.HashMap<>(localBefore);
      all.putAll(remoteBefore);
      // A side that receives nothing must still hold exactly its own items from before.
      assertEquals(down ? all : localBefore, items(local));
      assertEquals(up ? all : remoteBefore, items(remote));
      // For example, DOWNLOAD_AND_UPLOAD first pulls the one remote item and then pushes the three
      // local ones, giving [1, 3]. The remote already knows the item it sent, so the upload still
      // applies 3.
      Map<SyncDirectionOrder, List<Integer>> expected = Map.of(SyncDirectionOrder.UPLOAD, List.of(3),
            SyncDirectionOrder.DOWNLOAD, List.of(1), SyncDirectionOrder.UPLOAD_AND_DOWNLOAD, List.of(3, 1),
            SyncDirectionOrder.DOWNLOAD_AND_UPLOAD, List.of(1, 3));
      assertEquals(expected.get(order), applied);

      // nothing new: no change is applied again
      applied.clear();
      orchestrator.synchronize();
      // A second session still reports one COMPLETED event per pass, each with 0 work: [0] for
      // one-way orders and [0, 0] for two-way orders.
      assertEquals(expected.get(order).stream().map(n -> 0).collect(Collectors.toList()), applied);
      assertEquals(down ? all : localBefore, items(local));
   }

   @Test
   void aDeletionTravelsAsATombstone() throws Exception {
      MetadataSyncProvider local = provider();
      MetadataSyncProvider remote = provider();
      // The first session uploads both items while they are live; the second session must carry
      // the deletion as a tombstone flagged deleted rather than drop the item from the remote.
      SyncId kept = local.createItem(1);
      SyncId deleted = local.createItem(1);
      connect(local, remote, SyncDirectionOrder.UPLOAD);
      orchestrator.synchronize();

      local.deleteItem(deleted);
      orchestrator.synchronize();

      assertEquals(Map.of(kept, false, deleted, true), items(remote));
   }

   @Test
   void forgottenTombstonesMakeTheSessionFallBackToFullEnumeration() throws Exception {
      MetadataSyncProvider local = provider();
      MetadataSyncProvider remote = provider();
      local.createItem(1);
      local.createItem(1);
      local.deleteItem(local.createItem(1));
      remote.createItem(2);
      // Purges local's single tombstone into forgotten knowledge before any sync, so the deletion
      // can no longer be sent as an ordinary change.
      new TombstoneCleanerUsingCountStrategy(1).clean(local.getReplicaMetadata(), store);
      assertNotNull(local.getReplicaMetadata().getForgottenKnowledge());
      connect(local, remote, SyncDirectionOrder.UPLOAD_AND_DOWNLOAD);

      // The expected outcome is that both sides hold the same three items, the two live local ones
      // plus the remote one. The remote's knowledge must also cover what local forgot, and the
      // session id must be cleared at the end.
      orchestrator.synchronize();

      assertEquals(3, items(local).size());
      assertEquals(items(local), items(remote));
      assertTrue(remote.getReplicaMetadata().getKnowledge()
            .contains(local.getReplicaMetadata().getForgottenKnowledge()));
      assertNull(orchestrator.getSessionId());
   }

   @Test
   void aFailedFullEnumerationRetryFailsTheSessionWithItsOwnError() throws Exception {
      MetadataSyncProvider local = provider();
      local.deleteItem(local.createItem(1));
      new TombstoneCleanerUsingCountStrategy(1).clean(local.getReplicaMetadata(), store);
      // The remote replica is built inline so its provider can be subclassed to refuse every
      // full-enumeration batch, which makes the fallback path itself fail.
      MetadataSyncProvider remote = new MetadataSyncProvider(store, (JavaSQLReplicaMetadata) store
            .initializeReplicaMetadata(FORMATS, new UUIDSyncId(UUID.randomUUID()), List.of(), List.of()),
            2, new TombstoneCleanerUsingCountStrategy(1)) {
         @Override
         public SyncStatus processFullEnumerationChangeBatch(ConflictResolutionPolicy crp,
               FullEnumerationChangeBatch sourceChanges, ChangeDataRetriever retriever,
               SyncEventHandler progress) throws Exception {
            throw new SyncException("refused");
         }
      };
      connect(local, remote, SyncDirectionOrder.UPLOAD);

      // The retry's own error, with its message, is what synchronize rethrows, and the session id
      // is still cleared afterwards.
      assertEquals("refused", assertThrows(SyncException.class, orchestrator::synchronize).getMessage());
      assertNull(orchestrator.getSessionId());
   }

   @Test
   void synchronizeWithMaintenanceCleansTheSourceWhenTheSwitchIsOn() throws Exception {
      // The store is reopened after the switch is turned on, so the store the providers use is
      // created with the switch set.
      TestDatabase.setHybridSyncSwitch(true);
      store = TestDatabase.open(dbName);
      MetadataSyncProvider local = provider();
      MetadataSyncProvider remote = provider();
      local.deleteItem(local.createItem(1));
      SyncId replicaId = local.getReplicaMetadata().getReplicaId();
      connect(local, remote, SyncDirectionOrder.UPLOAD);

      // A plain synchronize leaves the tombstone in place and records no maintenance time.
      orchestrator.synchronize();
      assertEquals(1, local.getReplicaMetadata().getDeletedItemCount());
      assertNull(store.getLastMetadataMaintenanceTime(replicaId));

      // synchronize(true) runs maintenance on the source: the single tombstone is purged into
      // forgotten knowledge and a maintenance time is stored for that replica.
      orchestrator.synchronize(true);
      assertEquals(0, local.getReplicaMetadata().getTotalItemCount());
      assertNotNull(local.getReplicaMetadata().getForgottenKnowledge());
      assertNotNull(store.getLastMetadataMaintenanceTime(replicaId));
   }

   @Test
   void aSecondSessionOnABusyProviderIsRefused() throws Exception {
      MetadataSyncProvider local = provider();
      MetadataSyncProvider remote = provider();
      // A separate orchestrator holds a session on remote, so that provider is busy whichever side
      // it is connected as.
      remote.beginSession(new SyncOrchestrator());
      connect(local, remote, SyncDirectionOrder.UPLOAD);
      assertThrows(SyncInProgressException.class, orchestrator::synchronize);
      // Swapping the roles checks that the busy test applies to the local side as well.
      connect(remote, local, SyncDirectionOrder.UPLOAD);
      assertThrows(SyncInProgressException.class, orchestrator::synchronize);
      assertNull(orchestrator.getSessionId());
   }

   @Test
   void providersWithDifferentIdFormatsFailTheSession() throws Exception {
      MetadataSyncProvider local = provider();
      // This format group differs from FORMATS, and the session is expected to refuse a pair whose
      // id formats differ.
      MetadataSyncProvider remote =
            provider(new SyncIdFormatGroup(new SyncIdFormat(false, 16), new SyncIdFormat(true, 64)), 1);
      connect(local, remote, SyncDirectionOrder.UPLOAD);
      assertThrows(SyncIdFormatMismatchException.class, orchestrator::synchronize);
      assertNull(orchestrator.getSessionId());
   }

   @Test
   void cancelMovesThroughCancelingToCanceled() {
      List<String> states = new ArrayList<>();
      orchestrator.getStateChanged().addObserver((o, e) -> states.add(
            ((SyncOrchestratorStateChanged) e).getOldState() + ">" + ((SyncOrchestratorStateChanged) e).getNewState()));
      orchestrator.cancel();
      assertEquals(List.of("READY>CANCELING", "CANCELING>CANCELED"), states);
      assertEquals(SyncOrchestratorState.CANCELED, orchestrator.getSyncState());
      assertTrue(orchestrator.isCancelled());
   }

   @Test
   void completedProgressCarriesTheSessionId() throws Exception {
      MetadataSyncProvider local = provider();
      MetadataSyncProvider remote = provider();
      local.createItem(1);
      List<UUID> begun = new ArrayList<>();
      List<String> completed = new ArrayList<>();
      // The local provider's session id is sampled at each CHANGE_DETECTION event. Entries 0 and 2
      // are expected to match the first and second COMPLETED events, meaning each direction pass
      // runs under its own session id.
      orchestrator.getSessionProgress().addObserver((o, e) -> {
         SyncStageProgress progress = (SyncStageProgress) e;
         if (progress.getStage() == SessionProgressStage.CHANGE_DETECTION) {
            begun.add(local.getSyncSessionContext().getSessionId());
         } else if (progress.getStage() == SessionProgressStage.COMPLETED) {
            completed.add(progress.getSessionId());
         }
      });
      connect(local, remote, SyncDirectionOrder.UPLOAD_AND_DOWNLOAD);

      orchestrator.synchronize();

      assertEquals(2, completed.size());
      assertEquals(begun.get(0).toString(), completed.get(0));
      assertEquals(begun.get(2).toString(), completed.get(1));
      assertFalse(completed.get(0).equals(completed.get(1)));
   }

   @Test
   void telemetryReachesTheCollector() throws Exception {
      try (AnalyticsCollector collector = new AnalyticsCollector()) {
         // Points telemetry at the local collector; the property is cleared in finally so later
         // tests do not post to a closed port.
         System.setProperty(StatsDataItem.COLLECTOR_URL_PROPERTY, collector.getUrl());
         MetadataSyncProvider local = provider();
         MetadataSyncProvider remote = provider();
         local.createItem(1);
         local.createItem(1);
         orchestrator.setDomainId("domain-1");
         connect(local, remote, SyncDirectionOrder.UPLOAD);
         orchestrator.synchronize();
         // A second session with a mismatched format group fails, producing a failure record after
         // the success record.
         connect(local, provider(new SyncIdFormatGroup(new SyncIdFormat(false, 16),
               new SyncIdFormat(true, 64)), 1), SyncDirectionOrder.UPLOAD);
         assertThrows(SyncIdFormatMismatchException.class, orchestrator::synchronize);

         // Four bodies are expected in all: two pmm_stats records and two sync_stats records.
         List<JsonNode> received = await(collector, 4);
         List<JsonNode> sessions = received.stream().filter(n -> n.get("kind").asText().equals("sync_stats"))
               .collect(Collectors.toList());
         assertEquals(2, received.stream().filter(n -> n.get("kind").asText().equals("pmm_stats")).count());
         assertEquals(2, sessions.size());
         JsonNode ok = sessions.get(0).get("payload");
         assertEquals("domain-1", sessions.get(0).get("instance_id").asText());
         assertEquals("SUCCESS", ok.get("status").asText());
         assertEquals("MetadataSyncProvider", ok.get("provider_name").asText());
         // Two local items were uploaded, so both the applied and the total count are 2.
         assertEquals(2, ok.get("upload_changes_applied").asInt());
         assertEquals(2, ok.get("upload_changes_total").asInt());
         assertFalse(ok.has("error_msg"));
         JsonNode failed = sessions.get(1).get("payload");
         assertEquals("FAILURE", failed.get("status").asText());
         String error = failed.get("error_msg").asText();
         // The failure message names the exception class but must not contain stack trace frames.
         assertTrue(error.startsWith("Sync failed: " + SyncIdFormatMismatchException.class.getName()), error);
         assertFalse(error.contains("at com."), error);
      } finally {
         System.clearProperty(StatsDataItem.COLLECTOR_URL_PROPERTY);
      }
   }

   /**
    * Polls up to 100 times at 50 ms, about 5 seconds, until count bodies have arrived, then parses
    * whatever is there. A shortfall surfaces as failed assertions rather than a timeout.
    */
   static List<JsonNode> await(AnalyticsCollector collector, int count) throws Exception {
      for (int i = 0; i < 100 && collector.getBodies().size() < count; i++) {
         Thread.sleep(50);
      }
      List<JsonNode> nodes = new ArrayList<>();
      for (String body : collector.getBodies()) {
         nodes.add(new ObjectMapper().readTree(body));
      }
      return nodes;
   }
}
