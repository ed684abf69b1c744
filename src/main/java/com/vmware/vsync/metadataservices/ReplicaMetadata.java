package com.vmware.vsync.metadataservices;

import com.vmware.vsync.data.ChangeBatch;
import com.vmware.vsync.data.FullEnumerationChangeBatch;
import com.vmware.vsync.data.ItemChange;
import com.vmware.vsync.data.ItemSyncVersion;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.data.knowledge.ForgottenKnowledge;
import com.vmware.vsync.data.knowledge.SyncKnowledge;
import com.vmware.vsync.exceptions.ArgumentException;
import com.vmware.vsync.exceptions.ArgumentNullException;
import com.vmware.vsync.exceptions.ArgumentOutOfRangeException;
import com.vmware.vsync.exceptions.KeyUniquenessException;
import com.vmware.vsync.exceptions.MetadataStoreInvalidOperationException;
import com.vmware.vsync.exceptions.SyncIdFormatMismatchException;
import com.vmware.vsync.postgresdbmetadatastore.JSONB;
import com.vmware.vsync.utils.SyncUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ReplicaMetadata is a container for all the metadata <br>
 * information that is used by replication.
 */
public abstract class ReplicaMetadata {

   private SyncIdFormatGroup idFormats;
   private SyncId replicaId;

   /**
    * Not read by this base class; it is kept for subclasses.
    */
   protected List<FieldSchema> customFieldSchema;
   /**
    * Both unique-index lookups iterate this list without a null check, so it must be filled before
    * either of them runs.
    */
   protected List<IndexSchema> indexFieldSchema;

   protected DeleteDetector deleteDetector = null;

   // Constructor
   protected ReplicaMetadata(SyncIdFormatGroup idFormats, SyncId replicaId) {
      // Neither argument is checked here. Every item ID check below calls
      // idFormats.getItemIdFormat(), so a null idFormats fails in those methods, not at
      // construction.
      this.idFormats = idFormats;
      this.replicaId = replicaId;
   }

   /**
    * Get custom replica metadata<br>
    * This function will retrieve the custom replica metadata that was set before by the setCustomReplicaMetadata()
    *
    * @throws Exception
    */
   public byte[] getCustomReplicaMetadata() throws Exception {
      // The base class stores nothing, so this always returns null and setCustomReplicaMetadata
      // discards its argument.
      return null;
   }


   /**
    * Set Custom Replica Metadata.<br>
    * This function will store the custom replica metadata parameter which is send as byte[]
    *
    * @param data
    * @throws Exception
    */
   public void setCustomReplicaMetadata(byte[] data) throws Exception {

   }


   /**
    * Get the Sync provider version for current replica id. This is same as Sync_Version
    *
    * @return The Sync provider version number.
    */
   public int getProviderVersion() {
      // Always 0 in this class, because setProviderVersion does not keep its value.
      return 0;
   }


   /**
    * Sets the Sync provider version for current replica id.
    *
    * @param providerVersion
    */
   public void setProviderVersion(int providerVersion) {

   }

   /**
    * Gets the DeleteDetector to use parameter.
    *
    * @return the deleteDetector; null in this base implementation.
    */
   public DeleteDetector getDeleteDetector() {
      return null;
   }   // getDeleteDetector()


   /**
    * Returns the formats schema of the replica.
    * @return the idFormats The format schema of the replica
    */
   public final SyncIdFormatGroup getIdFormats() {
      return idFormats;
   }

   /**
    * Retrieves the replicaId of the replica.
    * @return Replica ID of the replica
    */
   public final SyncId getReplicaId() {
      return replicaId;
   }

   /**
    * Creates the item metadata for the new item.
    * @param globalId The SyncId of the new item
    * @param creationVersion The version of the new item
    *
    * @return An ItemMetadata object
    *
    * @throws Exception
    */
   public ItemMetadata createItemMetadata(
      SyncId globalId,
      ItemSyncVersion creationVersion) throws Exception {

      // The checks run in order: null ID, null version, then format. A null ID is therefore
      // reported even when the version is also null. The format is compared against the item ID
      // format, not the replica ID format.
      if (globalId == null) {
         throw new ArgumentNullException("SyncId is null");
      }
      if (creationVersion == null) {
         throw new ArgumentNullException("ItemSyncVersion is null");
      }
      if (!SyncUtils.isValidSyncIdFormat(this.idFormats.getItemIdFormat(), globalId)) {
         throw new SyncIdFormatMismatchException(
            "globalId does not match the replica format schema");
      }
      // The base version only validates its arguments; it creates nothing and returns null.
      return null;
   }

