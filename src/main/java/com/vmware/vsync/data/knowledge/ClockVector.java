package com.vmware.vsync.data.knowledge;

import com.vmware.vsync.exceptions.ArgumentException;
import com.vmware.vsync.exceptions.ArgumentNullException;
import com.vmware.vsync.exceptions.ArgumentOutOfRangeException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * <p> Represents the summary of knowledge of a replica. </p> <p> The clock vector is a list of
 * elements, each holding a replica key and the tick count known for that replica. </p>
 */
public final class ClockVector implements Serializable {
   
  /**
   * Changing this value stops vectors serialized under the current value from deserializing.
   */
  private static final long serialVersionUID = 3L;
   /**
    * Element of the clock vector that is maintained per replica.
    */
   private List<ClockVectorElement> clockVectorElements;

   /**
    * Initializes a new instance of the ClockVector class.
    * @param element is clock vector element
    */
   public ClockVector(ClockVectorElement element) {
      // Delegating first creates the backing list before the element is added.
      this();
      clockVectorElements.add(element);
   }

   /** 
    * Initializes a new instance of the ClockVector class. 
    * @param elements Is a list of the clock vector elements
    */
   public ClockVector(List<ClockVectorElement> elements) {
      // The passed list becomes the backing store without a copy, so later changes through either
      // reference show in both.
      clockVectorElements = elements;
   }

   /** 
    * Initializes a new instance of the ClockVector class. 
    */
   public ClockVector() {
      clockVectorElements =  new ArrayList<ClockVectorElement>();
   }

   /** 
    * Gets the number of elements contained in the clock vector 
    * @return number of elements in the clock vector
    */
   public int size() {
      return clockVectorElements.size();
   }


   /**
    * Adds the specified clock vector element to the clock vector 
    * @param element The clock vector item to add
    */
   public void add(ClockVectorElement element) throws ArgumentException {
      clockVectorElements.add(element);
   }

   /**
    * Inserts an element into the clock vector at the specified index 
    * @param index The zero-based index at which value should be inserted
    * @param element The clock vector item to insert
    */
   public void insert(int index, ClockVectorElement element) throws ArgumentException {
      clockVectorElements.add(index, element);
   }

   /**
    * Removes the element at the specified index 
    * @param index The zero-based index of the item to remove
    */
   public void removeAt(int index) {
      clockVectorElements.remove(index);
   }

   /**
    * Removes all items from the clock vector 
    */
   public void clear() {
      clockVectorElements.clear();
   }

   /**
    * Determines whether the clock vector contains the specified clock vector element, that is,
    * whether it has an entry for the element's replica and no such entry compares lower 
    * @param element The element of clock vector to locate
    * @return true if clock vector element is found in the Clock vector 
    */
   public boolean contains(ClockVectorElement element) throws ArgumentException {
      // True only when at least one element carries the same replica key and none of those
      // elements compares lower than the given one. An empty vector, or one with no entry for that
      // key, gives false.
      boolean hasElementForReplica = false;

      if (!(clockVectorElements.isEmpty())) {
         for (ClockVectorElement clockVectorElement : clockVectorElements) {
            if (clockVectorElement.getReplicaKey() == element.replicaKey) {
               hasElementForReplica = true;
               if (clockVectorElement.compareTo(element) < 0) {
                 return false;
               }
            }
         }
         if (!hasElementForReplica) {
           return false;
         }
         return true;
      } else {
         return false;
      }
   }

   /**
    * Determines the first index of a specific element in the Clock Vector 
    * @param element The element of clock vector to locate
    * @return index of the element in the collection; -1 if not found
    */
   public int indexOf(ClockVectorElement element) throws ArgumentException {
      // Matches by the element's equals, not by replica key.
      return clockVectorElements.indexOf(element);
   }



   /**
    * Removes the first occurrence of a specific element in the Clock Vector 
    * @param element The element of clock vector to remove
    */
   public void remove(ClockVectorElement element) throws ArgumentException {
      // Removes only the first equal element. Nothing happens when none is present.
      clockVectorElements.remove(element);
   }

   /**
    * Not implemented; does nothing. 
    * @param array The one-dimensional Array that is the destination of the ClockVector elements
    * @param startIndex The zero-based index in array at which copying begins.
    */
   public void copyTo(ClockVectorElement[] array, int startIndex)
         throws ArgumentNullException, ArgumentOutOfRangeException {

   }

   /**
    * Gets element at index 
    * @param index index to be fetched
    * @return clock vector element at index; null when index is past the end
    */
   public ClockVectorElement get(int index) throws ArgumentOutOfRangeException {
      // Only indexes past the end return null. A negative index reaches List.get, which throws
      // IndexOutOfBoundsException.
      if (index >= clockVectorElements.size()) {
         return null;
      }
      return clockVectorElements.get(index);
   }

   /**
    * Gets the clock vector element for replica key.
    * @param replicaKey replica key
    * @return the clock vector element for replica key
    */
   public ClockVectorElement getForReplicaKey(int replicaKey) {
      // The first element with the key wins, so later elements for the same key are never
      // returned. Null when there is none.
      Iterator<ClockVectorElement> iter = clockVectorElements.iterator();
      while (iter.hasNext()) {
         ClockVectorElement element = iter.next();
         if (element.getReplicaKey() == replicaKey) {
            return element;
         }
      }

      return null;
   }

   /**
    * Gets the tick count for a replica. If it does not exist in the sync vector then returns zero.
    * @param replicaKey replica key
    * @return tick count for a replica
    */
   public long getTickCountForReplica(int replicaKey) {
      // A replica stored with tick count 0 also yields 0, so that case cannot be told apart from a
      // missing replica.
      for (ClockVectorElement element : clockVectorElements) {
         if (element.replicaKey == replicaKey) {
            return element.tickCount;
         }
      }

      return 0;
   }

   /**
    * gets the clock vector elements.
    * @return clock vector elements
    */
   public List<ClockVectorElement> getClockVectorElements() {
      // Returns the live backing list, so changes through it alter this vector.
      return clockVectorElements;
   }

   /**
    * clone objects.
    */
   @java.lang.Override
   public ClockVector clone() {
      // Each element is cloned so that tick counts on the copy can be changed without touching
      // this vector.
      List<ClockVectorElement> clonedClockVectorElements = new ArrayList<ClockVectorElement>();
      for (ClockVectorElement clockElement : clockVectorElements) {
         clonedClockVectorElements.add(clockElement.clone());
      }
      return new ClockVector(clonedClockVectorElements);
   }

  @java.lang.Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ClockVector that = (ClockVector) o;
    // Compares element by element in list order, so the same elements in a different order are not
    // equal.
    return Objects.equals(clockVectorElements, that.clockVectorElements);
  }

  @java.lang.Override
  public int hashCode() {
    return Objects.hashCode(clockVectorElements);
  }
}
