/*
 * Defines what a replica exposes to take part in sync: session start and end, producing
 * incremental or full-enumeration change batches, and applying a source's batches under a conflict
 * resolution policy. Outgoing batches travel as ChangeBatchParameters, which pair one batch with a
 * ChangeDataRetriever. Applying a batch returns a SyncStatus carrying a success or failure flag, a
 * reason and a SyncOperationStats. The stats object keeps separate upload and download counters,
 * and its isUpload flag decides which set each increment touches.
 */
package com.vmware.vsync.interfaces;

import com.vmware.vsync.data.ChangeBatch;
import com.vmware.vsync.data.FullEnumerationChangeBatch;
import com.vmware.vsync.data.SyncBatchParameters;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.data.SyncProviderConfiguration;
import com.vmware.vsync.data.knowledge.SyncKnowledge;
import com.vmware.vsync.exceptions.SyncException;
import com.vmware.vsync.sync.ConflictResolutionPolicy;
import com.vmware.vsync.sync.SyncEventHandler;
import com.vmware.vsync.sync.SyncSessionContext;

import java.time.Instant;
import java.util.Objects;

/**
 * The SyncProvider represents a replica that can synchronize with other replicas.
 */
public interface SyncProvider {

    SyncProviderConfiguration getSyncProviderConfiguration();

    SyncIdFormatGroup getIdFormats();

    /**
     * Pairs a change batch with a ChangeDataRetriever. Each constructor fills exactly one of the
     * two batch fields and leaves the other null, so the non-null field tells whether an
     * incremental or a full-enumeration batch was supplied.
     */
    class ChangeBatchParameters {
        // this object holds either a ChangeBatch or a FullEnumerationChangeBatch
        public ChangeBatch changeBatch;
        public FullEnumerationChangeBatch fullEnumerationChangeBatch;
        public ChangeDataRetriever changeDataRetriever;

        /**
         * Incremental form; fullEnumerationChangeBatch stays null.
         */
        public ChangeBatchParameters(ChangeBatch changeBatch, ChangeDataRetriever changeDataRetriever) {
            this.changeBatch = changeBatch;
            this.changeDataRetriever = changeDataRetriever;
        }

        /**
         * Full-enumeration form; changeBatch stays null, even though the parameter here is also
         * named changeBatch.
         */
        public ChangeBatchParameters(FullEnumerationChangeBatch changeBatch, ChangeDataRetriever changeDataRetriever) {
            fullEnumerationChangeBatch = changeBatch;
            this.changeDataRetriever = changeDataRetriever;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ChangeBatchParameters that = (ChangeBatchParameters) o;
            // All three fields are compared with null-safe Objects.equals, so two instances built
            // by different constructors never match unless both batches are null.
            return Objects.equals(changeBatch, that.changeBatch) && Objects.equals(changeDataRetriever,
                    that.changeDataRetriever)
                    && Objects.equals(fullEnumerationChangeBatch, that.fullEnumerationChangeBatch);
        }
    }

    //----------------------------
    // Sync framework API's
    //----------------------------

    void beginSession(SyncSessionContext context) throws SyncException;

    void endSession(SyncSessionContext context) throws SyncException;

    SyncBatchParameters getSyncBatchParameters() throws Exception;

    ChangeBatchParameters getChangeBatch(int batchSize, SyncKnowledge ticksFilter) throws Exception;

    ChangeBatchParameters getFullEnumerationChangeBatch(int batchSize, SyncId lowerBoundId, SyncKnowledge ticksFilter) throws Exception;

    /**
     * Takes a SyncOperationStats in addition to the parameters of
     * processFullEnumerationChangeBatch, which has no stats parameter.
     */
    SyncStatus processChangeBatch(ConflictResolutionPolicy crp, ChangeBatch sourceChanges,
            ChangeDataRetriever changeDataRetriever, SyncEventHandler progress, SyncOperationStats stats)
            throws Exception;

    SyncStatus processFullEnumerationChangeBatch(ConflictResolutionPolicy crp,
            FullEnumerationChangeBatch sourceChanges, ChangeDataRetriever changeDataRetriever,
            SyncEventHandler progress) throws Exception;

    SyncSessionContext getSyncSessionContext();

    /**
     * Holds statistics for the sync operation status.
     */
    class SyncOperationStats {

        /**
         * Chooses the counter set that incrementChangesCount updates. It defaults to true, so a
         * fresh instance counts uploads until setIsUpload(false) is called.
         */
        boolean isUpload = true;

        // Download changes statistics
        int downloadChangesApplied = 0;
        int downloadChangesFailed = 0;
        /**
         * Kept equal to applied plus failed by incrementChangesCount, though
         * setDownloadChangesTotal can store any value in between.
         */
        int downloadChangesTotal = 0;

        // Starting and ending times of the sync operation
        Instant syncStartTime = Instant.EPOCH;
        /**
         * Both times start at Instant.EPOCH rather than null, so their getters return null only
         * after a setter stores null.
         */
        Instant syncEndTime = Instant.EPOCH;

        // Upload changes statistics
        int uploadChangesApplied = 0;
        int uploadChangesFailed = 0;
        int uploadChangesTotal = 0;

        public boolean getIsUpload() {
            return isUpload;
        }

        public void setIsUpload(boolean isUpload) {
            this.isUpload = isUpload;
        }

