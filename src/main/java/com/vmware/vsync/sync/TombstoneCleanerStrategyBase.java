package com.vmware.vsync.sync;

import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.knowledge.ForgottenKnowledge;
import com.vmware.vsync.metadataservices.ItemMetadata;
import com.vmware.vsync.metadataservices.ReplicaMetadata;
import com.vmware.vsync.postgresdbmetadatastore.PostgresDbMetadataStore;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for all tombstone cleanup strategies.
 */
public abstract class TombstoneCleanerStrategyBase {

  protected static final Log _logger = LogFactory.getLog(TombstoneCleanerStrategyBase.class);
  
  /**
   * Determines if cleanup operation is required for the replica against which provider is instantiated.
   * @param replicaMetadata ReplicaMetadata object against which provider is instantiated.
   * @param store Used to manage metadata storage.
   * @return true if tombstone cleanup is required, else false.
   */
  public abstract boolean cleanupRequired(ReplicaMetadata replicaMetadata,
      PostgresDbMetadataStore store);
  
  /**
   * Cleans up tombstones of the provided replica. After cleanup operation items to be
   * deleted will be moved as forgotten knowledge.
   * @param replicaMetadata ReplicaMetadata object against which provider is instantiated.
   * @param store Used to manage metadata storage.
   */
  public void clean(ReplicaMetadata replicaMetadata,
      PostgresDbMetadataStore store) {
    try {
      _logger.info("Performing tombstone cleanup and creating forgotten knowledge.");
      List<SyncId> globalIds = new ArrayList<SyncId>();
      List<ItemMetadata> allItems = replicaMetadata.getAllItems(true);
      for (ItemMetadata item : allItems) {
        if (item.getIsDeleted()) {
          _logger.debug("Item to be deleted and moved to forgotten knowledge - " +
              item.getGlobalId());
          
          globalIds.add(item.getGlobalId());

          // Create forgotten knowledge
          ForgottenKnowledge forgottenKnowledge = replicaMetadata.getForgottenKnowledge();
          if (forgottenKnowledge == null) {
            forgottenKnowledge = new ForgottenKnowledge(replicaMetadata.getIdFormats(),
                replicaMetadata.getKnowledge());
          }

          forgottenKnowledge.forgetTo(replicaMetadata.getKnowledge(),
              item.getChangeVersion());
          replicaMetadata.setForgottenKnowledge(forgottenKnowledge);
        }
      }
      
      if (globalIds.isEmpty() == false) {
        // Remove tombstones
        replicaMetadata.removeItemMetadata(globalIds);
        
        replicaMetadata.setCustomReplicaMetadata(longToBytes(new Timestamp(
            System.currentTimeMillis()).getTime()));

        store.beginTransaction();
        store.saveReplicaForgottenKnowledge(replicaMetadata.getReplicaId(),
            replicaMetadata.getForgottenKnowledge(), replicaMetadata.getCustomReplicaMetadata());
        store.commitTransaction();
      } else {
        _logger.debug("Nothing to cleaned up");
      }
    } catch (Exception e) {
      _logger.error("Exception while cleaning up tombstones", e); 
    } finally {
      try {
        store.close();
      } catch (Exception e) {
        _logger.error("Error while closing DB connection in TombstoneCleaner");
      }
    }
    _logger.info("Tombstone cleanup completed.");
  }
  
  private static byte[] longToBytes(long x) {
    ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
    buffer.putLong(x);
    return buffer.array();
  }
  
  protected static long bytesToLong(byte[] bytes) {
    ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
    buffer.put(bytes);
    buffer.flip();//need flip 
    return buffer.getLong();
  }
}
