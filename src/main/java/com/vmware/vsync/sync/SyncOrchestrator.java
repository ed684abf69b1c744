/*
 * Runs sync passes between a local and a remote provider, in the order set by the direction
 * setting. Each pass opens a session with a fresh random id on both providers, checks that both
 * use the same id formats, then pulls change batches from the source against the destination's
 * knowledge and has the destination apply them. If a batch fails with reason "Full", the pass
 * reruns as a full enumeration inside the same session. Every pass that opened a session ends it,
 * posts a completed-progress event and sends telemetry. State changes and progress go to two
 * observables; item-level events go through the shared event handler.
 */
package com.vmware.vsync.sync;

import com.vmware.vim.featurestateswitch.FeatureState;
import com.vmware.vsync.data.ChangeBatchBase;
import com.vmware.vsync.data.SyncBatchParameters;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.data.SyncProviderConfiguration;
import com.vmware.vsync.data.knowledge.SyncKnowledge;
import com.vmware.vsync.exceptions.RemoteNotReachableException;
import com.vmware.vsync.exceptions.SyncException;
import com.vmware.vsync.exceptions.SyncIdFormatMismatchException;
import com.vmware.vsync.exceptions.SyncInProgressException;
import com.vmware.vsync.exceptions.SyncInvalidOperationException;
import com.vmware.vsync.interfaces.ChangeDataRetriever;
import com.vmware.vsync.interfaces.SyncProvider;
import com.vmware.vsync.interfaces.VcSyncProvider;
import com.vmware.vsync.metadataservices.JavaSQLReplicaMetadata;
import com.vmware.vsync.metadataservices.ReplicaMetadata;
import com.vmware.vsync.sync.event.SyncOrchestratorStateChanged;
import com.vmware.vsync.sync.event.SyncStageProgress;
import com.vmware.vsync.telemetry.PmmStatsDataItem;
import com.vmware.vsync.telemetry.SyncStatsDataItem;

import java.time.Instant;
import java.util.Observable;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Coordinates the sync process between two providers
 * Handles change enumeration and change application between the providers
 *
 */
public class SyncOrchestrator implements SyncSessionContext {
    // Constructor and Initialization
    public SyncOrchestrator() {
       // Defaults: both directions with local first, READY state, not cancelled, zero items.
       _directionOrder = SyncDirectionOrder.UPLOAD_AND_DOWNLOAD;
       _syncState = SyncOrchestratorState.READY;
       _syncEventHandler = new SyncEventHandler();
       _sessionProgress = new SyncOrchestratorObservable();
       _stateChanged = new SyncOrchestratorObservable();
       _isCancelled = false;
       _syncItemCount = 0;
   }

   private class SyncOrchestratorObservable extends Observable {
      private SyncProvider.SyncStatus _pcbSyncStatus;
      
      public SyncOrchestratorObservable() {         
      }
      
      @Override
      protected synchronized void setChanged() {
         super.setChanged();
      }

      @Override
      protected synchronized void clearChanged() {
         super.clearChanged();
      }
      
   }
   
   /**
    * Local sync provider
    */
   private SyncProvider _localProvider;
   
   /**
    * Remote sync provider
    */
   private SyncProvider _remoteProvider;
   
   /**
    * Sync direction
    */
   private SyncDirectionOrder _directionOrder;
   
   /**
    * Sync handler
    */
   private SyncEventHandler _syncEventHandler;

    /**
    * Sync State
    */
   private SyncOrchestratorState _syncState;
   
   /**
    * Check whether sync is cancelled
    */
   private boolean _isCancelled;   

   /**
    * Changes observable 
    */
   private SyncOrchestratorObservable _sessionProgress = new SyncOrchestratorObservable();
   private SyncOrchestratorObservable _stateChanged = new SyncOrchestratorObservable();
   
   /**
    * The log category is the SyncSessionContext interface, so messages from this class appear
    * under that name.
    */
   private static final Log _logger = LogFactory.getLog(SyncSessionContext.class);
   
   /**
    * Item count of the current or most recent pass, updated after every applied batch and never
    * reset between passes.
    */
   private int _syncItemCount;

   // Properties
   public void setLocalProvider(SyncProvider localProvider) {
      _localProvider = localProvider;
   }