        public int getDownloadChangesApplied() {
            return downloadChangesApplied;
        }

        public void setDownloadChangesApplied(int downloadChangesApplied) {
            this.downloadChangesApplied = downloadChangesApplied;
        }

        public int getDownloadChangesFailed() {
            return downloadChangesFailed;
        }

        public void setDownloadChangesFailed(int downloadChangesFailed) {
            this.downloadChangesFailed = downloadChangesFailed;
        }

        public int getDownloadChangesTotal() {
            return downloadChangesTotal;
        }

        public void setDownloadChangesTotal(int downloadChangesTotal) {
            this.downloadChangesTotal = downloadChangesTotal;
        }

        public Instant getSyncStartTime() {
            return syncStartTime;
        }

        public void setSyncStartTime(Instant syncStartTime) {
            this.syncStartTime = syncStartTime;
        }

        public Instant getSyncEndTime() {
            return syncEndTime;
        }

        public void setSyncEndTime(Instant syncEndTime) {
            this.syncEndTime = syncEndTime;
        }

        public int getUploadChangesApplied() {
            return uploadChangesApplied;
        }

        public void setUploadChangesApplied(int uploadChangesApplied) {
            this.uploadChangesApplied = uploadChangesApplied;
        }

        public int getUploadChangesFailed() {
            return uploadChangesFailed;
        }

        public void setUploadChangesFailed(int uploadChangesFailed) {
            this.uploadChangesFailed = uploadChangesFailed;
        }

        public int getUploadChangesTotal() {
            return uploadChangesTotal;
        }

        public void setUploadChangesTotal(int uploadChangesTotal) {
            this.uploadChangesTotal = uploadChangesTotal;
        }

        /**
         * Adds the deltas to the current direction's applied and failed counters, then recomputes
         * that direction's total from them instead of adding to it. Example: isUpload true,
         * applied 3, failed 1; a call with (2, 1) gives applied 5, failed 2, total 7. The other
         * direction's counters are untouched. The counters are int and wrap on overflow.
         */
        public void incrementChangesCount(int changesApplied, int changesFailed) {

            if (this.isUpload) {
                this.uploadChangesApplied += changesApplied;
                this.uploadChangesFailed += changesFailed;
                // Because the total is recomputed, any value stored earlier through
                // setUploadChangesTotal is overwritten here; the download branch behaves the same
                // way.
                this.uploadChangesTotal = this.uploadChangesApplied + this.uploadChangesFailed;
            } else {
                this.downloadChangesApplied += changesApplied;
                this.downloadChangesFailed += changesFailed;
                this.downloadChangesTotal = this.downloadChangesApplied + this.downloadChangesFailed;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SyncOperationStats that = (SyncOperationStats) o;
            // The primitives are boxed for Objects.equals. Two stats match only if the direction
            // flag, all six counters and both times agree.
            return Objects.equals(isUpload, that.isUpload)
                    && Objects.equals(downloadChangesApplied, that.downloadChangesApplied)
                    && Objects.equals(downloadChangesFailed, that.downloadChangesFailed) && Objects
                    .equals(downloadChangesTotal, that.downloadChangesTotal) && Objects.equals(syncStartTime, that.syncStartTime)
                   && Objects.equals(syncEndTime, that.syncEndTime) && Objects.equals(uploadChangesApplied, that.uploadChangesApplied)
                   && Objects.equals(uploadChangesFailed, that.uploadChangesFailed)
                   && Objects.equals(uploadChangesTotal, that.uploadChangesTotal);
        }
    }

    /**
     * Holds current status of the Sync operation.
     */
    class SyncStatus {

        public enum SyncStatusEnum {
            SUCCESS,
            FAILURE
        }

        /**
         * After the no-argument constructor, all three fields stay null until setStatus is called.
         */
        SyncStatusEnum status;
        String reason;
        SyncOperationStats opStats;

        public SyncStatus() {

        }

        /**
         * Does the same as the three-argument constructor, so a default-built status can be filled
         * in later. A null reason is stored as an empty string, so getReason returns null only
         * before any setStatus call on a default-built instance.
         */
        public void setStatus(SyncStatusEnum status, String reason, SyncOperationStats stats) {
            this.status = status;
            if (reason == null) {
                this.reason = "";
            } else {
                this.reason = reason;
            }
            this.opStats = stats;
        }

        /**
         * Status and stats are stored as given, even when null; only the reason is normalised,
         * with null becoming an empty string.
         */
        public SyncStatus(SyncStatusEnum status, String reason, SyncOperationStats stats) {
            this.status = status;
            if (reason == null) {
                this.reason = "";
            } else {
                this.reason = reason;
            }
            this.opStats = stats;
        }

        public SyncStatusEnum getStatus() {
            return status;
        }

        public String getReason() {
            return reason;
        }

        /**
         * Returns the stored stats reference itself, so later changes made through that object
         * also show in this status.
         */
        public SyncOperationStats getStats() {
            return opStats;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SyncStatus that = (SyncStatus) o;
            // The stats are compared through SyncOperationStats.equals, so two statuses holding
            // separate but field-equal stats objects are equal.
            return Objects.equals(status, that.status) && Objects.equals(reason, that.reason) && Objects
                    .equals(opStats, that.opStats);
        }
    }
}