   /**
    * This method forgets all sync knowledge about the ItemMetadata with the parameter globalId.<br>
    * This item will no longer appear in future GetOutgoingChanges() enumerations. Note that this is<br>
    * not the same as deletion. Deletion allows the item metadata to appear in the GetOutgoingChanges()<br>
    * enumerations with a IS_DELETED flag and therefore allows the delete to be replicated to our<br>
    * replication partners. By excluding the item metadata, we will never enumerate the item, it is<br>
    * as though our replica never knew it existed.
    * @param globalId SyncId for Item metadata to forget.
    *
    * @throws Exception
    */
   public void excludeItemFromAllKnowledgeByGlobalId(SyncId globalId)
      throws Exception {

      // Only argument validation happens here; this base method changes no knowledge.
      if (globalId == null) {
         throw new ArgumentNullException("SyncId is null");
      }
      if (!SyncUtils.isValidSyncIdFormat(this.idFormats.getItemIdFormat(), globalId)) {
         throw new SyncIdFormatMismatchException(
            "globalId does not match the replica format schema");
      }
   } // excludeItemFromAllKnowledgeByGlobalId()


   /**
    * This method returns the ItemMetadata for the input parameter globalId.
    *
    * @param globalId SyncId for the ItemMetadata to fetch.
    *
    * @return Item metadata for the input item Id
    *
    * @throws Exception
    */
   public ItemMetadata findItemMetadataById(SyncId globalId) throws Exception {

      if (globalId == null) {
         throw new ArgumentNullException("SyncId is null");
      }
      if (!SyncUtils.isValidSyncIdFormat(this.idFormats.getItemIdFormat(), globalId)) {
         throw new SyncIdFormatMismatchException(
            "globalId does not match the replica format schema");
      }
      return null;
   }


   /**
    * Find an item by its indexed field value<br>
    *
    * @param fieldName the name of the indexed field
    * @param fieldValue The values we want to look for<br>
    *
    * @return list of the corresponding item metadatas, empty list otherwise. The items can be deleted or not.<br>
    * @throws Exception
    */
   public List<ItemMetadata> findItemMetadataByIndexedField(String fieldName, Object fieldValue)
      throws Exception {
      // Both null checks run before either emptiness check, so a null value is reported even when
      // the name is empty. Only String values are tested for emptiness; values of other types pass
      // as given.
      if (fieldName == null) {
         throw new ArgumentNullException("fieldName is null");
      }
      if (fieldValue == null) {
         throw new ArgumentNullException("fieldValue is null");
      }
      else if (fieldName.isEmpty()) {
         throw new ArgumentException("fieldName string is empty");
      }
      else if (fieldValue.getClass() == String.class && ((String) fieldValue).isEmpty()) {
         throw new ArgumentException("fieldValue string is empty");
      }
      return new ArrayList<ItemMetadata>();

   }


   /**
    * Find an item metadata by several indexed field values<br>
    * @param fields set of pair field name - field value to check in the items<br>
    *
    * @return list of the corresponding item metadatas, that contains the searched field, empty list otherwise. The items can be deleted or not.<br>
    * @throws Exception
    */
   public List<ItemMetadata> findItemMetadataByIndexedFields(Map<String, Object> fields)
      throws Exception {
      // An empty map is rejected with the same exception as a null map. Each entry then goes
      // through checkField, which throws ArgumentException, not ArgumentNullException, for a null
      // name or value.
      if (fields == null || fields.isEmpty()) {
         throw new ArgumentNullException("fields is null or empty");
      }

      for (Map.Entry<String, Object> field : fields.entrySet()) {
         checkField(field.getKey(), field.getValue());
      }

      return new ArrayList<ItemMetadata>();
   }


   /**
    * Find an item by JSONB indexed field values<br>
    *
    * @param fields Mapping of JSONB field schemas to the json attributes for the search query
    * @param includeDeleted whether deleted items are included
    *
    * @return the corresponding item metadatas if they exits, empty list otherwise. The items can be deleted or not.<br>
    * @throws Exception
    */
   public List<ItemMetadata> findItemMetadatasByJsonbFields(
      final Map<FieldSchema, Map<String, String>> fields,
      final boolean includeDeleted
      ) throws Exception {
      if (fields == null || fields.isEmpty()) {
         throw new ArgumentNullException("fields is null or empty");
      }
      // Every key must have exactly JSONB as its data type. The attribute maps in the values are
      // not checked.
      for (FieldSchema field : fields.keySet())
      {
         if (field.getDataType() != JSONB.class) {
            throw new ArgumentException("field schema should be of type jsonb");
         }

      }

      return new ArrayList<ItemMetadata>();

   }

