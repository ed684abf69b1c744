package com.vmware.vsync.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vsync.data.knowledge.ClockVector;
import com.vmware.vsync.data.knowledge.ClockVectorElement;
import com.vmware.vsync.data.knowledge.KnowledgeBuilder;
import com.vmware.vsync.data.knowledge.KnowledgeInspector;
import com.vmware.vsync.data.knowledge.ReplicaKeyMap;
import com.vmware.vsync.data.knowledge.SyncKnowledge;
import com.vmware.vsync.exceptions.ArgumentNullException;
import com.vmware.vsync.exceptions.SyncException;
import com.vmware.vsync.exceptions.SyncIdFormatMismatchException;
import com.vmware.vsync.utils.SyncUtils;

/**
 * Object representation of the item change object as relevant to sync.
 * <p>
 * Represents an item in a change enumeration.
 */
public class ItemChange implements Comparable<ItemChange> {
    /**
     * Replica SyncId of the ItemChange object.
     */
    private SyncId replicaId;
    /**
     * ItemChange's item SyncId.
     */
    private SyncId itemId;
    /**
     * SyncId of the merge tombstone winner,
     * null if this change is not a merge tombstone.
     */
    private SyncId winnerId;

    /**
     * Creation version of the item.
     */
    private ItemSyncVersion creationVersion;
    /**
     * Version of the last change to the item.
     */
    private ItemSyncVersion changeVersion;
    /**
     * A ChangeKind value describing what kind of change occurred.
     */
    private ChangeKind changekind;
    /**
     * Single work estimate for this change.
     */
    private int workEstimate;
    /**
     * Backpointer to the change batch to which this item is associated.
     * Its knowledge is used to build this change's knowledge.
     */
    @JsonIgnore
    private ChangeBatchBase changeBatch;
    /**
     * Saved Learned knowledge for the ItemChange.
     */
    private SyncKnowledge learnedKnowledge;
    /**
     * Knowledge built from this item change.
     */
    private SyncKnowledge madeWithKnowledge;

    /**
     * Default no-args constructor.
     */
    public ItemChange() {
    }

    /**
     * Gets the MergeTombstone Winner ID.
     *
     * @return Merge Tombstone Winner ID.
     */
    public SyncId getWinnerId() {
        return winnerId;
    }

    /**
     * Sets the MergeTombstone Winner ID.
     *
     * @param winnerId The SyncId of the winning ID.
     */
    public void setWinnerId(final SyncId winnerId) {
        this.winnerId = winnerId;
    }

    /**
     * Saves this ItemChanges version knowledge which will be learned
     * after this change is applied.
     *
     * @param k SyncKnowledge used to set the item knowledge.
     */
    public void setLearnedKnowledge(final SyncKnowledge k) {
        this.learnedKnowledge = k;
    }

    /**
     * Default ItemChange constructor.
     *
     * @param formats        SyncIdFormatGroup variable.
     * @param replicaId      ID of the replica this SyncID is being created from.
     * @param itemId         The SyncId for the item.
     * @param creationVersion Creation version.
     * @param changeVersion  Change (update) version.
     * @param changekind     ChangeKind enum.
     * @throws ArgumentNullException SyncIdFormatGroup or change version is null.
     */
    public ItemChange(final SyncIdFormatGroup formats,
                      final SyncId replicaId,
                      final SyncId itemId,
                      final ItemSyncVersion creationVersion,
                      final ItemSyncVersion changeVersion,
                      final ChangeKind changekind
    )
            throws ArgumentNullException {
        // This constructor checks only formats and the change version. The replica id, item id and
        // kind may be null, and no id is format-checked.
        if (formats == null) {
            throw new ArgumentNullException("SyncIdFormatGroup is null");
        }

        // The change version is required because getLearnedKnowledge reads its tick count.
        if (changeVersion == null) {
            throw new ArgumentNullException("Change version is null");
        }

        this.replicaId = replicaId;
        this.itemId = itemId;
        this.creationVersion = creationVersion;
        this.changeVersion = changeVersion;
        this.changekind = changekind;
    }

