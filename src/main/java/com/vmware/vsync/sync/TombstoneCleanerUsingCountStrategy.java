package com.vmware.vsync.sync;

import com.vmware.vsync.metadataservices.ReplicaMetadata;
import com.vmware.vsync.postgresdbmetadatastore.PostgresDbMetadataStore;

/**
 * Tombstone cleaner strategy which take into account number of tombstones for doing tombstone
 * cleanup. 
 */
public class TombstoneCleanerUsingCountStrategy extends TombstoneCleanerStrategyBase {

  private int threshold;
  
  /**
   * Creates a new instance of TombstoneCleanerUsingCountStrategy with default setting.
   */
  public TombstoneCleanerUsingCountStrategy() {
    this(500);
  }
  
  /**
   * Creates a new instance of TombstoneCleanerUsingCountStrategy with specified setting.
   * @param threshold Specifies the number of tombstones required to perform item metadata
   * cleanup.
   */
  public TombstoneCleanerUsingCountStrategy(int threshold) {
    this.threshold = threshold;
  }
  
  @Override
  public boolean cleanupRequired(ReplicaMetadata replicaMetadata,
      PostgresDbMetadataStore store) {
    
    if (replicaMetadata.getDeletedItemCount() < this.threshold) {
      return false;
    }
    
    return true;
  }
}
