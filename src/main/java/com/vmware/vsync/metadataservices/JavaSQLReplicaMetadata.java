package com.vmware.vsync.metadataservices;

import com.vmware.vsync.data.ChangeBatch;
import com.vmware.vsync.data.ChangeBatchBase;
import com.vmware.vsync.data.ChangeKind;
import com.vmware.vsync.data.FullEnumerationChangeBatch;
import com.vmware.vsync.data.ItemChange;
import com.vmware.vsync.data.ItemSyncVersion;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.data.knowledge.ClockVector;
import com.vmware.vsync.data.knowledge.ClockVectorElement;
import com.vmware.vsync.data.knowledge.ForgottenKnowledge;
import com.vmware.vsync.data.knowledge.KnowledgeBuilder;
import com.vmware.vsync.data.knowledge.ReplicaKeyMap;
import com.vmware.vsync.data.knowledge.SyncKnowledge;
import com.vmware.vsync.exceptions.MetadataStoreException;
import com.vmware.vsync.exceptions.SyncException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Replica metadata backed by JavaSQLMetadataStore. Most setters change only memory;
 * saveReplicaMetadata or saveItemMetadata persist them.
 */
public class JavaSQLReplicaMetadata extends ReplicaMetadata {
   public int getSessionCount() {
      return sessionCount;
   }
   
   public void setGcbStarted(AtomicBoolean started) {
	   gcbStarted = started;
   }
   
   public AtomicBoolean getGcbStarted() {
	   return gcbStarted;
   }
   
   private int sessionCount = 0;
   private AtomicBoolean gcbStarted = new AtomicBoolean(false);
   private int numOfBatches;
   private int numItems;
   public JavaSQLReplicaMetadata(
      JavaSQLMetadataStore store,
      SyncIdFormatGroup idFormats,
      SyncId replicaId,
      long tickCount,
      SyncKnowledge knowledge,
      ForgottenKnowledge forgottenKnowledge,
      byte[] customMetadata,
      int providerVersion,
      ReplicaKeyMap replicaKeyMap,
      List<FieldSchema> customFieldSchema,
      List<IndexSchema> customIndexSchema) throws Exception {
      // The base call runs first in each override, then this class keeps its own copy of the
      // state.
      super(idFormats, replicaId);
      this.store = store;
      this.tickCount  = tickCount;
      this.knowledge = knowledge;
      this.forgottenKnowledge = forgottenKnowledge;
      this.customMetadata = customMetadata;
      this.providerVersion = providerVersion;
      this.customFieldSchema = customFieldSchema;
      this.indexFieldSchema = customIndexSchema;
      this.replicaKeyMap = replicaKeyMap;
      // A missing key map is replaced by a fresh one for this replica, so replicaKeyMap is never
      // null.
      if (this.replicaKeyMap == null) {
         this.replicaKeyMap = new ReplicaKeyMap(idFormats, replicaId);
      }
      // Created last because the detector receives this instance after all fields are set.
      deleteDetector = new JavaSQLDeleteDetector(this);
   }

   /**
    * Gets custom metadata for the replica.
    * 
    * @return the opaque custom metadata for the replica. 
    */
   @Override
   public byte[] getCustomReplicaMetadata() throws Exception {
      super.getCustomReplicaMetadata();
      return this.customMetadata;
   }

   /**
    * Sets the provider defined custom metadata for the replica. Save replica metadata must be called after this method to permanently store the updated data.
    * 
    * @param customMetadata opaque custom metadata for the replica.
    */
   @Override
   public void setCustomReplicaMetadata(byte[] customMetadata) throws Exception {
      super.setCustomReplicaMetadata(customMetadata);
      this.customMetadata = customMetadata;
   }

   /**
    * Returns next tick count value. The caller could assume that the return value is UNIQUE.
    * 
    * @return the next tick count value.
    */
   @Override
   public synchronized long getNextTickCount() throws Exception {
      long start = System.currentTimeMillis();
      super.getNextTickCount();
      tickCount++;
      store.saveReplicaTickCount(this.getReplicaId(), tickCount);
      long end = System.currentTimeMillis();
      _logger.debug("getNextTickCount took " + (end-start) + " ms");
      return tickCount;
   }

