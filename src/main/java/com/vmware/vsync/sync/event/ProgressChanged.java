package com.vmware.vsync.sync.event;

import java.util.EventObject;

/**
 * Fired by a provider as it applies the changes of a batch.
 */
public class ProgressChanged extends EventObject {

  private static final long serialVersionUID = 1L;

  /**
   * @param source the object on which the event occurred.
   */
  public ProgressChanged(Object source) {
    super(source);
  }
}
