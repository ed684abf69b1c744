package com.vmware.vsync.exceptions;

/**
 * The metadata store cannot run the operation, such as a lookup on a field that is not a unique index.
 */
public class MetadataStoreInvalidOperationException extends MetadataStoreException {

    private static final long serialVersionUID = 1L;

    public MetadataStoreInvalidOperationException(String message) {
        super(message);
    }
}