   public SyncProvider getLocalProvider() {
      return _localProvider;
   }

   public void setRemoteProvider(SyncProvider remoteProvider) {
      _remoteProvider = remoteProvider;
   }

   public SyncProvider getRemoteProvider() {
      return _remoteProvider;      
   }
   
   public void setSyncDirection(SyncDirectionOrder directionOrder) {
      _directionOrder = directionOrder;
   }
   
   public SyncDirectionOrder getSyncDirection() {
      return _directionOrder;
   }
   
   /**
    * Observers are notified before the field is assigned, so the event carries the old and new
    * states while getSyncState still returns the old one during the callback.
    */
   private void setSyncState(SyncOrchestratorState syncState) {      
      _stateChanged.setChanged();
      _stateChanged.notifyObservers(new SyncOrchestratorStateChanged(this, _syncState, syncState));
      _syncState = syncState;
      _stateChanged.clearChanged();
   }
   
   /**
    * Exceptions thrown by observers are logged and swallowed, so a failing progress listener
    * cannot abort the sync pass.
    */
   private void setSyncStageProgress(
         SyncProviderPosition position, 
         SessionProgressStage stage,
         int completed, 
         int total) {
      try {
         onProgressChanged(new SyncStageProgress(this, position, stage, completed, total));
      } catch (Exception e) {
         _logger.error("Failed to set sync stage progress ", e);
      }
   }

   private void setSyncStageProgress(
         SyncProviderPosition position,
         SessionProgressStage stage,
         int completed,
         int total,
         SyncProvider.SyncStatus pcbStatus) {
      try {
         onProgressChanged(new SyncStageProgress(this, position, stage, completed, total, pcbStatus));
      } catch (Exception e) {
         _logger.error("Failed to set sync stage progress ", e);
      }
   }

   /**
    * Sends the final COMPLETED event with the status and the id of the session that just ended,
    * passed in because the field is already cleared by then.
    */
   private void setSyncStageCompleted(SyncProviderPosition position,
                                   int completed,
                                   int total,
                                   SyncProvider.SyncStatus pcbStatus,
                                   String sessId) {
      try {
         onProgressChanged(new SyncStageProgress(this,
                                                 position,
                                                 SessionProgressStage.COMPLETED,
                                                 completed,
                                                 total,
                                                 pcbStatus,
                                                 sessId));
      } catch (Exception e) {
         _logger.error("Failed to set sync stage progress ", e);
      }
   }
   
   public SyncOrchestratorState getSyncState() {
      return _syncState;
   }
   
   /**
    * Emits CANCELING then CANCELED and sets the flag that isCancelled reports through
    * SyncSessionContext; nothing in this class resets the flag.
    */
   public void cancel() {
      setSyncState(SyncOrchestratorState.CANCELING);
      _isCancelled = true;
      setSyncState(SyncOrchestratorState.CANCELED);
   }

    /**
    * Performs PMM, PCB and PCA
    * Implements the synchronization functionality between local and remote provider
    * LOCAL => push changes to => REMOTE
    * LOCAL <== pull changes from <= REMOTE
    * @throws Exception
    */
   public void synchronize() throws Exception {
       synchronize(false);
   }
   
   public void synchronize(boolean runPMM) throws Exception {
       synchronize(runPMM, false);
   }


   /**
    * The direction picks which provider is source in each pass. For UPLOAD_AND_DOWNLOAD the
    * local-to-remote pass runs first and the reverse second; if the first throws, the second never
    * runs. The state set here is not set back to READY afterwards.
    */
   public void synchronize(boolean runPMM, boolean isFullEnumeration) throws Exception {
      switch (_directionOrder) {
         case UPLOAD:
            setSyncState(SyncOrchestratorState.UPLOADING);       
            synchronize(_localProvider, _remoteProvider, isFullEnumeration, runPMM);
            break;
         case DOWNLOAD:
            setSyncState(SyncOrchestratorState.DOWNLOADING);
            synchronize(_remoteProvider, _localProvider, isFullEnumeration, runPMM);
            break;
         case UPLOAD_AND_DOWNLOAD:
            setSyncState(SyncOrchestratorState.UPLOADING_AND_DOWNLOADING);
            synchronize(_localProvider, _remoteProvider, isFullEnumeration, runPMM);
            synchronize(_remoteProvider, _localProvider, isFullEnumeration, runPMM);
            break;
         case DOWNLOAD_AND_UPLOAD:
            setSyncState(SyncOrchestratorState.DOWNLOADING_AND_UPLOADING);
            synchronize(_remoteProvider, _localProvider, isFullEnumeration, runPMM);
            synchronize(_localProvider, _remoteProvider, isFullEnumeration, runPMM);
               break;
      }
   }
    
