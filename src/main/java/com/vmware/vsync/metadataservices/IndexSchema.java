package com.vmware.vsync.metadataservices;

import java.util.List;

/**
 * An index over custom fields of the items of a replica.
 */
public class IndexSchema {

   private final List<String> fieldNames;
   private final boolean unique;

   /**
    * @param fieldNames the indexed fields, in lower case as the lookups compare them
    * @param unique whether the fields' values identify one item
    */
   public IndexSchema(List<String> fieldNames, boolean unique) {
      this.fieldNames = fieldNames;
      this.unique = unique;
   }

   public List<String> getFieldNames() {
      return fieldNames;
   }

   public boolean isUnique() {
      return unique;
   }
}
