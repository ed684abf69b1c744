/*
 * Round-trips knowledge objects through SyncUtils' JSON form, and a global id through its string
 * form, and checks that each comes back equal. The knowledge holds two replicas' tick counts, one
 * single-item exception and one range exception, plus forgotten knowledge derived from it. The
 * serialized form must therefore carry each of these parts.
 */
package com.vmware.vsync.utils;

import static com.vmware.vsync.TestDatabase.FORMATS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.vsync.data.GlobalSyncId;
import com.vmware.vsync.data.ItemSyncVersion;
import com.vmware.vsync.data.UUIDSyncId;
import com.vmware.vsync.data.knowledge.ClockVectorElement;
import com.vmware.vsync.data.knowledge.ForgottenKnowledge;
import com.vmware.vsync.data.knowledge.KnowledgeBuilder;
import com.vmware.vsync.data.knowledge.ReplicaKeyMap;
import com.vmware.vsync.data.knowledge.SyncKnowledge;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class SyncUtilsTest {

   /**
    * Serializes and then deserializes as the given type; comparing the result with the input is
    * left to each caller.
    */
   static Object roundTrip(Object o, Class<?> type) throws Exception {
      return SyncUtils.deserializeFromJson(SyncUtils.serializeToJson(o), type);
   }

   @Test
   void storedPartsOfKnowledgeComeBackEqualFromJson() throws Exception {
      UUIDSyncId a = new UUIDSyncId(UUID.randomUUID());
      UUIDSyncId b = new UUIDSyncId(UUID.randomUUID());
      KnowledgeBuilder kb = new KnowledgeBuilder(FORMATS);
      kb.addOrUpdateReplicaTickCount(a, 5);
      kb.addOrUpdateReplicaTickCount(b, 3);
      kb.addSingleItemException(new GlobalSyncId(1, UUID.randomUUID()), b, 1);
      kb.addItemRangeException(new GlobalSyncId(2, new UUID(0, 0)),
            new GlobalSyncId(2, new UUID(-1, -1)), a, 2);
      ForgottenKnowledge forgotten = new ForgottenKnowledge(FORMATS, kb);
      // The forgotten knowledge is moved forward to version 4 of replica a.
      forgotten.forgetTo(kb, new ItemSyncVersion(4, a));

      SyncKnowledge knowledge = (SyncKnowledge) roundTrip(kb, SyncKnowledge.class);
      assertEquals(kb, knowledge);
      // The first replica added, a, is expected back as the knowledge's own replica id.
      assertEquals(a, knowledge.getReplicaId());
      // The exceptions' clock vectors are also compared one by one, beyond equality of the whole
      // knowledge.
      assertEquals(kb.getSingleItemExceptions().get(0).getClockVector(),
            knowledge.getSingleItemExceptions().get(0).getClockVector());
      assertEquals(kb.getRangeExceptions().get(0).getClockVector(),
            knowledge.getRangeExceptions().get(0).getClockVector());
      assertEquals(forgotten, roundTrip(forgotten, ForgottenKnowledge.class));
      ReplicaKeyMap map = kb.getReplicaKeyMap();
      assertEquals(map, roundTrip(map, ReplicaKeyMap.class));
      ClockVectorElement element = new ClockVectorElement(1, 42);
      assertEquals(element, roundTrip(element, ClockVectorElement.class));
   }

   @Test
   void globalSyncIdIsReadBackFromItsString() {
      GlobalSyncId id = new GlobalSyncId(7, UUID.randomUUID());
      assertEquals(id, SyncUtils.getGlobalSyncIdFromString(id.toString()));
      // The string form is the prefix, a hyphen, then the UUID, for example 7- followed by the
      // UUID text; the parser reads this form back.
      assertEquals("7-" + new UUID(1, 2), new GlobalSyncId(7, new UUID(1, 2)).toString());
   }
}
