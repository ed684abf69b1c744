package com.vmware.vsync.exceptions;

/**
 * The metadata store failed or returned data it should not.
 */
public class MetadataStoreException extends SyncException {

    private static final long serialVersionUID = 1L;

    public MetadataStoreException(String message) {
        super(message);
    }
}
