package com.vmware.vsync.sync;

/**
 * The order in which a session moves changes between the local and the remote provider. UPLOAD
 * sends local changes to the remote, DOWNLOAD brings remote changes to the local.
 */
public enum SyncDirectionOrder {
    UPLOAD,
    DOWNLOAD,
    UPLOAD_AND_DOWNLOAD,
    DOWNLOAD_AND_UPLOAD
}
