package com.vmware.vsync.sync.event;

import java.util.EventObject;

/**
 * Fired by a provider when it skips a change it could not apply; the session goes on.
 */
public class ItemChangeSkipped extends EventObject {

  private static final long serialVersionUID = 1L;

  /**
   * @param source the object on which the event occurred.
   */
  public ItemChangeSkipped(Object source) {
    super(source);
  }
}
