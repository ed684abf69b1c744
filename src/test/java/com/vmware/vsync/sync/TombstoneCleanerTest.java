/*
 * Checks the count and time tombstone cleaning strategies, and the cleaning itself, against one
 * replica built before each test. The fixture creates items 1 to 3 and then deletes items 3 and 2,
 * leaving two tombstones. Item 2's deletion is the newest, at tick 5, which the clean test relies
 * on. The time strategy reads the last cleanup time from the replica's custom metadata as eight
 * big-endian millisecond bytes. This is the form that time() writes and that clean() is shown to
 * store.
 */
package com.vmware.vsync.sync;

import static com.vmware.vsync.TestDatabase.FORMATS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vsync.TestDatabase;
import com.vmware.vsync.data.GlobalSyncId;
import com.vmware.vsync.data.ItemSyncVersion;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.UUIDSyncId;
import com.vmware.vsync.metadataservices.ItemMetadata;
import com.vmware.vsync.metadataservices.ReplicaMetadata;
import com.vmware.vsync.postgresdbmetadatastore.PostgresDbMetadataStore;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TombstoneCleanerTest {

   String dbName = TestDatabase.newName();
   PostgresDbMetadataStore store;
   SyncId replicaId = new UUIDSyncId(UUID.randomUUID());
   ReplicaMetadata replica;

   @BeforeEach
   void createReplicaWithTwoTombstones() throws Exception {
      store = TestDatabase.open(dbName);
      replica = store.initializeReplicaMetadata(FORMATS, replicaId, List.of(), List.of());
      for (long n = 1; n <= 3; n++) {
         ItemMetadata item = replica.createItemMetadata(new GlobalSyncId(n, new UUID(0, n)),
               new ItemSyncVersion(replica.getNextTickCount(), replicaId));
         // Each item's change version starts equal to its creation version.
         item.setChangeVersion(item.getCreationVersion());
         replica.saveItemMetadata(item);
      }
      // deleted against id order, so the newest deletion is not the last item read back
      for (long n = 3; n >= 2; n--) {
         ItemMetadata item = replica.findItemMetadataById(new GlobalSyncId(n, new UUID(0, n)));
         item.setChangeVersion(new ItemSyncVersion(replica.getNextTickCount(), replicaId));
         item.setIsDeleted(true);
         replica.saveItemMetadata(item);
      }
      replica.saveReplicaMetadata();
   }

   @AfterEach
   void dropDatabase() throws Exception {
      TestDatabase.drop(dbName);
   }

   /**
    * Encodes epoch milliseconds as 8 big-endian bytes, the form the time strategy reads from
    * custom metadata.
    */
   static byte[] time(long millis) {
      return ByteBuffer.allocate(8).putLong(millis).array();
   }

   @Test
   void countStrategyNeedsAsManyTombstonesAsItsThreshold() {
      // With two tombstones, a threshold of 2 is met and a threshold of 3 is not; the default
      // constructor's threshold is also not met here.
      assertTrue(new TombstoneCleanerUsingCountStrategy(2).cleanupRequired(replica, store));
      assertFalse(new TombstoneCleanerUsingCountStrategy(3).cleanupRequired(replica, store));
      assertFalse(new TombstoneCleanerUsingCountStrategy().cleanupRequired(replica, store));
   }

   @Test
   void timeStrategyWaitsItsThresholdSinceTheLastCleanup() throws Exception {
      TombstoneCleanerUsingTimeStrategy hourly = new TombstoneCleanerUsingTimeStrategy(1, TimeUnit.HOURS);
      // With no custom metadata yet, the replica counts as never cleaned, so cleanup is due.
      assertTrue(hourly.cleanupRequired(replica, store));
      // 59 minutes ago is inside the one-hour threshold; 61 minutes ago is past it.
      replica.setCustomReplicaMetadata(time(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(59)));
      assertFalse(hourly.cleanupRequired(replica, store));
      replica.setCustomReplicaMetadata(time(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(61)));
      assertTrue(hourly.cleanupRequired(replica, store));
   }

   @Test
   void cleanTurnsTombstonesIntoForgottenKnowledge() throws Exception {
      long before = System.currentTimeMillis();
      assertNull(replica.getForgottenKnowledge());

      new TombstoneCleanerUsingCountStrategy(1).clean(replica, store);

      // Reading through a newly opened store checks that the result was persisted, not just held
      // in memory.
      ReplicaMetadata reloaded = TestDatabase.open(dbName).getReplicaMetadata(FORMATS, replicaId);
      // Both tombstones are gone, leaving only item 1.
      assertEquals(1, reloaded.getAllItems(true).size());
      assertEquals(0, reloaded.getDeletedItemCount());
      // The forgotten knowledge reaches item 2's deletion at tick 5 but not a later tick 6.
      assertTrue(reloaded.getForgottenKnowledge().contains(replicaId, new GlobalSyncId(2, new UUID(0, 2)),
            new ItemSyncVersion(5, replicaId)));
      assertFalse(reloaded.getForgottenKnowledge().contains(replicaId, new GlobalSyncId(2, new UUID(0, 2)),
            new ItemSyncVersion(6, replicaId)));
      assertTrue(reloaded.getKnowledge().contains(reloaded.getForgottenKnowledge()));
      long cleanedAt = ByteBuffer.wrap(reloaded.getCustomReplicaMetadata()).getLong();
      assertTrue(cleanedAt >= before && cleanedAt <= System.currentTimeMillis());
      // The default time strategy sees the fresh timestamp and finds no cleanup due.
      assertFalse(new TombstoneCleanerUsingTimeStrategy().cleanupRequired(reloaded, store));
   }
}
