/*
 * Extends the JDBC session so gateway code can get a DBInterface that works on this session's own
 * connection, and can use the session in try-with-resources. Call initialize first: it opens the
 * session on the data source and schema, then wraps the given DBInterface. Connection and sequence
 * requests through the wrapper use this session's JDBC connection. close commits and detaches the
 * dataset when a transaction has begun, and closes the underlying session either way, even if the
 * commit throws.
 */
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.localdb.AbstractDBInterface;
import com.garvozo.ignition.gateway.localdb.DBInterface;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import fenmevik.dataset.SQuery;
import fenmevik.sessionjdbc.SDriver;
import fenmevik.sessionjdbc.SSessionJdbc;

/**
 * A session that is compatible with persistence interfaces.
 */
public class PersistenceSession extends SSessionJdbc
        implements AutoCloseable {
    /**
     * Holds the wrapping interface, not the one passed in. It stays null until initialize or
     * setDBInterface runs.
     */
    DBInterface dbInterface;
    // public because this is so application specific
    public static PersistenceSession getThreadLocalSession() {
        // Throws ClassCastException if the current thread's session is a plain SSessionJdbc.
        return (PersistenceSession) SSessionJdbc.getThreadLocalSession();
    }
    public void initialize(DataSource ds, String schema, DBInterface dbInterface, SDriver driver) {
        innerOpen(ds, schema, driver);
        setDBInterface(dbInterface);
    }

    /**
     * Returns a DBInterface that works on this session's connection.
     * @return the interface
     */
    public DBInterface getDBInterface() {
        return dbInterface;
    }

    protected void setDBInterface(DBInterface dbInterface) {
        this.dbInterface = new PersistenceSessionDBInterface(dbInterface);
    }

    /**
     * Returns the first result, or null when the query matches nothing. Further matches are
     * ignored.
     */
    public <T extends PersistentRecord> T queryOne(SQuery<T> q) {
        List<T> results = query(q);
        if (results.size() > 0)
            return results.get(0);
        return null;
    }

    public void close() {
        if (hasBegun())  // commit and detachDataSet
        {
            try {
                commitAndDetachDataSet();
            } finally {
                // Runs in finally, so the session is closed even when the commit fails.
                super.close();
            }
        } else {
            super.close();
        }
    }

    protected class PersistenceSessionDBInterface extends AbstractDBInterface {
        DBInterface delegate;
        public PersistenceSessionDBInterface(DBInterface gwDbi) {
            delegate = gwDbi;
        }

        public Connection getConnection()
                throws SQLException {
            return PersistenceSession.this.getJdbcConnection();
        }

        @Override
        protected boolean shouldCloseConnection() {
            // Returning false keeps the shared session connection open after each DBInterface
            // call, because the session owns it.
            return false;
        }

        public long getSeq(String seqName)
                throws SQLException {
            return delegate.getSeq(seqName, getConnection());
        }

        public long getSeq(String seqName, Connection connection)
                throws SQLException {
            // A null connection falls back to the session's own connection, so sequence values
            // come from the same transaction.
            return delegate.getSeq(seqName, (connection == null) ? getConnection() : connection);
        }
    }
}
