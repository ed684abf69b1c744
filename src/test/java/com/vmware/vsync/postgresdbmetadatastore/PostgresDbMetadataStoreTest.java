/*
 * Runs the PostgreSQL-backed metadata store against a live server. Each test gets its own
 * database: createReplica opens a store and initializes one replica with four custom fields and
 * two unique indexes, and dropDatabase resets the feature switch and drops the database
 * afterwards. The save helper takes the replica's next tick for each item and derives every field
 * value from the item number, so tests can predict lookups, counts, paging and change batches.
 * Some tests open a second store on the same database to show that what one store saved is read
 * back through another.
 */
package com.vmware.vsync.postgresdbmetadatastore;

import static com.vmware.vsync.TestDatabase.FORMATS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vsync.TestDatabase;
import com.vmware.vsync.data.ChangeBatch;
import com.vmware.vsync.data.ChangeKind;
import com.vmware.vsync.data.FullEnumerationChangeBatch;
import com.vmware.vsync.data.GlobalSyncId;
import com.vmware.vsync.data.ItemChange;
import com.vmware.vsync.data.ItemSyncVersion;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.SyncIdFormat;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.data.UUIDSyncId;
import com.vmware.vsync.data.knowledge.ForgottenKnowledge;
import com.vmware.vsync.data.knowledge.KnowledgeBuilder;
import com.vmware.vsync.data.knowledge.SyncKnowledge;
import com.vmware.vsync.exceptions.ArgumentException;
import com.vmware.vsync.exceptions.InvalidOperationException;
import com.vmware.vsync.exceptions.KeyUniquenessException;
import com.vmware.vsync.exceptions.MetadataStoreInvalidOperationException;
import com.vmware.vsync.exceptions.ReplicaMetadataNotFoundException;
import com.vmware.vsync.exceptions.SyncIdFormatMismatchException;
import com.vmware.vsync.metadataservices.FieldSchema;
import com.vmware.vsync.metadataservices.IndexSchema;
import com.vmware.vsync.metadataservices.ItemMetadata;
import com.vmware.vsync.metadataservices.JavaSQLReplicaMetadata;
import com.vmware.vsync.metadataservices.ReplicaMetadata;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PostgresDbMetadataStoreTest {

   /**
    * Kept as a constant so JSONB lookups can key their maps by this schema object.
    */
   static final FieldSchema TAGS = new FieldSchema("TAGS", JSONB.class, 0);
   static final List<FieldSchema> FIELDS = List.of(new FieldSchema("NAME", String.class, 64),
         new FieldSchema("SIZE", Integer.class, 0), new FieldSchema("CODE", Long.class, 0), TAGS);
   /**
    * Two unique indexes, one on name and size together and one on code alone; the indexed lookups
    * below use both.
    */
   static final List<IndexSchema> INDEXES = List.of(new IndexSchema(List.of("name", "size"), true),
         new IndexSchema(List.of("code"), true));

   /**
    * A new name for each test instance, so every test starts from an empty database.
    */
   String dbName = TestDatabase.newName();
   PostgresDbMetadataStore store;
   SyncId replicaId = new UUIDSyncId(UUID.randomUUID());
   JavaSQLReplicaMetadata replica;

   @BeforeEach
   void createReplica() throws Exception {
      store = TestDatabase.open(dbName);
      // Every test starts with this replica initialized with the fields and indexes above.
      replica = (JavaSQLReplicaMetadata) store.initializeReplicaMetadata(FORMATS, replicaId, FIELDS, INDEXES);
   }

   @AfterEach
   void dropDatabase() throws Exception {
      // The switch is a static field, so it is turned off before the drop to keep it from carrying
      // into the next test.
      TestDatabase.setHybridSyncSwitch(false);
      TestDatabase.drop(dbName);
   }

   static SyncId item(long n) {
      return new GlobalSyncId(n, new UUID(0, n));
   }

   /** Saves item n as created on this replica at the next tick, with fields derived from n. */
   ItemMetadata save(long n, boolean deleted) throws Exception {
      // Each call takes the next tick, so items saved 1, 2, 3 in order get ticks 1, 2, 3; the
      // lookup test expects item 2 at version 2.
      ItemMetadata item = replica.createItemMetadata(item(n),
            new ItemSyncVersion(replica.getNextTickCount(), replicaId));
      item.setChangeVersion(item.getCreationVersion());
      item.setIsDeleted(deleted);
      // Field names are set in mixed casings (NAME, size, Code, tags) and read back in others, so
      // the tests rely on field names matching regardless of case.
      item.setCustomField("NAME", "item" + n);
      // The cast binds before the modulo, so size is 1 for odd n and 0 for even n; code is 100 + n
      // as a long, for example 102 for item 2.
      item.setCustomField("size", (int) n % 2);
      item.setCustomField("Code", 100 + n);
      // tags holds a JSON object with parity odd or even, which the JSONB lookups match.
      item.setCustomField("tags", "{\"parity\": \"" + (n % 2 == 0 ? "even" : "odd") + "\"}");
      replica.saveItemMetadata(item);
      return item;
   }

   /**
    * Takes the item id from either ItemChange or ItemMetadata objects and collects them into a
    * set, so comparisons ignore order and duplicates.
    */
   static Set<SyncId> ids(List<? extends Object> itemsOrChanges) {
      return itemsOrChanges.stream().map(o -> o instanceof ItemChange
            ? ((ItemChange) o).getItemId() : ((ItemMetadata) o).getGlobalId()).collect(Collectors.toSet());
   }

   @Test
   void itemsAreSavedFoundCountedPagedAndRemoved() throws Exception {
      // Items 1 and 2 are live; item 3 is saved as deleted.
      save(1, false);
      save(2, false);
      save(3, true);
      ItemMetadata found = replica.findItemMetadataById(item(2));
      assertEquals(new ItemSyncVersion(2, replicaId), found.getChangeVersion());
      assertEquals("item2", found.getCustomField("name"));
      assertEquals(0, found.getCustomField("SIZE"));
      assertEquals(102L, found.getCustomField("code"));
      assertTrue(replica.findItemMetadataById(item(3)).getIsDeleted());
      // An id that was never saved gives null, not an exception.
      assertNull(replica.findItemMetadataById(item(9)));

      // Resaving item 2 takes tick 4, the next after the three creations.
      found.setChangeVersion(new ItemSyncVersion(replica.getNextTickCount(), replicaId));
      found.setCustomField("name", "renamed");
      replica.saveItemMetadata(found);
      assertEquals("renamed", replica.findItemMetadataById(item(2)).getCustomField("NAME"));
      assertEquals(4, replica.findItemMetadataById(item(2)).getChangeVersion().getTickCount());

      // true includes deleted items; false leaves out item 3.
      assertEquals(Set.of(item(1), item(2), item(3)), ids(replica.getAllItems(true)));
      assertEquals(Set.of(item(1), item(2)), ids(replica.getAllItems(false)));
      // Pages of two: offset 0 gives items 1 and 2 in id order, offset 2 gives the remaining item
      // 3.
      assertEquals(List.of(item(1), item(2)), replica.getItemsOffset(true, 2, 0).stream()
            .map(ItemMetadata::getGlobalId).collect(Collectors.toList()));
      assertEquals(List.of(item(3)), replica.getItemsOffset(true, 2, 2).stream()
            .map(ItemMetadata::getGlobalId).collect(Collectors.toList()));
      assertEquals(3, replica.getTotalItemCount());
      assertEquals(1, replica.getDeletedItemCount());

      // Item 3 was the only deleted item, so removing it brings the deleted count to 0.
      replica.removeItemMetadata(List.of(item(1), item(3)));
      assertEquals(Set.of(item(2)), ids(replica.getAllItems(true)));
      assertEquals(0, replica.getDeletedItemCount());

      // the tick count handed out is stored, and a reloaded replica goes on from it
      JavaSQLReplicaMetadata reloaded =
            (JavaSQLReplicaMetadata) TestDatabase.open(dbName).getReplicaMetadata(FORMATS, replicaId);
      // Four ticks were taken, three creations and one update, so the reloaded replica hands out 5
      // next.
      assertEquals(5, reloaded.getNextTickCount());

      // the reloaded replica saves a changed JSONB field, which is read back and looked up
      ItemMetadata changed = reloaded.findItemMetadataById(item(2));
      changed.setChangeVersion(new ItemSyncVersion(reloaded.getNextTickCount(), replicaId));
      changed.setCustomField("TAGS", "{\"parity\": \"odd\"}");
      reloaded.saveItemMetadata(changed);
      assertEquals("{\"parity\": \"odd\"}", reloaded.findItemMetadataById(item(2)).getCustomField("tags"));
      // The lookup by the new parity finds item 2, so the query sees the value just saved.
      assertEquals(Set.of(item(2)),
            ids(reloaded.findItemMetadatasByJsonbFields(Map.of(TAGS, Map.of("parity", "odd")), true)));
   }

   @Test
   void replicaMetadataIsReadBackThroughAStoreMadeFromProperties() throws Exception {
      SyncId other = new UUIDSyncId(UUID.randomUUID());
      save(1, false);
      // learned holds only the other replica at tick 7, with no owner entry of its own.
      KnowledgeBuilder learned = new KnowledgeBuilder(FORMATS);
      learned.addOrUpdateReplicaTickCount(other, 7);
      // Combining adds the other replica's tick to this replica's knowledge, which the reloaded
      // copy must still contain.
      SyncKnowledge knowledge = replica.getKnowledge().combine(learned);
      replica.setKnowledge(knowledge);
      ForgottenKnowledge forgotten = new ForgottenKnowledge(FORMATS, knowledge);
      // Forgetting to this replica's tick 1 gives a non-empty forgotten knowledge to persist and
      // compare.
      forgotten.forgetTo(knowledge, new ItemSyncVersion(1, replicaId));
      replica.setForgottenKnowledge(forgotten);
      replica.setCustomReplicaMetadata(new byte[] {1, 2, 3});
      replica.setProviderVersion(4);
      replica.saveReplicaMetadata();

      Properties properties = new Properties();
      // The second store is configured through Properties with the same server, database and
      // credentials as the first.
      properties.setProperty("url", "jdbc:postgresql://" + TestDatabase.hostAndPort() + "/" + dbName);
      properties.setProperty("dbname", dbName);
      properties.setProperty("username", TestDatabase.user());
      properties.setProperty("password", TestDatabase.password());
      properties.setProperty("driver", "org.postgresql.Driver");
      PostgresDbMetadataStore second = new PostgresDbMetadataStore(properties);
      ReplicaMetadata reloaded = second.getReplicaMetadata(FORMATS, replicaId);

      assertEquals(knowledge, reloaded.getKnowledge());
      assertTrue(reloaded.getKnowledge().contains(learned));
      assertEquals(forgotten, reloaded.getForgottenKnowledge());
      assertEquals(replica.getReplicaKeyMap(), ((JavaSQLReplicaMetadata) reloaded).getReplicaKeyMap());
      assertArrayEquals(new byte[] {1, 2, 3}, reloaded.getCustomReplicaMetadata());
      assertEquals(4, reloaded.getProviderVersion());
      assertEquals("item1", reloaded.findItemMetadataById(item(1)).getCustomField("name"));

      SyncId unknown = new UUIDSyncId(UUID.randomUUID());
      // An id never initialized and one just removed both raise ReplicaMetadataNotFoundException.
      assertThrows(ReplicaMetadataNotFoundException.class, () -> second.getReplicaMetadata(FORMATS, unknown));
      second.removeReplicaMetadata(FORMATS, replicaId);
      assertThrows(ReplicaMetadataNotFoundException.class, () -> second.getReplicaMetadata(FORMATS, replicaId));
   }

   @Test
   void transactionsCommitOrRollBackTheirWrites() throws Exception {
      store.beginTransaction();
      // Beginning a second transaction while one is open is refused.
      assertThrows(InvalidOperationException.class, store::beginTransaction);
      save(1, false);
      // a lookup inside the transaction leaves it open
      assertNotNull(replica.findItemMetadataById(item(1)));
      // Rolling back discards item 1, so the lookup after it finds nothing.
      store.rollbackTransaction();
      assertNull(replica.findItemMetadataById(item(1)));

      store.beginTransaction();
      save(2, false);
      store.commitTransaction();
      assertNotNull(replica.findItemMetadataById(item(2)));
      // With no transaction open, both commit and rollback are refused.
      assertThrows(InvalidOperationException.class, store::commitTransaction);
      assertThrows(InvalidOperationException.class, store::rollbackTransaction);

      // closing the store in a transaction closes its connection
      store.beginTransaction();
      // The connection is taken before close, so its closed state can be checked after.
      Connection connection = store.getDbConnection();
      store.close();
      assertTrue(connection.isClosed());
   }

   @Test
   void maintenanceTimeIsKeptWhenTheSwitchIsOnAsTheTablesAreMade() throws Exception {
      // tables made with the switch off have no such column, and saving the time says so
      assertThrows(SQLException.class,
            () -> store.saveLastMetadataMaintenanceTime(replicaId, new Timestamp(0)));
      // A second database is needed because this test's own tables were made with the switch off;
      // the switch must be on before open and initializeReplicaMetadata build the new tables.
      String otherDb = TestDatabase.newName();
      TestDatabase.setHybridSyncSwitch(true);
      try {
         PostgresDbMetadataStore withSwitch = TestDatabase.open(otherDb);
         withSwitch.initializeReplicaMetadata(FORMATS, replicaId, FIELDS, INDEXES);
         // A replica with no time saved reads back null.
         assertNull(withSwitch.getLastMetadataMaintenanceTime(replicaId));
         Timestamp time = Timestamp.valueOf("2026-12-01 10:15:30");
         withSwitch.saveLastMetadataMaintenanceTime(replicaId, time);
         assertEquals(time, withSwitch.getLastMetadataMaintenanceTime(replicaId));
      } finally {
         // Dropped here even when an assertion fails, since dropDatabase only drops dbName.
         TestDatabase.drop(otherDb);
      }
   }

   @Test
   void lookupsByIndexedAndJsonbFields() throws Exception {
      save(1, false);
      save(2, false);
      save(3, true);

      // Item 2 has code 100 + 2; a code no item has gives null.
      assertEquals(item(2), replica.findItemMetadataByUniqueIndexedField("CODE", 102L).getGlobalId());
      assertNull(replica.findItemMetadataByUniqueIndexedField("code", 999L));
      // A TreeMap gives the two index fields a fixed iteration order; name item3 with size 1, odd,
      // matches item 3.
      Map<String, Object> nameAndSize = new TreeMap<>(Map.of("name", "item3", "size", 1));
      assertEquals(item(3), replica.findItemMetadataByUniqueIndexedFields(nameAndSize).getGlobalId());
      // Odd parity matches items 1 and 3; with deleted items left out only item 1 remains, and a
      // parity no item has returns null rather than an empty collection.
      assertEquals(Set.of(item(1), item(3)),
            ids(replica.findItemMetadatasByJsonbFields(Map.of(TAGS, Map.of("parity", "odd")), true)));
      assertEquals(Set.of(item(1)),
            ids(replica.findItemMetadatasByJsonbFields(Map.of(TAGS, Map.of("parity", "odd")), false)));
      assertNull(replica.findItemMetadatasByJsonbFields(Map.of(TAGS, Map.of("parity", "none")), true));

      // An empty field name or an empty value is refused as an argument, for single and combined
      // lookups alike.
      assertThrows(ArgumentException.class, () -> replica.findItemMetadataByUniqueIndexedField("", 1));
      assertThrows(ArgumentException.class, () -> replica.findItemMetadataByUniqueIndexedField("name", ""));
      assertThrows(ArgumentException.class,
            () -> replica.findItemMetadataByUniqueIndexedFields(Map.of("name", "")));
      // Unique lookups on the JSONB tags field throw the metadata-store exception, not an argument
      // exception.
      assertThrows(MetadataStoreInvalidOperationException.class,
            () -> replica.findItemMetadataByUniqueIndexedField("tags", "x"));
      assertThrows(MetadataStoreInvalidOperationException.class,
            () -> replica.findItemMetadataByUniqueIndexedFields(Map.of("tags", "x")));
      // name and code are not the fields of one index, and asking for them together throws
      // KeyUniquenessException.
      assertThrows(KeyUniquenessException.class,
            () -> replica.findItemMetadataByUniqueIndexedFields(Map.of("name", "item1", "code", 101L)));
      // A JSONB lookup keyed by NAME, a String field, is refused.
      assertThrows(ArgumentException.class, () -> replica.findItemMetadatasByJsonbFields(
            Map.of(FIELDS.get(0), Map.of("parity", "odd")), true));

      // an item without a value for its Long field is saved
      ItemMetadata noCode = replica.createItemMetadata(item(4), new ItemSyncVersion(replica.getNextTickCount(), replicaId));
      // Only NAME is set here, unlike save, which sets all four custom fields.
      noCode.setChangeVersion(noCode.getCreationVersion());
      noCode.setCustomField("NAME", "item4");
      replica.saveItemMetadata(noCode);
      assertEquals("item4", replica.findItemMetadataById(item(4)).getCustomField("name"));
   }

   @Test
   void changeBatchesLeaveOutWhatTheDestinationKnows() throws Exception {
      for (long n = 1; n <= 5; n++) {
         // Items 1 to 5 are saved at ticks 1 to 5; only item 5 is deleted.
         save(n, n == 5);
      }
      SyncId destination = new UUIDSyncId(UUID.randomUUID());
      // The destination knows this replica up to tick 2, so only items 3, 4 and 5 are due.
      KnowledgeBuilder destinationKnowledge = new KnowledgeBuilder(FORMATS);
      destinationKnowledge.addOrUpdateReplicaTickCount(destination, 3);
      destinationKnowledge.addOrUpdateReplicaTickCount(replicaId, 2);

      List<ItemChange> changes = new ArrayList<>();
      int batches = 0;
      ChangeBatch batch;
      do {
         // Batches of at most two are fetched until one reports it is the last; the test expects
         // three rounds.
         batch = replica.getChangeBatch(2, destinationKnowledge);
         changes.addAll(batch.getChanges());
         batches++;
      } while (!batch.isLastBatch());
      assertEquals(3, batches);
      assertEquals(Set.of(item(3), item(4), item(5)), ids(changes));
      // The deleted item 5 comes last, as a DELETED change.
      assertEquals(ChangeKind.DELETED, changes.get(changes.size() - 1).getChangekind());
      assertEquals(replicaId, batch.getMadeWithKnowledge().getReplicaId());
      // The final batch's learned knowledge covers all of this replica's knowledge.
      assertTrue(batch.getLearnedKnowledge().contains(replica.getKnowledge()));

      // Full enumeration from the zero id with room for 10 sends all five items in one last batch,
      // including those the destination already knows.
      FullEnumerationChangeBatch full = replica.getFullEnumerationChangeBatch(10,
            FORMATS.getItemIdFormat().getZero(), destinationKnowledge);
      assertTrue(full.isLastBatch());
      assertEquals(5, full.getChanges().size());

      // The incoming changes name item 2, which exists here, and item 8, which does not.
      ChangeBatch incoming = new ChangeBatch(FORMATS, replica.getKnowledge(), null);
      incoming.beginUnorderedGroup();
      incoming.addChange(new ItemChange(FORMATS, destination, item(2), new ItemSyncVersion(1, destination),
            new ItemSyncVersion(1, destination), ChangeKind.UPDATE));
      incoming.addChange(new ItemChange(FORMATS, destination, item(8), new ItemSyncVersion(1, destination),
            new ItemSyncVersion(1, destination), ChangeKind.UPDATE));
      incoming.endUnorderedGroup(destinationKnowledge, true);
      // Answers follow the order of the incoming changes: item 2 gets its local version, tick 2
      // here, as an UPDATE, and item 8 gets UNKNOWN with this replica's unknown version.
      List<ItemChange> local = replica.getLocalVersions(incoming);
      assertEquals(new ItemSyncVersion(2, replicaId), local.get(0).getChangeVersion());
      assertEquals(ChangeKind.UPDATE, local.get(0).getChangekind());
      assertEquals(ChangeKind.UNKNOWN, local.get(1).getChangekind());
      assertEquals(ItemSyncVersion.getUnknownVersion(replicaId), local.get(1).getChangeVersion());
   }

   @Test
   void pagedRunsReachEveryItemAfterAFailureOrAShortPage() throws Exception {
      for (long n = 1; n <= 4; n++) {
         save(n, false);
      }
      // An empty builder knows nothing, so every item is due.
      KnowledgeBuilder nothing = new KnowledgeBuilder(FORMATS);
      List<SyncId> enumerated = new ArrayList<>();
      FullEnumerationChangeBatch full;
      do {
         // Every call passes the zero start id, yet the pages advance, so the replica itself keeps
         // the position of a paged run.
         full = replica.getFullEnumerationChangeBatch(2, FORMATS.getItemIdFormat().getZero(), nothing);
         full.getChanges().forEach(change -> enumerated.add(change.getItemId()));
      } while (!full.isLastBatch());
      assertEquals(List.of(item(1), item(2), item(3), item(4)), enumerated);

      // a run that fails after its first page starts over from the first page
      replica.getChangeBatch(2, nothing);
      // foreign's four-byte replica format does not match this replica's, so the call below
      // throws.
      KnowledgeBuilder foreign = new KnowledgeBuilder(
            new SyncIdFormatGroup(new SyncIdFormat(false, 4), FORMATS.getItemIdFormat()));
      foreign.addOrUpdateReplicaTickCount(new SyncId(new byte[4], false), 1);
      assertThrows(SyncIdFormatMismatchException.class, () -> replica.getChangeBatch(2, foreign));
      // After the failure the next call returns the first page, items 1 and 2, again.
      assertEquals(Set.of(item(1), item(2)), ids(replica.getChangeBatch(2, nothing).getChanges()));

      // items removed before the next page end the run there
      replica.removeItemMetadata(List.of(item(3), item(4)));
      // Items 3 and 4 were the rest of the run; with them removed, this call is the last and
      // carries no changes.
      ChangeBatch last = replica.getChangeBatch(2, nothing);
      assertTrue(last.isLastBatch());
      assertEquals(0, last.getChanges().size());
   }
}
