package com.vmware.vsync.data;

import com.vmware.vsync.data.knowledge.ForgottenKnowledge;
import com.vmware.vsync.data.knowledge.SyncKnowledge;
import com.vmware.vsync.exceptions.ArgumentNullException;
import com.vmware.vsync.exceptions.SyncException;

/**
 * A change batch used for full enumeration of the source replica.
 * It carries a full enumeration lower bound in addition to the
 * destination knowledge and source forgotten knowledge.
 * The range and learned-knowledge accessors are not implemented.
 */
public final class FullEnumerationChangeBatch extends ChangeBatchBase {

    /**
     * Full enumeration lower bound sync version.
     */
    private SyncId fullEnumerationLowerBound;

    /**
     * Default constructor.
     */
    public FullEnumerationChangeBatch()  {
    }

    /**
     * Construct a new FullEnumerationChangeBatch instance
     * with a specified target replica knowledge instance,
     * source forgotten knowledge, and full enumeration lower bound value.
     *
     * @param formats                   Sync version format of the target.
     * @param destinationKnowledge      Target replica knowledge.
     * @param sourceForgottenKnowledge  Source forgotten knowledge.
     * @param fullEnumerationLowerBound  Lower bound Full Enumeration value.
     * @throws ArgumentNullException Null supplied for non-nullable constructor param.
     */
    public FullEnumerationChangeBatch(
            final SyncIdFormatGroup formats,
            final SyncKnowledge destinationKnowledge,
            final ForgottenKnowledge sourceForgottenKnowledge,
            final SyncId fullEnumerationLowerBound
    ) throws ArgumentNullException {


        // formats is checked but not stored. The lower bound and the forgotten knowledge may be
        // null.
        if (formats == null) {
            throw new ArgumentNullException("SyncIdFormatGroup is null");
        }

        if (destinationKnowledge == null) {
            throw new ArgumentNullException("destination knowledge is null");
        }

        this.destinationKnowledge = destinationKnowledge;
        this.sourceForgottenKnowledge = sourceForgottenKnowledge;
        // Only this class keeps the lower bound; ChangeBatch takes the same argument and drops it.
        this.fullEnumerationLowerBound = fullEnumerationLowerBound;
    }

    /**
     * Gets the lower bound of the destination version enumeration range.
     * Not implemented.
     *
     * @return The destination version enumeration lowerbound.
     * @throws SyncException Always, not implemented.
     */
    public SyncId getDestinationVersionEnumerationRangeLowerBound()
            throws SyncException {
        // All four range and learned-knowledge accessors in this class always throw SyncException,
        // so callers cannot read these values from a full enumeration batch.
        throw new SyncException("Not implemented");
    }

    /**
     * Gets the upper bound of the destination version enumeration range.
     * Not implemented.
     *
     * @return The destination version enumeration upperbound.
     * @throws SyncException Always, not implemented.
     */
    public SyncId getDestinationVersionEnumerationRangeUpperBound()
            throws SyncException {
        throw new SyncException("Not implemented");
    }
    /**
     * Gets the {@link ForgottenKnowledge} learned from this full
     * enumeration change batch. Not implemented.
     *
     * @return The set of versions to learn to forgotten knowledge.
     * @throws SyncException Always, not implemented.
     */
    public ForgottenKnowledge getLearnedForgottenKnowledge()
            throws SyncException {
        throw new SyncException("Not implemented");
    }

    /**
     * Gets the {@link ForgottenKnowledge} learned after full enumeration
     * recovery. Not implemented.
     *
     * @return The set of versions to learn to forgotten knowledge.
     * @throws SyncException Always, not implemented.
     */
    public ForgottenKnowledge getLearnedKnowledgeAfterFullEnumerationRecovery()
            throws SyncException {
        throw new SyncException("Not implemented");
    }

}
