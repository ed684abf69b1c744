package com.vmware.vsync.metadataservices;

/**
 * The delete detector of a replica kept by JavaSQLMetadataStore.
 */
public class JavaSQLDeleteDetector extends DeleteDetector {

   private final JavaSQLReplicaMetadata replicaMetadata;

   /**
    * @param replicaMetadata the replica whose deletions are detected
    */
   public JavaSQLDeleteDetector(JavaSQLReplicaMetadata replicaMetadata) {
      this.replicaMetadata = replicaMetadata;
   }
}
