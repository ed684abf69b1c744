package com.vmware.vsync.data.knowledge;

import java.io.Serializable;

/**
 * Base of the knowledge exceptions: a clock vector that replaces the knowledge's own clock vector
 * for the items the exception covers. Its keys refer to the owning knowledge's replica key map.
 */
public abstract class Override implements Serializable {

   private static final long serialVersionUID = 1L;

   private ClockVector clockVector;

   /**
    * Creates an empty instance.
    */
   protected Override() {
   }

   /**
    * Creates an exception with the given clock vector.
    * @param clockVector tick counts known for the covered items
    */
   protected Override(ClockVector clockVector) {
      this.clockVector = clockVector;
   }

   public ClockVector getClockVector() {
      return clockVector;
   }

   public void setClockVector(ClockVector clockVector) {
      this.clockVector = clockVector;
   }
}
