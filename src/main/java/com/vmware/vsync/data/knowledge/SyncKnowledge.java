package com.vmware.vsync.data.knowledge;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vsync.data.ItemSyncVersion;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.exceptions.ArgumentNullException;
import com.vmware.vsync.exceptions.SyncException;
import com.vmware.vsync.exceptions.SyncIdFormatMismatchException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * <p> The versions a replica has seen. </p> <p> A clock vector gives, per replica, the highest tick
 * count known for every item. Single-item exceptions and range exceptions replace that clock
 * vector for the items they cover. All keys refer to the knowledge's replica key map, whose key 0
 * is the knowledge's own replica. </p>
 */
public class SyncKnowledge implements Serializable {

   private static final long serialVersionUID = 1L;

   private SyncIdFormatGroup syncIdFormatGroup;

   private ReplicaKeyMap replicaKeyMap;

   private ClockVector clockVector = new ClockVector();

   private List<ItemOverride> singleItemExceptions = new ArrayList<ItemOverride>();

   private List<ItemRangeOverride> rangeExceptions = new ArrayList<ItemRangeOverride>();

   /**
    * Creates an empty instance; used when a knowledge is read back from JSON.
    */
   public SyncKnowledge() {
   }

   /**
    * Creates a knowledge of nothing, with an empty replica key map for the given formats.
    * @param syncIdFormatGroup the formats of the ids
    * @exception ArgumentNullException when the format group is null
    */
   public SyncKnowledge(SyncIdFormatGroup syncIdFormatGroup) throws ArgumentNullException {
      if (syncIdFormatGroup == null) {
         throw new ArgumentNullException("SyncIdFormatGroup is null");
      }
      this.syncIdFormatGroup = syncIdFormatGroup;
      this.replicaKeyMap = new ReplicaKeyMap(syncIdFormatGroup);
   }

   /**
    * Creates the knowledge of a replica that knows its own changes up to a tick count.
    * @param syncIdFormatGroup the formats of the ids
    * @param replicaId the knowledge's own replica, at key 0
    * @param tickCount the tick count known for that replica
    * @exception ArgumentNullException when the format group or the replica id is null
    */
   public SyncKnowledge(SyncIdFormatGroup syncIdFormatGroup, SyncId replicaId, long tickCount)
         throws ArgumentNullException {
      this(syncIdFormatGroup);
      this.replicaKeyMap = new ReplicaKeyMap(syncIdFormatGroup, replicaId);
      this.clockVector.getClockVectorElements().add(new ClockVectorElement(0, tickCount));
   }

   /**
    * Creates a deep copy of a knowledge.
    * @param source the knowledge to copy
    */
   public SyncKnowledge(SyncKnowledge source) {
      this.syncIdFormatGroup = source.syncIdFormatGroup;
      this.replicaKeyMap = new ReplicaKeyMap();
      this.replicaKeyMap.setSyncIdFormats(source.replicaKeyMap.getSyncIdFormats());
      this.replicaKeyMap.setSyncIdMap(new ArrayList<SyncId>(source.replicaKeyMap.getSyncIdMap()));
      this.clockVector = source.clockVector.clone();
      for (ItemOverride single : source.singleItemExceptions) {
         this.singleItemExceptions.add(single.clone());
      }
      for (ItemRangeOverride range : source.rangeExceptions) {
         this.rangeExceptions.add(range.clone());
      }
   }

   public SyncIdFormatGroup getSyncIdFormatGroup() {
      return syncIdFormatGroup;
   }

   public ReplicaKeyMap getReplicaKeyMap() {
      return replicaKeyMap;
   }

   public void setReplicaKeyMap(ReplicaKeyMap replicaKeyMap) {
      this.replicaKeyMap = replicaKeyMap;
   }

   public ClockVector getClockVector() {
      return clockVector;
   }

   public void setClockVector(ClockVector clockVector) {
      this.clockVector = clockVector;
   }

   public List<ItemOverride> getSingleItemExceptions() {
      return singleItemExceptions;
   }

   public List<ItemRangeOverride> getRangeExceptions() {
      return rangeExceptions;
   }

   /**
    * @return the knowledge's own replica, the one at key 0
    */
   @JsonIgnore
   public SyncId getReplicaId() {
      return replicaKeyMap.lookupReplicaId(0);
   }

