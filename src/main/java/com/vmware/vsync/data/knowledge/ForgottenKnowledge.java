package com.vmware.vsync.data.knowledge;

import com.vmware.vsync.data.ItemSyncVersion;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.exceptions.ArgumentNullException;
import com.vmware.vsync.exceptions.SyncException;

import java.io.Serializable;

/**
 * <p>
 *    Represents knowledge that a replica has explicitly forgotten.
 * </p>
 */
public class ForgottenKnowledge extends SyncKnowledge implements Serializable {
   
   /**
    * Changing this value stops forgotten knowledge serialized under the current value from
    * deserializing.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Initializes a new instance of the ForgottenKnowledge class.
    *
    * @param syncIdFormatGroup The format group of the SyncId representing the schedule of the Sync
    *                          session where this knowledge will be used.
    * @param knowledge The SyncKnowledge object to build this object
    * @exception ArgumentNullException when syncId format group is null.
    */
   public ForgottenKnowledge(SyncIdFormatGroup syncIdFormatGroup,
                             SyncKnowledge knowledge)   throws ArgumentNullException {
       super(syncIdFormatGroup);
       // A null knowledge throws NullPointerException here, after the base constructor has checked
       // the format group.
       setReplicaKeyMap(knowledge.getReplicaKeyMap());

   }

   /**
    * Creates an empty instance.
    */
   public ForgottenKnowledge() {

   }

   /**
    * Extends the knowledge representation of replicas that a replica has forgotten
    * by a single replica and tick count.
    * @param knowledge knowledge whose ReplicaKeyMap is taken over
    * @param changeVersion The low bound version to forget to
    * @exception SyncException every sync exception could be thrown from here
    */
   public void forgetTo(SyncKnowledge knowledge, ItemSyncVersion changeVersion) throws SyncException {
      // The map is taken over before the lookup, so the key found refers to the same map this
      // clock vector is read against.
      setReplicaKeyMap(knowledge.getReplicaKeyMap());
      // Appends the replica to the map when it is new. Throws SyncIdFormatMismatchException on a
      // format mismatch. Raises and never lowers, so forgetting to tick 9 and then to tick 4
      // leaves 9.
      raiseTickCount(changeVersion.getReplicaId(), changeVersion.getTickCount());
   }
}
