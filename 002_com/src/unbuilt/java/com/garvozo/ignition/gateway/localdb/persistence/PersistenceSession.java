package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.localdb.DBInterface;

import java.util.List;

import javax.sql.DataSource;

import fenmevik.dataset.SQuery;
import fenmevik.sessionjdbc.SSessionJdbc;

/**
 * Gateway-specific SessionJdbc.
 */
public class PersistenceSession extends SSessionJdbc {

    /**
     * Set by initialize; null until then.
     */
    DBInterface dbInterface;

    /**
     * Constructor for an empty session to be configured later through initialize().
     */
    public PersistenceSession() {
    }

    /**
     * Opens this session on the given data source and associates it with the DB interface.
     */
    public void initialize(DataSource source, String connectionName, DBInterface dbi) {
        // Always opens with the HSQLDB driver; the DB interface is attached only after the open
        // returns.
        super.innerOpen(source, connectionName, new HSQLDBDriver());
        setDBInterface(dbi);
    }

    /**
     * Returns the thread local FenmeVik session, or null no session is currently open. Can be used to test if a
     * session exists currently.
     */
    public static PersistenceSession getThreadLocalSession() {
        // Casting a null session gives null; a thread-local session of another SSessionJdbc type
        // throws ClassCastException.
        return (PersistenceSession) SSessionJdbc.getThreadLocalSession();
    }

    public DBInterface getDBInterface() {
        return dbInterface;
    }

    protected void setDBInterface(DBInterface dbInterface) {
        this.dbInterface = dbInterface;
    }
    
    /**
     * A convenience method for internal use. This will only return the first result set record.
     */
    public <T extends PersistentRecord> T queryOne(SQuery<T> query) {
    	// The full result list is loaded; only the first row is kept.
    	List<T> results = this.query(query);
    	if (results.size() > 0) {
    		return results.get(0);
    	}
    	else {
    		// An empty result gives null rather than an exception.
    		return null;
    	}
    }
    
    /**
     * Unlike the standard close(), this will automatically call commitAndDetachDataSet on an open transaction. 
     */
	@Override
	public void close() {
		// An open transaction is committed before closing. If the commit throws, the finally block
		// still closes the session and the exception propagates.
		if( hasBegun() ) {
			try{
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
