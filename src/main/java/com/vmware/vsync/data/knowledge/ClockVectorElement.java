package com.vmware.vsync.data.knowledge;

import java.io.Serializable;

/**
 * One entry of a clock vector: a replica key and the tick count known for that replica.
 */
public class ClockVectorElement implements Comparable<ClockVectorElement>, Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Key of the replica in the replica key map of the owning knowledge.
    */
   int replicaKey;

   /**
    * The tick count known for the replica.
    */
   long tickCount;

   /**
    * Creates an empty element; used when an element is read back from JSON.
    */
   public ClockVectorElement() {
   }

   /**
    * Creates an element.
    * @param replicaKey key of the replica in the replica key map
    * @param tickCount tick count known for the replica
    */
   public ClockVectorElement(int replicaKey, long tickCount) {
      this.replicaKey = replicaKey;
      this.tickCount = tickCount;
   }

   public int getReplicaKey() {
      return replicaKey;
   }

   public long getTickCount() {
      return tickCount;
   }

   public void setTickCount(long tickCount) {
      this.tickCount = tickCount;
   }

   /**
    * Orders elements by tick count alone.
    */
   @java.lang.Override
   public int compareTo(ClockVectorElement other) {
      return Long.compare(tickCount, other.tickCount);
   }

   @java.lang.Override
   public ClockVectorElement clone() {
      return new ClockVectorElement(replicaKey, tickCount);
   }

   @java.lang.Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ClockVectorElement that = (ClockVectorElement) o;
      return replicaKey == that.replicaKey && tickCount == that.tickCount;
   }

   @java.lang.Override
   public int hashCode() {
      return 31 * replicaKey + Long.hashCode(tickCount);
   }
}
