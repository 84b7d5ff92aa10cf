/*
 * Base for sinks that write history into a named datasource, using one JDBC transaction per call.
 * storeData checks that the datasource exists and is accepting, then storeToDatasource opens a
 * connection and runs one-time metadata checks. It then passes each record to the subclass's
 * storeDataToDatasource and commits. Any failure rolls the transaction back and is rethrown, and
 * the connection is closed whenever one was obtained. The batching and generated-keys support
 * found on the first store is exposed to subclasses through useBatching and useGeneratedKeys.
 */
package com.garvozo.ignition.gateway.history.sinks;

import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.history.BasicDataSinkInfo;
import com.garvozo.ignition.gateway.history.DataSinkInformation;
import com.garvozo.ignition.gateway.history.DataTransaction;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractDatasourceSink extends AbstractSink {
	private String dsName;
	private QueryCache qCache = null;
	
	/**
	 * Assumed true until runFirstTimeChecks reads the driver metadata on the first store.
	 */
	private boolean useJDBCBatching = true;
	private boolean useJDBCGeneratedKeys = true;
	private boolean firstRun = true;

	public AbstractDatasourceSink(String dataSource) {
		super(dataSource);
		this.dsName = dataSource;
	}


	public void setDatasourceName(String dataSource) {
	 	this.dsName = dataSource;
	}
	
	public String getDatasourceName() {
		return dsName;
	}
		
	protected Datasource getDatasource() {
		DatasourceManager mgr = SRContext.get().getDatasourceManager();		
		// Looked up by name on every call, so a name set through setDatasourceName is used
		// immediately. Returns null when the gateway has no datasource manager.
		return mgr == null ? null : mgr.getDatasource(dsName);
	}
	
	
	protected boolean useBatching() {
		return useJDBCBatching;
	}
	protected boolean useGeneratedKeys() {
		return useJDBCGeneratedKeys;
	}
	
	protected QueryCache getQueryCache() {
		// Built only once. The quote character comes from the datasource present at that moment,
		// or is null if none exists then.
		if (qCache == null) {
			Datasource ds = getDatasource();
			qCache = new QueryCache(ds == null ? null : ds.getTranslator().getColumnQuoteChar());
		}
		return qCache;
	}
	
	protected abstract String getDescriptionKey();

	@Override
	public List<DataSinkInformation> getInfo() {
		BasicDataSinkInfo ret = new BasicDataSinkInfo();
		ret.setDescriptionKey(getDescriptionKey());
		ret.setIsAvailable(isAccepting());
		ret.setIsStore(false);
		return Arrays.asList(ret);
	}
	
	@Override
	public boolean isAccepting() {
		if (super.isAccepting()) {
			Datasource ds = getDatasource();
			// Besides the base sink's started, initialized and not-faulted checks, the datasource
			// must exist and report VALID status.
			return ds != null && ds.getExtendedStatus() == DatasourceStatus.VALID;
		} else {
			return false;
		}
	}
	

	@Override
	public void storeData(HistoricalData data) throws Exception {
		// A null record is ignored without error.
		if (data != null) {
			Datasource ds = getDatasource();
			if (ds == null)
				throw new Exception("Datasource does not exist.");
			
			if (!isAccepting())
				throw new Exception("Datasource is not currently accepting data (invalid status).");
			
			storeToDatasource(ds, data);
		}
	}
	
	protected void storeToDatasource(Datasource ds, HistoricalData data) throws Exception
	{
		SRConnection conn = null;
		// Locking on the sink makes concurrent stores run one transaction at a time and keeps the
		// firstRun check from being raced.
		synchronized (this) {
			try {
				conn = ds.getConnection();
				if (conn == null)
					throw new SQLException("Connection for datasource '" + ds.getName() + "' not available.");
				
				if (firstRun)
					runFirstTimeChecks(conn);
				
				// With auto-commit off, all records of a DataTransaction are committed together or
				// rolled back together.
				conn.setAutoCommit(false);
				

				// The transaction's own flavor decides acceptance for the whole list; each inner
				// record is then written in list order.
				if (data != null && acceptsData(data.getFlavor())) {
					if (data instanceof DataTransaction )  {
						List<HistoricalData> tranData = ((DataTransaction)data).getData();
						if (tranData!=null) {
							for (HistoricalData d: tranData) {
								storeDataToDatasource(conn, d);
							}
						}	
					} else {
						storeDataToDatasource(conn, data);
					}
				} else {
					throw new IllegalArgumentException("This data sink does not accept data of the given type.");
				}
				
				conn.commit();
				
			} catch (Exception e){
				try {
					if (conn!=null) conn.rollback();
					getLogger().debug("Error storing tag data, transaction rolled back successfully.", e);
				} catch (Exception rE) {
					getLogger().error("Error rolling back transaction.", rE);
				}
				// Rethrown after the rollback so the caller sees the original failure.
				throw e; //rethrow
			}finally {
				if (conn!=null) {
					try {conn.close();} catch (Exception ignore) {}
				}
			}
		}
	}
	
	protected abstract void storeDataToDatasource(SRConnection conn, HistoricalData data) throws Exception; 
	
	protected void runFirstTimeChecks(SRConnection conn) throws Exception {
		try {
			DatabaseMetaData meta = conn.getMetaData();
			
			useJDBCBatching = meta.supportsBatchUpdates();
			useJDBCGeneratedKeys = meta.supportsGetGeneratedKeys();
			
			if (!useJDBCBatching)
				getLogger().info(String.format("Database '%s' does not support batch updates. Will use slower update mechanism.", this.dsName));
		} finally {
			// Cleared even if reading the metadata throws, so the checks are not retried and the
			// flags keep whatever values were set before the failure.
			firstRun = false; // do this once even if we fail.
		}
	}
	
}