   /**
    * Validates a field name and value used for an indexed lookup.
    *
    * @param fieldName name of the field, must not be null or empty
    * @param fieldValue value of the field, must not be null or an empty string
    * @throws Exception
    */
   public static void checkField(final String fieldName, final Object fieldValue) throws Exception {
      // A null name and an empty name get the same exception.
      if (fieldName == null || fieldName.isEmpty()) {
         throw new ArgumentException("fieldName is null or empty");
      }
      // A null value also enters this branch, so it is rejected with the empty-string message.
      // Values that are not strings pass unchecked.
      if (fieldValue == null || fieldValue.getClass() == String.class) {

         if (fieldValue == null || ((String) fieldValue).isEmpty()) {
            throw new ArgumentException("fieldValue string is empty");
         }
      }
   }

   /**
    * Finds the items whose merge winner is the item with the given ID.
    *
    * @param globalId ID of the merge winner item
    *
    * @return the corresponding item metadatas if they exist, empty list otherwise. The items can be deleted or not.<br>
    * @throws Exception
    */
   public List<ItemMetadata> findItemMetadataByMergeWinnerId(SyncId globalId) throws Exception {
      if (globalId == null) {
         throw new ArgumentNullException("SyncId is null");
      }
      if (!SyncUtils.isValidSyncIdFormat(this.idFormats.getItemIdFormat(), globalId)) {
         throw new SyncIdFormatMismatchException(
            "globalId does not match the replica format schema");
      }
      return new ArrayList<ItemMetadata>();
   }

   /**
    * Find an item metadata by a unique indexed field value<br>
    * @param fieldName Unique indexed field name<br>
    *  @param fieldValue Field value that we want to look for<br>
    *
    * @return the corresponding item metadata if it exists, null otherwise. The item can be deleted or not.<br>
    * @throws Exception
    */
   public ItemMetadata findItemMetadataByUniqueIndexedField(String fieldName, Object fieldValue)
      throws Exception {

      if (fieldName == null) {
         throw new ArgumentNullException("fieldName is null");
      }

      if (fieldValue == null) {
         throw new ArgumentNullException("fieldValue is null");
      }
      else if (fieldName.isEmpty()) {
         throw new ArgumentException("fieldName string is empty");
      }
      else if (fieldValue.getClass() == String.class && ((String) fieldValue).isEmpty()) {
         throw new ArgumentException("fieldValue string is empty");
      }

      // Check both the lower case and the upper case form of the field name
      boolean isIndex = false;
      // The first index that names the field decides the result: it must be unique, and later
      // indexes are not looked at. A field that is absent from every index is rejected after the
      // loop.
      for (IndexSchema index : this.indexFieldSchema) {
         if (index.getFieldNames().contains(fieldName.toLowerCase()) == true
            || index.getFieldNames().contains(fieldName.toUpperCase()) == true) {
            isIndex = true;
            if (index.isUnique() == false) {
               throw new MetadataStoreInvalidOperationException(
                  fieldName + " is not an unique index");
            }
            break;
         }
      }

      if (isIndex == false) {
         throw new MetadataStoreInvalidOperationException(fieldName + " is not an indexed field");
      }
      return null;
   }


