package com.vmware.vsync.exceptions;

/**
 * A provider refuses a sync operation in its current state, such as a second session.
 */
public class SyncInvalidOperationException extends SyncException {

    private static final long serialVersionUID = 1L;

    public SyncInvalidOperationException(String message) {
        super(message);
    }
}
