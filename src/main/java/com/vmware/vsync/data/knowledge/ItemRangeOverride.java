package com.vmware.vsync.data.knowledge;

import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.exceptions.ArgumentNullException;

import java.util.Objects;

/* <p> overrides an existing knowledge exception for a range of sync item IDs and overrides them
 * to a different value. </p> */
public final class ItemRangeOverride extends Override {
   /**
    * The minimum individual ID of the range to specify a single exception for. 
    */
   private SyncId _lowerBound;

   /**
    * The maximum individual ID of the range to specify a
    * single exception for (inclusive). 
    */
   private SyncId _upperBound;

   /**
    * Initializes a new instance of the ItemRangeOverride class.
    * @param closedLowerBound The minimum individual SyncId of the range to specify
    * a single exception for.
    * @param closedUpperBound The maximum individual SyncId of the range to specify
    * a single exception for (inclusive).
    * @param clockVector The forgotten knowledge tick counts of the individual items.
    * @exception ArgumentNullException when a bound is null.
    */
   public ItemRangeOverride(SyncId closedLowerBound, SyncId closedUpperBound,
                            ClockVector clockVector) throws ArgumentNullException {
      // The base receives the clock vector before the bounds are checked.
      super(clockVector);
      // Only null bounds are rejected. The bounds are stored as given, with no ordering check.
      if (closedLowerBound == null) {
         throw new ArgumentNullException("closedLowerBound is null");
      }

      if (closedUpperBound == null) {
         throw new ArgumentNullException("closedUpperBound is null");
      }

      // Both bounds are closed, so the range includes both IDs. A one-item range has equal bounds.
      _lowerBound = closedLowerBound;
      _upperBound = closedUpperBound;
   }

   /**
    * Creates an empty instance.
    */
   protected ItemRangeOverride() {

   }

   /** 
    * Gets the minimum individual ID of the range to specify a single exception for. 
    * @return lowerBound minimum ID
    */
   public SyncId getLowerBound() {
      // Null on an instance made by the empty constructor until setLowerBound is called.
      return _lowerBound;
   }

   /**
    * Sets the minimum individual ID of the range.
    * @param lowerBound lower ID
    */
   protected void setLowerBound(SyncId lowerBound) {
      _lowerBound = lowerBound;
   }

   /**
    * Gets the maximum individual ID of the range to specify a single exception
    * for (inclusive).
    * @return upperBound maximum ID
    */
   public SyncId getUpperBound() {
      // Null on an instance made by the empty constructor until setUpperBound is called.
      return _upperBound;
   }

   /**
    * Sets the maximum individual ID of the range.
    * @param upperBound upper ID
    */
   protected void setUpperBound(SyncId upperBound) {
      _upperBound = upperBound;
   }





   /**
    * The clone shares the bound objects but gets its own copy of the clock vector. It is null when
    * either bound is null.
    */
   public ItemRangeOverride clone() {
      ItemRangeOverride toReturn = null;
      try {
         toReturn = new ItemRangeOverride(getLowerBound(), getUpperBound(), getClockVector().clone());
      } catch (ArgumentNullException e) {
         toReturn = null;
      }
      return toReturn;
   }


  @java.lang.Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ItemRangeOverride that = (ItemRangeOverride) o;
    // Only the bounds are compared. Ranges with the same bounds but different clock vectors are
    // equal.
    return Objects.equals(_lowerBound, that._lowerBound) &&
    Objects.equals(_upperBound, that._upperBound);
  }
}
