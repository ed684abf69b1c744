/*
 * Holds one item's metadata in memory for JavaSQLMetadataStore. Identity, creation version and
 * merge winner are fixed at construction, while change version, deletion flag and custom fields
 * can be changed before the store saves them. Custom field names are folded to lower case on every
 * read and write, so callers may use any case.
 */
package com.vmware.vsync.metadataservices;

import com.vmware.vsync.data.ItemSyncVersion;
import com.vmware.vsync.data.SyncId;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Item metadata as JavaSQLMetadataStore reads and writes it. Custom fields are kept under their
 * lower-case names.
 */
public class JavaSQLItemMetadata extends ItemMetadata {

   private final SyncId globalId;
   private final ItemSyncVersion creationVersion;
   private ItemSyncVersion changeVersion;
   private boolean isDeleted;
   private final SyncId mergeWinnerId;
   /**
    * Keys are always lower case, because every put goes through setCustomField.
    */
   private final Map<String, Object> customFields = new HashMap<String, Object>();

   public JavaSQLItemMetadata(
      SyncId globalId,
      ItemSyncVersion creationVersion,
      ItemSyncVersion changeVersion,
      boolean isDeleted,
      SyncId mergeWinnerId,
      Map<String, Object> customFields) {
      this.globalId = globalId;
      this.creationVersion = creationVersion;
      this.changeVersion = changeVersion;
      this.isDeleted = isDeleted;
      this.mergeWinnerId = mergeWinnerId;
      // A null map leaves the item with no custom fields. The fields are copied through
      // setCustomField so their keys are folded. If two keys differ only in case, one value
      // survives, and which one depends on the source map's iteration order.
      if (customFields != null) {
         for (Map.Entry<String, Object> field : customFields.entrySet()) {
            setCustomField(field.getKey(), field.getValue());
         }
      }
   }

   @Override
   public SyncId getGlobalId() {
      return globalId;
   }

   @Override
   public ItemSyncVersion getCreationVersion() {
      return creationVersion;
   }

   @Override
   public ItemSyncVersion getChangeVersion() {
      return changeVersion;
   }

   @Override
   public void setChangeVersion(ItemSyncVersion changeVersion) {
      this.changeVersion = changeVersion;
   }

   @Override
   public boolean getIsDeleted() {
      return isDeleted;
   }

   @Override
   public void setIsDeleted(boolean isDeleted) {
      this.isDeleted = isDeleted;
   }

   @Override
   public SyncId getMergeWinnerId() {
      return mergeWinnerId;
   }

   /**
    * Locale.ROOT keeps the folding independent of the default locale, so "Title" and "TITLE" both
    * read the entry stored as "title". The name must not be null.
    */
   @Override
   public Object getCustomField(String name) {
      return customFields.get(name.toLowerCase(Locale.ROOT));
   }

   @Override
   public void setCustomField(String name, Object value) {
      customFields.put(name.toLowerCase(Locale.ROOT), value);
   }
}
