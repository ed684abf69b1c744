package com.vmware.vsync.exceptions;

/**
 * The change batch can no longer be changed.
 */
public class ChangeBatchIsReadOnlyException extends SyncException {

    private static final long serialVersionUID = 1L;
}
