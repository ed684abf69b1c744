package com.vmware.vsync.sync;

/**
 * READY is set only at construction. cancel() moves through CANCELING to CANCELED.
 */
public enum SyncOrchestratorState {
    

    /**
     * The session is canceled
     */
    CANCELED,

    /**
     * The session is in the process of being cancelled
     */
    CANCELING,

    /**
     * The session is downloading (pulling) changes from the remote provider
     */
    DOWNLOADING,

    /**
     * The session is ready for starting an operation
     */
    READY,

    /**
     * Session is uploading (pushing) changes to the remote provider
     */
    UPLOADING,

    /**
     * Session is uploading and then downloading changes respectively.
     */
    UPLOADING_AND_DOWNLOADING,

    /**
     * Session is downloading and then uploading changes respectively.
     */
    DOWNLOADING_AND_UPLOADING;
}
