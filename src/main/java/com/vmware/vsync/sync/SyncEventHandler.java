/*
 * Fans out destination-side sync events to separate observer channels, one per event kind: item
 * changing, conflicting, constraint, progress, skipped item and full-enumeration-needed. Each on*
 * method marks its channel changed, notifies its observers with the event object, then clears the
 * flag. Observers register through the matching getter. Delivery is synchronous on the thread that
 * calls the on* method, so a slow or throwing observer holds up or interrupts that caller.
 */
package com.vmware.vsync.sync;

import com.vmware.vsync.sync.event.FullEnumerationNeededEvent;
import com.vmware.vsync.sync.event.ItemChangeSkipped;
import com.vmware.vsync.sync.event.ItemChanging;
import com.vmware.vsync.sync.event.ItemConflicting;
import com.vmware.vsync.sync.event.ItemConstraint;
import com.vmware.vsync.sync.event.ProgressChanged;

import java.util.Observable;

/**
 * Handles the sync events at destination
 */
public class SyncEventHandler {

   /**
    * The overrides redeclare Observable's protected setChanged and clearChanged inside this
    * package, so the enclosing handler can call them; without them, notifyObservers would see no
    * change and deliver nothing.
    */
   private class SyncObservable extends Observable {
      @Override
      protected synchronized void setChanged() {
         super.setChanged();
      }

      @Override
      protected synchronized void clearChanged() {
         super.clearChanged();
      }
   }
   
   // Properties     
   private SyncObservable itemChanging = new SyncObservable();
   private SyncObservable itemConflicting = new SyncObservable();
   private SyncObservable itemConstraint = new SyncObservable();
   private SyncObservable progressChanged = new SyncObservable();
   private SyncObservable recoverableError = new SyncObservable();
   private SyncObservable fullEnumerationNeeded = new SyncObservable();
   
   // Public methods
   public void onItemChanging(ItemChanging itemChanging) {
      // The changed flag must be set first, because Observable.notifyObservers returns without
      // calling anyone while the flag is clear.
      this.itemChanging.setChanged();
      this.itemChanging.notifyObservers(itemChanging);
      this.itemChanging.clearChanged();
   }
   
   public void onItemConflicting(ItemConflicting e) {
      itemConflicting.setChanged();
      itemConflicting.notifyObservers(e);
      itemConflicting.clearChanged();
   }
    
   public void onItemConstraint(ItemConstraint e) {
      itemConstraint.setChanged();
      itemConstraint.notifyObservers(e);
      itemConstraint.clearChanged();
   }
    
   public void onProgressChanged(ProgressChanged e) {
      progressChanged.setChanged();
      progressChanged.notifyObservers(e);
      progressChanged.clearChanged();
   }

   public void onRecoverableError(ItemChangeSkipped e) {
      recoverableError.setChanged();
      recoverableError.notifyObservers(e);
      recoverableError.clearChanged();
   }

   public void onFullEnumerationNeeded(FullEnumerationNeededEvent e) {
      fullEnumerationNeeded.setChanged();
      fullEnumerationNeeded.notifyObservers(e);
      fullEnumerationNeeded.clearChanged();
   }

   /**
    * The getters return the live observables; callers attach with addObserver and receive the raw
    * event object as the notify argument.
    */
   public Observable getItemChanging() {
      return itemChanging;
   }
   
   public Observable getItemConflicting() {
      return itemConflicting;
   }
   
   public Observable getItemConstraint() {
      return itemConstraint;
   }
   
   public Observable getProgressChanged() {
      return progressChanged;
   }

   public Observable getRecoverableError() {
      return recoverableError;
   }

   public Observable getFullEnumerationNeeded() {
      return fullEnumerationNeeded;
   }
}
