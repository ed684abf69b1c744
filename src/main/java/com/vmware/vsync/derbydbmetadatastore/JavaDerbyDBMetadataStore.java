/*
 * Backs the SQL metadata store with an embedded Derby database: the constructor loads Derby's
 * embedded JDBC driver class, then sets the URL of the static ConnectionDispenser to a Derby
 * database named by the store name.
 */
package com.vmware.vsync.derbydbmetadatastore;

import com.vmware.vsync.metadataservices.JavaSQLMetadataStore;
import com.vmware.vsync.postgresdbmetadatastore.ConnectionDispenser;

public class JavaDerbyDBMetadataStore extends JavaSQLMetadataStore {

    public JavaDerbyDBMetadataStore(String name) throws Exception {
        super(name);

        Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
        
        // The create=true attribute makes Derby create the database on first connection if it does
        // not already exist.
        ConnectionDispenser.setUrl("jdbc:derby:" + name + ";create=true");
    }

    @Override
    protected String getSQLForReplicaTableExists() {
        return "values char(2)";
    }

    @Override
    protected String getSQLForItemTableExists(String replicaTableName) {
        return "values char(2)";
    }

    @Override
    protected String getSQLForProviderIdExists(String replicaTableName) {
        return null;
    }
}
