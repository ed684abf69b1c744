package com.vmware.vsync.sync.event;

import com.vmware.vsync.sync.SyncOrchestratorState;

import java.util.EventObject;

/**
 * Fired by the orchestrator when its state changes.
 */
public class SyncOrchestratorStateChanged extends EventObject {

  private static final long serialVersionUID = 1L;

  private final SyncOrchestratorState oldState;

  private final SyncOrchestratorState newState;

  /**
   * @param source the orchestrator.
   * @param oldState the state before the change.
   * @param newState the state after the change.
   */
  public SyncOrchestratorStateChanged(Object source, SyncOrchestratorState oldState,
      SyncOrchestratorState newState) {
    super(source);
    this.oldState = oldState;
    this.newState = newState;
  }

  public SyncOrchestratorState getOldState() {
    return oldState;
  }

  public SyncOrchestratorState getNewState() {
    return newState;
  }
}
