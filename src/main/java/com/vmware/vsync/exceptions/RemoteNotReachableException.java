/*
 * Sync exception for a remote that cannot be reached; its four constructors only pass the optional
 * message and cause on to SyncException.
 */
package com.vmware.vsync.exceptions;

public class RemoteNotReachableException extends SyncException {

    private static final long serialVersionUID = 1L;

    public RemoteNotReachableException() {
        super();
    }

    public RemoteNotReachableException(String message) {
        super(message);
    }

    public RemoteNotReachableException(Throwable cause) {
        super(cause);
    }

    public RemoteNotReachableException(String message, Throwable cause) {
        super(message, cause);
    }

}
