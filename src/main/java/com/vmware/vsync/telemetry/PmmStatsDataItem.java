package com.vmware.vsync.telemetry;

/**
 * Telemetry of the metadata maintenance step of a sync session.
 */
public class PmmStatsDataItem extends StatsDataItem {

   /**
    * @param domainId the domain the session ran in
    */
   public PmmStatsDataItem(String domainId) {
      super("pmm_stats", domainId);
   }
}
