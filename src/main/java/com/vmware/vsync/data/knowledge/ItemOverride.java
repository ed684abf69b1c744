package com.vmware.vsync.data.knowledge;

import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.exceptions.ArgumentNullException;

import java.util.Objects;

/**
 * Represents knowledge exceptions for individual items. </p> <p> Overrides an existing exception in
 * the knowledge for a given sync item ID and overrides it to a different value. </p> 
 */
public final class ItemOverride extends Override{
   /**
    * An individual item ID. 
    */
   private SyncId _itemId;

   /**
    * Initializes a new instance of the ItemOverride class. 
    * @exception ArgumentNullException when itemId is null
    */
   public ItemOverride(SyncId itemId, ClockVector clockVector) throws ArgumentNullException {
      // The base receives the clock vector before the null check, so a null itemId throws only
      // after that.
      super(clockVector);
      if (itemId == null) {
         throw new ArgumentNullException("itemId is null");
      }
         _itemId = itemId;
   }

   /**
    * Creates an empty instance.
    */
   protected ItemOverride() {
   }

   /**
    * Gets the individual SyncId. 
    * @return itemId
    */
   public SyncId getItemId() {
      return _itemId;
   }

   /**
    * Sets the individual SyncId. 
    * @param itemId The new item ID.
    */
   protected void setItemId(SyncId itemId) {
       _itemId = itemId;
   }

   /**
    * The clone shares the same SyncId but gets its own copy of the clock vector. It is null when
    * the item ID is null, as on an empty instance.
    */
   public ItemOverride clone() {
      ItemOverride toReturn = null;
      try {
         toReturn = new ItemOverride(getItemId(), getClockVector().clone());
      } catch (ArgumentNullException e) {
         toReturn = null;
      }
      return toReturn;
   }


  @java.lang.Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ItemOverride that = (ItemOverride) o;
    // Only the item ID is compared, so overrides with different clock vectors still compare equal.
    return Objects.equals(_itemId, that._itemId);
  }
}
