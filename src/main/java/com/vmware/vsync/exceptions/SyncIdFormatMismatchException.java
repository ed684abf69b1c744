package com.vmware.vsync.exceptions;

/**
 * An id does not fit the format that the provider specified.
 */
public class SyncIdFormatMismatchException extends SyncException {

    private static final long serialVersionUID = 1L;

    public SyncIdFormatMismatchException() {
        super();
    }

    public SyncIdFormatMismatchException(String message) {
        super(message);
    }
}