   /**
    * Gets the sync knowledge for the replica. Will be called by Sync Framework to get the last saved sync knowledge before a synchronization session.
    * 
    * @return the saved sync knowledge.
    */
   @Override
   public SyncKnowledge getKnowledge() throws Exception {
      super.getKnowledge();
      // With no saved knowledge, a default is built from the key map entries and one clock element
      // (0, tickCount). It is cached, so later calls reuse it.
      if (this.knowledge == null) {
         KnowledgeBuilder kb = new KnowledgeBuilder(this.getIdFormats());
         for (SyncId replicaId : replicaKeyMap.getSyncIdMap()) {
            kb.addReplicaKeyMapEntry(replicaId);
         }
         ClockVector clockVector = new ClockVector();
         ClockVectorElement element = new ClockVectorElement(0, tickCount);
         clockVector.add(element);
         kb.setClockVector(clockVector);
         this.knowledge = kb.buildSyncKnowledge();
      }
      
      // The local tick count is refreshed on every call, including for cached or set knowledge.
      this.knowledge.setLocalTickCount(tickCount);
      return this.knowledge;
   }

   /**
    * Sets sync knowledge for the replica. Will be called by Sync Framework to save sync knowledge after a synchronization session. saveReplicaMetadata must be called after setKnowledge to permanently save the knowledge.
    * 
    * @param knowledge the sync knowledge that was passed by Sync Framework.
    */
   @Override
   public void setKnowledge(SyncKnowledge knowledge) throws Exception {
      super.setKnowledge(knowledge);
      this.knowledge = knowledge;
   }

   /**
    * Gets forgotten knowledge for the replica. Will be called by Sync Framework to get the last saved forgotten knowledge before a synchronization session.
    * 
    * @return the saved forgotten knowledge.
    */
   @Override
   public ForgottenKnowledge getForgottenKnowledge() throws Exception {
      super.getForgottenKnowledge();
      return this.forgottenKnowledge;
   }

   /**
    * Sets forgotten knowledge for the replica. Will be called by Sync Framework to save forgotten knowledge after a synchronization session. saveReplicaMetadata must be called after setForgottenKnowledge to permanently save the knowledge.
    * 
    * @param forgottenKnowledge the forgotten knowledge that was passed by Sync Framework.
    */
   @Override
   public void setForgottenKnowledge(ForgottenKnowledge forgottenKnowledge) throws Exception {
      super.setForgottenKnowledge(forgottenKnowledge);
      this.forgottenKnowledge = forgottenKnowledge;
   }

   /**
    * Gets provider version.
    * 
    * @return the saved provider version.
    */
   @Override
   public int getProviderVersion() {
      super.getProviderVersion();
      return this.providerVersion;
   }

   /**
    * Sets provider version. SaveItemMetadata or saveReplicaMetadata must be called after setProviderVersion to permanently save the version.
    * 
    * @param providerVersion the provider version that was passed by Sync Framework.
    */
   @Override
   public void setProviderVersion(int providerVersion) {
      super.setProviderVersion(providerVersion);
      this.providerVersion = providerVersion;
   }

   @Override
   public void saveReplicaMetadata() throws Exception {
      super.saveReplicaMetadata();
      // getKnowledge is used rather than the field, so a replica with no saved knowledge stores
      // the default knowledge.
      this.store.saveReplicaMetadata(
         this.getReplicaId(),
         this.customMetadata,
         this.getKnowledge(),
         this.providerVersion);
      this.store.saveReplicaKeyMap(
         this.getReplicaId(),
         replicaKeyMap);
      // Forgotten knowledge is optional and is written only when present.
      if (this.getForgottenKnowledge() != null) {
         this.store.saveReplicaForgottenKnowledge(
            this.getReplicaId(), 
            this.getForgottenKnowledge(),
            this.customMetadata);
      }
   }

   /**
    * Creates the metadata associated with an item. The metadata must be persisted in the data store.
    * 
    * @param globalId the global item Id.
    * @param creationVersion the creation version.
    * @return the created item metadata.
    */
   @Override
   public ItemMetadata createItemMetadata(SyncId globalId,ItemSyncVersion creationVersion) throws Exception {
      super.createItemMetadata(globalId,creationVersion);
      // Not persisted here; saveItemMetadata must be called to store the new item.
      return new JavaSQLItemMetadata(globalId, creationVersion,null, false, null,null);
   }