   /**
    * Find an item by unique indexed field values of one index<br>
    *
    * @param fields map of field name and its value for unique index
    *
    * @return the corresponding item metadata if it exists, null otherwise. The item can be deleted or not.<br>
    * @throws Exception When the fields do not all belong to one unique index
    */
   public ItemMetadata findItemMetadataByUniqueIndexedFields(Map<String, Object> fields)
      throws Exception {

      // An empty map is rejected like a null map, before any entry is checked.
      if (fields == null || fields.isEmpty()) {
         throw new ArgumentNullException("fields is null or empty");
      }
      for (Map.Entry<String, Object> field : fields.entrySet()) {
         checkField(field.getKey(), field.getValue());
      }
      boolean isIndex = false;
      // Every field name is tested. For each name, the first index that holds its lower-case form
      // must be unique and must hold every field in the map, so the fields cannot span two
      // indexes. For example, with a unique index on (a, b), {a, b} passes but {a, c} throws
      // KeyUniquenessException. Only the lower-case form is compared here, unlike the single-field
      // lookup.
      for (String fieldName : fields.keySet()) {
         for (IndexSchema index : this.indexFieldSchema) {
            if (index.getFieldNames().contains(fieldName.toLowerCase())) {
               isIndex = true;
               if (index.isUnique() == false) {
                  throw new KeyUniquenessException(fieldName + " is not a unique index");
               }
               for (String indexGroupFields : fields.keySet()) {
                  if (index.getFieldNames().contains(indexGroupFields.toLowerCase()) == false)
                  {
                     throw new KeyUniquenessException("");
                  }
               }
               break;
            }
         }
      }
      // Reached only when no field name appears in any index. If one field had matched, any field
      // outside that index would already have thrown.
      if (isIndex == false) {
         throw new MetadataStoreInvalidOperationException("Not an indexed field");
      }
      return null;
   }


   /**
    * Get items with optional deleted status<br>
    * @param shouldIncludeDeletedItems indicates to return only active items or all items<br>
    *
    * @return all item metadatas<br>
    * @throws Exception If an error is encountered during the operation.
    */
   public List<ItemMetadata> getAllItems(boolean shouldIncludeDeletedItems)
      throws Exception {
      // A new list is built on each call, so a caller may change it without affecting later calls.
      return new ArrayList<ItemMetadata>();
   }


   /**
    * Return a batch of ItemMetadata objects that have been changed since the last sync.
    *
    * @param batchSize
    * @param destinationKnowledge
    *
    * @return A ChangeBatch object.
    *
    * @throws ArgumentNullException
    * @throws ArgumentOutOfRangeException
    * @throws Exception
    */
   public ChangeBatch getChangeBatch(int batchSize, SyncKnowledge destinationKnowledge) throws Exception {

      // The size is checked before the knowledge, so a call where both are wrong reports the size.
      if (batchSize == 0) {
         throw new ArgumentOutOfRangeException("batchSize is 0");
      }
      if (destinationKnowledge == null) {
         throw new ArgumentNullException("SyncKnowledge is null");
      }
      return (null);
   }

   /**
    * Returns the next batch of item metadata for an ICS.
    *
    * @param batchSize The number of items to return in a full enumeration
    * @param lowerEnumerationBound The lower bound sync ID
    * @param destinationKnowledge
    *
    * @throws ArgumentNullException
    * @throws ArgumentOutOfRangeException
    * @throws Exception
    *
    * @return The next batch of item metadata for an ICS
    */
   public FullEnumerationChangeBatch
         getFullEnumerationChangeBatch(int batchSize, SyncId lowerEnumerationBound, SyncKnowledge destinationKnowledge)
         throws Exception {
      // Reuses the argument checks of getChangeBatch and discards the returned batch. Because this
      // is a virtual call, a subclass override of getChangeBatch runs here as well.
      this.getChangeBatch(batchSize, destinationKnowledge);
      return (null);
   } // getFullEnumerationChangeBatch()


   /**
    * Get total item count of replica.
    *
    * @return total item count of replica.
    */
   public int getTotalItemCount() {
      return 0;
   }


   /**
    * Get total count of deleted items in replica.
    *
    * @return total count of deleted items in replica.
    */
   public int getDeletedItemCount() {
      return 0;
   }


   /**
    * Returns the current knowledge for this particular replica.
    *
    * @return The SyncKnowledge
    *
    * @throws Exception If it is unable to return the sync knowledge.
    */
   public SyncKnowledge getKnowledge() throws Exception {
      // A new SyncKnowledge is built on every call. The base setKnowledge does not store anything,
      // so changes made to the returned object are not kept.
      return (new SyncKnowledge(idFormats, this.replicaId, 0));
   }


   /**
    * This method methods returns the forgotten knowledge for this replica.
    *
    * @return The forgottenKnowledge. May be null.
    *
    * @throws Exception
    */
   public ForgottenKnowledge getForgottenKnowledge() throws Exception {

      return (null);
   }   // getForgottenKnowledge()