    public Observable getSessionProgress() {
     return _sessionProgress;
   }

   public Observable getStateChanged() {
      return _stateChanged;
   }

    public SyncEventHandler getDestinationSyncEventHandler() {
       return _syncEventHandler;
   }
    
   /**
    * A session can only begin when no id is set. The new id is stored before the providers are
    * called so they can read it through getSessionId.
    */
   protected void beginSession(SyncProvider source, SyncProvider destination) throws SyncException {
      if (this.sessionId == null) {
          UUID sessionId = UUID.randomUUID();
          this.setSessionId(sessionId);
          try {
              source.beginSession(this);
          } catch (Exception e) {
              this.setSessionId(null);
              // A source failure clears the id and is always reported as a session already in
              // progress at the source.
              throw new SyncInProgressException("Sync session in progress at source", e);
          }
          try {
              destination.beginSession(this);
          } catch (Exception e) {
            // After a destination failure the source session is closed and the id cleared, even if
            // closing the source throws. Only SyncInvalidOperationException is turned into
            // SyncInProgressException; every other exception is logged and rethrown unchanged.
            try {
                source.endSession(this);
            }
            catch (Exception e1) {
                _logger.error("Failed to end session at source");
            } 
            finally {
                this.setSessionId(null);
            }
            if (e instanceof RemoteNotReachableException) {
                _logger.error("Failed to communicate to destination", e);
            }
            else if (e instanceof SyncInvalidOperationException) {
                _logger.error("Sync session in progress at destination", e);
                throw new SyncInProgressException("Sync session in progress at destination",e);
            }
            else {
                _logger.error("Unable to beginSession at destination",e);
            }
            throw e;
          }
      } else {
          // An id already set means a session is open on this orchestrator, so a second begin is
          // refused.
          throw new SyncException("Sync session in progress at source");
      }
   }

   /**
    * The destination is ended even if ending the source throws. The session id is cleared in
    * every case.
    */
   protected void endSession(SyncProvider source, SyncProvider destination) throws SyncException {
       // If both providers throw, the destination's exception replaces the source's, because an
       // exception from a finally block overrides the pending one. Whichever survives is wrapped
       // in SyncException.
       try {
           try {
               source.endSession(this);
           } finally {
               destination.endSession(this);
           }
       }
       catch (Exception e) {
           throw new SyncException(e);
       } 
       finally {
            this.setSessionId(null);
       }
   }

    /*
    Gets the destination knowledge, asks the source for the changes not contained in it
    and lets the destination apply them.
    */
    private void synchronize(SyncProvider source, SyncProvider destination) throws Exception {
       // All private overloads funnel into synchronizeChanges; the missing flags default to false.
       synchronizeChanges(source, destination, false, false);
    }


    private void synchronize(SyncProvider source, SyncProvider destination, boolean runPMM) throws Exception {
        synchronizeChanges(source, destination, false, runPMM); // isFullEnumerationSync: false
    }

    private void synchronize(SyncProvider source, SyncProvider destination, boolean isFullEnumerationSync, boolean runPMM) throws Exception {
        synchronizeChanges(source, destination, isFullEnumerationSync, runPMM);
    }

