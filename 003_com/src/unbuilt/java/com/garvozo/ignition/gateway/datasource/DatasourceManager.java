package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.db.schema.DatasourceMetaProvider;

import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nullable;

/**
 * DatasourceManager provides access to datasources, their connections and
 * transactions.
 * 
 */
public interface DatasourceManager {

   /**
    * Obtain a valid, committed connection to a named Datasource.
    * 
    * @param name the name of the datasource you wish to get a connection for
    * @return a wrapped SQL connection
    * @throws SQLException
    */
   public SRConnection getConnection( String name ) throws SQLException;

   /**
    * Obtain a valid, committed connection to a datasource with the given id.
    * 
    * @param dsId datasource ID
    * @return a wrapped SQL connection
    * @throws SQLException
    */
   public SRConnection getConnection( long dsId ) throws SQLException;

   /**
    * 
    * @param datasource name
    * @param level transaction level
    * @param timeout transaction timeout in milliseconds
    * @return transaction Id
    * @throws SQLException
    */
   public String beginTransaction( String datasource, int level, long timeout ) throws SQLException;

   /**
    * Variant where the caller supplies the transaction id instead of having one generated; level
    * and timeout mean the same as above.
    */
   public void beginTransaction( String datasource, String trxid, int level, long timeout ) throws SQLException;

   /**
    * All transaction operations below address the transaction only by the id given to or returned
    * from beginTransaction.
    */
   public void commitTransaction( String trxid ) throws SQLException;

   public void rollbackTransaction( String trxid ) throws SQLException;

   public void closeTransaction( String trxid ) throws SQLException;

   /**
    * Takes no action on the data; it only marks the transaction as used by this id.
    */
   public void touchTransaction( String trxid );
   
   /**
    * Connection bound to the open transaction, so statements run through it take part in that
    * transaction.
    */
   public SRConnection getTransactionConnection( String trxid ) throws SQLException;

   /**
    * Obtain a handle to the Datasource with the given name if it exists.
    * 
    * @param source datasource name
    * 
    * @return Reference to a valid Datasource
    */
   public @Nullable Datasource getDatasource( String source );

   /**
    * Obtain a handle to the Datasource with the given ID if it exists.
    * 
    * @param dsId datasource ID
    * 
    * @return Reference to a valid Datasource
    */
   public @Nullable Datasource getDatasource( long dsId );

   /**
    * Get references to all datasources defined in this gateway.
    * 
    * @return A list of references to Datasources
    */
   public List<Datasource> getDatasources();

   /**
    * Source of datasource metadata, separate from the connection and transaction calls above.
    */
   public DatasourceMetaProvider getMetaProvider();

}
