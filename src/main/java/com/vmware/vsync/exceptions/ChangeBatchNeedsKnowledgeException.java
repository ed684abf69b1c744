package com.vmware.vsync.exceptions;

/**
 * The change batch's knowledge is asked for before its group has ended.
 */
public class ChangeBatchNeedsKnowledgeException extends SyncException {

    private static final long serialVersionUID = 1L;

    public ChangeBatchNeedsKnowledgeException(String message) {
        super(message);
    }
}
