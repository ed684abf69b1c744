package com.vmware.vsync.exceptions;

/**
 * The metadata store holds no replica with the given id.
 */
public class ReplicaMetadataNotFoundException extends MetadataStoreException {

    private static final long serialVersionUID = 1L;

    public ReplicaMetadataNotFoundException(String message) {
        super(message);
    }
}