   /**
    * This method returns the versions that should be part of the change batch we send from our replica
    * to our partner so that our partner can update their item metadata to the same versions we have
    * ( this is the normal replication case).
    *
    * @param sourceChanges
    *
    * @throws Exception
    *
    * @return The local versions.
    */
   public List<ItemChange> getLocalVersions(ChangeBatch sourceChanges) throws Exception {

      return (null);
   } // getLocalVersions()


   /**
    * Gets local versions for full enumeration.
    * @param sourceChanges
    *
    * @throws Exception
    *
    * @return The local versions.
    */
   public List<ItemChange> getFullEnumerationLocalVersions(FullEnumerationChangeBatch sourceChanges) throws Exception {

      return (null);
   } // getFullEnumerationLocalVersions()


   /**
    * Get the next tick count.
    *
    * @return 0
    *
    * @throws Exception
    */
   public long getNextTickCount() throws Exception {

      return (0);
   } // getNextTickCount()

   /**
    * This method removes the existing ItemMetadata objects with matching globalIds and removes their IDs<br>
    * from sync knowledge, including the forgotten knowledge, and including the <br>
    * replicas sync knowledge<br>
    * @param globalIds A list of SyncIds that represent the items we want to remove<br>
    *
    * @throws ArgumentNullException If globalIds is null.
    * @throws Exception If an error is encountered during the operation.
    */
   public void removeItemMetadata(List<SyncId> globalIds) throws Exception {

      // The whole list is checked, and one malformed ID fails the call. An empty list passes.
      if (globalIds == null) {
         throw new ArgumentNullException("List<SyncId> is null");
      }
      for (SyncId syncId : globalIds) {
         if (!SyncUtils.isValidSyncIdFormat(this.idFormats.getItemIdFormat(), syncId)) {
            throw new SyncIdFormatMismatchException(
               "globalIds contains a SyncId with an invalid format");
         }
      }
   } // removeItemMetadata()


   /**
    * Save an item metadata
    *
    * @param itemMetadata Item to create, or update
    *
    * @throws Exception If an error is encountered during the operation
    */
   public void saveItemMetadata(ItemMetadata itemMetadata) throws Exception {

      if (itemMetadata == null) {
         throw new ArgumentNullException("ItemMetadata is null");
      }
   }

   /**
    * Persists the current state of the ReplicaMetadata
    *
    * @throws Exception If an error is encountered during the operation
    */
   public void saveReplicaMetadata() throws Exception {

   }

   /**
    * This function sets the knowledge for the current replica.
    *
    * @param knowledge
    * @throws ArgumentException
    * @throws ArgumentNullException
    * @throws Exception
    */
   public void setKnowledge(SyncKnowledge knowledge) throws Exception {

      if (knowledge == null) {
         throw new ArgumentNullException("SyncKnowledge is null");
      }
      // The knowledge must belong to this replica; the IDs are compared with SyncId.equals.
      if (!knowledge.getReplicaId().equals(this.replicaId)) {
         throw new ArgumentException(
            "knowledge contains a replica ID that is different from the replica ID for this metadata");
      }
   }


   /**
    * This method sets the forgotten knowledge for this replica.
    *
    * @param forgottenKnowledge
    * @throws ArgumentException
    * @throws Exception
    */
   public void setForgottenKnowledge(ForgottenKnowledge forgottenKnowledge) throws Exception {
      // Null is accepted without any check. Only a non-null value must carry this replica's ID.
      if (forgottenKnowledge != null) {
         if (!forgottenKnowledge.getReplicaId().equals(this.replicaId)) {
            throw new ArgumentException(
               "forgotten knowledge contains a replica ID that is different from the replica ID for this metadata");
         }
      }
   }


   /**
    * Sets the DeleteDetector to use parameter.
    *
    * @param deleteDetector the deleteDetector to use.
    */
   public void setDeleteDetector(DeleteDetector deleteDetector) {
      this.deleteDetector = deleteDetector;

   }   // setDeleteDetector()


   /**
    * Get all item metadata with offset.
    *
    * @param includeDeletedItems whether or not to return items that are in the deleted state.
    *
    * @throws Exception
    *
    * @return a list of ItemMetadata
    */
   public List<ItemMetadata> getItemsOffset(boolean includeDeletedItems, int limit, int offset) throws Exception {
      return new ArrayList<ItemMetadata>();
   }

   /**
    * This method sets the tick count for current replica
    *
    * @param tickCount Tick count to be set
    */
   public void setTickCount(long tickCount) {
   }
}
