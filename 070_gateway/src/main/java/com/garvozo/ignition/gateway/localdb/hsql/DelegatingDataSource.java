package com.garvozo.ignition.gateway.localdb.hsql;

import javax.sql.DataSource;

/**
 * The delegating data source of the HSQL internal database code; it is the
 * {@link com.garvozo.ignition.gateway.localdb.DelegatingDataSource}, with its nested
 * {@code DelegatingConnection}, {@code DelegatingStatement} and {@code DelegatingPreparedStatement}.
 */
public class DelegatingDataSource extends com.garvozo.ignition.gateway.localdb.DelegatingDataSource {

    /**
     * Passes the data source straight to the inherited class; this class adds no behavior of its
     * own.
     */
    public DelegatingDataSource(DataSource delegateDatasource) {
        super(delegateDatasource);
    }
}
