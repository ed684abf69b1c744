package com.vmware.vsync.sync;

/**
 * Which provider of a session reports progress.
 */
public enum SyncProviderPosition {
    LOCAL,
    REMOTE
}
