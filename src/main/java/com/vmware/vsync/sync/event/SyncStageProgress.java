package com.vmware.vsync.sync.event;

import com.vmware.vsync.interfaces.SyncProvider;
import com.vmware.vsync.sync.SessionProgressStage;
import com.vmware.vsync.sync.SyncProviderPosition;

import java.util.EventObject;

/**
 * An event generated during every partial stage of current status of sync operation.
 */
public class SyncStageProgress extends EventObject {

  /**
   * The event identifier.
   */
  private static final long serialVersionUID = 1L;
  private SyncProviderPosition providerPosition;
  private SessionProgressStage sessionStage;
  private int completedWork;
  private int totalWork;
  private SyncProvider.SyncStatus syncStatus;
  private String sessionId;

  /**
   * Creates a new SyncStageProgress with specified progress parameters.
   *
   * @param source the object on which the SyncStageProgress initially occurred.
   * @param providerPosition the reporting provider.
   * @param sessionStage the current stage of synchronization progress.
   * @param completedWork the completed work of sync.
   * @param totalWork the total work of sync.
   */
  public SyncStageProgress(Object source, SyncProviderPosition providerPosition,
      SessionProgressStage sessionStage, int completedWork, int totalWork) {
    super(source);

    this.providerPosition = providerPosition;
    this.sessionStage = sessionStage;
    this.completedWork = completedWork;
    this.totalWork = totalWork;
    this.syncStatus = null;
    this.sessionId = null;
  }

  /**
   * Creates a new SyncStageProgress with specified progress parameters.
   *
   * @param source the object on which the SyncStageProgress initially occurred.
   * @param providerPosition the reporting provider.
   * @param sessionStage the current stage of synchronization progress.
   * @param completedWork the completed work of sync.
   * @param totalWork the total work of sync.
   * @param syncStatus the sync status of target.
   */
  public SyncStageProgress(Object source, SyncProviderPosition providerPosition,
      SessionProgressStage sessionStage, int completedWork, int totalWork,
      SyncProvider.SyncStatus syncStatus) {
    super(source);

    this.providerPosition = providerPosition;
    this.sessionStage = sessionStage;
    this.completedWork = completedWork;
    this.totalWork = totalWork;
    this.syncStatus = syncStatus;
    this.sessionId = null;
  }

  /**
   * Creates a new SyncStageProgress with specified progress parameters.
   *
   * @param source the object on which the SyncStageProgress initially occurred.
   * @param providerPosition the reporting provider.
   * @param sessionStage the current stage of synchronization progress.
   * @param completedWork the completed work of sync.
   * @param totalWork the total work of sync.
   * @param syncStatus the sync status of target.
   * @param sessionId id of the sync session.
   */
  public SyncStageProgress(Object source, SyncProviderPosition providerPosition,
      SessionProgressStage sessionStage, int completedWork, int totalWork,
      SyncProvider.SyncStatus syncStatus, String sessionId) {
    super(source);

    this.providerPosition = providerPosition;
    this.sessionStage = sessionStage;
    this.completedWork = completedWork;
    this.totalWork = totalWork;
    this.syncStatus = syncStatus;
    this.sessionId = sessionId;
  }

  /**
   * Returns SyncProviderPosition representing the reporting provider.
   * 
   * @return Sync provider position is being returned.
   */
  public SyncProviderPosition getReportingProvider() {
    return this.providerPosition;
  }

  /**
   * Returns SessionProgressStage representing the current stage of synchronization progress.
   *
   * @return the current sync sessionProgressStage.
   */
  public SessionProgressStage getStage() {
    return this.sessionStage;
  }

  /**
   * Returns the completed work of this sync provider.
   *
   * @return the work completed is returned as integer.
   */
  public int getCompletedWork() {
    return this.completedWork;
  }

  /**
   * Returns the total work involved in this sync provider.
   *
   * @return the total work to be performed as integer.
   */
  public int getTotalWork() {
    return this.totalWork;
  }

  /**
   * Returns the SyncStatus at the target. 
   * 
   * @return the sync status of target.
   */
  public SyncProvider.SyncStatus getSyncStatus() {
    return this.syncStatus;
  }

  /**
   * Returns the id of the sync session.
   * 
   * @return the id of sync session.
   */
  public String getSessionId() {
    return this.sessionId;
  }
}