   /**
    * Find metadata for a specific item based on its globalId.
    * 
    * @param globalId  the global Id of the item to be searched for
    * @return the matching item metadata or null if no item matches.
    */
   @Override
   public ItemMetadata findItemMetadataById(SyncId globalId) throws Exception {
      super.findItemMetadataById(globalId);
      List<ItemMetadata> items = this.store.queryItems(
         this.getReplicaId(),
         replicaKeyMap,
         this.customFieldSchema,
         globalId, 
         true, 
         null);
      // Zero matches give null, and more than one match is treated as a store error instead of
      // picking one.
      if (items.isEmpty()) {
         return null;
      }
      else if (items.size() > 1) {
         throw new MetadataStoreException("too many items returned: " + items.size());
      } else {
         return items.get(0);
      }
   }

   /**
    * Find metadata for a specific item based on a field that is unique and indexed.
    * 
    * @param fieldName the fieldName.
    * @param fieldValue the field value  to be searched for
    * @return the matching item metadata or null if no item matches.
    */
   @Override
   public ItemMetadata findItemMetadataByUniqueIndexedField(
      String fieldName, 
      Object fieldValue) throws Exception {
      super.findItemMetadataByUniqueIndexedField(fieldName, fieldValue);
      HashMap<String, Object> indexMap = new HashMap<String, Object>();
      indexMap.put(fieldName, fieldValue);
      List<ItemMetadata> items = this.store.queryItems(
         this.getReplicaId(),
         replicaKeyMap,
         this.customFieldSchema,
         null,
         true, 
         indexMap);
      // The field is expected to be unique; several matches throw MetadataStoreException.
      if (items.isEmpty()) {
         return null;
      }
      else if (items.size() > 1) {
         throw new MetadataStoreException("too many items returned: " + items.size());
      } else {
         return items.get(0);
      }
   }

   /**
    * Find metadata for a specific item based on multiple fields that are unique and indexed.
    * 
    * @param fields the fields.
    * @return the matching item metadata or null if no item matches.
    */
   @Override
   public ItemMetadata findItemMetadataByUniqueIndexedFields(Map<String, Object> fields) throws Exception {
      super.findItemMetadataByUniqueIndexedFields(fields);
      List<ItemMetadata> items = this.store.queryItems(
         this.getReplicaId(),
         replicaKeyMap,
         this.customFieldSchema,
         null,
         true, 
         fields);
      // The field combination is expected to be unique; several matches throw
      // MetadataStoreException.
      if (items.isEmpty()) {
         return null;
      }
      else if (items.size() > 1) {
         throw new MetadataStoreException("too many items returned: " + items.size());
      } else {
         return items.get(0);
      }
   }
   

   /**
    * Find the metadata for all the items that have matching JSONB values for the field.
    * 
    * @param fields list of fields.
    * @param includeDeletedItems flag that includes deleted items in the result.
    * @return the matching items or null if no item matches.
    */
   @Override
   public List<ItemMetadata> findItemMetadatasByJsonbFields(Map<FieldSchema , Map<String, String>> fields, boolean includeDeletedItems) throws Exception {
      super.findItemMetadatasByJsonbFields(fields , includeDeletedItems);
      List<ItemMetadata> items = this.store.queryItems(
              this.getReplicaId(),
              this.replicaKeyMap,
              this.customFieldSchema,
         null,
         includeDeletedItems, 
         null,
         0,
         0,
		fields);
      // An empty result is returned as null, not as an empty list, so callers must check for null.
      if (items.isEmpty()) {
         return null;
      }

      return items;
   }

   @Override
   public void removeItemMetadata(List<SyncId> globalIds) throws Exception {
      // All removals share one transaction, and the base call is inside it so its failure also
      // rolls back. Any exception rolls back and is rethrown.
      this.store.beginTransaction();
      try {
         super.removeItemMetadata(globalIds);
         for (SyncId itemId : globalIds) {
            this.store.removeItem(this.getReplicaId(), itemId);
         }
         this.store.commitTransaction();
      } catch (Exception e) {
         this.store.rollbackTransaction();
         throw e;
      }
   }

   @Override
   public void saveItemMetadata(ItemMetadata itemMetadata) throws Exception {
      super.saveItemMetadata(itemMetadata);
      this.store.saveItemMetadata(this.getReplicaId(), replicaKeyMap, customFieldSchema, itemMetadata);
   }

