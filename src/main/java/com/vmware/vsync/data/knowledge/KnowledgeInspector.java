package com.vmware.vsync.data.knowledge;

/**
 * Read access to the parts of a knowledge.
 */
public class KnowledgeInspector {

   private final SyncKnowledge knowledge;

   /**
    * @param knowledge the knowledge to inspect
    */
   public KnowledgeInspector(SyncKnowledge knowledge) {
      this.knowledge = knowledge;
   }

   /**
    * @return the knowledge's clock vector, keyed by its replica key map
    */
   public ClockVector getClockVector() {
      return knowledge.getClockVector();
   }
}
