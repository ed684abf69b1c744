package com.vmware.vsync.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vsync.data.knowledge.ForgottenKnowledge;
import com.vmware.vsync.data.knowledge.KnowledgeBuilder;
import com.vmware.vsync.data.knowledge.SyncKnowledge;
import com.vmware.vsync.exceptions.ArgumentNullException;
import com.vmware.vsync.exceptions.ChangeBatchIsReadOnlyException;
import com.vmware.vsync.exceptions.ChangeBatchNeedsKnowledgeException;
import com.vmware.vsync.exceptions.InvalidOperationException;
import com.vmware.vsync.exceptions.SyncException;

import java.util.Objects;

/**
 * A batch of changes.
 */
public final class ChangeBatch extends ChangeBatchBase {
    /**
     * Construct a new ChangeBatch instance.
     */
    public ChangeBatch() {
        super();
    }

    /**
     * Construct a new ChangeBatch instance
     * with the specified target replica knowledge instance
     * and source forgotten knowledge.
     *
     * @param formats                   The Sync ID format of the target.
     * @param destinationKnowledge      The destination knowledge.
     * @param sourceForgottenKnowledge  The source forgotten knowledge.
     * @throws ArgumentNullException    formats or destinationKnowledge is null.
     */
    public ChangeBatch(
            final SyncIdFormatGroup formats,
            final SyncKnowledge destinationKnowledge,
            final ForgottenKnowledge sourceForgottenKnowledge) throws ArgumentNullException {
        // formats is only checked for null and is not stored; the format group used later in
        // getLearnedKnowledge comes from madeWithKnowledge.
        if (formats == null) {
            throw new ArgumentNullException("SyncIdFormatGroup is null");
        }

        if (destinationKnowledge == null) {
            throw new ArgumentNullException("destination knowledge is null");
        }

        // sourceForgottenKnowledge is optional and is stored as given, null included.
        this.destinationKnowledge = destinationKnowledge;
        this.sourceForgottenKnowledge = sourceForgottenKnowledge;
    }

    /**
     * Construct a new ChangeBatch instance with a specified
     * target replica knowledge instance,
     * source forgotten knowledge, and full enumeration lower bound value.
     * The lower bound is not stored.
     *
     * @param formats                   Sync version format of the target.
     * @param destinationKnowledge      Target replica knowledge.
     * @param sourceForgottenKnowledge  Source forgotten knowledge.
     * @param fullEnumerationLowerBound Lower bound Full Enumeration value.
     * @throws ArgumentNullException    formats or destinationKnowledge is null.
     */
    public ChangeBatch(
            final SyncIdFormatGroup formats,
            final SyncKnowledge destinationKnowledge,
            final ForgottenKnowledge sourceForgottenKnowledge,
            final SyncId fullEnumerationLowerBound) throws ArgumentNullException {
        super();
        if (formats == null) {
            throw new ArgumentNullException("SyncIdFormatGroup is null");
        }

        if (destinationKnowledge == null) {
            throw new ArgumentNullException("destination knowledge is null");
        }

        this.destinationKnowledge = destinationKnowledge;
        this.sourceForgottenKnowledge = sourceForgottenKnowledge;
    }

    /**
     * Begins an interval of unordered changes.
     *
     * @throws InvalidOperationException         if a change group
     *                                           has already been started.
     * @throws ChangeBatchIsReadOnlyException    Change batch is read only
     *
     */
    public void beginUnorderedGroup() throws InvalidOperationException,
            ChangeBatchIsReadOnlyException {
        // Ordered and unordered groups share the one isBatchStarted flag, so at most one group of
        // either kind can be open, and a second begin throws until the first is ended.
        if (isBatchStarted) {
            throw new InvalidOperationException("Change group already started");
        }
        isBatchStarted = true;
    }

