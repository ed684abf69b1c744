package com.vmware.vsync.metadataservices;

import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.exceptions.ArgumentNullException;
import com.vmware.vsync.exceptions.InvalidOperationException;
import com.vmware.vsync.exceptions.SyncIdFormatMismatchException;
import com.vmware.vsync.utils.SyncUtils;

import java.util.List;

/**
 * MetadataStore keeps the metadata of replicas. This base class checks arguments and tracks a
 * transaction flag; the subclasses do the storing.
 */
public abstract class MetadataStore {

   private boolean transactionActive = false;

   /**
    * Releases what the store holds. The base holds nothing.
    *
    * @throws Exception
    */
   public void close() throws Exception {
   }

   /**
    * Gets the metadata of a replica.
    *
    * @param idFormats formats of the replica's ids
    * @param replicaId the replica
    * @return null in this base class
    * @throws Exception when an argument is null or the replica id does not fit its format
    */
   public ReplicaMetadata getReplicaMetadata(SyncIdFormatGroup idFormats, SyncId replicaId)
      throws Exception {
      checkReplica(idFormats, replicaId);
      return null;
   }

   /**
    * Creates the metadata of a replica, or opens it when it exists.
    *
    * @param idFormats formats of the replica's ids
    * @param replicaId the replica
    * @param customItemFieldSchemas custom fields of the replica's items
    * @param customIndexFieldSchemas unique indexes over those fields
    * @return null in this base class
    * @throws Exception when an argument is null or the replica id does not fit its format
    */
   public ReplicaMetadata initializeReplicaMetadata(SyncIdFormatGroup idFormats, SyncId replicaId,
      List<FieldSchema> customItemFieldSchemas, List<IndexSchema> customIndexFieldSchemas)
      throws Exception {
      checkReplica(idFormats, replicaId);
      return null;
   }

   /**
    * Removes the metadata of a replica.
    *
    * @param idFormats formats of the replica's ids
    * @param replicaId the replica
    * @throws Exception when an argument is null or the replica id does not fit its format
    */
   public void removeReplicaMetadata(SyncIdFormatGroup idFormats, SyncId replicaId)
      throws Exception {
      checkReplica(idFormats, replicaId);
   }

   /**
    * Begins a transaction.
    *
    * @throws Exception when one is already active
    */
   public void beginTransaction() throws Exception {
      if (transactionActive) {
         throw new InvalidOperationException("transaction already active");
      }
      transactionActive = true;
   }

   /**
    * Commits the active transaction.
    *
    * @throws Exception when none is active
    */
   public void commitTransaction() throws Exception {
      if (!transactionActive) {
         throw new InvalidOperationException("transaction not started");
      }
      transactionActive = false;
   }

   /**
    * Rolls back the active transaction.
    *
    * @throws Exception when none is active
    */
   public void rollbackTransaction() throws Exception {
      if (!transactionActive) {
         throw new InvalidOperationException("transaction not started");
      }
      transactionActive = false;
   }

   /**
    * @return true between beginTransaction and its commit or rollback on this base class
    */
   public boolean isTransactionActive() {
      return transactionActive;
   }

   private static void checkReplica(SyncIdFormatGroup idFormats, SyncId replicaId)
      throws Exception {
      if (idFormats == null) {
         throw new ArgumentNullException("SyncIdFormatGroup is null");
      }
      if (replicaId == null) {
         throw new ArgumentNullException("SyncId is null");
      }
      if (!SyncUtils.isValidSyncIdFormat(idFormats.getReplicaIdFormat(), replicaId)) {
         throw new SyncIdFormatMismatchException(
            "replicaId does not match the replica format schema");
      }
   }
}
