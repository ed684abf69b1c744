package com.vmware.vsync.exceptions;

/**
 * An argument has a wrong value.
 */
public class ArgumentException extends SyncException {

    private static final long serialVersionUID = 1L;

    public ArgumentException() {
        super();
    }

    public ArgumentException(String message) {
        super(message);
    }
}
