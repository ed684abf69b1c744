package com.vmware.vsync.data.knowledge;

import com.vmware.vsync.data.ItemChange;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.exceptions.ArgumentNullException;
import com.vmware.vsync.exceptions.SyncException;
import com.vmware.vsync.exceptions.SyncIdFormatMismatchException;
import com.vmware.vsync.utils.SyncUtils;

/**
 * Builds the SyncKnowledge.
 */
public final class KnowledgeBuilder extends SyncKnowledge {
  /**
   * generated serial version id.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   *
   * @param syncIdFormatGroup the format groups.
   * @throws ArgumentNullException when arguments are null.
   */
  public KnowledgeBuilder(SyncIdFormatGroup syncIdFormatGroup) throws ArgumentNullException {
    super(syncIdFormatGroup);
  }

  /**
   * Constructor.
   *
   * @param sourceKnowledge source sync knowledge instance
   */
  public KnowledgeBuilder(SyncKnowledge sourceKnowledge) {
    super(sourceKnowledge);
  }

  /**
   * Method that returns the sync knowledge object being build.
   *
   * @return The SyncKnowledge object..
   */
  public SyncKnowledge buildSyncKnowledge() {

    // Returns this builder itself, not a copy, so later calls on the builder also change the
    // knowledge handed out.
    return this;
  }


  /**
   * Add a replica to the ReplicaKeyMap of this SyncKnowledge.
   *
   * @param replicaId The replica to add to the replica key map.
   * @return The replica key at which the replica resides in the map.
   * @throws SyncIdFormatMismatchException The replica ID does not match the specified formats.
   * @throws ArgumentNullException         The replica ID is null.
   */
  public int addReplicaKeyMapEntry(SyncId replicaId)
          throws SyncIdFormatMismatchException, ArgumentNullException {
    if (replicaId == null) {
      throw new ArgumentNullException("SyncId is null");
    }

    // Checked against this knowledge's format group. The map then checks again against its own
    // group.
    if (!(SyncUtils.isValidSyncIdFormat(super.getSyncIdFormatGroup().getReplicaIdFormat(),
            replicaId))) {
      throw new SyncIdFormatMismatchException("SyncId has format mismatch");
    }

    return getReplicaKeyMap().findOrAddReplicaKey(replicaId);
  }

  /**
   * Adds or updates a replica's tick count in the SyncKnowledge.
   *
   * @param replicaId The replicaId to add or update.
   * @param tickCount The tick count to update.
   * @throws SyncException
   */
  public void addOrUpdateReplicaTickCount(SyncId replicaId, long tickCount) throws SyncException {
    // A replica not yet in the map is appended, so it gets the next key, equal to the previous map
    // size.
    raiseTickCount(replicaId, tickCount);
  }

  /**
   * Method to add an item change to the knowledge of the existing SyncKnowledge object.
   *
   * @param itemChange The ItemChange to add
   * @throws SyncException
   */
  public void addItemChange(ItemChange itemChange) throws SyncException {
    // The change version is recorded first. A creation version from the same replica is skipped,
    // so with creation (A, 12) and change (A, 8), A ends at 8.
    addOrUpdateReplicaTickCount(itemChange.getChangeVersion().getReplicaId(),
            itemChange.getChangeVersion().getTickCount());

    if (!(itemChange.getCreationVersion().getReplicaId()
            .equals(itemChange.getChangeVersion().getReplicaId()))) {
      addOrUpdateReplicaTickCount(itemChange.getCreationVersion().getReplicaId(),
              itemChange.getCreationVersion().getTickCount());
    }
  }

  /**
   * Adds a single item exception knowledge.
   *
   * @param itemOverride The single item override to add.
   */
  public void addSingleItemException(ItemOverride itemOverride) {
    // Added as given, with no duplicate check. Its clock vector keys must refer to this
    // knowledge's replica key map.
    super.getSingleItemExceptions().add(itemOverride);
  }

  /**
   * Adds a single item exception knowledge.
   *
   * @param itemId    The item Id of the override.
   * @param replicaId The Replica Id of this override
   * @param tickCount The tick count of this override
   * @throws ArgumentNullException   itemId is null
   * @throws SyncIdFormatMismatchException the provided format group and id are not of
   *                                       the same type.
   */
  public void addSingleItemException(SyncId itemId, SyncId replicaId, long tickCount)
          throws ArgumentNullException, SyncIdFormatMismatchException {
    // The replica is found or appended before the ItemOverride is built, so a null itemId still
    // leaves the replica in the map. The clock vector stores the key, not the replica ID.
    ItemOverride singleItemException = new ItemOverride(itemId, new ClockVector(
            new ClockVectorElement(super.getReplicaKeyMap().findOrAddReplicaKey(replicaId),
                    tickCount)));
    super.getSingleItemExceptions().add(singleItemException);
  }

  /**
   * Adds a item range exception knowledge.
   *
   * @param itemRangeOverride The item range override to add.
   */
  public void addItemRangeException(ItemRangeOverride itemRangeOverride) {
    super.getRangeExceptions().add(itemRangeOverride);
  }

  /**
   * Adds a item range exception knowledge.
   *
   * @param lowerBound The closed lower bound of the override.
   * @param upperBound The closed upper bound of the override.
   * @param replicaId  The Replica Id of this override
   * @param tickCount  The tick count of this override
   * @throws ArgumentNullException
   * @throws SyncIdFormatMismatchException non-matching ids and format
   */
  public void addItemRangeException(SyncId lowerBound, SyncId upperBound, SyncId replicaId,
                                    long tickCount) throws ArgumentNullException,
          SyncIdFormatMismatchException {
    // The replica is found or appended before the bounds are checked, so a null bound still leaves
    // the replica in the map.
    ItemRangeOverride rangeException = new ItemRangeOverride(lowerBound, upperBound,
            new ClockVector(new ClockVectorElement(
                    super.getReplicaKeyMap().findOrAddReplicaKey(replicaId), tickCount)));
    super.getRangeExceptions().add(rangeException);
  }

  /**
   * Sets the clock vector of the existing SyncKnowledge. This method is used when you want to set the
   * clock vector elements explicitly in the Sync Knowledge.
   *
   * @param clockVector The clockvector to set.
   */
  public void setClockVector(ClockVector clockVector) {
    // Replaces the whole vector. Its element keys must refer to this knowledge's replica key map.
    super.setClockVector(clockVector);
  }
}
