/*
 * Carries one batch of changes bound for an endpoint, together with the endpoint string, data
 * cached by SyncId and a serialization type. Each constructor sets only one of the two batch
 * fields, and the other stays null. equals and hashCode compare the two batches, the endpoint and
 * the cached data but not serializationType, so two infos that differ only in that type are equal.
 */
package com.vmware.vsync.data;

import java.util.Map;
import java.util.Objects;

/**
 * Holds a change batch or full enumeration change batch to be processed
 * at an endpoint, together with cached data and the serialization type.
 */
public class ProcessChangeInfo {
    /**
     * The setters do not clear the other batch field, so calling both setters leaves both batches
     * set.
     */
    ChangeBatch changeBatch;
    FullEnumerationChangeBatch fullEnumerationChangeBatch;
    String endpoint;
    /**
     * No constructor sets this, so it stays null until setCachedData is called.
     */
    Map<SyncId, Object> cachedData;
    SerializationTypeEnum serializationType;

    public Map<SyncId, Object> getCachedData() {
        return cachedData;
    }

    public void setCachedData(Map<SyncId, Object> cachedData) {
        this.cachedData = cachedData;
    }


    public ProcessChangeInfo() {

    }

    public ChangeBatch getChangeBatch() {
        return changeBatch;
    }

    public void setChangeBatch(ChangeBatch changeBatch) {
        this.changeBatch = changeBatch;
    }

    public FullEnumerationChangeBatch getFullEnumerationChangeBatch() {
        return fullEnumerationChangeBatch;
    }

    public void setFullEnumerationChangeBatch(FullEnumerationChangeBatch fullEnumerationChangeBatch) {
        this.fullEnumerationChangeBatch = fullEnumerationChangeBatch;
    }


    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public SerializationTypeEnum getSerializationType() {
        return serializationType;
    }

    public void setSerializationType(SerializationTypeEnum serializationType) {
        this.serializationType = serializationType;
    }

    public ProcessChangeInfo(ChangeBatch changeBatch, String endpoint) {
        this.changeBatch = changeBatch;
        this.endpoint = endpoint;
    }

    public ProcessChangeInfo(FullEnumerationChangeBatch fullEnumerationChangeBatch, String endpoint) {
        this.fullEnumerationChangeBatch = fullEnumerationChangeBatch;
        this.endpoint = endpoint;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means an instance of a subclass never equals a plain
        // ProcessChangeInfo.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ProcessChangeInfo that = (ProcessChangeInfo) o;
        return Objects.equals(changeBatch, that.changeBatch) &&
                Objects.equals(endpoint, that.endpoint) &&
                Objects.equals(cachedData, that.cachedData) &&
                Objects.equals(fullEnumerationChangeBatch, that.fullEnumerationChangeBatch);
    }

    @Override
    public int hashCode() {
        // The hash depends on ChangeBatch.hashCode, which reads the batch's changes list. Adding
        // changes after this info is stored as a hash key therefore changes its hash.
        return Objects.hash(changeBatch, endpoint, cachedData, fullEnumerationChangeBatch);
    }
}
