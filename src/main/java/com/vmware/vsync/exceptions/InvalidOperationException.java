package com.vmware.vsync.exceptions;

/**
 * The call does not fit the object's current state.
 */
public class InvalidOperationException extends SyncException {

    private static final long serialVersionUID = 1L;

    public InvalidOperationException(String message) {
        super(message);
    }
}
