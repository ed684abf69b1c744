package com.vmware.vsync.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vsync.data.knowledge.ForgottenKnowledge;
import com.vmware.vsync.data.knowledge.KnowledgeBuilder;
import com.vmware.vsync.data.knowledge.SyncKnowledge;
import com.vmware.vsync.exceptions.ArgumentNullException;
import com.vmware.vsync.exceptions.ChangeBatchIsReadOnlyException;
import com.vmware.vsync.exceptions.InvalidOperationException;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the base class for the {@link ChangeBatch} and
 * {@link FullEnumerationChangeBatch} objects. It holds the changes,
 * logged conflicts and knowledge of a batch.
 */
public abstract class ChangeBatchBase {

    /**
     * The list of changes contained in this change batch.
     */
    protected List<ItemChange> changes = new ArrayList<>();

    /**
     * Indicates if this is the last change batch
     * needed to satisfy the current synchronization session.
     */
    protected boolean isLastBatch = false;

    /**
     * Indicates if this a started change batch.
     */
    protected boolean isBatchStarted = false;

    /**
     * Knowledge with which the changes in this batch were made.
     */
    protected SyncKnowledge madeWithKnowledge;

    /**
     * The destination replica's knowledge.
     */
    protected SyncKnowledge destinationKnowledge;

    /**
     * Source replica's forgotten knowledge.
     */
    protected ForgottenKnowledge sourceForgottenKnowledge;

    /**
     * Work estimate for the change batch.
     */
    protected int workEstimate = 0;

    /**
     * Remaining work estimate for the synchronization session.
     */
    protected int remainingWorkEstimate = 0;

    /**
     * Conflicts logged in this change batch.
     */
    protected List<ItemChange> loggedConflicts = new ArrayList<>();

    /**
     * Knowledge of the logged conflicts.
     */
    protected KnowledgeBuilder conflictKnowledge;

    /**
     * Gets the target replica knowledge.
     *
     * @return The destination knowledge.
     */
    public SyncKnowledge getDestinationKnowledge() {
        return destinationKnowledge;
    }

    /**
     * Sets the target replica knowledge.
     *
     * @param destinationKnowledge Knowledge provided by sync destination.
     */
    public void setDestinationKnowledge(final SyncKnowledge destinationKnowledge) {
        // Every ItemChange in this batch reads this knowledge when it builds its learned
        // knowledge, so replacing it changes the results of later calls.
        this.destinationKnowledge = destinationKnowledge;
    }

    /**
     * Gets the source replica's forgotten knowledge.
     *
     * @return The source's forgotten knowledge.
     */
    public ForgottenKnowledge getSourceForgottenKnowledge() {
        return sourceForgottenKnowledge;
    }

    /**
     * Sets the source replica's forgotten knowledge.
     *
     * @param sourceForgottenKnowledge Source Forgotten knowledge
     *                                 exported by the source replica.
     */
    public void setSourceForgottenKnowledge(final ForgottenKnowledge sourceForgottenKnowledge) {
        this.sourceForgottenKnowledge = sourceForgottenKnowledge;
    }

    /**
     * Sets a value indicating whether the current ChangeBatch
     * is the last ChangeBatch.
     * @param isLastBatch Boolean, true/false if current change batch is the last one.
     */
    public void setLastBatch(final boolean isLastBatch) {
        this.isLastBatch = isLastBatch;
    }

    /**
     * Marks a ChangeBatch as the last ChangeBatch
     * that is needed to satisfy the current sync session.
     */
    public void setLastBatch() {
        this.isLastBatch = true;
    }

    /**
     * Sets the madeWithKnowledge instance to be returned by getMadeWithKnowledge.
     * @param k The syncknowledge for the change batch.
     */
    public void setMadeWithKnowledge(final SyncKnowledge k) {
        // Sets the field directly, even while a group is open; the next endOrderedGroup or
        // endUnorderedGroup overwrites it.
        this.madeWithKnowledge = k;
    }

