/*
 * Adds to VcSyncProvider the operations a provider offers through an API: reading sync
 * configuration and a session string, resolving an object from a SyncId and item id, enumerating
 * items as a map of ids to integers, deleting items, checking whether item metadata may be
 * deleted, refreshing one or all items, rebuilding metadata and reading an item id prefix.
 */
package com.vmware.vsync.interfaces;

import com.vmware.vsync.data.SyncConfigInfo;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.exceptions.SyncException;

import java.util.Map;

public interface ApiSyncProvider extends VcSyncProvider {

    public SyncConfigInfo getSyncInfo() throws Exception;

    public Object getObjectFromId(SyncId sourceId, String id) throws Exception;

    public String getSession() throws Exception;

    public Map<String, Integer> enumerateItems() throws Exception;

    public void delete(String itemId) throws SyncException;

    // Check if the metadata for the given itemId can be deleted or not
    public boolean canDeleteItemMetadata(String itemId) throws Exception;
    
    public void updateAllItems();
    
    public void updateOneItem(String itemId, long hours, boolean forceUpdate);
    
    public void recreateMetadata() throws Exception;
    
    public Long getItemIdPrefix(String itemId) throws Exception;
}
