/*
 * Signals a required argument that is null; being an ArgumentException, handlers of bad arguments
 * catch it too.
 */
package com.vmware.vsync.exceptions;

/**
 * A required argument is null.
 */
public class ArgumentNullException extends ArgumentException {

    private static final long serialVersionUID = 1L;

    public ArgumentNullException() {
        super();
    }

    public ArgumentNullException(String message) {
        super(message);
    }
}
