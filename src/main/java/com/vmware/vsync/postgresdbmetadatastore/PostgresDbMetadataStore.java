/*
 * Backs the replica metadata with a PostgreSQL database. The constructors build or split the JDBC
 * URL, load the driver and call setConnection, which points ConnectionDispenser at the database
 * and creates the database when the first connect fails. The overrides supply SQL text for table
 * creation and existence checks, and store item and merge-winner IDs as text. ConnectionDispenser
 * keeps its URL and credentials in static fields, so building a store reconfigures connections for
 * every thread.
 */
package com.vmware.vsync.postgresdbmetadatastore;

import com.vmware.vim.featurestateswitch.FeatureState;
import com.vmware.vsync.data.GlobalSyncId;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.SyncIdFormat;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.metadataservices.ItemMetadata;
import com.vmware.vsync.metadataservices.JavaSQLMetadataStore;
import com.vmware.vsync.utils.SyncUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class PostgresDbMetadataStore extends JavaSQLMetadataStore {
   private String _username, _password, _url;

   public PostgresDbMetadataStore(final Properties properties) throws Exception
   {
      super(properties.getProperty("dbname"));
      _url = properties.getProperty("url");
      _username = properties.getProperty("username");
      _password = properties.getProperty("password");

      // Loading the driver class named by the "driver" property makes it available to
      // DriverManager when ConnectionDispenser connects.
      Class.forName(properties.getProperty("driver"));
      int start = _url.indexOf("//");
      int end = _url.indexOf(dbName);
      if (start > 0 && end > 0) {
         start+=2;
         end-=1;
      }
      String hostname = start < end
         ? _url.substring(start, end)
         : "localhost:5432";

      setConnection(hostname);
   }

   public PostgresDbMetadataStore(String dbName, String hostname, String username,
                   String password) throws Exception {
      super(dbName);

      // Builds the same URL shape that the other constructor splits apart.
      _url = "jdbc:postgresql://" + hostname + "/" + dbName;
      _username = username;
      _password = password;

      Class.forName("org.postgresql.Driver");
      setConnection(hostname);
   }

   /**
    * Creates new connection object to the pgsql db
    *
    * @param hostname The hostname of the database
    * @throws SQLException
    */
   private void setConnection(final String hostname) throws SQLException {
      ConnectionDispenser.setUrl(_url);
      ConnectionDispenser.setUsername(_username);
      ConnectionDispenser.setPassword(_password);

      // The SQLException is swallowed, so a null connection here is the signal that the target
      // database could not be reached.
      Connection dbConnection = null;
      try {
         dbConnection = ConnectionDispenser.getConnection();
      } catch (SQLException e) {
         // the database may not exist yet; it is created below
      }

      if (dbConnection == null) {
         try {
            // Connects to the server root with no database, because the target database cannot be
            // opened before it exists.
            ConnectionDispenser.setUrl("jdbc:postgresql://" + hostname + "/");
            dbConnection = ConnectionDispenser.getConnection();
            Statement stmt = dbConnection.createStatement();
            // The name is in double quotes, so PostgreSQL keeps its case instead of folding it to
            // lower case.
            stmt.executeUpdate("CREATE DATABASE \"" + dbName + "\"");
            stmt.close();
         } finally {
            // Closes the root connection and restores the target URL, so later getConnection calls
            // on this thread open the new database.
            if (dbConnection != null) {
               ConnectionDispenser.removeConnection();
               ConnectionDispenser.setUrl(_url);
            }
         }
         // Opening the new database here makes construction fail with an SQLException if it is
         // still unreachable.
         ConnectionDispenser.getConnection();
      }
      // Closes this thread's connection so that construction leaves none open; later callers get a
      // fresh one on demand.
      ConnectionDispenser.removeConnection();
   }

   public Connection renewIfConnectionInvalid() throws SQLException {
      // Returns the thread's cached connection, or opens a new one if the thread has none or it is
      // closed.
      return ConnectionDispenser.getConnection();
   }

   @Override
   protected void setItemIdtoSelect(final PreparedStatement update, final SyncId itemId) throws Exception {
      update.setString(1, itemId.toString());
   }

   @Override
   protected void setItemIdToUpdate(final ItemMetadata itemMetadata, final ResultSet res)
      throws SQLException {
      // IDs are written in their toString form and read back through
      // SyncUtils.getGlobalSyncIdFromString.
      res.updateString("ITEM_ID", itemMetadata.getGlobalId().toString());
   }

   @Override
   protected void setMergeWinnerIdToUpdate(final ItemMetadata itemMetadata, final ResultSet res)
      throws SQLException {
      SyncId mergeWinnerId = itemMetadata.getMergeWinnerId();
      // With no merge winner the column is not updated, so it keeps its current value.
      if (mergeWinnerId != null) {
         res.updateString("MERGE_WINNER_ID", mergeWinnerId.toString());
      }
   }

   @Override
   protected GlobalSyncId getItemIdFromResultSet(final ResultSet rs) throws SQLException, Exception {
      return SyncUtils.getGlobalSyncIdFromString(rs.getString("ITEM_ID"));
   }

   @Override
   protected GlobalSyncId getMergeWinnerIdFromResultSet(final ResultSet rs) throws SQLException, Exception {
      String winnerId = rs.getString("MERGE_WINNER_ID");

      // A NULL column yields a null ID rather than a parse attempt.
      if (winnerId != null) {
         return SyncUtils.getGlobalSyncIdFromString(winnerId);
      }
      return null;
   }

   @Override
   protected String getSQLForReplicaItemTableCreation(final SyncId replicaId,
                                                      final SyncIdFormatGroup idFormats) {
      final StringBuilder sb = new StringBuilder();

      sb.append("create table ").append(getReplicaTableName(replicaId)).append(" (").append("ITEM_ID")
         .append(" text NOT NULL, ").append("CREATION_VERSION").append(" text NOT NULL, ")
         .append("CHANGE_VERSION").append(" text, ").append("IS_DELETED").append(" BOOLEAN, ")
         .append("MERGE_WINNER_ID").append(" text,");

      return sb.toString();
   }

   @Override
   protected String getSQLForReplicaTableCreation(final SyncIdFormat replicaFormat) {
      final StringBuilder sb = new StringBuilder();

      // PROVIDER_ID is UNIQUE, so each provider name maps to at most one replica row; the
      // maintenance-time column is added only when the feature switch is on.
      sb.append("create table ").append(ReplicaTable).append(" (").append("REPLICA_ID")
         .append(" bytea NOT NULL, ").append("TICK_COUNT").append(" BIGINT, ")
         .append("PROVIDER_VERSION").append(" INTEGER, ").append("CURRENT_KNOWLEDGE")
         .append(" text, ").append("FORGOTTEN_KNOWLEDGE").append(" text, ")
         .append("CUSTOM_METADATA").append(" bytea, ").append("REPLICA_KEY_MAP").append(" text, ")
         .append(FeatureState.getHybridVC_SyncaaS() ? "LAST_METADATA_MAINTENANCE_TIME timestamp, " : " ")
         .append("PROVIDER_ID").append(" text, ").append("PRIMARY KEY (")
         .append("REPLICA_ID").append("),").append("UNIQUE (")
         .append("PROVIDER_ID").append("))");

      return sb.toString();
   }

   @Override
   protected String getSQLForReplicaTableExists() {
      final StringBuilder sb = new StringBuilder();
      // Matches upper-cased names, so the check succeeds whatever case information_schema stores;
      // a count of 0 means the table is absent.
      sb.append("SELECT COUNT(1) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ");
      sb.append("'" + ReplicaTable.toUpperCase() + "'");

      return sb.toString();
   }

   @Override
   protected String getSQLForItemTableExists(String replicaTableName) {
      final StringBuilder sb = new StringBuilder();
      sb.append("SELECT COUNT(1) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ");
      sb.append("'" + replicaTableName.toUpperCase() + "'");

      return sb.toString();
   }

   @Override
   public String getSQLForProviderIdExists(final String providerReplicaName) {
      final StringBuilder sb = new StringBuilder();
      // String.valueOf turns a null name into the text "null" before the quotes are escaped.
      sb.append("SELECT ").append("REPLICA_ID").append(" FROM ").append(ReplicaTable)
         .append(" WHERE ").append("PROVIDER_ID").append(" = ");
      // escape single quotes so the name stays inside the string literal
      sb.append("'" + String.valueOf(providerReplicaName).replace("'", "''") + "'");

      return sb.toString();
   }
}