    /**
     * The method is synchronized, so passes on one orchestrator run one at a time; the full
     * enumeration retry below re-enters the same monitor, which Java allows.
     */
    private synchronized void synchronizeChanges(SyncProvider source, SyncProvider destination, boolean isFullEnumerationSync,
                boolean runPMM) throws Exception {
        // Only when this is true does the finally block end the session, so a failed begin never
        // triggers an end.
        boolean sessionCreated = false;
        boolean isFullEnumerationNeeded = false;
        SyncProvider.SyncOperationStats syncSessionOpStats = new SyncProvider.SyncOperationStats();
        // A pass from the local provider to the remote one is an upload, whatever the order.
        syncSessionOpStats.setIsUpload(source == _localProvider);
        SyncProvider.SyncStatus syncStatus = null;
        UUID syncSessionId = null;
        int syncItemCount = 0;
        try {
            _logger.info("*****Starting sync session********");
            Instant start = Instant.now();
            syncSessionOpStats.setSyncStartTime(start);
            // A normal pass always begins a session, and fails if one is open. A full enumeration
            // pass reuses an open session and begins one only when none exists.
            if (!isFullEnumerationSync || this.getSessionId() == null)
                this.beginSession(source, destination);
            syncSessionId = this.getSessionId();
            _logger.info("Session Id : " + syncSessionId);
            // Set only after beginSession returned, so later failures still end the session in the
            // finally block.
            sessionCreated = true;

            _logger.info("*****Starting PMM in session *****");


            // The maintenance telemetry item is scheduled on every pass, whether or not
            // maintenance runs.
            PmmStatsDataItem statsToVac = new PmmStatsDataItem(this.domainId);
            statsToVac.setInstanceId(this.domainId);
            statsToVac.schedulePushToVac();

            // Maintenance runs only when the feature switch is on and the caller asked for it; the
            // cast makes a source that is not a VcSyncProvider throw ClassCastException here.
            if(FeatureState.getHybridVC_SyncaaS() && runPMM) {
                ((VcSyncProvider)source).performMetadataMaintenance();
            }

            setSyncStageProgress(SyncProviderPosition.LOCAL, SessionProgressStage.CHANGE_DETECTION, 0, 0);
            setSyncStageProgress(SyncProviderPosition.REMOTE, SessionProgressStage.CHANGE_DETECTION, 0, 0);

            SyncIdFormatGroup destinationIdFormats = destination.getIdFormats();
            SyncIdFormatGroup sourceIdFormats = source.getIdFormats();

            // Mismatched id formats abort before any knowledge is exchanged; the catch below
            // records a FAILURE status and the session is still ended.
            if (!destinationIdFormats.equals(sourceIdFormats)) {
                throw new SyncIdFormatMismatchException();
            }

            SyncBatchParameters destBatchParams = destination.getSyncBatchParameters();
            // The source receives a clone on every batch request rather than the object held in
            // the destination's batch parameters.
            SyncKnowledge destKnowledge = destBatchParams.getKnowledge().clone();
            SyncBatchParameters sourceBatchParams = source.getSyncBatchParameters();
            SyncKnowledge sourceKnowledge = sourceBatchParams.getKnowledge();
            boolean isSyncNeeded = false;

            // If destination knowledge is a superset of source knowledge, no changes to be synced
            if (!destKnowledge.contains(sourceKnowledge) || isFullEnumerationSync) {

                boolean isLastBatch = false;
                boolean isFirstBatch = true;
                // The loop also stops once the session id no longer matches this pass's id, for
                // example after another thread cleared it; the field is volatile so that change is
                // seen here.
                while (!isLastBatch && ((this.sessionId != null) && this.sessionId.equals(syncSessionId))) {
                    SyncProvider.ChangeBatchParameters sourceChangeParameters = null;
                    ChangeBatchBase changeBatchBase = null;
                    if (!isFullEnumerationSync) {
                        sourceChangeParameters = source.getChangeBatch(sourceBatchParams.getBatchSize(), destKnowledge);
                        changeBatchBase = sourceChangeParameters.changeBatch;
                    } else {
                        _logger.info("Performing Full Enumeration");
                        // Full enumeration requests start from the item id format's zero id on
                        // every iteration.
                        sourceChangeParameters = source.getFullEnumerationChangeBatch(sourceBatchParams.getBatchSize(), destinationIdFormats.getItemIdFormat().getZero(), destKnowledge);
                        changeBatchBase = sourceChangeParameters.fullEnumerationChangeBatch;
                    }
                    setSyncStageProgress(SyncProviderPosition.LOCAL, SessionProgressStage.CHANGE_ENUMERATION, 0,
                    changeBatchBase.getChanges().size());
                    isLastBatch = changeBatchBase.isLastBatch();

                    // In a normal pass, an empty batch after the first is not applied. Because
                    // isLastBatch is already set, continue still ends the loop on an empty last
                    // batch. Batches of 5, 0 and 3 items (last): the 5 are applied, the 0 is
                    // skipped, the 3 are applied. The first batch is applied even when empty.
                    if (!isFullEnumerationSync && !isFirstBatch && changeBatchBase.getChanges().size() == 0) {
                        _logger.info("Current batch contains no changes. Skipping PCB");
                        continue;
                    }
                    isFirstBatch = false;
                    ChangeDataRetriever dataRetriever = sourceChangeParameters.changeDataRetriever;
                    SyncProviderConfiguration destinationConfiguration = destination.getSyncProviderConfiguration();

                    // This event reports the remaining session work estimate as completed and the
                    // batch estimate as total.
                    setSyncStageProgress(SyncProviderPosition.REMOTE,
                        SessionProgressStage.CHANGE_APPLICATION,
                        changeBatchBase.getRemainingSessionWorkEstimate(),
                        changeBatchBase.getBatchWorkEstimate());

                    // Only the incremental path passes the operation stats accumulator; the full
                    // enumeration path does not.
                    syncStatus = !isFullEnumerationSync ?
                        destination.processChangeBatch(
                                destinationConfiguration.getConflictResolutionPolicy(),
                                sourceChangeParameters.changeBatch,
                                dataRetriever,
                                _syncEventHandler,
                                syncSessionOpStats) :
                        destination.processFullEnumerationChangeBatch(
                                destinationConfiguration.getConflictResolutionPolicy(),
                                sourceChangeParameters.fullEnumerationChangeBatch,
                                dataRetriever,
                                _syncEventHandler);
                    // A FAILURE whose reason matches "Full" ignoring case stops the loop and
                    // triggers the retry below. Any other status, including another failure, goes
                    // on to the next batch.
                    if (syncStatus != null &&
                            syncStatus.getStatus().equals(SyncProvider.SyncStatus.SyncStatusEnum.FAILURE) &&
                            syncStatus.getReason().equalsIgnoreCase(FullEnumerationAction.Full.name())) {
                        isFullEnumerationNeeded = true;
                        break;
                    }
                    // The destination's stats replace the accumulator, so the next batch passes on
                    // what the last one returned.
                    syncSessionOpStats = syncStatus.getStats();
                    // The count adds batch sizes: batches of 4 and 6 give 10, and _syncItemCount
                    // follows it so getSyncItemCount shows progress while the pass runs.
                    syncItemCount += changeBatchBase.getChanges().size();
                    _syncItemCount = syncItemCount;
                    _logger.info("Sync item count: " + syncItemCount);

                    setSyncStageProgress(SyncProviderPosition.REMOTE,
                        SessionProgressStage.CHANGE_APPLICATION,
                        syncItemCount,
                        syncItemCount,
                        syncStatus);
                }
                // Set whenever the batch loop was entered, even if it ended early or applied
                // nothing.
                isSyncNeeded = true;
            }
            if (isFullEnumerationNeeded) {
                // The retry runs without maintenance and reuses the current session, because
                // beginSession is skipped when an id is present. The retry ends that session and
                // posts its status, even when it fails, so this pass must not end it again.
                sessionCreated = false;
                synchronizeChanges(source, destination, true, false);
                isSyncNeeded = true;
            }

            if (!isSyncNeeded)
                _logger.info("Sync not needed");
        } catch (Exception e) {
           _logger.error("Failed to sync ", e);
           String errorMsg = ExceptionUtils.getFullStackTrace(e);
           syncStatus = new SyncProvider.SyncStatus(SyncProvider.SyncStatus.SyncStatusEnum.FAILURE, errorMsg, syncSessionOpStats);
           throw e;
        } finally {
            // Runs on success and on failure: a VcSyncProvider source whose metadata is
            // JavaSQLReplicaMetadata gets a new false flag from setGcbStarted.
            if (source instanceof VcSyncProvider) {
                ReplicaMetadata metadata = ((VcSyncProvider) source).getReplicaMetadata();
                if (metadata instanceof JavaSQLReplicaMetadata) {
                    ((JavaSQLReplicaMetadata) metadata).setGcbStarted(new AtomicBoolean(false));
                }
            }
            if (sessionCreated) {
                endSessionAndPostStatus(source, destination, syncStatus, syncItemCount);
            }
            _logger.info("*****Completed sync session********" + syncSessionId);
        }
    }

