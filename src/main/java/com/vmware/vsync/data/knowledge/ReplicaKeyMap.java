package com.vmware.vsync.data.knowledge;

import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.exceptions.ArgumentNullException;
import com.vmware.vsync.exceptions.SyncIdFormatMismatchException;
import com.vmware.vsync.utils.SyncUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Provides the set of mappings between replica Ids
 * and replica keys for one sync knowledge instance.
 * <p>
 * A replica key is the index of the replica Id in the map.
 */
public class ReplicaKeyMap implements Serializable {
  /**
   * Holds the serial version ID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * List of sync IDs of a given type.
   */
  private List<SyncId> syncIdMap = new ArrayList<SyncId>();

  /**
   * The set of formats that the SyncIds conform to.
   */
  private SyncIdFormatGroup syncIdFormats;


  /**
   * Obtains the syncIdMap from the ReplicaKeyMap.
   * @return syncIdMap Is a list of sync ids
   */
  public List<SyncId> getSyncIdMap() {
    // Returns the live list. Keys are positions, so removing or reordering entries through it
    // changes the keys of later entries.
    return syncIdMap;
  }

  /**
   * Obtains the syncIdFormats from the ReplicaKeyMap.
   * @return syncIdFormats Is a group of sync id formats
   */
  public SyncIdFormatGroup getSyncIdFormats() {
    return syncIdFormats;
  }

  /**
   * Sets the syncIdMap.
   * @param syncIdMap Is a list of sync ids
   */
  public void setSyncIdMap(List<SyncId> syncIdMap) {
    // Existing keys now index into the new list as given.
    this.syncIdMap = syncIdMap;
  }

  /**
   * Sets the syncIdFormats.
   * @param syncIdFormats Is a group of sync id formats
   */
  public void setSyncIdFormats(SyncIdFormatGroup syncIdFormats) {
    this.syncIdFormats = syncIdFormats;
  }

  /***
   * Creates a ReplicaKeyMap object.
   */
  public ReplicaKeyMap() {
  }

  /**
   * Creates a ReplicaKeyMap object.
   * @param syncIdFormats Is a group of sync id formats
   * @throws ArgumentNullException
   */
  public ReplicaKeyMap(SyncIdFormatGroup syncIdFormats) throws ArgumentNullException {
    // Only this constructor and the next one reject a null format group. The empty constructor
    // leaves it null.
    if (syncIdFormats == null) {
      throw new ArgumentNullException("SyncIdFormatGroup is null");
    }

    this.syncIdFormats = syncIdFormats;
  }

  /**
   * Creates a ReplicaKeyMap object.
   * @param syncIdFormats Is a group of sync id formats
   * @param replicaId Is an id of a replica
   * @throws ArgumentNullException
   */
  public ReplicaKeyMap(SyncIdFormatGroup syncIdFormats, SyncId replicaId)
      throws ArgumentNullException {
    if (syncIdFormats == null) {
      throw new ArgumentNullException("SyncIdFormatGroup is null");
    }

    if (replicaId == null) {
      throw new ArgumentNullException("Replica Id is null");
    }

    this.syncIdFormats = syncIdFormats;
    // The given replica gets key 0.
    this.syncIdMap.add(replicaId);
  }

  public int size() {
    return this.syncIdMap.size();
  }

  /**
   * Returns the key of a replica, adding the replica Id to the end of the map if it is absent.
   * @param id id of the replica to find or add
   * @throws SyncIdFormatMismatchException
   * @return Position of replica in list
   */
  public int findOrAddReplicaKey(SyncId id) throws SyncIdFormatMismatchException {
    // A map made by the empty constructor throws NullPointerException here until setSyncIdFormats
    // is called.
    if (!SyncUtils.isValidSyncIdFormat(this.syncIdFormats.getReplicaIdFormat(), id)) {
      throw new SyncIdFormatMismatchException(
          "replicaId is not of the format that the provider specified.");
    }
    // IDs are never duplicated, so each ID has one key, its position in insertion order. Adding A,
    // B, A returns 0, 1, 0.
    if (!this.syncIdMap.contains(id)) {
      this.syncIdMap.add(id);
    }

    return syncIdMap.indexOf(id);
  }

  /**
   * Looks up the replica Id stored at the given key and returns it.
   * @param key index in list of the replica to return
   * @return SyncId at said position
   */
  public SyncId lookupReplicaId(int key) {
    // A key outside 0 to size minus 1 throws IndexOutOfBoundsException.
    return syncIdMap.get(key);
  }

  /**
   * Looks up the index of the replica Id and returns it.
   * @param id of the replica to look up
   * @return index of said replica
   */
  public int lookupReplicaKey(SyncId id) {
    // Gives -1 when the ID is absent. Unlike findOrAddReplicaKey, it never adds an ID and skips
    // the format check.
    return syncIdMap.indexOf(id);
  }


  @java.lang.Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ReplicaKeyMap that = (ReplicaKeyMap) o;
    // List order matters: the same IDs in another order give different keys and so are not equal.
    return Objects.equals(syncIdMap, that.syncIdMap) &&
        Objects.equals(syncIdFormats, that.syncIdFormats);
  }

  @java.lang.Override
  public int hashCode() {
    return Objects.hash(syncIdMap, syncIdFormats);
  }

}
