/*
 * Round-trips one replica through the file-based Derby store. It initializes a replica with one
 * custom field, saves an item and the replica metadata, then opens a second store on the same path
 * and checks that the knowledge, the custom bytes and the item count come back. The random path
 * under target keeps runs from sharing files.
 */
package com.vmware.vsync.derbydbmetadatastore;

import static com.vmware.vsync.TestDatabase.FORMATS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.vmware.vsync.data.GlobalSyncId;
import com.vmware.vsync.data.ItemSyncVersion;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.UUIDSyncId;
import com.vmware.vsync.metadataservices.FieldSchema;
import com.vmware.vsync.metadataservices.ItemMetadata;
import com.vmware.vsync.metadataservices.ReplicaMetadata;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class JavaDerbyDBMetadataStoreTest {

   @Test
   void replicaAndItemsAreSavedAndTheReplicaReadBack() throws Exception {
      String name = "target/derby-" + UUID.randomUUID();
      SyncId replicaId = new UUIDSyncId(UUID.randomUUID());
      JavaDerbyDBMetadataStore store = new JavaDerbyDBMetadataStore(name);
      ReplicaMetadata replica = store.initializeReplicaMetadata(FORMATS, replicaId,
            List.of(new FieldSchema("NAME", String.class, 32)), List.of());
      ItemMetadata item = replica.createItemMetadata(new GlobalSyncId(1, UUID.randomUUID()),
            new ItemSyncVersion(replica.getNextTickCount(), replicaId));
      item.setChangeVersion(item.getCreationVersion());
      item.setCustomField("name", "one");
      replica.saveItemMetadata(item);
      replica.setCustomReplicaMetadata(new byte[] {7});
      replica.saveReplicaMetadata();

      // A new store instance on the same path reads only what the first one persisted.
      ReplicaMetadata reloaded = new JavaDerbyDBMetadataStore(name).getReplicaMetadata(FORMATS, replicaId);
      assertEquals(replica.getKnowledge(), reloaded.getKnowledge());
      assertEquals(1, reloaded.getKnowledge().getClockVector().getTickCountForReplica(0));
      assertArrayEquals(new byte[] {7}, reloaded.getCustomReplicaMetadata());
      assertEquals(1, reloaded.getTotalItemCount());
   }
}
