package com.vmware.vsync.metadataservices;

import com.vmware.vim.featurestateswitch.FeatureState;
import com.vmware.vsync.data.GlobalSyncId;
import com.vmware.vsync.data.ItemSyncVersion;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.SyncIdFormat;
import com.vmware.vsync.data.SyncIdFormatGroup;
import com.vmware.vsync.data.UUIDSyncId;
import com.vmware.vsync.data.knowledge.ClockVectorElement;
import com.vmware.vsync.data.knowledge.ForgottenKnowledge;
import com.vmware.vsync.data.knowledge.ReplicaKeyMap;
import com.vmware.vsync.data.knowledge.SyncKnowledge;
import com.vmware.vsync.exceptions.InvalidOperationException;
import com.vmware.vsync.exceptions.ReplicaMetadataNotFoundException;
import com.vmware.vsync.postgresdbmetadatastore.ConnectionDispenser;
import com.vmware.vsync.postgresdbmetadatastore.JSONB;
import com.vmware.vsync.utils.SyncUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.postgresql.util.PGobject;

/**
 * This class is responsible for maintaining the replica and item metadata in a
 * SQL database.
 */
public abstract class JavaSQLMetadataStore extends MetadataStore {
    private static final Log _logger = LogFactory.getLog(JavaSQLMetadataStore.class.getName());

    /** Name of the database */
    protected String dbName;

    /**
     * @return Database connection provided by the connection dispenser.
     * @throws SQLException
     */
    public Connection getDbConnection() throws SQLException {
        // The transaction methods call this repeatedly, and they only work if the same connection
        // is returned each time.
        return ConnectionDispenser.getConnection();
    }

    protected HashMap<SyncId, ReplicaMetadata> replicas = new HashMap<>();

    protected String ReplicaTable = "HVC_REPLICAS";
    protected String ItemsTablePrefix = "HVC_REPLICA";

    /**
     * The value is static, so a change affects every store instance. It applies in queryItems,
     * where auto-commit is off.
     */
    protected static int queryFetchSize = 1000;

    /** Holds the schema for the Table of replicas */
    public final class MetadataSchema {
        public static final String ReplicaID = "REPLICA_ID";
        public static final String TickCount = "TICK_COUNT";

        public static final String CurrentKnowledge = "CURRENT_KNOWLEDGE";
        public static final String ForgottenKnowledge = "FORGOTTEN_KNOWLEDGE";
        public static final String CustomMetadata = "CUSTOM_METADATA";
        public static final String LastMetadataMaintenanceTime = "LAST_METADATA_MAINTENANCE_TIME";
        public static final String ProviderVersion = "PROVIDER_VERSION";
        public static final String ReplicaKeyMap = "REPLICA_KEY_MAP";
        public static final String ProviderId = "PROVIDER_ID";
    };

    /** Holds the schema for the Table of items */
    public final class ReplicaSchema {
        public static final String ItemID = "ITEM_ID";
        public static final String CreationVersion = "CREATION_VERSION";
        public static final String ChangeVersion = "CHANGE_VERSION";
        public static final String IsDeleted = "IS_DELETED";
        public static final String MergeWinnerID = "MERGE_WINNER_ID";
    };

    /**
     * @param dbName
     *            : Database name
     * @throws Exception
     */
    protected JavaSQLMetadataStore(String dbName) throws Exception {
        this.dbName = dbName;
    }

    @Override
    public void close() throws Exception {
        // After the base class is closed, the connection is handed back to the dispenser.
        super.close();
        ConnectionDispenser.removeConnection();
    }

