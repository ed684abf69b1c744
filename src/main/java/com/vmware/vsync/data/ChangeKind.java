package com.vmware.vsync.data;

/**
 * The kind of change an ItemChange carries.
 */
public enum ChangeKind {
    /**
     * The item was created or updated.
     */
    UPDATE,
    /**
     * The item was deleted; the change is a tombstone.
     */
    DELETED,
    /**
     * The replica does not have the item.
     */
    UNKNOWN
}
