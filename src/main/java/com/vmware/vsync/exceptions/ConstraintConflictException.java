/*
 * Sync exception for a constraint conflict. Only the message-and-id constructor records the
 * conflicting data's identifier in dataId; the other two constructors leave it null.
 */
package com.vmware.vsync.exceptions;

public class ConstraintConflictException extends SyncException {

    private static final long serialVersionUID = 1L;
    
    public String dataId;

    public ConstraintConflictException(String message, String id) {
        super(message);
        dataId = id;
    }

    public ConstraintConflictException(Throwable cause) {
        super(cause);
    }

    public ConstraintConflictException(String message, Throwable cause) {
        super(message, cause);
    }
}
