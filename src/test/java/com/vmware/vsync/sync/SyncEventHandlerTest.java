/*
 * Checks that the sync event handler keeps a separate observable for each kind of event, so an
 * event passed to one of its on-methods reaches only the observer on the matching getter. One
 * observer per kind records a label and the event's source into a shared list. The expected list
 * proves both the routing and the order of the calls.
 */
package com.vmware.vsync.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.vsync.sync.event.FullEnumerationNeededEvent;
import com.vmware.vsync.sync.event.ItemChangeSkipped;
import com.vmware.vsync.sync.event.ItemChanging;
import com.vmware.vsync.sync.event.ItemConflicting;
import com.vmware.vsync.sync.event.ItemConstraint;
import com.vmware.vsync.sync.event.ProgressChanged;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

class SyncEventHandlerTest {

   @Test
   void eachKindOfEventReachesOnlyItsObservers() {
      SyncEventHandler handler = new SyncEventHandler();
      List<String> seen = new ArrayList<>();
      // Each observer tags what it sees with its own label, so an event routed to the wrong
      // observable shows up under the wrong label.
      handler.getItemChanging().addObserver((o, e) -> seen.add("changing " + source(e)));
      handler.getItemConflicting().addObserver((o, e) -> seen.add("conflicting " + source(e)));
      handler.getItemConstraint().addObserver((o, e) -> seen.add("constraint " + source(e)));
      handler.getProgressChanged().addObserver((o, e) -> seen.add("progress " + source(e)));
      handler.getRecoverableError().addObserver((o, e) -> seen.add("skipped " + source(e)));
      handler.getFullEnumerationNeeded().addObserver((o, e) -> seen.add("full " + source(e)));

      handler.onItemChanging(new ItemChanging("1"));
      handler.onItemConflicting(new ItemConflicting("2"));
      handler.onItemConstraint(new ItemConstraint("3"));
      handler.onProgressChanged(new ProgressChanged("4"));
      // The skipped-item event goes to the recoverable-error observable, so the observer there
      // records it as skipped.
      handler.onRecoverableError(new ItemChangeSkipped("5"));
      handler.onFullEnumerationNeeded(new FullEnumerationNeededEvent("6"));
      // Repeating the first kind checks that an observable fires again after the others, not just
      // once.
      handler.onItemChanging(new ItemChanging("7"));

      assertEquals(List.of("changing 1", "conflicting 2", "constraint 3", "progress 4",
            "skipped 5", "full 6", "changing 7"), seen);
   }

   /**
    * The observer callback gets the event as a plain Object; casting to EventObject reads back the
    * string that was passed to each event's constructor.
    */
   private static Object source(Object event) {
      return ((EventObject) event).getSource();
   }
}