    /**
     * Constructor to create a tombstone ItemChange.
     *
     * @param formats         SyncIdFormatGroup variable.
     * @param replicaId       ID of the replica this SyncID is being created from.
     * @param itemId          The SyncId for the item.
     * @param winnerId        The id of the tombstone winner.
     * @param creationVersion Creation version.
     * @param changeVersion   Change (update) version.

     * @throws ArgumentNullException Object
     *         initialized with a null.
     * @throws SyncIdFormatMismatchException
     *         Used when there is a mismatch between
     *         what the {@link SyncUtils#isValidSyncIdFormat(
     *         com.vmware.vsync.data.SyncIdFormat, SyncId)}
     *         method finds for the format of an {@link ItemChange}, and what the source
     *         or destination formats are expecting.
     */
    public ItemChange(final SyncIdFormatGroup formats,
                      final SyncId replicaId,
                      final SyncId itemId,
                      final SyncId winnerId,
                      final ItemSyncVersion creationVersion,
                      final ItemSyncVersion changeVersion
    ) throws ArgumentNullException, SyncIdFormatMismatchException {

        if (formats == null) {
            throw new ArgumentNullException("SyncIdFormatGroup is null");
        }

        if (changeVersion == null) {
            throw new ArgumentNullException("Change version is null");
        }
        // A non-null winner id is what makes isMergeTombstone true, so the tombstone constructor
        // requires one.
        if (winnerId == null) {
            throw new ArgumentNullException("Winner SyncId is null");
        }
        if (itemId == null) {
            throw new ArgumentNullException("Item SyncId is null");
        }

        // The replica id is checked against the replica format, while the item id and winner id
        // must both match the item format.
        if (!SyncUtils.isValidSyncIdFormat(formats.getReplicaIdFormat(), replicaId)) {
            throw  new SyncIdFormatMismatchException("Replica Id format mismatch");
        }

        if (!SyncUtils.isValidSyncIdFormat(formats.getItemIdFormat(), itemId)) {
            throw  new SyncIdFormatMismatchException("Item Id format mismatch");
        }

        if (!SyncUtils.isValidSyncIdFormat(formats.getItemIdFormat(), winnerId)) {
            throw  new SyncIdFormatMismatchException("Winner Id format mismatch");
        }

        // This constructor leaves changekind null.
        this.replicaId = replicaId;
        this.itemId = itemId;
        this.creationVersion = creationVersion;
        this.changeVersion = changeVersion;
        this.winnerId = winnerId;

    }

    /**
     * Gets the change kind.
     *
     * @return The ChangeKind value.
     */
    public ChangeKind getChangekind() {
        return changekind;
    }

    /**
     * Setter for the item change kind.
     * @param changekind ChangeKind enum to initialize the object with.
     */
    public void setChangekind(final ChangeKind changekind) {
        this.changekind = changekind;
    }

    /**
     * Gets the replica identifier, non-transactional.
     *
     * @return The Replica SyncId value.
     */
    public SyncId getReplicaId() {
        return replicaId;
    }

    /**
     * Setter for the replica SyncId field.
     * @param replicaId SyncId of the used replica to create the item change object.
     */
    public void setReplicaId(final SyncId replicaId) {
        this.replicaId = replicaId;
    }

    /**
     * Gets the item identifier, non-transactional.
     *
     * @return The item SyncId value for the ItemChange object.
     */
    public SyncId getItemId() {
        return itemId;
    }

    /**
     * Setter for the item SyncId field.
     * @param itemId SyncId object to initialize the ItemChange
     *               item with.
     */
    public void setItemId(final SyncId itemId) {
        this.itemId = itemId;
    }

    /**
     * Gets the creation version, non-transactional.
     *
     * @return The creation version.
     */
    public ItemSyncVersion getCreationVersion() {
        return creationVersion;
    }

