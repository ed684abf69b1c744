package com.vmware.vsync.sync;

/**
 * How a conflict between updates of one item on several replicas is resolved.
 */
public enum ConflictResolutionPolicy {
    APPLICATION_DEFINED
}
