package com.vmware.vsync.metadataservices;

import com.vmware.vsync.data.ItemSyncVersion;
import com.vmware.vsync.data.SyncId;

/**
 * The metadata of one item of a replica: its id, versions, deletion state, merge winner and the
 * replica's custom fields. Custom field names are matched without regard to case.
 */
public abstract class ItemMetadata {

   /**
    * @return the global id of the item
    */
   public abstract SyncId getGlobalId();

   /**
    * @return the version at which the item was created
    */
   public abstract ItemSyncVersion getCreationVersion();

   /**
    * @return the version of the last change to the item
    */
   public abstract ItemSyncVersion getChangeVersion();

   /**
    * Sets the version of the last change; saveItemMetadata stores it.
    *
    * @param changeVersion the new change version
    */
   public abstract void setChangeVersion(ItemSyncVersion changeVersion);

   /**
    * @return true when the item is a tombstone
    */
   public abstract boolean getIsDeleted();

   /**
    * Marks the item deleted or not; saveItemMetadata stores it.
    *
    * @param isDeleted true to make the item a tombstone
    */
   public abstract void setIsDeleted(boolean isDeleted);

   /**
    * @return the id of the item that won a merge over this one, or null
    */
   public abstract SyncId getMergeWinnerId();

   /**
    * @param name the field's name, in any case
    * @return the field's value, or null when it has none
    */
   public abstract Object getCustomField(String name);

   /**
    * Sets a custom field; saveItemMetadata stores it.
    *
    * @param name the field's name, in any case
    * @param value the field's value
    */
   public abstract void setCustomField(String name, Object value);
}
