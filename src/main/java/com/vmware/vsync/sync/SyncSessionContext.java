/*
 * Callbacks a provider gets during a session: cancellation check, progress reporting, and session
 * id access.
 */
package com.vmware.vsync.sync;

import com.vmware.vsync.sync.event.SyncStageProgress;

import java.util.UUID;

public interface SyncSessionContext {
    boolean isCancelled();

    void onProgressChanged(SyncStageProgress progress);

    void setSessionId(UUID sessionId);

    UUID getSessionId();
}