   @Override
   public List<ItemMetadata> getAllItems(boolean includeDeletedItems) throws Exception {
      long startTime = System.currentTimeMillis();
      super.getAllItems(includeDeletedItems);
      List<ItemMetadata> items = this.store.queryItems(
            this.getReplicaId(),
            replicaKeyMap,
            this.customFieldSchema,
            null,
            includeDeletedItems, 
            null,
            0,
            0);
      _eventlog.debug("Get all items from db took: "+(System.currentTimeMillis()-startTime));
      startTime = System.currentTimeMillis();
      
      _eventlog.debug("Sorting items by change version took: "+(System.currentTimeMillis()-startTime));
      return items;
   }
   
   @Override
   public List<ItemMetadata> getItemsOffset(boolean includeDeletedItems, int limit, int offset) throws Exception {
	      long startTime = System.currentTimeMillis();
	      _logger.debug("db query - offset " + offset + " limit " + limit);
	      // The base check for getAllItems is reused for paged reads.
	      super.getAllItems(includeDeletedItems);
	      List<ItemMetadata> items = this.store.queryItems(
	            this.getReplicaId(),
	            replicaKeyMap,
	            this.customFieldSchema,
	            null,
	            includeDeletedItems, 
	            null,
	            offset, limit);
	      _logger.debug("COMPLETED db query - offset " + offset + " limit " + limit);
	      _eventlog.debug("Get all items from db took: "+(System.currentTimeMillis()-startTime));
	      startTime = System.currentTimeMillis();
	      
	      _eventlog.debug("Sorting items by change version took: "+(System.currentTimeMillis()-startTime));
	      return items;
   }
   
   
   /**
    * Any store failure is reported as 0 items rather than thrown.
    */
   @Override
   public int getTotalItemCount() {
        super.getTotalItemCount();
	   try {
	      return this.store.queryItemCount(this.getReplicaId(), false);
	   } catch (Exception e) {
	      return 0;
	   }
	}
	   
	/**
	 * Any store failure is reported as 0 deleted items rather than thrown.
	 */
	@Override
	public int getDeletedItemCount() {
	   super.getDeletedItemCount();
	   try {
		   return this.store.queryItemCount(this.getReplicaId(), true);
	   } catch (Exception e) {
		   return 0;
	   }
	}

	/**
    * Detects the change of a specific item.
    * 
    * @param item  the item for which change is detected.
    * @param knowledge local knowledge
    * @return the detected ItemChange, or null if the item did not change.
    */
   private ItemChange detectChange(ItemMetadata item, SyncKnowledge knowledge, boolean doContainsCheck) throws SyncException {
      long startTime = System.currentTimeMillis();
      // Deleted items become DELETED changes, so tombstones still reach the destination.
      ChangeKind changeKind = item.getIsDeleted() ? ChangeKind.DELETED : ChangeKind.UPDATE;
      SyncId itemSourceReplicaId = item.getChangeVersion().getReplicaId();
      ItemChange itemChange = new ItemChange(
         this.getIdFormats(),
         itemSourceReplicaId, 
         item.getGlobalId(), 
         item.getCreationVersion(),
         item.getChangeVersion(), 
         changeKind);
      // Destination already has this version of this item or a more recent
      // version. Nothing to do.
      if (doContainsCheck && knowledge.contains(itemSourceReplicaId, item.getGlobalId(), item.getChangeVersion())) {
         itemChange = null;
      }

      // Items that carry a merge winner are never reported as changes.
      if (item.getMergeWinnerId() != null) {
    	  itemChange = null;
      }
      _eventlog.debug("Detecting change for item " +
            item.getGlobalId().toString() + 
            " took "+(System.currentTimeMillis()-startTime));
      return itemChange;
   }
   
   /**
    * Gets a batch of item changes that are not contained in the destination knowledge.
    * 
    * @param batchSize  the batch size. Must be positive.
    * @param destinationKnowledge the destination knowledge.
    * @return the item change batch.
    */
   @Override
   public ChangeBatch getChangeBatch(int batchSize, SyncKnowledge destinationKnowledge) throws Exception {
      super.getChangeBatch(batchSize, destinationKnowledge);
      ChangeBatch changeBatch = new ChangeBatch(
    		 this.getIdFormats(), 
    		 destinationKnowledge, 
    		 this.forgottenKnowledge);
      this.generateChangeBatch(
    		batchSize,
    		null,
    		destinationKnowledge, 
    		changeBatch,
    		true);
      return changeBatch;
   }

