package com.vmware.vsync;

import com.vmware.vim.featurestateswitch.FeatureState;
import com.vmware.vsync.data.SyncIdFormat;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.postgresdbmetadatastore.ConnectionDispenser;
import com.vmware.vsync.postgresdbmetadatastore.PostgresDbMetadataStore;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;

/**
 * Reaches the local PostgreSQL through VSYNC_DB_HOST, VSYNC_DB_PORT, VSYNC_DB_USER and
 * VSYNC_DB_PASSWORD, with local defaults, and gives each test a database of its own.
 */
public final class TestDatabase {

   public static final SyncIdFormatGroup FORMATS =
         new SyncIdFormatGroup(new SyncIdFormat(false, 16), new SyncIdFormat(false, 24));

   public static String setting(String name, String fallback) {
      String value = System.getenv(name);
      return value == null || value.isEmpty() ? fallback : value;
   }

   public static String hostAndPort() {
      return setting("VSYNC_DB_HOST", "localhost") + ":" + setting("VSYNC_DB_PORT", "5432");
   }

   public static String user() {
      return setting("VSYNC_DB_USER", "postgres");
   }

   public static String password() {
      return setting("VSYNC_DB_PASSWORD", "postgres");
   }

   /** @return the name of a database no other test or run uses */
   public static String newName() {
      return "vsync_test_" + UUID.randomUUID().toString().replace("-", "");
   }

   /**
    * Opens a store on the database, creating it when missing. The thread's connection is dropped
    * first, since ConnectionDispenser hands a thread the connection it already holds.
    */
   public static PostgresDbMetadataStore open(String dbName) throws Exception {
      ConnectionDispenser.removeConnection();
      return new PostgresDbMetadataStore(dbName, hostAndPort(), user(), password());
   }

   public static void drop(String dbName) throws Exception {
      ConnectionDispenser.removeConnection();
      try (Connection c = DriverManager.getConnection(
            "jdbc:postgresql://" + hostAndPort() + "/postgres", user(), password());
            Statement st = c.createStatement()) {
         st.executeUpdate("DROP DATABASE IF EXISTS \"" + dbName + "\" WITH (FORCE)");
      }
   }

   /** Turns the host's HybridVC_SyncaaS switch on or off. */
   public static void setHybridSyncSwitch(boolean on) throws Exception {
      Field field = FeatureState.class.getDeclaredField("_featureStateHybridVC_SyncaaS");
      field.setAccessible(true);
      field.set(null, on);
   }

   private TestDatabase() {
   }
}
