package com.vmware.vsync.exceptions;

/**
 * The fields given for a unique lookup do not form one unique index.
 */
public class KeyUniquenessException extends MetadataStoreException {

    private static final long serialVersionUID = 1L;

    public KeyUniquenessException(String message) {
        super(message);
    }
}
