package com.vmware.vsync.sync.event;

import java.util.EventObject;

/**
 * Fired by a provider when a change conflicts with the local version of an item.
 */
public class ItemConflicting extends EventObject {

  private static final long serialVersionUID = 1L;

  /**
   * @param source the object on which the event occurred.
   */
  public ItemConflicting(Object source) {
    super(source);
  }
}