    /**
     * Gets the madeWithKnowledge instance of this change batch.
     *
     * @return MadeWithKnowledge for the change batch.
     * @throws  InvalidOperationException Change batch hasnt been completed
     *
     */
    public SyncKnowledge getMadeWithKnowledge() throws InvalidOperationException {
        // While a group is open, the stored knowledge may still belong to an earlier group, so
        // reads are refused until the group ends. ItemChange calls this method, so its knowledge
        // builders also throw mid-group.
        if (isBatchStarted) {
            throw new InvalidOperationException(
                    "knowledge isn't available until batch is ended");
        }
        return madeWithKnowledge;
    }

    /**
     * Begins an interval of ordered changes.
     *
     * @param itemId
     *            The id of the item for which the changes are considered
     *            ordered.
     * @throws ArgumentNullException Null SyncId.
     * @throws InvalidOperationException
     *             Occurs when a change group has already been started.
     *
     * @throws ChangeBatchIsReadOnlyException Change batch read only
     */
    public void beginOrderedGroup(final SyncId itemId)
            throws ArgumentNullException, InvalidOperationException,
            ChangeBatchIsReadOnlyException {

        // The id is only checked, never recorded, so endOrderedGroup does not compare its own
        // itemId with this one.
        if (itemId == null) {
            throw new ArgumentNullException("itemId is null");
        }

        if (isBatchStarted) {
            throw new InvalidOperationException("Change group already started");
        }
        this.isBatchStarted = true;
    }

    /**
     * Ends an interval of ordered changes.
     *
     * @param itemId
     *            The id of the item for which the changes are considered
     *            ordered.
     * @param madeWithKnowledge
     *            Base knowledge used to calculate the changes in this interval.
     * @throws ArgumentNullException
     *             Null SyncId.
     * @throws InvalidOperationException
     *             Occurs when an ordered interval was not begun properly.
     */
    public void endOrderedGroup(
            final SyncId itemId,
            final SyncKnowledge madeWithKnowledge)
            throws ArgumentNullException,
            InvalidOperationException {
        if (itemId == null) {
            throw new ArgumentNullException("itemId is null");
        }

        // This closes any open group, whether it was begun as ordered or unordered, because both
        // kinds share one flag.
        if (!isBatchStarted) {
            throw new InvalidOperationException("No change group");
        }
        isBatchStarted = false;

        // Unlike endUnorderedGroup, this stores a null madeWithKnowledge as given.
        this.madeWithKnowledge = madeWithKnowledge;
    }

    /**
     * Adds a single change to the started group.
     *
     * @param item
     *            The change that has occurred on the item.
     * @throws ArgumentNullException
     *             Null item change.
     * @throws InvalidOperationException
     *             Occurs when no group was begun and the caller
     *             is trying to add a new change to it.
     * @throws ChangeBatchIsReadOnlyException Change batch is read only
     */
    public void addChange(final ItemChange item)
            throws ArgumentNullException, InvalidOperationException,
            ChangeBatchIsReadOnlyException {
        if (item == null) {
            throw new ArgumentNullException("ItemChange is null");
        }

        // Changes are accepted only while a group is open.
        if (!isBatchStarted) {
            throw new InvalidOperationException("No change group");
        }
        // The back-pointer gives the change access to this batch's made-with and destination
        // knowledge when its own knowledge is built.
        item.setChangeBatch(this);
        this.changes.add(item);
    }

    /**
     * Adds a list of changes to the started group.
     *
     * @param items
     *            List of changes that have occurred on objects.
     * @throws ArgumentNullException
     *             Null list.
     * @throws InvalidOperationException
     *             Occurs when no group was begun and the caller
     *             is trying to add new changes to it.
     * @throws ChangeBatchIsReadOnlyException Change batch is read only
     */
    public void addChanges(final List<ItemChange> items)
            throws ArgumentNullException, InvalidOperationException,
            ChangeBatchIsReadOnlyException {
        if (items == null) {
            throw new ArgumentNullException("ItemChange is null");
        }

        if (!isBatchStarted) {
            throw new InvalidOperationException("No change group");
        }
        // Items are appended in list order, and null elements are appended as they are. Each
        // other item gets the back-pointer, as addChange gives it.
        for (ItemChange item : items) {
            if (item != null) {
                item.setChangeBatch(this);
            }
            this.changes.add(item);
        }
    }


