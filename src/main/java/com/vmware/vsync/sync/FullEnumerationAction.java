package com.vmware.vsync.sync;

/**
 * Enum used to track the action need to be performed on full enumeration
 */
public enum FullEnumerationAction {
    Abort, 
    /**
     * Full is matched case-insensitively by name against a failed status reason, and that match
     * triggers a full enumeration.
     */
    Full,
    Partial
}