    /**
     * Setter for the creation version field.
     * @param creationVersion New creation version.
     */
    public void setCreationVersion(final ItemSyncVersion creationVersion) {
        this.creationVersion = creationVersion;
    }


    /**
     * Gets the change version, non-transactional.
     *
     * @return The change version.
     */
    public ItemSyncVersion getChangeVersion() {
        return changeVersion;
    }

    /**
     * Setter for the change version field.
     * @param changeVersion New change version.
     */
    public void setChangeVersion(final ItemSyncVersion changeVersion) {
        this.changeVersion = changeVersion;
    }

    /**
     * Gets a Boolean indicating if the ItemChange is a Merge-type Tombstone.
     *
     * @return Boolean for winnerId member validity.
     */
    @JsonIgnore
    public Boolean isMergeTombstone() {
        // A change counts as a merge tombstone exactly when winnerId is set, whatever changekind
        // holds.
        return winnerId != null;
    }

    /**
     * Gets the merge tombstone winner Id, or null if this change is not
     * a merge tombstone.
     *
     * @return The merge tombstone winner Id,
     *         or null if this change is not a merge tombstone.
     */
    @JsonIgnore
    public SyncId getMergeTombstoneWinnerId() {
        return winnerId;
    }

    /**
     * Generates the learned knowledge of this change: the destination
     * knowledge combined with the knowledge of this item.
     *
     * @return The learned knowledge.
     * @throws SyncException if the knowledge cannot be built.
     */
    public SyncKnowledge getLearnedKnowledge()
            throws SyncException {
        // The back-pointer batch must be set and its group ended, because getMadeWithKnowledge
        // throws while a group is open.
        final KnowledgeBuilder kb =
                new KnowledgeBuilder(changeBatch.getMadeWithKnowledge().getSyncIdFormatGroup());
        // 'knowledge of the item': Replica SyncId,
        // plus the item's change version tick.
        kb.addReplicaKeyMapEntry(replicaId);
        ClockVector clockVector = new ClockVector();
        ClockVectorElement element = new ClockVectorElement(0, getChangeVersion().getTickCount());

        clockVector.add(element);
        kb.setClockVector(clockVector);

        SyncKnowledge itemKnowledge = kb.buildSyncKnowledge();

        // Copy the destination knowledge into a new builder,
        // then combine the copy with the item knowledge.
        final KnowledgeBuilder destinationCopyBuilder =
                new KnowledgeBuilder(changeBatch.getDestinationKnowledge().getSyncIdFormatGroup());
        final ReplicaKeyMap destinationKeyMap =
                changeBatch.getDestinationKnowledge().getReplicaKeyMap();
        // Destination keys are copied in their stored order, so each key index in the copied clock
        // vector below still names the same replica.
        for (final SyncId id : destinationKeyMap.getSyncIdMap()) {
            destinationCopyBuilder.addReplicaKeyMapEntry(id);
        }

        ClockVector vector = new ClockVector();

        // Elements are rebuilt into a separate knowledge for this call, so the combine below acts
        // on that copy rather than on the batch's destination knowledge.
        final KnowledgeInspector ki = new KnowledgeInspector(changeBatch.getDestinationKnowledge());
        for (final ClockVectorElement el: ki.getClockVector().getClockVectorElements()) {
            vector.add(new ClockVectorElement(el.getReplicaKey(), el.getTickCount()));
        }
        destinationCopyBuilder.setClockVector(vector);

        SyncKnowledge destKnowledgeCopy = destinationCopyBuilder.buildSyncKnowledge();

        // combine updates destKnowledgeCopy in place, and its return value is not used. The result
        // is also cached in learnedKnowledge, which equals compares.
        destKnowledgeCopy.combine(itemKnowledge);
        this.learnedKnowledge = destKnowledgeCopy;

        return destKnowledgeCopy;
    }