   /**
    * Gets a batch of all items for a full enumeration sync.
    * 
    * @param batchSize  the batch size. Must be positive.
    * @param lowerEnumerationBound the lower enumeration bound.
    * @param sourceKnowledge the knowledge passed to the batch.
    * @return the full enumeration change batch.
    */
   @Override
   public FullEnumerationChangeBatch getFullEnumerationChangeBatch(
      int batchSize, 
      SyncId lowerEnumerationBound,
      SyncKnowledge sourceKnowledge) throws Exception {
      // The base checks run directly: the base getFullEnumerationChangeBatch calls getChangeBatch,
      // which here would generate an incremental batch and move the run on by a page.
      super.getChangeBatch(batchSize, sourceKnowledge);
      FullEnumerationChangeBatch fullEnumerationChangeBatch =
    		  new FullEnumerationChangeBatch(
    			  this.getIdFormats(), 
                  sourceKnowledge, 
                  this.forgottenKnowledge,
                  lowerEnumerationBound);
      this.generateChangeBatch(
    	 batchSize,
    	 lowerEnumerationBound,
    	 sourceKnowledge, 
    	 fullEnumerationChangeBatch,
    	 false);
     return fullEnumerationChangeBatch;
      
   }
   
   private void generateChangeBatch(
         int batchSize,
         SyncId lowerEnumerationBound,
         SyncKnowledge destinationKnowledge,
         ChangeBatchBase changeBatch,
         boolean doContainsCheck) throws Exception {
	   
	   // Stays true from the first batch of a run until the last batch or a failure, letting other
	   // code see a run in progress.
	   gcbStarted.set(true);
	      
	   try {
		   _logger.debug(" generate change batch session count " + sessionCount);
	      
	      
		   // Destination knowledge is mapped into local replica keys before any contains check
		   // against local item versions.
		   SyncKnowledge mappedKnowledge = this.getKnowledge().mapRemoteKnowledgeToLocal(destinationKnowledge);
	      
		   List<ItemMetadata> items = new ArrayList<>();
	      
		   ItemMetadata item = null;
		   
		   // The first session of a paged run computes how many batches are needed
		   if (sessionCount == 0) {
			   long startTime = System.currentTimeMillis();
			   // Read from the store directly, so a failed count fails the run instead of counting 0
			   numItems = this.store.queryItemCount(this.getReplicaId(), false);
		      
			   numOfBatches = numItems / batchSize;
		      
			   if (numItems % batchSize != 0) {
				   numOfBatches++;
			   }
			   _logger.debug("Total number of items in generatechangebatch" + numItems);

			   // Deleted items are always fetched so that deletions are reported as changes; the
			   // offset is the page number times batchSize.
			   items = getItemsOffset(true, batchSize, sessionCount * batchSize);
		      
			   _eventlog.debug("Getting " + batchSize + " items took "+(System.currentTimeMillis()-startTime));
		      
			   // The first page opens its ordered group at the lowest item id, so the group range
			   // starts at the bottom of the id space.
			   changeBatch.beginOrderedGroup(this.getIdFormats().getItemIdFormat().getZero());
		   } else {
	    	  
			   long startTime = System.currentTimeMillis();
	    	  
			   items = getItemsOffset(true, batchSize, sessionCount * batchSize);
		      
			   _eventlog.debug("Getting " + batchSize + " items took "+(System.currentTimeMillis()-startTime));

			   // Later pages open their group at their own first item, continuing from where the
			   // previous group ended. A page left empty, as when items were removed meanwhile,
			   // opens at the lowest item id and ends the run below.
			   changeBatch.beginOrderedGroup(items.isEmpty()
					   ? this.getIdFormats().getItemIdFormat().getZero() : items.get(0).getGlobalId());
		   }  

		   for (int i = 0; i < items.size(); i++) {
		      item = items.get(i);
		      ItemChange itemChange = detectChange(item,mappedKnowledge,doContainsCheck);
		      if (itemChange != null) {
		         changeBatch.addChange(itemChange);
		      }
		   }      
	    	          	 
		   // For the last batch the group end is infinity, otherwise the last item of this page
		   if (sessionCount < numOfBatches-1 && item != null) {   	     
		      // The group ends at this page's last item, and sessionCount advances so the next
		      // call reads the following page.
		      changeBatch.endOrderedGroup(item.getGlobalId(),this.getKnowledge());
		      sessionCount++;
		   } else {
			   changeBatch.setLastBatch();
			   // The last group ends at the top of the id space, so the covered ranges reach every
			   // item id.
			   changeBatch.endOrderedGroup(this.getIdFormats().getItemIdFormat().getInfinity(),this.getKnowledge());
			   sessionCount = 0;
			   gcbStarted.set(false);
		   }
	    
	   } catch (Throwable e) {
		   _logger.error("Failed to generate change batch ", e);
		   // The next run starts over from the first page.
		   sessionCount = 0;
		   gcbStarted.set(false);
		   throw e;
	   } finally {
		   // Runs on success and on failure, so a batch already marked last always leaves
		   // sessionCount at 0 and gcbStarted false.
		   if (changeBatch.isLastBatch()) {
			   sessionCount = 0;
			   gcbStarted.set(false);
		   }
	   }
   }

   
   /**
    * Get the local versions of a list of source changes from an ChangeBatch object.
    * 
    * @param sourceChanges  the source changes to get local versions of.
    * @return the local item changes, one for each source change.
    */
   @Override
   public List<ItemChange> getLocalVersions(ChangeBatch sourceChanges) throws Exception {
      super.getLocalVersions(sourceChanges);
      List<ItemChange> itemChanges = new ArrayList<ItemChange>();
      for (ItemChange itemChange : sourceChanges.getChanges()) {
         itemChanges.add(getLocalChange(itemChange));
      }
      return itemChanges;
   }

