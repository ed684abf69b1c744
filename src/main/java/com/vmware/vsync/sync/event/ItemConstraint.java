package com.vmware.vsync.sync.event;

import java.util.EventObject;

/**
 * Fired by a provider when a change breaks a constraint, such as a unique field.
 */
public class ItemConstraint extends EventObject {

  private static final long serialVersionUID = 1L;

  /**
   * @param source the object on which the event occurred.
   */
  public ItemConstraint(Object source) {
    super(source);
  }
}
