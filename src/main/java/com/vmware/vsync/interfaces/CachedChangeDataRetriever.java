/*
 * Extends ChangeDataRetriever with a replaceable map of cached data keyed by SyncId, setters for
 * the source id format group and the serialization type, a getter for that type, and access to the
 * retriever's endpoint URI.
 */
package com.vmware.vsync.interfaces;

import com.vmware.vsync.data.SerializationTypeEnum;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.SyncIdFormatGroup;

import java.net.URI;
import java.util.Map;

public interface CachedChangeDataRetriever extends ChangeDataRetriever {

    Map<SyncId, Object> getCachedData();

    void setCachedData(Map<SyncId, Object> cachedData);

    void setSyncIdFormatGroup(SyncIdFormatGroup srcSyncIdFormatGroup);

    void setSerializationType(SerializationTypeEnum serializationType);

    SerializationTypeEnum getSerializationType();

    URI getEndPointUri() throws Exception;
}
