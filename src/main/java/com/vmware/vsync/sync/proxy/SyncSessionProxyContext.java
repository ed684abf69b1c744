package com.vmware.vsync.sync.proxy;

import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.exceptions.ArgumentNullException;
import com.vmware.vsync.sync.SyncEventHandler;
import com.vmware.vsync.sync.SyncSessionContext;
import com.vmware.vsync.sync.event.SyncStageProgress;

import java.util.UUID;

/**
 * Proxy implementation of SyncSessionContext to be used with
 * SyncProviderProxy.
 */
public class SyncSessionProxyContext implements SyncSessionContext {

  private byte[] changeApplierInfo;

  /**
   * Creates a new instance of SyncSessionProxyContext
   */
  public SyncSessionProxyContext(SyncIdFormatGroup idFormats,
                                 SyncEventHandler eventHandler)
      throws ArgumentNullException {

    if (idFormats == null) {
      throw new ArgumentNullException("SyncIdFormatsGroup is null");
    }
  }

  /**
   * Returns a copy of the change applier info.
   *
   * @return copy of changeApplierInfo, or null if none is set
   */
  public byte[] getChangeApplierInfo() {
    if (this.changeApplierInfo == null) {
      return null;
    }
    return this.changeApplierInfo.clone();
  }

  /**
   * Stores a copy of the change applier info.
   *
   * @param info changeApplierInfo
   */
  public void setChangeApplierInfo(byte[] info) {
    if (info == null) {
      this.changeApplierInfo = null;
    } else {
      this.changeApplierInfo = info.clone();
    }
  }

  @Override
  public boolean isCancelled() {
    return false;
  }

  @Override
  public void onProgressChanged(SyncStageProgress progress) { }

  @Override
  public void setSessionId(UUID sessionId) { }

  @Override
  public UUID getSessionId() {
    return null;
  }
}
