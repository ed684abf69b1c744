package com.vmware.vsync.data;

import com.vmware.vsync.exceptions.ArgumentOutOfRangeException;
import com.vmware.vsync.sync.ConflictResolutionPolicy;
import com.vmware.vsync.sync.SyncEventHandler;

/**
 * This class defines how the provider is configured to run.
 */
public class SyncProviderConfiguration {
   /**
    * The policy to be adopted when a conflict occurs due to updates on multiple replicas
    * with respect to the same items.
    */
   private CollisionConflictResolutionPolicy collisionConflictResolutionPolicy =
      CollisionConflictResolutionPolicy.APPLICATION_DEFINED;

   /**
    * The policy when a item is updated.
    */
   private ConflictResolutionPolicy conflictResolutionPolicy = ConflictResolutionPolicy.APPLICATION_DEFINED;

   /**
    * The application defined event handler; null when none is set.
    */
   private SyncEventHandler definedEventHandler = null;

   /**
    * Gets the policy to be adopted when a conflict occurs due to updates on multiple replicas
    * with respect to the same item.
    */
   public CollisionConflictResolutionPolicy getCollisionConflictResolutionPolicy() {
      // Defaults to APPLICATION_DEFINED until a setter replaces it.
      return collisionConflictResolutionPolicy;
   }

   /**
    * Sets the policy to be adopted when a conflict occurs due to updates on multiple replicas
    * with respect to the same item.
    * @param value Collision resolution policy
    */
   public void setCollisionConflictResolutionPolicy(CollisionConflictResolutionPolicy value)
         throws ArgumentOutOfRangeException {
      // The value is stored as given, null included.
      collisionConflictResolutionPolicy = value;
   }

   /**
    * Gets the policy when an item with the same ID is updated on different replicas.
    */
   public ConflictResolutionPolicy getConflictResolutionPolicy() {
      return conflictResolutionPolicy;
   }

   /**
    * Sets the policy when an item with the same ID is updated on different replicas.
    * @param value Item conflict resolution policy
    */
   public void setConflictResolutionPolicy(ConflictResolutionPolicy value) throws ArgumentOutOfRangeException {
      // The value is stored as given, null included. It defaults to APPLICATION_DEFINED until this
      // is called.
      conflictResolutionPolicy = value;
   }

   /**
    * Set an application level event handler that from now on will be associated with this sync provider.
    * @param newHandler new event handler to be set
    */
   public void setDefinedEventHandler(SyncEventHandler newHandler) {
      // Only one handler is held at a time, so this replaces any earlier one. Passing null clears
      // it.
      definedEventHandler = newHandler;
   }

   /**
    * Gets the defined event handler.
    * @return current defined event handler set.
    */
   public SyncEventHandler getDefinedEventHandler() {
      // Null when no handler has been set, or after null was set.
      return definedEventHandler;
   }

}