    /**
     * Builds the made-with knowledge for the ItemChange.
     *
     * @return The madeWithKnowledge object.
     * @throws SyncException if the knowledge cannot be built.
     */
    public SyncKnowledge getMadeWithKnowledge() throws SyncException {

        // This is rebuilt and cached on every call, and it needs the batch back-pointer with an
        // ended group, as getLearnedKnowledge does.
        final KnowledgeBuilder kb =
                new KnowledgeBuilder(changeBatch.getMadeWithKnowledge().getSyncIdFormatGroup());

        kb.addItemChange(this);
        final SyncKnowledge itemKnowledge = kb.buildSyncKnowledge();
        this.madeWithKnowledge = itemKnowledge;

        return itemKnowledge;
    }

    // Sets the made-with knowledge.
    public void setMadeWithKnowledge(SyncKnowledge madeWithKnowledge) {
        this.madeWithKnowledge = madeWithKnowledge;
    }

    /**
     * Retrieves the local work estimate for the object.
     *
     * @return Work estimate for the ItemChange.
     */
    public int getWorkEstimate() {
        return workEstimate;
    }

    /**
     * Setter for WorkEstimate.
     * @param work work estimate value to initialize the ItemChange with.
     */
    public void setWorkEstimate(final int work) {
        this.workEstimate = work;
    }

    /**
     * Setter for backpointer to the change batch.
     *
     * @param changeBatch Backpointer to the change batch.
     */
    public void setChangeBatch(final ChangeBatchBase changeBatch) {
        this.changeBatch = changeBatch;
    }


    @Override
    public int compareTo(final ItemChange val) {
        // Orders by item id only, so changes to the same item compare as 0 even when their
        // versions differ. Both item ids must be non-null.
        return itemId.compareTo(val.getItemId());
    }

    /**
     * The hash uses the version, kind, item and replica fields, a subset of what equals compares,
     * so equal objects still hash alike. Cached knowledge is left out, so building it later does
     * not change the hash.
     */
    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((changeVersion == null) ? 0 : changeVersion.hashCode());
        result = prime * result + ((changekind == null) ? 0 : changekind.hashCode());
        result = prime * result + ((creationVersion == null) ? 0 : creationVersion.hashCode());
        result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
        result = prime * result + ((replicaId == null) ? 0 : replicaId.hashCode());
        return result;
    }

    @Override public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // instanceof admits subclasses, unlike the getClass test in ChangeBatch.equals.
        if (!(obj instanceof ItemChange)) {
            return false;
        }

        // winnerId, workEstimate and the batch back-pointer take no part in equality.
        final ItemChange other = (ItemChange) obj;
        if (changeVersion == null) {
            if (other.changeVersion != null) {
                return false;
            }

        } else if (!changeVersion.equals(other.changeVersion)) {
            return false;
        }
        if (changekind != other.changekind) {
            return false;
        }
        if (creationVersion == null) {
            if (other.creationVersion != null) {
                return false;
            }

        } else if (!creationVersion.equals(other.creationVersion)) {
            return false;
        }
        if (itemId == null) {
            if (other.itemId != null) {
                return false;
            }

        } else if (!itemId.equals(other.itemId)) {
            return false;
        }
        if (replicaId == null) {
            if (other.replicaId != null) {
                return false;
            }

        } else if (!replicaId.equals(other.replicaId)) {
            return false;
        }
        // Cached knowledge does take part, so two otherwise identical changes differ once only one
        // of them has built its learned or made-with knowledge.
        if (learnedKnowledge == null) {
            if (other.learnedKnowledge != null) {
                return false;
            }

        } else if (!learnedKnowledge.equals(other.learnedKnowledge)) {
            return false;
        }
        if (madeWithKnowledge == null) {
            if (other.madeWithKnowledge != null) {
                return false;
            }

        } else if (!madeWithKnowledge.equals(other.madeWithKnowledge)) {
            return false;
        }

        return true;
    }
}
