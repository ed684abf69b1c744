package com.vmware.vsync.sync.event;

import java.util.EventObject;

/**
 * Fired by a provider before it applies a change to an item.
 */
public class ItemChanging extends EventObject {

  private static final long serialVersionUID = 1L;

  /**
   * @param source the object on which the event occurred.
   */
  public ItemChanging(Object source) {
    super(source);
  }
}