    /**
     * Add a logged conflict action to the change batch.
     *
     * @param change
     *            The conflict change to log.
     * @param conflictKnowledge
     *            The conflict knowledge
     *            associated with this conflict.
     * @throws Exception if an argument is null or the change has no creation version.
     *
     */
    public void addLoggedConflict(final ItemChange change,
                                  final SyncKnowledge conflictKnowledge)
            throws Exception {

        // Both arguments are required, and the change must have a creation version before it can
        // be logged.
        if (change == null || conflictKnowledge == null) {
            throw new ArgumentNullException();
        }
        if (change.getCreationVersion() == null) {
            throw new InvalidOperationException("missing change creation version");
        }
        // The builder is created on the first logged conflict from the batch's made-with format
        // group, so madeWithKnowledge must be set before any conflict is logged.
        if (this.conflictKnowledge == null) {
            this.conflictKnowledge = new KnowledgeBuilder(
                    madeWithKnowledge.getSyncIdFormatGroup());

            // Add the MWK root replica id as the first replica in the
            // resulting knowledge.
            this.conflictKnowledge.addReplicaKeyMapEntry(madeWithKnowledge.getReplicaId());
        }
        // The change is stored before its knowledge is merged; if combine throws, the change stays
        // in loggedConflicts.
        this.loggedConflicts.add(change);

        // Each conflict's replica id is registered before its knowledge is combined, so keys
        // follow the order in which conflicts arrived.
        this.conflictKnowledge.addReplicaKeyMapEntry(change.getReplicaId());
        this.conflictKnowledge.combine(conflictKnowledge);
    }


    /**
     * Gets the changes available in this change batch.
     *
     * @return The changes available in this
     *         change batch.
     */
    public List<ItemChange> getChanges() {
        // Returns the list itself, so a caller's edits change the batch.
        return this.changes;
    }


    /**
     * Gets a value indicating whether this change batch is the last batch to be
     * exchanged during this synchronization session.
     * @return  boolean success test
     */
    public boolean isLastBatch() {
        return this.isLastBatch;
    }

    /**
     * Gets a value indicating whether this change batch has been started.
     *
     * @return Boolean for change batch started.
     */
    public boolean isBatchStarted() {
        return this.isBatchStarted;
    }

    /**
     * Checks if change batch is empty.
     *
     * @return Boolean test if change batch is empty or not.
     */
    @JsonIgnore
    public boolean isEmpty() {
        // Only changes count here; a batch that holds only logged conflicts reports as empty.
        return this.changes.size() == 0;
    }

    /**
     * Setter for batch started value.
     * @param batchStarted Boolean to set the change batch started property.
     */
    public void setBatchStarted(final boolean batchStarted) {
        // Sets the flag directly, bypassing the begin and end checks.
        this.isBatchStarted = batchStarted;
    }


    /**
     * Gets the conflicts logged in this change batch.
     *
     * @return The logged conflicts.
     */
    public List<ItemChange> getLoggedConflicts() {
        return this.loggedConflicts;
    }


    /**
     * Gets the knowledge of the logged conflicts.
     *
     * @return The conflict knowledge builder.
     */
    public KnowledgeBuilder getConflictKnowledge() {
        // Stays null until the first conflict is logged.
        return this.conflictKnowledge;
    }

    /**
     * Gets the remaining work estimate for the sync session.
     *
     * @return Remaining work estimate for the change batch.
     */
    public int getRemainingSessionWorkEstimate() {
        return this.remainingWorkEstimate;
    }

    /**
     * Setter for the remaining work estimate field.
     * @param work  work estimate from the current change batch iteration.
     */
    public void setRemainingSessionWorkEstimate(final int work) {
        this.remainingWorkEstimate = work;
    }

    /**
     * Gets the work estimate for this change batch.
     *
     * @return BatchWorkEstimate for the change batch.
     */
    public int getBatchWorkEstimate() {
        return this.workEstimate;
    }

    /**
     * Setter for batch work estimate field.
     * @param work  work estimate from the current change batch iteration.
     */
    public void setBatchWorkEstimate(final int work) {
        this.workEstimate = work;
    }

}