    /**
     * The id is read before endSession clears it. The steps run in order: stamp the end time on
     * the stats, end both providers, publish COMPLETED with the item count as both completed and
     * total, send telemetry. Failures in ending or telemetry are logged only, so the later steps
     * still run.
     */
    private void endSessionAndPostStatus(SyncProvider source,
                          SyncProvider destination,
                          SyncProvider.SyncStatus syncStatus, int syncItemCount) {
        String completedSession = this.sessionId.toString();
        _logger.info("To-end sessionId: " +  completedSession);

        Instant now = Instant.now();
        if (syncStatus != null && syncStatus.getStats() != null) {
            syncStatus.getStats().setSyncEndTime(now);
        }
        try {
            this.endSession(source, destination);
        } catch (Exception e) {
            _logger.error("Failed to end session ", e);
        }
        setSyncStageCompleted(SyncProviderPosition.LOCAL,
                             syncItemCount,
                             syncItemCount,
                             syncStatus,
                             completedSession);
        try {
            updateStatsToVac(syncStatus, completedSession, source);
        } catch (Exception e) {
            _logger.error("Failed to send telemetry ", e);
        }
    }
   
   @Override
   public boolean isCancelled() {
      return _isCancelled;
   }

   /**
    * Called by this class for stage progress and available to providers through
    * SyncSessionContext; observers get the SyncStageProgress object itself.
    */
   @Override
   public void onProgressChanged(SyncStageProgress progress) {
      _sessionProgress.setChanged();
      _sessionProgress.notifyObservers(progress);
      _sessionProgress.clearChanged();
   }
   