    /**
     * Ends an interval of unordered changes.
     *
     * @param madeWithKnowledge
     *            Base knowledge used to calculate the changes in this interval.
     * @param allChangeForKnowledgeIncluded allChangesForKnowledgeIncluded
     * @throws ArgumentNullException
     *             Occurs when madeWithKnowledge is null.
     * @throws InvalidOperationException
     *             Occurs when beginUnorderedGroup
     *             has not been called before this.
     * @throws ChangeBatchIsReadOnlyException Change batch is read only
     */
    public void endUnorderedGroup(
            final SyncKnowledge madeWithKnowledge,
            final Boolean allChangeForKnowledgeIncluded)
            throws ArgumentNullException,
            ChangeBatchIsReadOnlyException,
            InvalidOperationException {
        // The null check runs before the open-group check, so a null madeWithKnowledge reports
        // ArgumentNullException even when no group is open.
        if (madeWithKnowledge == null) {
            throw new ArgumentNullException("madeWithKnowledge is null");
        }

        if (!isBatchStarted) {
            throw new InvalidOperationException("No change group");
        }

        // Ending a group replaces any madeWithKnowledge left by an earlier group; the last group
        // ended decides the batch's made-with knowledge.
        isBatchStarted = false;
        this.madeWithKnowledge = madeWithKnowledge;
    }


    /**
     * Generates the learned knowledge from the current
     * state changes in this change batch.
     *
     * @return The learned knowledge.
     * @throws SyncException if the batch is still started or the knowledge cannot be built.
     */
    @JsonIgnore
    public SyncKnowledge getLearnedKnowledge()
            throws SyncException {

        // Learned knowledge can only be read between groups; while a group is open this throws.
        if (isBatchStarted) {
            throw new ChangeBatchNeedsKnowledgeException("change batch was started but now ended.");
        }

        final KnowledgeBuilder learnedKnowledge =
                new KnowledgeBuilder(
                        madeWithKnowledge.getSyncIdFormatGroup());

        // Logged conflict knowledge goes in first. Its builder was seeded with the made-with
        // replica id when the first conflict was logged, so that id keeps its place as the first
        // key.
        if (null != conflictKnowledge) {
            learnedKnowledge.combine(conflictKnowledge);
        }

        // Make sure the madeWithKnowledge's 'root' sync id is added as the first
        // key in the resulting knowledge.
        learnedKnowledge.addReplicaKeyMapEntry(madeWithKnowledge.getReplicaId());

        // Each change's replica id is registered before its knowledge is combined, so replica keys
        // follow the order in which changes were added. change.getLearnedKnowledge reads this
        // batch through the change's back-pointer, which addChange sets.
        for (ItemChange change : changes) {
            learnedKnowledge.addReplicaKeyMapEntry(change.getReplicaId());
            learnedKnowledge.combine(change.getLearnedKnowledge());
        }
        return learnedKnowledge.buildSyncKnowledge();
    }

    /**
     * Gets the prerequisite knowledge of this change batch.
     * Not implemented.
     *
     * @return The prerequisite knowledge.
     * @throws Exception Always, not implemented.
     */
    @JsonIgnore
    public SyncKnowledge getPrerequisiteKnowledge()
            throws Exception {
        throw new Exception("not implemented");
    }

    /**
     * For a change batch, generate the destination replica's knowledge
     * after the destination replica has applied the changes.
     * Not implemented.
     *
     * @param destinationKnowledge The destination knowledge.
     * @return The new knowledge.
     * @throws Exception Always, not implemented.
     */
    @JsonIgnore
    public SyncKnowledge getLearnedKnowledgeWithPrerequisite(
            final SyncKnowledge destinationKnowledge)
            throws Exception {
        throw new Exception("not implemented");
    }

    /**
     * Equality covers the last-batch flag, the work estimate, the changes, the made-with and
     * destination knowledge, the logged conflicts and the conflict knowledge. The started flag,
     * the forgotten knowledge and the remaining estimate are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ChangeBatch that = (ChangeBatch) o;
        return isLastBatch == that.isLastBatch &&
                workEstimate == that.workEstimate &&
                Objects.equals(changes, that.changes) &&
                Objects.equals(madeWithKnowledge, that.madeWithKnowledge) &&
                Objects.equals(destinationKnowledge, that.destinationKnowledge) &&
                Objects.equals(loggedConflicts, that.loggedConflicts) &&
                Objects.equals(conflictKnowledge, that.conflictKnowledge);
    }

    @Override
    public int hashCode() {
        return Objects.hash(isLastBatch, workEstimate, changes, madeWithKnowledge, destinationKnowledge,
                loggedConflicts, conflictKnowledge);
    }

}
