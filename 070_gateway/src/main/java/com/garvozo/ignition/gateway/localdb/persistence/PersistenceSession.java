/*
 * Extends the JDBC session so that sequence lookups run on its own connection and closing it
 * commits pending work. initialize must run before the session is used: it opens the session on
 * the data source, then wraps the given DBInterface in an inner adapter whose connection is the
 * session's own. Because the class is AutoCloseable, it can be used in try-with-resources.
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

public class PersistenceSession extends SSessionJdbc implements AutoCloseable {
    /**
     * Holds the wrapping adapter, not the interface passed to initialize; it is null before
     * initialize.
     */
    DBInterface dbInterface;
    /**
     * Returns the thread local session as a persistence session.
     *
     * @return thread local persistence session
     */
    public static PersistenceSession getThreadLocalSession() {
        // Casts the framework's thread-local session, so this fails if that session was not
        // created as a PersistenceSession.
        return (PersistenceSession)SSessionJdbc.getThreadLocalSession();
    }

    public void initialize(DataSource source, String connectionName, DBInterface dbInterface, SDriver driver) {
        innerOpen(source, connectionName, driver);
        setDBInterface(dbInterface);
    }

    public DBInterface getDBInterface() {
        return dbInterface;
    }

    protected void setDBInterface(DBInterface dbInterface) {
        this.dbInterface = new PersistenceSessionDBInterface(dbInterface);
    }

    /**
     * Looks up sequence values through the delegate, using the persistence session's connection.
     */
    protected class PersistenceSessionDBInterface extends AbstractDBInterface {
        DBInterface delegate;

        public PersistenceSessionDBInterface(DBInterface delegate) {
            this.delegate = delegate;
        }

        public Connection getConnection() throws SQLException {
            return PersistenceSession.this.getJdbcConnection();
        }

        @Override
        protected boolean shouldCloseConnection() {
            // the connection belongs to the persistence session
            return false;
        }

        public long getSeq(String seqName) throws SQLException {
            return delegate.getSeq(seqName, getConnection());
        }

        @Override
        public long getSeq(String seqName, Connection connection) throws SQLException {
            // A null connection falls back to the session's own connection.
            return delegate.getSeq(seqName, connection == null ? getConnection() : connection);
        }
    }

    public <T extends PersistentRecord> T queryOne(SQuery<T> query) {
        List<T> results = query(query);
        if (!results.isEmpty()) {
            // Returns the first match, or null when the query finds nothing; any extra rows are
            // ignored.
            return results.get(0);
        }
        return null;
    }

    @Override
    public void close() {
        if (hasBegun()) {
            try {
                // Uncommitted work is committed when the session closes, and super.close runs in
                // finally so the session is closed even if the commit throws.
                commitAndDetachDataSet();
            }
            finally {
                super.close();
            }
        }
        else {
            super.close();
        }
    }
}
