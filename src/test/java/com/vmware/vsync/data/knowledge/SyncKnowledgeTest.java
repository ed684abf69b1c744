/*
 * Tests the knowledge algebra in memory, with no database: containment between knowledges whose
 * replica keys differ, per-replica combining, mapping remote knowledge onto local keys,
 * single-item and range exceptions, forgotten knowledge, and what a ChangeBatch learns from its
 * groups and logged conflicts. The knowledge helper builds every fixture. It registers the owner
 * before any tick pair, and the tests rely on that owner sitting at replica key 0. Each test
 * instance draws fresh random replica ids a, b and c, so no state passes between tests.
 */
package com.vmware.vsync.data.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vsync.TestDatabase;
import com.vmware.vsync.data.ChangeBatch;
import com.vmware.vsync.data.ChangeKind;
import com.vmware.vsync.data.GlobalSyncId;
import com.vmware.vsync.data.ItemChange;
import com.vmware.vsync.data.ItemSyncVersion;
import com.vmware.vsync.data.ProcessChangeInfo;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.data.UUIDSyncId;
import com.vmware.vsync.exceptions.ChangeBatchNeedsKnowledgeException;
import com.vmware.vsync.exceptions.InvalidOperationException;
import com.vmware.vsync.exceptions.SyncIdFormatMismatchException;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SyncKnowledgeTest {

   /**
    * Reuses the format group of the database tests, so ids built here have the same widths there
    * and here.
    */
   static final SyncIdFormatGroup FORMATS = TestDatabase.FORMATS;

   /**
    * JUnit makes a new instance for each test method, so every test sees new random ids.
    */
   final SyncId a = new UUIDSyncId(UUID.randomUUID());
   final SyncId b = new UUIDSyncId(UUID.randomUUID());
   final SyncId c = new UUIDSyncId(UUID.randomUUID());

   /**
    * Builds an item id from n alone, so the same n always names the same item across calls.
    */
   static SyncId item(long n) {
      return new GlobalSyncId(n, new UUID(0, n));
   }

   /** A knowledge of replica owner knowing the other replicas, added in the order given. */
   static KnowledgeBuilder knowledge(SyncId owner, Object... replicaThenTick) throws Exception {
      // The owner is added before the tick pairs; tests such as the one reading tick 5 at key 0
      // depend on this order.
      KnowledgeBuilder kb = new KnowledgeBuilder(FORMATS);
      kb.addReplicaKeyMapEntry(owner);
      // Arguments alternate replica id and Long tick, so ticks must be long literals like 5L; an
      // int would fail the Long cast, and an odd count of arguments runs past the array.
      for (int i = 0; i < replicaThenTick.length; i += 2) {
         kb.addOrUpdateReplicaTickCount((SyncId) replicaThenTick[i], (Long) replicaThenTick[i + 1]);
      }
      return kb;
   }

   @Test
   void containsMatchesReplicasByIdWhateverTheirKeys() throws Exception {
      // Both hold a at 5 and b at 7 but list different owners first, so a and b sit under swapped
      // keys; containment holding both ways shows replicas are matched by id, not by key.
      SyncKnowledge first = knowledge(a, a, 5L, b, 7L).buildSyncKnowledge();
      SyncKnowledge second = knowledge(b, b, 7L, a, 5L).buildSyncKnowledge();
      assertEquals(a, first.getReplicaId());
      assertEquals(b, second.getReplicaId());
      assertTrue(first.contains(second));
      assertTrue(second.contains(first));

      // ahead knows b at 8 against first's 7, so it contains first but first does not contain it.
      SyncKnowledge ahead = knowledge(b, b, 8L, a, 5L).buildSyncKnowledge();
      assertTrue(ahead.contains(first));
      assertFalse(first.contains(ahead));
      // a replica the other side has never heard of counts as tick 0
      assertFalse(first.contains(knowledge(b, c, 1L).buildSyncKnowledge()));
   }

   @Test
   void combineKeepsTheHigherTickPerReplica() throws Exception {
      KnowledgeBuilder mine = knowledge(a, a, 5L, b, 2L);
      SyncKnowledge theirs = knowledge(b, b, 9L, c, 4L, a, 3L).buildSyncKnowledge();

      // combine folds theirs into the builder in place and returns that same builder.
      assertSame(mine, mine.combine(theirs));

      assertEquals(a, mine.getReplicaId());
      assertTrue(mine.contains(theirs));
      // After combining, mine holds a at 5 (its own, above their 3), b at 9 and c at 4, the higher
      // tick for each replica.
      assertTrue(mine.contains(knowledge(c, a, 5L, b, 9L, c, 4L)));
      // One tick past either maximum, a at 6 or b at 10, is not contained.
      assertFalse(mine.contains(knowledge(c, a, 6L)));
      assertFalse(mine.contains(knowledge(c, b, 10L)));
      // a lower tick told later does not lower what is known
      assertEquals(5L, knowledge(a, a, 5L, a, 3L).getClockVector().getTickCountForReplica(0));
   }

   @Test
   void mapRemoteKnowledgeToLocalKeepsMeaningUnderLocalKeys() throws Exception {
      SyncKnowledge local = knowledge(a, a, 5L).buildSyncKnowledge();
      SyncKnowledge remote = knowledge(b, b, 7L, c, 2L).buildSyncKnowledge();

      SyncKnowledge mapped = local.mapRemoteKnowledgeToLocal(remote);

      // The result keeps local's key map, so a stays at key 0, but carries remote's ticks: b at 7
      // under the key local gives it, and a at 0 because remote never knew a. It therefore holds
      // exactly what remote holds, so each contains the other.
      assertEquals(a, mapped.getReplicaKeyMap().lookupReplicaId(0));
      assertEquals(7L, mapped.getClockVector().getTickCountForReplica(
            mapped.getReplicaKeyMap().lookupReplicaKey(b)));
      assertEquals(0L, mapped.getClockVector().getTickCountForReplica(0));
      assertTrue(mapped.contains(remote));
      assertTrue(remote.contains(mapped));
      // the local knowledge itself is left as it was
      assertEquals(1, local.getReplicaKeyMap().size());
   }

   @Test
   void itemVersionIsJudgedBySingleThenRangeExceptionThenClockVector() throws Exception {
      // kb knows a up to tick 10, except item 5 only up to 2 and items 20 to 30 only up to 4.
      KnowledgeBuilder kb = knowledge(a, a, 10L);
      kb.addSingleItemException(item(5), a, 2L);
      kb.addItemRangeException(item(20), item(30), a, 4L);

      // Items outside every exception fall back to the vector: tick 10 is known, 11 is not.
      assertTrue(kb.contains(a, item(1), new ItemSyncVersion(10, a)));
      assertFalse(kb.contains(a, item(1), new ItemSyncVersion(11, a)));
      // Item 5 is judged by its single exception, so 2 is known and 3 is not; item 30 at the
      // range's bound 4 is known, so the range includes its upper end, while item 25 at 5 exceeds
      // it.
      assertTrue(kb.contains(a, item(5), new ItemSyncVersion(2, a)));
      assertFalse(kb.contains(a, item(5), new ItemSyncVersion(3, a)));
      assertTrue(kb.contains(a, item(30), new ItemSyncVersion(4, a)));
      assertFalse(kb.contains(a, item(25), new ItemSyncVersion(5, a)));
      // A version made by b, which kb has never heard of, is unknown even at tick 1.
      assertFalse(kb.contains(a, item(1), new ItemSyncVersion(1, b)));

      // the exception lowers what is known, so the plain vector is no longer contained
      assertFalse(kb.contains(knowledge(a, a, 10L)));
      // The other way round holds: the plain vector covers everything kb knows.
      assertTrue(knowledge(a, a, 10L).contains(kb));
      // learning the plain vector again lifts the exceptions
      kb.combine(knowledge(b, a, 10L));
      // Item 5, capped at 2 before, is now judged by the vector, so tick 10 is known.
      assertTrue(kb.contains(a, item(5), new ItemSyncVersion(10, a)));
      assertTrue(kb.contains(knowledge(a, a, 10L)));
   }

   @Test
   void replicaIdsOfTheWrongFormatAreRefused() throws Exception {
      // No tick pairs are passed, so kb holds only its owner.
      KnowledgeBuilder kb = knowledge(a);
      // A four-byte id does not match the replica id format of FORMATS, and both ways of adding a
      // replica refuse it.
      SyncId shortId = new SyncId(new byte[4], false);
      assertThrows(SyncIdFormatMismatchException.class, () -> kb.addReplicaKeyMapEntry(shortId));
      assertThrows(SyncIdFormatMismatchException.class,
            () -> kb.addOrUpdateReplicaTickCount(shortId, 1));
   }

   @Test
   void forgetToRecordsTheForgottenVersionUnderTheReplicasKey() throws Exception {
      SyncKnowledge current = knowledge(a, a, 9L).buildSyncKnowledge();
      ForgottenKnowledge forgotten = new ForgottenKnowledge(FORMATS, current);

      // a is forgotten to 6, b to 3, then a to 4; the later, lower a tick does not lower the 6, as
      // the check at key 0 shows.
      forgotten.forgetTo(current, new ItemSyncVersion(6, a));
      forgotten.forgetTo(current, new ItemSyncVersion(3, b));
      forgotten.forgetTo(current, new ItemSyncVersion(4, a));

      // forgotten takes its owner from current, which is a.
      assertEquals(a, forgotten.getReplicaId());
      assertEquals(6L, forgotten.getClockVector().getTickCountForReplica(0));
      assertTrue(forgotten.contains(a, item(1), new ItemSyncVersion(6, a)));
      assertTrue(forgotten.contains(a, item(1), new ItemSyncVersion(3, b)));
      assertFalse(forgotten.contains(a, item(1), new ItemSyncVersion(7, a)));
      // A knowledge with a at 9 but no b misses the forgotten b at 3, so it does not contain
      // forgotten; adding b at 3 makes it do so.
      assertFalse(knowledge(c, a, 9L).contains(forgotten));
      assertTrue(knowledge(c, a, 9L, b, 3L).contains(forgotten));
   }

   @Test
   void changeBatchLearnsTheChangesAndTheLoggedConflict() throws Exception {
      SyncKnowledge destination = knowledge(c, c, 1L).buildSyncKnowledge();
      ChangeBatch batch = new ChangeBatch(FORMATS, destination, null);
      // The ordered group spans the zero item id to infinity, so its made-with knowledge, a at 4
      // and b at 6, covers the whole id space.
      batch.beginOrderedGroup(FORMATS.getItemIdFormat().getZero());
      batch.addChange(new ItemChange(FORMATS, a, item(1), new ItemSyncVersion(1, a),
            new ItemSyncVersion(4, a), ChangeKind.UPDATE));
      batch.addChange(new ItemChange(FORMATS, b, item(2), new ItemSyncVersion(2, b),
            new ItemSyncVersion(6, b), ChangeKind.DELETED));
      batch.endOrderedGroup(FORMATS.getItemIdFormat().getInfinity(),
            knowledge(a, a, 4L, b, 6L).buildSyncKnowledge());
      ItemChange conflict = new ItemChange(FORMATS, b, item(3), new ItemSyncVersion(3, b),
            new ItemSyncVersion(5, b), ChangeKind.UPDATE);
      // The logged conflict brings its own knowledge, b at 5 and c at 8.
      batch.addLoggedConflict(conflict, knowledge(b, b, 5L, c, 8L).buildSyncKnowledge());

      SyncKnowledge learned = batch.getLearnedKnowledge();

      // The learned knowledge reports a as its replica, not the destination's c.
      assertEquals(a, learned.getReplicaId());
      // Learned knowledge joins the group's a at 4 and b at 6 with the conflict's c at 8; b stays
      // at 6 since the conflict's 5 is lower.
      assertTrue(learned.contains(knowledge(a, a, 4L, b, 6L, c, 8L)));
      // One tick past a's 4 or b's 6 is not learned.
      assertFalse(learned.contains(knowledge(a, a, 5L)));
      assertFalse(learned.contains(knowledge(a, b, 7L)));
      assertEquals(conflict, batch.getLoggedConflicts().get(0));

      // changes added as a list are learned through the batch too
      ChangeBatch listed = new ChangeBatch(FORMATS, destination, null);
      listed.beginOrderedGroup(FORMATS.getItemIdFormat().getZero());
      listed.addChanges(List.of(new ItemChange(FORMATS, a, item(1), new ItemSyncVersion(1, a),
            new ItemSyncVersion(4, a), ChangeKind.UPDATE)));
      listed.endOrderedGroup(FORMATS.getItemIdFormat().getInfinity(), knowledge(a, a, 4L).buildSyncKnowledge());
      // This batch learns a at 4 from its group and keeps the destination's c at 1.
      assertTrue(listed.getLearnedKnowledge().contains(knowledge(a, a, 4L, c, 1L)));
   }

   @Test
   void equalBatchHoldersHashAlike() throws Exception {
      // The two holders wrap separately built but equal batches with the same endpoint string.
      ProcessChangeInfo first = new ProcessChangeInfo(
            new ChangeBatch(FORMATS, knowledge(c, c, 1L).buildSyncKnowledge(), null), "endpoint");
      ProcessChangeInfo second = new ProcessChangeInfo(
            new ChangeBatch(FORMATS, knowledge(c, c, 1L).buildSyncKnowledge(), null), "endpoint");
      assertEquals(first, second);
      // A HashSet keeps one of the two, so equal holders also share a hash code.
      assertEquals(1, new HashSet<>(List.of(first, second)).size());
   }

   @Test
   void changeGroupsMustBeOpenedOnceAndClosedBeforeKnowledgeIsRead() throws Exception {
      // The destination here is a KnowledgeBuilder, not a built SyncKnowledge.
      ChangeBatch batch = new ChangeBatch(FORMATS, knowledge(c, c, 1L), null);
      ItemChange change = new ItemChange(FORMATS, a, item(1), new ItemSyncVersion(1, a),
            new ItemSyncVersion(1, a), ChangeKind.UPDATE);
      // A change added before any group is opened is refused.
      assertThrows(InvalidOperationException.class, () -> batch.addChange(change));

      batch.beginUnorderedGroup();
      // While a group is open, a second one, unordered or ordered, cannot be opened.
      assertThrows(InvalidOperationException.class, batch::beginUnorderedGroup);
      assertThrows(InvalidOperationException.class, () -> batch.beginOrderedGroup(item(1)));
      batch.setMadeWithKnowledge(knowledge(a, a, 1L));
      // With the group still open, reading learned knowledge throws
      // ChangeBatchNeedsKnowledgeException, and even the made-with knowledge set just above cannot
      // be read.
      assertThrows(ChangeBatchNeedsKnowledgeException.class, batch::getLearnedKnowledge);
      assertThrows(InvalidOperationException.class, batch::getMadeWithKnowledge);
   }
}