   /**
    * Sets the tick count known for the knowledge's own replica.
    * @param tickCount the new tick count of key 0
    */
   public void setLocalTickCount(long tickCount) {
      ClockVectorElement local = clockVector.getForReplicaKey(0);
      if (local == null) {
         clockVector.getClockVectorElements().add(new ClockVectorElement(0, tickCount));
      } else {
         local.setTickCount(tickCount);
      }
   }

   /**
    * Raises the tick count known for a replica, adding the replica to the key map and the clock
    * vector where it is missing. A tick count is never lowered, so raising to 10 and then to 7
    * leaves 10.
    * @param replicaId the replica whose tick count is raised
    * @param tickCount the tick count to raise it to
    * @exception SyncIdFormatMismatchException when the replica id does not match the formats
    */
   protected void raiseTickCount(SyncId replicaId, long tickCount) throws SyncIdFormatMismatchException {
      int replicaKey = replicaKeyMap.findOrAddReplicaKey(replicaId);
      ClockVectorElement clock = clockVector.getForReplicaKey(replicaKey);
      // A replica's first tick count creates an element at 0, which is then raised.
      if (clock == null) {
         clock = new ClockVectorElement(replicaKey, 0);
         clockVector.getClockVectorElements().add(clock);
      }
      if (clock.getTickCount() < tickCount) {
         clock.setTickCount(tickCount);
      }
   }

   /**
    * @return a deep copy of this knowledge
    */
   @java.lang.Override
   public SyncKnowledge clone() {
      return new SyncKnowledge(this);
   }

   /**
    * Determines whether this knowledge holds every version the other knowledge holds. Replicas
    * are matched by id through each side's key map.
    * @param other the knowledge to test
    * @return true when nothing known to other is unknown here
    */
   public boolean contains(SyncKnowledge other) {
      if (!covers(clockVector, other, other.clockVector)) {
         return false;
      }
      for (ItemOverride single : singleItemExceptions) {
         if (!covers(single.getClockVector(), other, other.vectorFor(single.getItemId()))) {
            return false;
         }
      }
      for (ItemOverride single : other.singleItemExceptions) {
         if (!covers(vectorFor(single.getItemId()), other, single.getClockVector())) {
            return false;
         }
      }
      for (ItemRangeOverride range : rangeExceptions) {
         if (!covers(range.getClockVector(), other, other.vectorFor(range.getLowerBound()))
               || !covers(range.getClockVector(), other, other.vectorFor(range.getUpperBound()))) {
            return false;
         }
      }
      for (ItemRangeOverride range : other.rangeExceptions) {
         if (!covers(vectorFor(range.getLowerBound()), other, range.getClockVector())
               || !covers(vectorFor(range.getUpperBound()), other, range.getClockVector())) {
            return false;
         }
      }
      return true;
   }

   /**
    * Determines whether this knowledge holds a version of an item: the item's single exception
    * if it has one, else a range exception covering it, else the clock vector, gives the tick
    * count known for the version's replica.
    * @param replicaId the replica asking
    * @param itemId the item
    * @param version the version of the item
    * @return true when the version is known here
    */
   public boolean contains(SyncId replicaId, SyncId itemId, ItemSyncVersion version) {
      return tickFor(vectorFor(itemId), version.getReplicaId()) >= version.getTickCount();
   }

   /**
    * Learns the other knowledge in place: the replicas of other's key map are added, in their
    * order, to this map where they are missing; per replica id the higher tick count wins; and the
    * exceptions of both sides are carried over with their keys remapped to this knowledge.
    * @param other the knowledge to learn
    * @return this knowledge
    * @throws SyncException when a replica id of other does not fit this knowledge's formats
    */
   public SyncKnowledge combine(SyncKnowledge other) throws SyncException {
      for (SyncId replicaId : other.replicaKeyMap.getSyncIdMap()) {
         replicaKeyMap.findOrAddReplicaKey(replicaId);
      }
      List<ItemOverride> singles = new ArrayList<ItemOverride>();
      for (ItemOverride single : singleItemExceptions) {
         singles.add(new ItemOverride(single.getItemId(),
               merge(single.getClockVector(), other, other.vectorFor(single.getItemId()))));
      }
      for (ItemOverride single : other.singleItemExceptions) {
         if (!singles.contains(single)) {
            singles.add(new ItemOverride(single.getItemId(),
                  merge(vectorFor(single.getItemId()), other, single.getClockVector())));
         }
      }
      List<ItemRangeOverride> ranges = new ArrayList<ItemRangeOverride>();
      for (ItemRangeOverride range : rangeExceptions) {
         ranges.add(new ItemRangeOverride(range.getLowerBound(), range.getUpperBound(),
               merge(range.getClockVector(), other, other.vectorFor(range.getLowerBound()))));
      }
      for (ItemRangeOverride range : other.rangeExceptions) {
         if (!ranges.contains(range)) {
            ranges.add(new ItemRangeOverride(range.getLowerBound(), range.getUpperBound(),
                  merge(vectorFor(range.getLowerBound()), other, range.getClockVector())));
         }
      }
      clockVector = merge(clockVector, other, other.clockVector);
      singleItemExceptions = singles;
      rangeExceptions = ranges;
      return this;
   }

