package com.vmware.vsync.sync;

import com.vmware.vsync.metadataservices.ReplicaMetadata;
import com.vmware.vsync.postgresdbmetadatastore.PostgresDbMetadataStore;

import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

/**
 * Tombstone cleaner strategy which take into account time since last tombstone cleanup. 
 */
public class TombstoneCleanerUsingTimeStrategy extends TombstoneCleanerStrategyBase {

  private int threshold;
  private TimeUnit timeUnit;

  /**
   * Creates a new instance of TombstoneCleanerUsingTimeStrategy with default setting.
   */
  public TombstoneCleanerUsingTimeStrategy() {
    this(1, TimeUnit.DAYS);
  }

  /**
   * Creates a new instance of TombstoneCleanerUsingTimeStrategy with specified setting.
   * @param threshold Is the time since last tombstone cleanup, in units of timeUnit, required to
   * perform tombstone cleanup once again.
   * @param timeUnit The unit of threshold.
   */
  public TombstoneCleanerUsingTimeStrategy(int threshold, TimeUnit timeUnit) {
    this.threshold = threshold;
    this.timeUnit = timeUnit;
  }

  @Override
  public boolean cleanupRequired(ReplicaMetadata replicaMetadata,
      PostgresDbMetadataStore store) {

    final long thresholdInMilli = this.timeUnit.toMillis(this.threshold);

    long currentTime = new Timestamp(System.currentTimeMillis()).getTime();

    try {
      if (replicaMetadata.getCustomReplicaMetadata() == null ||
          (currentTime - bytesToLong(replicaMetadata.getCustomReplicaMetadata()) >= thresholdInMilli)) {
        return true;
      }
    } catch (Exception e) {
      _logger.error("Error while cleaning tombstones using timer strategy.", e);
    }

    return false;
  }
}
