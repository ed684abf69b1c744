/*
 * Sync exception for a sync already in progress; its four constructors only forward the optional
 * message and cause to SyncException.
 */
package com.vmware.vsync.exceptions;

public class SyncInProgressException extends SyncException {

    private static final long serialVersionUID = 1L;

    public SyncInProgressException() {
        super();
    }

    public SyncInProgressException(String message) {
        super(message);
    }

    public SyncInProgressException(Throwable cause) {
        super(cause);
    }

    public SyncInProgressException(String message, Throwable cause) {
        super(message, cause);
    }

}
