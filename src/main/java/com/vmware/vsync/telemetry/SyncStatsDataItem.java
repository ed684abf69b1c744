package com.vmware.vsync.telemetry;

/**
 * Telemetry of one sync session: its status, provider and change counts.
 */
public class SyncStatsDataItem extends StatsDataItem {

   /**
    * @param domainId the domain the session ran in
    */
   public SyncStatsDataItem(String domainId) {
      super("sync_stats", domainId);
   }
}