   /**
    * Get the local versions of a list of source changes from an FullEnumerationChangeBatch object.
    * 
    * @param sourceChanges  the source changes to get local versions of.
    * @return the local item changes, one for each source change.
    */
   @Override
   public List<ItemChange> getFullEnumerationLocalVersions(FullEnumerationChangeBatch sourceChanges) throws Exception {
      super.getFullEnumerationLocalVersions(sourceChanges);
      List<ItemChange> itemChanges = new ArrayList<ItemChange>();
      for (ItemChange itemChange : sourceChanges.getChanges()) {
         itemChanges.add(getLocalChange(itemChange));
      }
      return itemChanges;
   }

   /**
    * Items missing locally get an UNKNOWN change with unknown versions owned by this replica, so
    * the result has one entry per source change.
    */
   private ItemChange getLocalChange(ItemChange sourceChange) throws Exception{
      ItemChange itemChange = null;
      ItemMetadata item = null;
      item = this.findItemMetadataById(sourceChange.getItemId());
      if (item != null) {
         // Same change kind rule as detectChange: tombstones report DELETED.
         ChangeKind changeKind = item.getIsDeleted() ? ChangeKind.DELETED : ChangeKind.UPDATE;
         SyncId replicaIdThatOriginatedChange = item.getChangeVersion().getReplicaId();
         itemChange = new ItemChange(
            this.getIdFormats(), 
            replicaIdThatOriginatedChange, 
            item.getGlobalId(), 
            item.getCreationVersion(),
            item.getChangeVersion(), 
            changeKind);
      } else {
         itemChange = new ItemChange(
            this.getIdFormats(), 
            this.getReplicaId(), 
            sourceChange.getItemId(), 
            ItemSyncVersion.getUnknownVersion(this.getReplicaId()),
            ItemSyncVersion.getUnknownVersion(this.getReplicaId()), 
            ChangeKind.UNKNOWN);
      }
      return itemChange;
   }

   public ReplicaKeyMap getReplicaKeyMap() {
      return this.replicaKeyMap;
   }

   /**
    * Gets a reference to a class which supports certain delete detection methods used for a full enumeration sync.
    * 
    * @return delete detector for the replica.
    */
   @Override
   public DeleteDetector getDeleteDetector() {
      return this.deleteDetector;
   }

   private SyncKnowledge knowledge;

   private ForgottenKnowledge forgottenKnowledge;

   private byte[] customMetadata;

   /**
    * Volatile so a value written under the monitor is visible to readers such as getKnowledge.
    */
   private volatile long tickCount;

   private JavaSQLMetadataStore store;

   private int providerVersion;

   private ReplicaKeyMap replicaKeyMap;
   
   private static final Log _logger = LogFactory.getLog(JavaSQLReplicaMetadata.class.getName());

   private static final Log _eventlog = LogFactory.getLog("SyncProvider.AuditLog");

   @Override
   public synchronized void setTickCount(long tickCount) {
      // Synchronized like getNextTickCount, so the two never interleave on the field.
      this.tickCount = tickCount;
   }
}