   /**
    * Maps a knowledge into this knowledge's replica keys.
    * @param remote the knowledge to map
    * @return a new knowledge meaning the same as remote, keyed by a copy of this knowledge's
    * replica key map that is extended with the replicas it lacks
    * @throws SyncException when a replica id of remote does not fit the formats
    */
   public SyncKnowledge mapRemoteKnowledgeToLocal(SyncKnowledge remote) throws SyncException {
      SyncKnowledge mapped = new SyncKnowledge(this);
      mapped.clockVector = new ClockVector();
      mapped.singleItemExceptions = new ArrayList<ItemOverride>();
      mapped.rangeExceptions = new ArrayList<ItemRangeOverride>();
      return mapped.combine(remote);
   }

   /**
    * @return the clock vector that applies to an item here
    */
   private ClockVector vectorFor(SyncId itemId) {
      for (ItemOverride single : singleItemExceptions) {
         if (single.getItemId().equals(itemId)) {
            return single.getClockVector();
         }
      }
      for (ItemRangeOverride range : rangeExceptions) {
         if (range.getLowerBound().compareTo(itemId) <= 0
               && range.getUpperBound().compareTo(itemId) >= 0) {
            return range.getClockVector();
         }
      }
      return clockVector;
   }

   /**
    * @return the tick count that a vector keyed by this knowledge's map holds for a replica
    */
   private long tickFor(ClockVector vector, SyncId replicaId) {
      int key = replicaKeyMap.lookupReplicaKey(replicaId);
      return key < 0 ? 0 : vector.getTickCountForReplica(key);
   }

   /**
    * @return true when a vector of this knowledge holds every tick of a vector of other
    */
   private boolean covers(ClockVector mine, SyncKnowledge other, ClockVector theirs) {
      for (ClockVectorElement element : theirs.getClockVectorElements()) {
         SyncId replicaId = other.replicaKeyMap.lookupReplicaId(element.replicaKey);
         if (tickFor(mine, replicaId) < element.tickCount) {
            return false;
         }
      }
      return true;
   }

   /**
    * @return a copy of a vector of this knowledge raised to the ticks of a vector of other,
    * adding other's replicas to this knowledge's map where they are missing
    */
   private ClockVector merge(ClockVector mine, SyncKnowledge other, ClockVector theirs)
         throws SyncIdFormatMismatchException {
      ClockVector result = mine.clone();
      for (ClockVectorElement element : theirs.getClockVectorElements()) {
         int key = replicaKeyMap.findOrAddReplicaKey(
               other.replicaKeyMap.lookupReplicaId(element.replicaKey));
         ClockVectorElement known = result.getForReplicaKey(key);
         if (known == null) {
            result.getClockVectorElements().add(new ClockVectorElement(key, element.tickCount));
         } else if (known.tickCount < element.tickCount) {
            known.setTickCount(element.tickCount);
         }
      }
      return result;
   }

   @java.lang.Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof SyncKnowledge)) return false;
      SyncKnowledge that = (SyncKnowledge) o;
      return Objects.equals(syncIdFormatGroup, that.syncIdFormatGroup)
            && Objects.equals(replicaKeyMap, that.replicaKeyMap)
            && Objects.equals(clockVector, that.clockVector)
            && Objects.equals(singleItemExceptions, that.singleItemExceptions)
            && Objects.equals(rangeExceptions, that.rangeExceptions);
   }

   @java.lang.Override
   public int hashCode() {
      return Objects.hash(replicaKeyMap, clockVector);
   }
}
