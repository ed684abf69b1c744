package com.vmware.vsync.metadataservices;

/**
 * Finds the items that a replica deleted without leaving tombstones, for a full enumeration sync.
 */
public abstract class DeleteDetector {
}
