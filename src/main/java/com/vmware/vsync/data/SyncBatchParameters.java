package com.vmware.vsync.data;

import com.vmware.vsync.data.knowledge.SyncKnowledge;

import java.util.Objects;

/**
 * Parameters for requesting a batch of changes:
 * the desired batch size and the knowledge.
 */
public final class SyncBatchParameters {
    /**
     * The desired destination knowledge.
     */
    SyncKnowledge knowledge;
    /**
     * The desired batch size (typically in number of changes).
     */
    int batchSize;

    /**
     * Default constructor.
     */
    public SyncBatchParameters() {
    }

    /**
     * Constructor.
     *
     * @param batchSize Desired batch size.
     * @param knowledge Desired destination knowledge.
     */
    public SyncBatchParameters(int batchSize, final SyncKnowledge knowledge) {
        // batchSize is stored as given; zero and negative values are not rejected here.
        this.batchSize = batchSize;
        this.knowledge = knowledge;
    }

    /**
     * Getter for Knowledge field.
     * @return SyncKnowledge object
     */
    public SyncKnowledge getKnowledge() {
        return knowledge;
    }

    /**
     * Getter for BatchSize field.
     * @return batch size value of the SyncBatchParameters object.
     */
    public int getBatchSize() {
        return batchSize;
    }


    /**
     * Setter for Knowledge.
     * @param knowledge new knowledge.
     */
    public void setKnowledge(final SyncKnowledge knowledge) {
        this.knowledge = knowledge;
    }

    /**
     * Setter for BatchSize.
     * @param size batch size
     */
    public void setBatchSize(int size) {
        this.batchSize = size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SyncBatchParameters that = (SyncBatchParameters) o;
        // Both fields are compared, and knowledge may be null on either side; knowledge is
        // compared through SyncKnowledge.equals.
        return batchSize == that.batchSize && Objects.equals(knowledge, that.knowledge);
    }

    @Override
    public int hashCode() {
        return Objects.hash(batchSize, knowledge);
    }
}
