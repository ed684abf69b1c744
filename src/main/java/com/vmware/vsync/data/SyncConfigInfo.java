package com.vmware.vsync.data;

/**
 * Defines the Configuration information.
 */
public class SyncConfigInfo {
   /**
    * defines the initializer for sync batch.
    */
   private SyncBatchParameters syncBatchParameters;

   /**
    * defines the Format Id group.
    */
   private SyncIdFormatGroup syncIdFormatGroup;

   /**
    * defines the provider configuration.
    */
   private SyncProviderConfiguration syncProviderConfiguration;

   /**
    * Leaves all three parts null until the matching setters are called.
    */
   public SyncConfigInfo() {

   }

   /**
    * get the SyncBatchParameters.
    * @return SyncBatchParameters.
    */
   public SyncBatchParameters getSyncBatchParameters() {
      // Returns the stored reference itself, so changes made through it are seen by this
      // configuration.
      return syncBatchParameters;
   }

   /**
    * set the SyncBatchParameters.
    * @param syncBatchParameters
    */
   public void setSyncBatchParameters(SyncBatchParameters syncBatchParameters) {
      this.syncBatchParameters = syncBatchParameters;
   }

   /**
    * get the SyncIdFormatGroup.
    * @return SyncIdFormatGroup.
    */
   public SyncIdFormatGroup getSyncIdFormatGroup() {
      return syncIdFormatGroup;
   }

   /**
    * set the SyncIdFormatGroup.
    * @param syncIdFormatGroup
    */
   public void setSyncIdFormatGroup(SyncIdFormatGroup syncIdFormatGroup) {
      this.syncIdFormatGroup = syncIdFormatGroup;
   }

   /**
    * get the SyncProviderConfiguration.
    * @return SyncProviderConfiguration.
    */
   public SyncProviderConfiguration getSyncProviderConfiguration() {
      return syncProviderConfiguration;
   }

   /**
    * set the SyncProviderConfiguration.
    * @param syncProviderConfiguration
    */
   public void setSyncProviderConfiguration(SyncProviderConfiguration syncProviderConfiguration) {
      this.syncProviderConfiguration = syncProviderConfiguration;
   }

   /**
    * constructor.
    * @param syncBatchParameters
    * @param syncIdFormatGroup
    * @param syncProviderConfiguration
    */
   public SyncConfigInfo(SyncBatchParameters syncBatchParameters, SyncIdFormatGroup syncIdFormatGroup,
         SyncProviderConfiguration syncProviderConfiguration) {
      // The three references are stored exactly as passed. Nulls are accepted and nothing is
      // copied.
      this.syncBatchParameters = syncBatchParameters;
      this.syncIdFormatGroup = syncIdFormatGroup;
      this.syncProviderConfiguration = syncProviderConfiguration;
   }

}
