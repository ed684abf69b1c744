/*
 * Roots the sync library's checked exceptions so one catch clause covers them all; each
 * constructor hands its message and cause straight to Exception.
 */
package com.vmware.vsync.exceptions;

/**
 * Base of the exceptions that the sync library throws.
 */
public class SyncException extends Exception {

    private static final long serialVersionUID = 1L;

    public SyncException() {
        super();
    }

    public SyncException(String message) {
        super(message);
    }

    public SyncException(Throwable cause) {
        super(cause);
    }

    public SyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
