package com.vmware.vsync.sync;

/**
 * The stages a session reports progress for, in order.
 */
public enum SessionProgressStage {
    CHANGE_DETECTION,
    CHANGE_ENUMERATION,
    CHANGE_APPLICATION,
    COMPLETED
}