    /**
     * Reads the schema of the custom fields from the table of items of a replica.
     *
     * @param replicaId
     *            : Replica whose table of items is inspected
     * @return : Schema of the custom fields of the table of items
     * @throws Exception
     */
    protected List<FieldSchema> getFieldSchema(SyncId replicaId) throws Exception {
        List<FieldSchema> customFields = new ArrayList<>();
        String tableName = getReplicaTableName(replicaId);
        Statement st = null;
        ResultSet rs = null;
        try {
            st = getDbConnection().createStatement();
            // "1 = 0" matches no row, so only the column metadata is fetched.
            rs = st.executeQuery("SELECT * FROM " + tableName + " WHERE 1 = 0");
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String columnName = md.getColumnName(i);
                // The five fixed item columns are skipped case-insensitively, because the database
                // may report names in another case. Every other column counts as a custom field.
                if (columnName.equalsIgnoreCase(ReplicaSchema.ChangeVersion)
                        || columnName.equalsIgnoreCase(ReplicaSchema.CreationVersion)
                        || columnName.equalsIgnoreCase(ReplicaSchema.IsDeleted)
                        || columnName.equalsIgnoreCase(ReplicaSchema.ItemID)
                        || columnName.equalsIgnoreCase(ReplicaSchema.MergeWinnerID)) {
                } else {
                    Class c = Class.forName(md.getColumnClassName(i));
                    if (c == java.lang.Object.class || "jsonb".equalsIgnoreCase(md.getColumnTypeName(i))) {
                        c = JSONB.class; // columns reported as Object or typed jsonb are treated as JSONB

                    }
                    FieldSchema fs = new FieldSchema(columnName, c, md.getPrecision(i));
                    customFields.add(fs);

                }

            }

        } finally {
            if (rs != null)
                rs.close();
            if (st != null)
                st.close();
        }
        return customFields;
    }

    /**
     * Reads the unique indexes of the table of items of a replica.
     *
     * @param replicaId
     *            : Replica whose table of items is inspected
     * @return : Schema of the unique indexes of the table of items
     * @throws Exception
     */
    protected List<IndexSchema> getIndexSchema(SyncId replicaId) throws Exception {
        List<IndexSchema> customFields = new ArrayList<>();

        String tableName = getReplicaTableName(replicaId);
        DatabaseMetaData dbMetaData = getDbConnection().getMetaData();

        Map<String, List<String>> indexColumnNames = new HashMap<>();
        if (dbMetaData == null)
            return customFields;
        // The name is lower-cased because PostgreSQL stores unquoted identifiers in lower case,
        // and the metadata lookup compares names exactly. unique=true returns only unique indexes,
        // and approximate=false asks for exact statistics.
        ResultSet rs = dbMetaData.getIndexInfo(getDbConnection().getCatalog(), getDbConnection().getSchema(),
                tableName.toLowerCase(), true, false);
        // Rows arrive one per index column. They are grouped by INDEX_NAME into one column list
        // per index, so a two-column index yields one entry listing both columns.
        while (rs.next()) {
            List<String> columnNames = indexColumnNames.get(rs.getString("INDEX_NAME"));
            if (columnNames != null) {
                columnNames.add(rs.getString("COLUMN_NAME"));
            } else {
                columnNames = new ArrayList<>();
                columnNames.add(rs.getString("COLUMN_NAME"));
            }
            indexColumnNames.put(rs.getString("INDEX_NAME"), columnNames);
        }
        rs.close();
        for (Map.Entry<String, List<String>> entry : indexColumnNames.entrySet()) {
            // Every index found here is unique, including the one behind the primary key on
            // ITEM_ID. The order of the indexes follows HashMap iteration and is not fixed.
            IndexSchema index = new IndexSchema(entry.getValue(), true);
            customFields.add(index);
        }

        return customFields;
    }

    /**
     * Loads the table of provider replicas with in-memory HashMap for persistent
     * storage access and quick access of data.
     *
     * @throws Exception
     */

    public boolean loadReplicaTable(SyncIdFormatGroup idFormats) throws Exception {
        boolean isPresent = false;

        String query = "select * from " + ReplicaTable;
        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = this.getDbConnection().createStatement();

            rs = statement.executeQuery(query);

            while (rs.next()) {
                SyncId replicaId = new UUIDSyncId(rs.getBytes(MetadataSchema.ReplicaID));
                long tickCount = rs.getLong(MetadataSchema.TickCount);
                String currentKnowledgeJson = rs.getString(MetadataSchema.CurrentKnowledge);
                SyncKnowledge currentKnowledge = (SyncKnowledge) SyncUtils.deserializeFromJson(currentKnowledgeJson,
                        SyncKnowledge.class);

                String forgottenKnowledgeJson = rs.getString(MetadataSchema.ForgottenKnowledge);
                ForgottenKnowledge forgottenKnowledge = (ForgottenKnowledge) SyncUtils.deserializeFromJson(
                        forgottenKnowledgeJson, ForgottenKnowledge.class);

                byte[] customMetadata = rs.getBytes(MetadataSchema.CustomMetadata);
                int providerVersion = rs.getInt(MetadataSchema.ProviderVersion);
                String replicaKeyMapJson = rs.getString(MetadataSchema.ReplicaKeyMap);
                ReplicaKeyMap replicaKeyMap = (ReplicaKeyMap) SyncUtils.deserializeFromJson(replicaKeyMapJson,
                        ReplicaKeyMap.class);

                ReplicaMetadata replicaMetadata = null;

                try {
                    replicaMetadata = new JavaSQLReplicaMetadata(this, idFormats, replicaId, tickCount, currentKnowledge,

                            forgottenKnowledge, customMetadata, providerVersion, replicaKeyMap, getFieldSchema(replicaId),
                            getIndexSchema(replicaId));

                } catch (Exception e) {
                    // If one replica fails to build, a null entry is stored for it and loading
                    // continues. getReplicaMetadata then reports that replica as not found.
                    _logger.trace("Exception on creating replica metadata for replicaId " + replicaId + " with tick count "
                            + tickCount + " Continuing to load replica metadata entries", e);
                }

                /*
                 * Maintain replicaId -> replicaMetadata mapping in-memory hashmap for quick
                 * access
                 */
                replicas.put(replicaId, replicaMetadata);
            }
            isPresent = true;
        } catch (Exception e) {
            // Any failure, including a missing replica table, makes this method return false.
            // initializeReplicaMetadata relies on that to decide whether to create the table.
            _logger.trace("Unexpected SQL exception raised", e);
            isPresent = false;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (statement != null) {
                statement.close();
            }
        }
        return isPresent;
    }

    @Override
    public ReplicaMetadata getReplicaMetadata(SyncIdFormatGroup idFormats, SyncId replicaId) throws Exception {
        super.getReplicaMetadata(idFormats, replicaId);
        // The whole replica table is re-read on every call, so the cached map reflects the current
        // rows before the lookup.
        loadReplicaTable(idFormats);

        // Retrieve the hashmap value using key as replicaId , if null throw exception
        // else return.
        ReplicaMetadata replica = replicas.get(replicaId);
        // A null entry means either no row for the replica or a row whose metadata failed to build
        // during loading.
        if (replica == null) {
            throw new ReplicaMetadataNotFoundException("replica not found");
        }

        return replica;
    }

    /**
     * This method performs a transformation of the schema of supported field types
     * to a datatype column name that needs to be stored in database table.
     * Integer, Long, String, byte[] and JSONB are supported.
     *
     * @param schema
     *            : A FieldSchema instance encapsulating the field and its type
     * @return : String value specifying the type of the column to setup for table of
     *         items
     * @throws SQLException
     */
    protected String getSQLTypeOf(FieldSchema schema) throws SQLException {
        // Only boxed Integer and Long are mapped; primitive int.class or long.class fall through
        // to the SQLException.
        if (schema.getDataType() == java.lang.Integer.class) {
            return ("INTEGER");
        } else if (schema.getDataType() == java.lang.Long.class) {
            return ("BIGINT");
        } else if (schema.getDataType() == java.lang.String.class) {
            return ("VARCHAR (" + schema.getMaxLength() + ")");
        } else if (schema.getDataType() == byte[].class) {
            return ("VARCHAR (" + schema.getMaxLength() + ") FOR BIT DATA");
        } else if (schema.getDataType() == JSONB.class) {
            return ("JSONB");
        } else {
            throw new SQLException("Unable to translate field schema: " + schema.getNameOfField());
        }
    }

    /**
     * Creates the database table that will hold infomation about items for this
     * replica.
     *
     * @param replicaId
     *            : replica id for which the table containing its items information
     *            will be created
     * @param itemFieldSchemas
     * @param indexFieldSchemas
     * @throws SQLException
     */
    protected void initializeItemReplicaTable(SyncIdFormatGroup idFormats, SyncId replicaId,
            List<FieldSchema> itemFieldSchemas, List<IndexSchema> indexFieldSchemas) throws SQLException {
        // checks if table exists , if not creates one
        String replicaTableName = getReplicaTableName(replicaId);
        String sqlTableExists = getSQLForItemTableExists(replicaTableName);
        Statement statement = null;
        ResultSet rs = null;
        boolean exists = false;
        try {
            statement = this.getDbConnection().createStatement();
            rs = statement.executeQuery(sqlTableExists);

            if (rs.next()) {
                // The existence query must return a count in its first column; only exactly 1
                // counts as existing.
                exists = (rs.getLong(1) == 1);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (statement != null) {
                statement.close();
            }
        }
        if (exists) {
            _logger.info("Using replica table " + replicaTableName);
        }

        if (!exists) {
            // The column prefix ends in ", ", so each custom column is appended as "NAME TYPE, "
            // and PRIMARY KEY closes the list. For example, one String field NAME with max length
            // 64 and one index on A and B give: "..., NAME VARCHAR (64), PRIMARY KEY (ITEM_ID),
            // UNIQUE (A, B))".
            StringBuilder sb = new StringBuilder();
            sb.append(getSQLForReplicaItemTableCreation(replicaId, idFormats));
            _logger.info("Replica Table created " + sb.toString());

            if (itemFieldSchemas != null) {
                for (FieldSchema s : itemFieldSchemas)

                {
                    sb.append(s.getNameOfField() + " " + getSQLTypeOf(s) + ", ");

                }
            }

            // Always use global id as primary key
            sb.append("PRIMARY KEY (" + ReplicaSchema.ItemID + ")");

            if (indexFieldSchemas != null) {
                for (IndexSchema s : indexFieldSchemas) {
                    sb.append(", UNIQUE (");
                    int count = s.getFieldNames().size();

                    for (String fn : s.getFieldNames()) {
                        sb.append(fn);
                        // Separators go only between field names, so a two-field index gives "A,
                        // B" with no trailing comma.
                        if (--count > 0) {
                            sb.append(", ");
                        }
                    }

                    sb.append(")");
                }
            }

            sb.append(")");

            String sql = sb.toString();

            try {
                statement = this.getDbConnection().createStatement();
                statement.executeUpdate(sql);
            } catch (SQLException e) {
                _logger.error("Unexpected SQL exception raised", e);
                throw e;
            } finally {
                if (statement != null)
                    statement.close();
            }

        }
    }

    protected String getSQLForReplicaItemTableCreation(SyncId replicaId, SyncIdFormatGroup idFormats) {
        StringBuilder sb = new StringBuilder();
        // The string ends with ", " and no closing parenthesis; initializeItemReplicaTable appends
        // the custom columns, keys and the final ")". Both id columns are sized from the item id
        // format length.
        sb.append("create table " + getReplicaTableName(replicaId) + " (" + ReplicaSchema.ItemID + " VARCHAR ("
                + idFormats.getItemIdFormat().getLength() + ") FOR BIT DATA NOT NULL, " + ReplicaSchema.CreationVersion
                + " VARCHAR (512), " + ReplicaSchema.ChangeVersion + " VARCHAR (512), " + ReplicaSchema.IsDeleted
                + " BOOLEAN, " + ReplicaSchema.MergeWinnerID + " VARCHAR (" + idFormats.getItemIdFormat().getLength()
                + ") FOR BIT DATA, ");
        return sb.toString();
    }

    public Timestamp getLastMetadataMaintenanceTime(SyncId replicaId) throws Exception {
        String query = "select " + MetadataSchema.LastMetadataMaintenanceTime + " from " + ReplicaTable + " where "
                + MetadataSchema.ReplicaID + " = ? ";
        PreparedStatement statement = null;
        Timestamp lastPMMTimestamp = null;
        try {
            statement = getDbConnection().prepareStatement(query);
            statement.setBytes(1, replicaId.getBytes());
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                lastPMMTimestamp = rs.getTimestamp(MetadataSchema.LastMetadataMaintenanceTime);
            } else {
                // No row for the replica gives null, the same as a row whose timestamp column is
                // NULL.
                _logger.info("Last perform metadata maintenance timestamp is null.");
            }
        } catch (Exception ex) {
            _logger.error("Exception while fetching last metadata maintenance time. ", ex);
            throw ex;
        } finally {
            if (statement != null)
                statement.close();
        }
        return lastPMMTimestamp;
    }

    /**
     * Updates the Tick Count of a replica in the database if the stored tick count
     * is lower.
     *
     * @param replicaId
     *            : Replica ID to be used to identify the record to be updated for
     *            the replica
     * @param tickCount
     *            : Tick count to update for the replica
     * @throws SQLException
     */
    public void saveReplicaTickCount(SyncId replicaId, long tickCount) throws SQLException {
        // The "TICK_COUNT < ?" condition keeps the stored count from going backwards. An equal or
        // higher stored value, a NULL value, or a missing replica row leaves the table unchanged,
        // and no error is raised.
        String sql = "update " + ReplicaTable + " set " + MetadataSchema.TickCount + " = ? where "
                + MetadataSchema.ReplicaID + " = ? and " + MetadataSchema.TickCount + " < ?";
        try (PreparedStatement update = this.getDbConnection().prepareStatement(sql)) {
            update.setLong(1, tickCount);
            update.setBytes(2, replicaId.getBytes());
            update.setLong(3, tickCount);
            update.executeUpdate();
        }
    }

    /**
     * Updates custom metadata, current knowledge and provider version of a replica.
     *
     * @param replicaId
     *            : Replica ID to be used to identify the record to be updated for
     *            the replica
     * @param customData
     *            : Custom data to be added
     * @param knowledge
     *            : Current knowledge of a replica for which data is updated
     * @param providerVersion
     *            : Provider version of the replica
     * @throws Exception
     */
    public void saveReplicaMetadata(SyncId replicaId, byte[] customData, SyncKnowledge knowledge, int providerVersion)
            throws Exception {

        _logger.info("Save replica metadata invoked for replica Id " + replicaId.toString());

        String sql = "update " + ReplicaTable + " set " + MetadataSchema.CurrentKnowledge + " = ?, "
                + MetadataSchema.CustomMetadata + " = ?, " + MetadataSchema.ProviderVersion
                + " = ?  where " + MetadataSchema.ReplicaID + " = ?";
        try (PreparedStatement update = this.getDbConnection().prepareStatement(sql)) {
            // Only the knowledge, custom metadata and provider version change. Forgotten knowledge
            // and the key map are written by their own methods.
            update.setString(1, SyncUtils.serializeToJson(knowledge));
            update.setBytes(2, customData);
            update.setInt(3, providerVersion);
            update.setBytes(4, replicaId.getBytes());

            update.executeUpdate();
        }
    }

    /**
     * Update replica key map information in the database.
     *
     * @param replicaId
     *            : Replica ID to be used to identify the record to be updated for
     *            the replica
     * @param replicaKeyMap
     *            : Replica key map for the replica
     * @throws Exception
     */
    public void saveReplicaKeyMap(SyncId replicaId, ReplicaKeyMap replicaKeyMap) throws Exception {
        String sql = "update " + ReplicaTable + " set " + MetadataSchema.ReplicaKeyMap + " = ?  where "
                + MetadataSchema.ReplicaID + " = ?";

        try (PreparedStatement update = this.getDbConnection().prepareStatement(sql)) {
            update.setString(1, SyncUtils.serializeToJson(replicaKeyMap));
            update.setBytes(2, replicaId.getBytes());
            update.executeUpdate();
        }
    }

    /**
     * Populates the forgotten replica knowledge for this replica into the database.
     *
     * @param replicaId
     *            : Replica ID to be used to identify the record to be updated for
     *            the replica
     * @param forgottenKnowledge
     *            : Forgotten knowledge for the replica
     * @param customData
     *            : Custom data to be added
     * @throws Exception
     */
    public void saveReplicaForgottenKnowledge(SyncId replicaId, ForgottenKnowledge forgottenKnowledge,
            byte[] customData) throws Exception {
        String sql = "update " + ReplicaTable + " set " + MetadataSchema.ForgottenKnowledge + " = ?, "
                + MetadataSchema.CustomMetadata + " = ?  where " + MetadataSchema.ReplicaID
                + " = ?";
        try (PreparedStatement update = this.getDbConnection().prepareStatement(sql)) {
            // CUSTOM_METADATA is also written by saveReplicaMetadata; whichever call runs last
            // decides its value.
            update.setString(1, SyncUtils.serializeToJson(forgottenKnowledge));
            update.setBytes(2, customData);
            update.setBytes(3, replicaId.getBytes());
            update.executeUpdate();
        }
    }

    /**
     * Saves the last perform metadata maintenance time into database.
     *
     * @param replicaId
     *            : Replica ID identifying the replica whose last PMM time is to be
     *            saved.
     *            <p>
     * @param timestamp
     *            : Last time when perform metadata maintenance successfuly
     *            completed for the given provider.
     *            <p>
     * @throws Exception
     */
    public void saveLastMetadataMaintenanceTime(SyncId replicaId, Timestamp timestamp) throws Exception {
        PreparedStatement update = null;
        try {
            String sql = "update " + ReplicaTable + " set " + MetadataSchema.LastMetadataMaintenanceTime + " = ?  where "
                    + MetadataSchema.ReplicaID + " = ?";
            update = getDbConnection().prepareStatement(sql);
            update.setTimestamp(1, timestamp);
            update.setBytes(2, replicaId.getBytes());
            update.executeUpdate();
            update.close();
        } catch (Exception ex) {
            // Failures are logged and rethrown; a transaction the caller opened is left to the
            // caller to roll back.
            _logger.error("Error while saving last metadata maintenance time.");
            throw ex;
        } finally {
            if (update != null)
                update.close();
        }
    }

    protected void setItemIdtoSelect(PreparedStatement update, SyncId itemId) throws Exception {
        update.setBytes(1, itemId.getBytes());
    }

    protected void setItemIdToUpdate(ItemMetadata itemMetadata, ResultSet res) throws SQLException {
        res.updateBytes(ReplicaSchema.ItemID, itemMetadata.getGlobalId().getBytes());
    }

    /**
     * A null merge winner leaves the column untouched. A new row keeps NULL, and an existing row
     * keeps its previous winner.
     */
    protected void setMergeWinnerIdToUpdate(ItemMetadata itemMetadata, ResultSet res) throws SQLException {
        SyncId mergeWinnerId = itemMetadata.getMergeWinnerId();

        if (mergeWinnerId != null) {
            res.updateBytes(ReplicaSchema.MergeWinnerID, mergeWinnerId.getBytes());
        }
    }

    protected GlobalSyncId getItemIdFromResultSet(ResultSet rs) throws SQLException, Exception {
        return new GlobalSyncId(rs.getBytes(ReplicaSchema.ItemID));
    }

    protected GlobalSyncId getMergeWinnerIdFromResultSet(ResultSet rs) throws SQLException, Exception {
        byte[] mergeWinnerData = rs.getBytes(ReplicaSchema.MergeWinnerID);
        if (mergeWinnerData != null) {
            return new GlobalSyncId(mergeWinnerData);
        } else {
            return null;
        }
    }

    public void createReplicaMetadata(SyncId replicaId, String providerName) throws SQLException {
        Statement statement = null;
        ResultSet res = null;
        try {
            statement = this.getDbConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            String sql = "SELECT * FROM  " + ReplicaTable + " where " + MetadataSchema.ReplicaID + " = ?";
            PreparedStatement update = null;

            boolean exists = false;
            try {
                update = this.getDbConnection().prepareStatement(sql);
                update.setBytes(1, replicaId.getBytes());
                res = update.executeQuery();
                // A row for this replica id means it already exists. In that case nothing is
                // written, and PROVIDER_ID keeps its earlier value.
                if (res != null) {
                    if (res.next()) {
                        exists = true;
                    }
                }
            } catch (Exception e) {
                _logger.error("Unexpected SQL exception raised", e);
                throw e;
            } finally {
                if (update != null) {
                    update.close();
                }
            }

            if (!exists) {
                res = statement.executeQuery("SELECT * FROM " + ReplicaTable);
                // The new row is inserted through an updatable result set over the whole table.
                // This needs the CONCUR_UPDATABLE statement created above. Tick count and provider
                // version start at 0, the knowledge columns start as NULL, and the maintenance
                // time is not set.
                res.moveToInsertRow();
                res.updateBytes(MetadataSchema.ReplicaID, replicaId.getBytes());
                res.updateString(MetadataSchema.ProviderId, providerName);
                res.updateLong(MetadataSchema.TickCount, 0);
                res.updateInt(MetadataSchema.ProviderVersion, 0);
                res.updateNull(MetadataSchema.CurrentKnowledge);
                res.updateNull(MetadataSchema.ForgottenKnowledge);
                res.updateNull(MetadataSchema.CustomMetadata);
                res.updateNull(MetadataSchema.ReplicaKeyMap);
                res.insertRow();
                _logger.info("Created table " + ReplicaTable);
                res.close();
            } else {
                // replica already exists
            }
        } catch (SQLException e) {
            _logger.error("Unexpected SQL exception raised", e);
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Returns the name of the table to be maintained in the database for this
     * replica.
     *
     * @param replicaId
     *            : replica id of the table name requested
     * @return : name of the table of items for this replica
     */
    public String getReplicaTableName(SyncId replicaId) {
        // The table name is the prefix followed by the upper-case hex of the replica id bytes. For
        // example, bytes 0x0A 0xFF give "HVC_REPLICA0AFF".
        return (ItemsTablePrefix + DatatypeConverter.printHexBinary(replicaId.getBytes()));
    }

    /*
     * Method to match schema of custom fields with specific data type of field and
     * return to save in the table accordingly.
     *
     */
    private void saveCustomFields(ResultSet res, List<FieldSchema> customFieldSchema, ItemMetadata itemMetadata)
            throws Exception {
        // Fields whose type matches none of the branches below are skipped and not written.
        for (FieldSchema entry : customFieldSchema) {
            String k = entry.getNameOfField();
            if (entry.getDataType() == java.lang.String.class) {
                res.updateString(k, (String) itemMetadata.getCustomField(k));
            } else if (entry.getDataType() == int.class || entry.getDataType() == java.lang.Integer.class) {

                // A null Integer field is written as SQL NULL instead of being unboxed.
                if (itemMetadata.getCustomField(k) == null) {
                    res.updateNull(k);
                } else {
                    res.updateInt(k, (Integer) itemMetadata.getCustomField(k));
                }

            } else if (entry.getDataType() == byte[].class) {
                res.updateBytes(k, (byte[]) itemMetadata.getCustomField(k));
            } else if (entry.getDataType() == long.class || entry.getDataType() == java.lang.Long.class) {
                // A null Long field is written as SQL NULL, as a null Integer field is.
                if (itemMetadata.getCustomField(k) == null) {
                    res.updateNull(k);
                } else {
                    res.updateLong(k, (Long) itemMetadata.getCustomField(k));
                }
            } else if (entry.getDataType() == boolean.class) {
                res.updateBoolean(k, (boolean) itemMetadata.getCustomField(k));
            } else if (entry.getDataType() == JSONB.class) {
                // Wrapping the string in a PGobject typed "jsonb" makes the driver send it as
                // jsonb instead of text. The string must be valid JSON.
                PGobject jsonObject = new PGobject();

                jsonObject.setType("jsonb");
                jsonObject.setValue((String) itemMetadata.getCustomField(k));
                res.updateObject(k, jsonObject);
            }
        }
    }

    private void saveItemMetadataFields(ResultSet res, List<FieldSchema> customFieldSchema, ItemMetadata itemMetadata,
            ClockVectorElement creationVersion, ClockVectorElement changeVersion) throws Exception {

        // Each version is stored as the JSON form of a ClockVectorElement, holding the replica key
        // and the tick count.
        res.updateObject(ReplicaSchema.CreationVersion, SyncUtils.serializeToJson(creationVersion));
        res.updateObject(ReplicaSchema.ChangeVersion, SyncUtils.serializeToJson(changeVersion));
        res.updateBoolean(ReplicaSchema.IsDeleted, itemMetadata.getIsDeleted());
        setMergeWinnerIdToUpdate(itemMetadata, res);
        saveCustomFields(res, customFieldSchema, itemMetadata);
    }

    public void saveItemMetadata(SyncId replicaId, ReplicaKeyMap replicaKeyMap, List<FieldSchema> customFieldSchema,
            ItemMetadata itemMetadata) throws Exception {
        // Creation and change versions are stored with integer replica keys instead of full
        // replica ids. Keys are added to the map on first use.
        int creationReplicaKey = replicaKeyMap.findOrAddReplicaKey(itemMetadata.getCreationVersion().getReplicaId());
        int changeReplicaKey = replicaKeyMap.findOrAddReplicaKey(itemMetadata.getChangeVersion().getReplicaId());

        // The key map is saved before the item row, so a stored item never refers to a key that is
        // missing from the persisted map.
        saveReplicaKeyMap(replicaId, replicaKeyMap);

        ClockVectorElement creationVersion = new ClockVectorElement(creationReplicaKey,
                itemMetadata.getCreationVersion().getTickCount());
        ClockVectorElement changeVersion = new ClockVectorElement(changeReplicaKey,
                itemMetadata.getChangeVersion().getTickCount());

        PreparedStatement statement = null;
        try {
            String sql = "SELECT * FROM " + getReplicaTableName(replicaId) + " WHERE " + ReplicaSchema.ItemID + " = ?";
            // CONCUR_UPDATABLE lets the same result set insert or update the row, instead of
            // issuing a separate INSERT or UPDATE.
            statement = this.getDbConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_UPDATABLE);

            setItemIdtoSelect(statement, itemMetadata.getGlobalId());
            ResultSet res = statement.executeQuery();
            // first() needs a scrollable result set, which is why the statement is
            // scroll-insensitive and updatable. No row means the item is inserted; otherwise the
            // existing row is updated in place.
            if (!res.first()) {
                res.moveToInsertRow();
                setItemIdToUpdate(itemMetadata, res);
                saveItemMetadataFields(res, customFieldSchema, itemMetadata, creationVersion, changeVersion);
                res.insertRow();
            } else {
                saveItemMetadataFields(res, customFieldSchema, itemMetadata, creationVersion, changeVersion);
                res.updateRow();
            }
            res.close();
        } catch (SQLException e) {
            _logger.error("Unexpected SQL exception raised", e);
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    public void deleteReplicaMetadata(SyncId replicaId) throws Exception {
        String sql = "DELETE FROM " + ReplicaTable + " WHERE " + MetadataSchema.ReplicaID + " = ?";

        PreparedStatement delete = null;
        try {
            delete = this.getDbConnection().prepareStatement(sql);
            delete.setBytes(1, replicaId.getBytes());
            delete.executeUpdate();
        } catch (SQLException e) {
            _logger.error("Unexpected SQL exception raised", e);
            throw (e);
        } finally {
            if (delete != null) {
                delete.close();
            }
        }

        // The item table is dropped after the replica row is deleted. removeReplicaMetadata runs
        // both steps inside one transaction.
        sql = "DROP TABLE " + getReplicaTableName(replicaId);

        Statement statement = null;
        try {
            statement = this.getDbConnection().createStatement();
            statement.executeUpdate(sql);
        } catch (SQLException e) {
            _logger.error("Unexpected SQL exception raised", e);
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    public void initializeReplicaTable(SyncIdFormat replicaIdFormat) throws SQLException {
        String sqlExists = getSQLForReplicaTableExists();
        String sql = getSQLForReplicaTableCreation(replicaIdFormat);
        Statement statement = null;
        try {
            statement = this.getDbConnection().createStatement();

            ResultSet rs = statement.executeQuery(sqlExists);
            boolean exists = false;
            if (rs.next()) {
                exists = (rs.getLong(1) == 1);
            }
            rs.close();

            if (!exists) {
                statement.executeUpdate(sql);
            }
        } catch (SQLException e) {
            _logger.error("Unexpected SQL exception raised", e);
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    protected String getSQLForReplicaTableCreation(SyncIdFormat replicaFormat) {
        StringBuilder sb = new StringBuilder();
        // LAST_METADATA_MAINTENANCE_TIME exists only in tables created while the feature switch is
        // on. getLastMetadataMaintenanceTime and saveLastMetadataMaintenanceTime use that column
        // by name.
        sb.append("create table " + ReplicaTable + " (" + MetadataSchema.ReplicaID + " VARCHAR ("
                + replicaFormat.getLength() + ") FOR BIT DATA NOT NULL, TICK_COUNT BIGINT, "
                + MetadataSchema.ProviderVersion + " INTEGER, " + MetadataSchema.CurrentKnowledge
                + " VARCHAR (8196), " + MetadataSchema.ForgottenKnowledge + " VARCHAR (8196), "
                + MetadataSchema.CustomMetadata + " VARCHAR (8196) FOR BIT DATA, " + MetadataSchema.ReplicaKeyMap
                + " VARCHAR (8196), "
                + (FeatureState.getHybridVC_SyncaaS()
                        ? (MetadataSchema.LastMetadataMaintenanceTime + " TIMESTAMP, ")
                        : " ")
                +

                MetadataSchema.ProviderId + " VARCHAR (8196), PRIMARY KEY (" + MetadataSchema.ReplicaID
                + "),UNIQUE (" + MetadataSchema.ProviderId + "))");

        return sb.toString();
    }

    /**
     * Returns a query to determine if the table exists by generating appropriate
     * syntax depending on the underlying database type.
     *
     * @return : String value of the query to identify if a table exists
     */
    protected abstract String getSQLForReplicaTableExists();

    protected abstract String getSQLForItemTableExists(String tableName);

    protected abstract String getSQLForProviderIdExists(String tableName);

    /**
     * Queries the number of items in a replica table
     *
     * @param replicaId
     *            : Represents the id of the replica for which we check the number
     *            of items present in its table
     * @param deletedItemsOnly
     *            : Used to determine if only deleted items or all items should be
     *            counted
     * @return number of items
     * @throws Exception
     */
    public int queryItemCount(SyncId replicaId, boolean deletedItemsOnly) throws Exception {
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM " + getReplicaTableName(replicaId));
        if (deletedItemsOnly) {
            sql.append(" WHERE IS_DELETED = true");
        }
        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = this.getDbConnection().createStatement();
            rs = statement.executeQuery(sql.toString());
            rs.next(); // must have a row
            return rs.getInt(1);
        } finally {
            if (rs != null)
                rs.close();
            if (statement != null)
                statement.close();
        }
    }

    /**
     * Queries and returns existing items based on the argument list: Replica info,
     * specific id, deleted items and index parameters.
     *
     * @param replicaId
     *            : Represents the id of the replica for which we query for items
     * @param replicaKeyMap
     *            : Replica map for mapping IDs
     * @param customFieldSchema
     *            : Schema for the Table of items
     * @param itemId
     *            : Item ID
     * @param includeDeletedItems
     *            : Specifies if all items including deleted ones should be included
     * @param indexValuesToSearchBy
     *            : Retrieve the items by searching for items with an exact match of
     *            these specified index values.
     * @return : List of ItemMetadata instances for all items matching the
     *         specifications
     * @throws Exception
     */
    public List<ItemMetadata> queryItems(SyncId replicaId, ReplicaKeyMap replicaKeyMap,
            List<FieldSchema> customFieldSchema, SyncId itemId, boolean includeDeletedItems,
            Map<String, Object> indexValuesToSearchBy) throws Exception {
        return queryItems(replicaId, replicaKeyMap, customFieldSchema, itemId, includeDeletedItems, indexValuesToSearchBy,
                0, 0);
    }

    /**
     * Queries and returns existing items based on the argument list: Replica info,
     * specific id, deleted items, offset, limit and index parameters.
     *
     * @param replicaId
     *            : Represents the id of the replica for which we query for items
     * @param replicaKeyMap
     *            : Replica map for mapping IDs
     * @param customFieldSchema
     *            : Schema for the Table of items
     * @param itemId
     *            : Item ID
     * @param includeDeletedItems
     *            : Specifies if all items including deleted ones should be included
     * @param indexValuesToSearchBy
     *            : Retrieve the items by searching for items with an exact match of
     *            these specified index values.
     * @param offset
     *            : The starting index for the list of items to be retrieved.
     * @param limit
     *            : The number of items to be retrieved from the offset.
     * @return : List of ItemMetadata instances for all items matching the
     *         specifications.
     * @throws Exception
     */
    public List<ItemMetadata> queryItems(SyncId replicaId, ReplicaKeyMap replicaKeyMap,
            List<FieldSchema> customFieldSchema, SyncId itemId, boolean includeDeletedItems,
            Map<String, Object> indexValuesToSearchBy, int offset, int limit) throws Exception {
        return queryItems(replicaId, replicaKeyMap, customFieldSchema, itemId, includeDeletedItems, indexValuesToSearchBy,
                offset, limit, null);

    }

    /**
     * Queries and returns existing items based on the argument list: Replica info,
     * specific id, deleted items, offset, limit, index parameters and jsonb
     * attributes.
     *
     * @param replicaId
     *            : Represents the id of the replica for which we query for items
     * @param replicaKeyMap
     *            : Replica map for mapping IDs
     * @param customFieldSchema
     *            : Schema for the Table of items
     * @param itemId
     *            : Item ID
     * @param includeDeletedItems
     *            : Specifies if all items including deleted ones should be included
     * @param indexValuesToSearchBy
     *            : Retrieve the items by searching for items with an exact match of
     *            these specified index values.
     * @param offset
     *            : The starting index for the list of items to be retrieved.
     * @param limit
     *            : The number of items to be retrieved from the offset.
     * @param jsonbAttrsToSearchBy
     *            : Retrieve the items by searching for items with an exact match of
     *            these specified jsonb values.
     * @return : List of ItemMetadata instances for all items matching the
     *         specifications.
     * @throws Exception
     */

    public List<ItemMetadata> queryItems(SyncId replicaId, ReplicaKeyMap replicaKeyMap,
            List<FieldSchema> customFieldSchema, SyncId itemId, boolean includeDeletedItems,
            Map<String, Object> indexValuesToSearchBy, int offset, int limit,
            Map<FieldSchema, Map<String, String>> jsonbAttrsToSearchBy) throws Exception {
        List<ItemMetadata> items = new ArrayList<ItemMetadata>();
        PreparedStatement statement = null;
        Statement stmt = null;
        boolean prevCommitVal = this.getDbConnection().getAutoCommit();
        try {
            // Zero means "not set" for both offset and limit; only negative values are rejected.
            if (limit < 0 || offset < 0) {
                throw new IllegalArgumentException("Limit and offset parameters shoud have a non-negative value");
            }
            String tableName = getReplicaTableName(replicaId);
            StringBuilder sql = new StringBuilder("SELECT * FROM " + tableName);

            List<String> columnNameKeys = new ArrayList<>();
            int sizeIndex = 0;
            int cnt = 0;
            // Index filters apply only when no item id is given. Map keys are concatenated into
            // the SQL as column names; only the values are bound.
            if (itemId == null && indexValuesToSearchBy != null && !indexValuesToSearchBy.isEmpty()) {
                sizeIndex = indexValuesToSearchBy.size();
                Set<String> columnNames = indexValuesToSearchBy.keySet();
                columnNameKeys = new ArrayList<>();
                columnNameKeys.addAll(columnNames);
                for (String columnname : columnNameKeys) {
                    // The first column opens the WHERE clause and the rest are joined with AND.
                    // cnt carries over into the JSONB loop, so those conditions continue the same
                    // clause.
                    if (sizeIndex == 1 || cnt == 0) {
                        sql.append(" WHERE " + columnname + " = ? ");
                    } else {
                        sql.append(" AND " + columnname + " = ? ");
                    }
                    cnt++;
                }

            }
            int sizeJsonb = 0;
            List<String> key = new ArrayList<>();
            List<String> value = new ArrayList<>();

            if (itemId == null && jsonbAttrsToSearchBy != null && !jsonbAttrsToSearchBy.isEmpty()) {

                for (Map.Entry<FieldSchema, Map<String, String>> entry : jsonbAttrsToSearchBy.entrySet()) {
                    if (entry.getKey().getDataType() == JSONB.class) {
                        String columnname = entry.getKey().getNameOfField();
                        for (Map.Entry<String, String> attrVals : entry.getValue().entrySet()) {
                            key.add(attrVals.getKey());
                            value.add(attrVals.getValue());

                            if (cnt == 0) {
                                // ->> extracts the attribute as text, so the comparison is a
                                // string match. The attribute name is bound as a parameter, but
                                // the column name is concatenated into the SQL.
                                sql.append(" WHERE " + columnname + "->>? = ?");
                            } else {
                                sql.append(" AND " + columnname + "->>? = ?");
                            }
                            cnt++;
                            sizeJsonb++;

                        }
                    }
                }
            }

            // When an item id is given, the index and JSONB filters were never added, so sizeIndex
            // is 0 and ITEM_ID becomes the only condition. It binds to placeholder 1.
            if (itemId != null) {
                if (sizeIndex > 0) {
                    sql.append(" AND ITEM_ID = ?");
                } else {
                    sql.append(" WHERE ITEM_ID = ?");
                }
            } else {
                // A fixed order on ITEM_ID keeps OFFSET/LIMIT pages consistent from one call to
                // the next.
                sql.append(" ORDER BY ITEM_ID ASC");
            }

            // An offset of 0 adds no OFFSET clause.
            if (offset != 0) {
                sql.append(" OFFSET " + offset);
            }

            // A limit of 0 adds no LIMIT clause, so every matching row is returned.
            if (limit != 0) {
                sql.append(" LIMIT " + limit);
            }

            // Auto-commit is turned off so that the table lock taken below lasts until the commit
            // in the finally block, or the caller's own commit. With the PostgreSQL driver, the
            // fetch size set below also only takes effect while auto-commit is off; with it on,
            // the whole result is read at once.
            this.getDbConnection().setAutoCommit(false);
            statement = this.getDbConnection().prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            statement.setFetchSize(queryFetchSize);
            // Placeholders are numbered in the order the WHERE clause was built: index columns
            // first, in columnNameKeys order, then one key/value pair per JSONB attribute. For
            // example, with index values for A and B and one JSONB attribute, A binds to 1, B to
            // 2, the attribute name to 3 and its value to 4.
            int i = 1;
            if (itemId != null) {
                setItemIdtoSelect(statement, itemId);

            } else {
                if (indexValuesToSearchBy != null && !indexValuesToSearchBy.isEmpty()) {

                    for (String columnName : columnNameKeys) {

                        statement.setObject(i, indexValuesToSearchBy.get(columnName));
                        i++;
                    }
                }
                if (jsonbAttrsToSearchBy != null && !jsonbAttrsToSearchBy.isEmpty()) {
                    // Each JSONB condition uses two placeholders, the attribute name and then the
                    // expected text value, so i advances by 2 per pair.
                    for (int j = 0; j < sizeJsonb; j++) {

                        statement.setString(i, key.get(j));
                        statement.setString(i + 1, value.get(j));
                        i += 2;
                    }
                }
            }
            _logger.trace("offset " + offset);
            _logger.trace("SQL query executed " + statement.toString());
            // An ACCESS EXCLUSIVE lock blocks every other reader and writer of this replica's item
            // table. It is held until the commit in the finally block (or the caller's commit or
            // rollback, inside a caller's transaction), so the query runs against
            // rows no one else can change meanwhile.
            String locksql = "LOCK TABLE " + tableName + " IN ACCESS EXCLUSIVE MODE";
            stmt = this.getDbConnection().createStatement();
            stmt.execute(locksql);
            _logger.trace("Locked table ");

            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                boolean isDeleted = rs.getBoolean(ReplicaSchema.IsDeleted);
                // Deleted rows are dropped here, after OFFSET and LIMIT were applied in SQL. A
                // page can therefore hold fewer than limit items even when more rows follow.
                if (isDeleted && !includeDeletedItems) {
                    _logger.trace("ignored deleted item " + getItemIdFromResultSet(rs));
                    continue;
                }

                SyncId globalId = getItemIdFromResultSet(rs);
                _logger.trace("itemid from query to get items by offset " + globalId);
                // A row with a null or unparsable CREATION_VERSION gives a null element here, and
                // the dereference on the next line then fails.
                ClockVectorElement creationClockVersion = (ClockVectorElement) (SyncUtils
                        .deserializeFromJson(rs.getString(ReplicaSchema.CreationVersion), ClockVectorElement.class));
                // Stored versions carry only a small replica key. The full replica id is recovered
                // through the key map, which must contain every key written by saveItemMetadata.
                ItemSyncVersion creationVersion = new ItemSyncVersion(creationClockVersion.getTickCount(),
                        replicaKeyMap.lookupReplicaId(creationClockVersion.getReplicaKey()));

                ClockVectorElement changeClockVersion = (ClockVectorElement) (SyncUtils
                        .deserializeFromJson(rs.getString(ReplicaSchema.ChangeVersion), ClockVectorElement.class));
                ItemSyncVersion changeVersion = new ItemSyncVersion(changeClockVersion.getTickCount(),
                        replicaKeyMap.lookupReplicaId(changeClockVersion.getReplicaKey()));

                SyncId mergeWinnerId = getMergeWinnerIdFromResultSet(rs);
                Map<String, Object> customFields = new HashMap<>();

                for (FieldSchema entry : customFieldSchema) {
                    String k = entry.getNameOfField();
                    try {

                        if (entry.getDataType() == java.lang.String.class) {
                            // Keys in the returned map are lower-cased column names, whatever case
                            // the schema uses.
                            customFields.put(k.toLowerCase(), rs.getString(k));
                        } else if (entry.getDataType() == int.class || entry.getDataType() == java.lang.Integer.class) {
                            customFields.put(k.toLowerCase(), rs.getInt(k));
                        } else if (entry.getDataType() == byte[].class) {
                            customFields.put(k.toLowerCase(), rs.getBytes(k));
                        } else if (entry.getDataType() == long.class || entry.getDataType() == java.lang.Long.class) {
                            customFields.put(k.toLowerCase(), rs.getLong(k));
                        } else if (entry.getDataType() == boolean.class) {
                            customFields.put(k.toLowerCase(), rs.getBoolean(k));
                        } else if (entry.getDataType() == JSONB.class) {
                            customFields.put(k.toLowerCase(), rs.getString(k));
                        }

                    } catch (SQLException e) {
                        // A column that cannot be read is logged and left out of the map; the item
                        // is still returned.
                        _logger.error("Unexpected SQL exception raised", e);
                    }
                }

                ItemMetadata item = new JavaSQLItemMetadata(globalId, creationVersion, changeVersion, isDeleted,
                        mergeWinnerId, customFields);
                items.add(item);
            }
            rs.close();
        } catch (SQLException e) {
            _logger.error("Unexpected SQL exception raised", e);
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            // This commit releases the table lock. If the caller already had a transaction open
            // (prevCommitVal false), nothing is committed here: the lock lasts until the caller
            // commits or rolls back, and the caller's pending work stays the caller's.
            if (prevCommitVal && !this.getDbConnection().getAutoCommit()) {
                this.getDbConnection().commit();
                _logger.trace("Lock released");
            }

            // Auto-commit goes back to the caller's value, so a caller that entered with
            // auto-commit off leaves with it off again.
            this.getDbConnection().setAutoCommit(prevCommitVal);
        }
        return items;
    }

    /**
     * Removes a specific item record from the replica table corresponding to the
     * replica id specified.
     *
     * @param replicaId
     *            : Represents the id of the replica to which the item to be deleted
     *            belongs
     * @param itemId
     *            : The Id of the item to be deleted
     * @throws Exception
     */
    public void removeItem(SyncId replicaId, SyncId itemId) throws Exception {
        String sql = "DELETE FROM " + getReplicaTableName(replicaId) + " WHERE " + ReplicaSchema.ItemID + " = ?";
        PreparedStatement delete = null;
        try {
            delete = this.getDbConnection().prepareStatement(sql);
            setItemIdtoSelect(delete, itemId);
            delete.executeUpdate();
        } catch (SQLException e) {
            _logger.error("Unexpected SQL exception raised", e);
            throw e;
        } finally {
            if (delete != null) {
                delete.close();
            }
        }
    }

    /**
     * Initializes replica metadata of a provider
     *
     * @param idFormats
     *            : SyncIdFormatGroup instance required to provide the formats of replica,
     *            item, change unit and knowledge format
     * @param replicaId
     * @param customItemFieldSchemas
     *            : Schema of the custom item fields
     * @param customIndexFieldSchemas
     *            : Schema of the custom indexes
     * @return
     * @throws Exception
     */
    @Override
    public ReplicaMetadata initializeReplicaMetadata(SyncIdFormatGroup idFormats, SyncId replicaId,
            List<FieldSchema> customItemFieldSchemas, List<IndexSchema> customIndexFieldSchemas) throws Exception {
        super.initializeReplicaMetadata(idFormats, replicaId, customItemFieldSchemas, customIndexFieldSchemas);
        ReplicaMetadata replica;
        // The return value shows whether the replica table could be read. False is taken to mean
        // the table is missing, so it is created next.
        boolean isReplicaTableLoaded = loadReplicaTable(idFormats);
        if (!isReplicaTableLoaded) {
            // If table is not loaded, try to create a table.
            this.initializeReplicaTable(idFormats.getReplicaIdFormat());

        }
        initializeItemReplicaTable(idFormats, replicaId, customItemFieldSchemas, customIndexFieldSchemas);
        // A null provider name is stored in PROVIDER_ID for replicas created here.
        createReplicaMetadata(replicaId, null);

        // retrieve the created table if entry not present in hashmap replicas
        if (replicas.get(replicaId) == null) {
            _logger.warn("Loaded replica metadata for replica id " + replicaId
                    + " is NULL. Creating replica metadata for the replicaId ");

            // A replica that was absent from the cache, or whose load failed, gets fresh metadata:
            // tick count 0, no knowledge and no custom metadata. It matches the row just inserted.
            replica = new JavaSQLReplicaMetadata(this, idFormats, replicaId, 0L, null, null, null, 0,

                    null, customItemFieldSchemas, customIndexFieldSchemas);

            replicas.put(replicaId, replica);
        } else {
            replica = replicas.get(replicaId);
        }

        return replica;
    }

    /**
     * Removes the replica metadata of a provider
     *
     * @param idFormats
     *            : SyncIdFormatGroup instance required to provide the formats of replica,
     *            item, change unit and knowledge format
     * @param replicaId
     * @throws Exception
     */
    @Override
    public void removeReplicaMetadata(SyncIdFormatGroup idFormats, SyncId replicaId) throws Exception {
        super.removeReplicaMetadata(idFormats, replicaId);
        loadReplicaTable(idFormats);
        // find the hashmap entry for replicaId passed, if exists remove the item
        // from
        // hashmap
        ReplicaMetadata replica = replicas.get(replicaId);
        if (replica != null) {
            // Auto-commit is switched off so that deleting the row and dropping the item table are
            // committed together, and the cache entry is removed between them.
            // A failure rolls both back. Either way auto-commit is switched on again.
            this.getDbConnection().setAutoCommit(false);
            try {
                deleteReplicaMetadata(replicaId);
                replicas.remove(replicaId);
                commitTransaction();
            } catch (Exception e) {
                rollbackTransaction();
                throw e;
            }
        }

    }

    @Override
    public void beginTransaction() throws Exception {
        // Auto-commit being off is treated as "transaction active". A second begin without a
        // commit or rollback throws.
        if (!this.getDbConnection().getAutoCommit()) {
            throw new InvalidOperationException("transaction already active");
        }
        this.getDbConnection().setAutoCommit(false);
    }

    @Override
    public void commitTransaction() throws Exception {
        if (this.getDbConnection().getAutoCommit()) {
            throw new InvalidOperationException("transaction not started");
        }
        this.getDbConnection().commit();
        this.getDbConnection().setAutoCommit(true);

    }

    @Override
    public boolean isTransactionActive() {
        // This reports the base class's state, not the connection's auto-commit flag that the
        // other transaction methods check.
        return super.isTransactionActive();
    }

    @Override
    public void rollbackTransaction() throws Exception {
        if (this.getDbConnection().getAutoCommit()) {
            throw new InvalidOperationException("transaction not started");
        }
        try {
            this.getDbConnection().rollback();
        } finally {
            this.getDbConnection().setAutoCommit(true);
        }
    }
}