   public int getSyncItemCount() {
      return _syncItemCount;
   }

   /**
    * Set by beginSession, cleared by endSession and on failed begins; the batch loop reads it to
    * detect that its session is gone.
    */
   protected volatile UUID sessionId;
   /**
    * When null, updateStatsToVac sends nothing, but the maintenance telemetry item is still built
    * with it.
    */
   protected String domainId = null;
   protected String remoteDomainId = null;

   @Override
   public void setSessionId(UUID sessionId) {
      this.sessionId = sessionId;
   }

   @Override
   public UUID getSessionId() {
      return sessionId;
   }

   public void setDomainId(String domainId) {
      this.domainId = domainId;
   }

   public void setRemoteDomainId(String domainId) {
      this.remoteDomainId = domainId;
   }

   /**
    * The caller passes the source provider, so provider_name is the source's simple class name.
    * error_msg is added only for FAILURE, and the change counts and times only when stats exist. A
    * null status still sends session and domain fields.
    */
   private void updateStatsToVac(SyncProvider.SyncStatus syncStatus, String sessionId, SyncProvider targetProvider) {
      if (domainId == null) {
         return;
      }

      SyncStatsDataItem statsToVac = new SyncStatsDataItem(domainId);
      statsToVac.setInstanceId(this.domainId);
      statsToVac.addToPayload("session_id", sessionId);
      statsToVac.addToPayload("foreign_domain_id", this.remoteDomainId);
      statsToVac.addToPayload("provider_name", targetProvider.getClass().getSimpleName());
      if (syncStatus != null) {
         statsToVac.addToPayload("status", syncStatus.getStatus().toString());

         if (syncStatus.getStatus().equals(SyncProvider.SyncStatus.SyncStatusEnum.FAILURE)) {
            statsToVac.addToPayload("error_msg", SyncStatsDataItem.filterStackTrace("Sync failed: ", syncStatus.getReason()));
         }
         SyncProvider.SyncOperationStats stats = syncStatus.getStats();
         if (stats != null) {
            statsToVac.addToPayload(stats.getUploadChangesApplied(),
                  stats.getUploadChangesFailed(),
                  stats.getUploadChangesTotal(),
                  stats.getSyncStartTime(),
                  stats.getSyncEndTime(),
                  stats.getDownloadChangesApplied(),
                  stats.getDownloadChangesFailed(),
                  stats.getDownloadChangesTotal());

         }

      }

      statsToVac.schedulePushToVac();

   }
}
