/*
 * Wraps one configured database connection pool. The constructor turns a DatasourceRecord into
 * DBCP-style properties and builds the underlying DataSource, or stops early with a DISABLED or
 * FAULTED status. Connections come from getConnectionInternal, which sets auto-commit, applies the
 * isolation level and initialization commands, and keeps each wrapper in a shared synchronized
 * list until notifyConnectionClosed removes it. runTest runs the validation query and moves status
 * between RECONNECTING, VALID and FAULTED, with problem holding the cause. The connection list
 * feeds active-connection counts, active-query listings and statement cancellation, while a
 * StatMetric gauge, a Codahale timer and an ExpensiveQueryTracker supply metrics until shutdown.
 */
package com.garvozo.ignition.gateway.datasource;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.datasource.ActiveQuery;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.datasource.DatasourceFailoverMode;
import com.garvozo.ignition.common.datasource.DatasourceMetrics;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.common.db.schema.Column;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.schema.ColumnList;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

import fenmevik.dataset.SFieldScalar;

class DatasourceImpl implements Datasource 
{
	    private static final String mySqlTimezoneProp = "serverTimezone";
		/**
		 * Stays CONNECTING until runTest or setStatus changes it, unless the constructor marks it
		 * DISABLED or FAULTED.
		 */
		private DatasourceStatus status = DatasourceStatus.CONNECTING; //Default status
		private Throwable problem = null;
		private Logger log;
		private Logger logSelects;
		private Logger logUpdates;
		private final StatMetric stats;
		private final String throughputGaugeName;
		private final Gauge<Double> throughputGauge;
		private final ExpensiveQueryTracker expensiveQueryTracker;
		private com.codahale.metrics.Timer timer;
		private javax.sql.DataSource datasource;
		private final DatasourceRecord record;
		private DBTranslatorDelegate translator;
		private DatasourceFailoverMode failoverMode;
		/**
		 * Set only by stick() in STICKY failover mode, cleared by unstick() and read through
		 * stuck().
		 */
		private boolean stick = false;
		private String validationQuery;
		 
		private final DatasourceManagerImpl parent;
		private long driverId = -1;

	    //Connections
	    private final List<SRConnectionWrapper> connections = Collections.synchronizedList(new ArrayList<>());
	    /**
	     * Replaced from the record in the constructor, where a negative setting is clamped to 0.
	     */
	    private long slowQueryLogThreshold = 60000;
	    /**
	     * This default is kept when the constructor returns early for a disabled datasource or a
	     * missing driver.
	     */
	    private long validationSleepTime = 10000;

	    /** Small bit so that we don't bother initializing the connection if we don't need to. */
	    private boolean skipInit = false;
	    
	    /**
	     * Creates a new wrapper around a pooled DataSource.  This data source handles validation, status, and logging.
	     * @param parent the DatasourceManagerImpl
	     * @param record the DatasourceRecord
	     */
	    DatasourceImpl(DatasourceManagerImpl parent, DatasourceRecord record, DBTranslator translator) 
	    {  
	        this.parent = parent;
	        this.record = record;

	        this.stats = new StatMetric();
	        // The gauge reads throughput from stats each time it is sampled rather than storing a
	        // value.
	        throughputGauge = stats::getThroughput;
	        this.throughputGaugeName = String.format("Gateway.Datasource.%s.Throughput", record.getName());

			try {
				parent.getContext().getMetricHistoryManager().registerGauge(throughputGauge, throughputGaugeName);
				timer = parent.getContext().getMetricRegistry().timer(MetricRegistry.name(DatasourceImpl.class, record.getName()));
			}
			//Ignore the error if the gauge or timer has already been registered
			catch (IllegalArgumentException e) {}

	        // Created before the disabled check, so getMetrics and shutdown always find a tracker.
	        this.expensiveQueryTracker = new ExpensiveQueryTracker(parent.getContext());

	        
	        //Short-circuit if the datasource is disabled by the user
	        if(Boolean.FALSE.equals(record.getBoolean(DatasourceRecord.Enabled))){
	            // Only an explicit FALSE disables, so a null Enabled value counts as enabled. On
	            // this path the loggers, translator, failover mode and validation query stay null.
	            status = DatasourceStatus.DISABLED;
	            return;
	        }

	        
	        //Assign logger
	        log = Logger.getLogger("gateway.Database");
	        logSelects = Logger.getLogger("gateway.Database.Selects");
	        logUpdates = Logger.getLogger("gateway.Database.Updates");
	        
	        //Assign local values
	        slowQueryLogThreshold = Math.max(0,record.getLong(DatasourceRecord.SlowQueryLogThreshold));
	        driverId = record.getDriverId();
	        
	        //Check that the driver exists, if not, fault the datasource
	        if(record.getDriver() == null){
	            // A missing driver faults the datasource before any DataSource is built. problem
	            // gets a NullPointerException describing it, so getProblemDescription has a trace
	            // to show.
	            status = DatasourceStatus.FAULTED;
	            problem = new NullPointerException("Datasource JDBCDriver properties missing.");
	            return;
	        }
	        
	        // The delegate lets setTranslator swap the target later, while callers keep the same
	        // object they got from getTranslator.
	        this.translator = new DBTranslatorDelegate(translator);
	        validationQuery = record.getValidationQuery();
	        failoverMode = record.getFailoverMode();
	        
	        // With no isolation level to set and no initialization commands, initializeConnection
	        // has nothing to do, so skipInit lets it return at once.
	        if (record.getTransactionIsoLevel() == Connection.TRANSACTION_NONE && (record.getInitializationCommands() == null || record.getInitializationCommands().length == 0)) {
	        	skipInit = true;
	        }
	        
	        //Create the datasource
	        try{
	        	
	            //Collect the record's fields into the properties expected by DBCP
	            Properties props = new Properties();
	            props.put("driverClassName", record.getDriver().getClassname());
	            // Only scalar fields tagged with a DBCP_PARAM_NAME user property become pool
	            // properties, keyed by that name, and fields whose value is null are left out.
	            for (SFieldScalar field : DatasourceRecord.META.getAllScalarFields()) {
	                String dbcpKey = (String) field.getUserProperty("DBCP_PARAM_NAME");
	                if (dbcpKey != null) {
	                    String val = record.getString(field);
	                    // For MySQL, serverTimezone is set to the JVM default zone unless the
	                    // properties string already contains that name. With default zone UTC,
	                    // "useSSL=false" becomes "useSSL=false;serverTimezone=UTC", and "a=1;"
	                    // becomes "a=1;serverTimezone=UTC" with no extra separator.
	                    if (field.equals(DatasourceRecord.ConnectionProps) && record.getDriver().getVendor().equals(DatabaseVendor.MYSQL)) {
	                        if(val != null && !val.contains(mySqlTimezoneProp)) {
	                            StringBuilder propsSuffix = new StringBuilder(val);
	                            if(!val.endsWith(";"))
	                                propsSuffix.append(";");

	                            propsSuffix.append(mySqlTimezoneProp);
	                            propsSuffix.append("=");
	                            propsSuffix.append(TimeZone.getDefault().getID());

	                            val = propsSuffix.toString();
	                        }
	                    }
	                    if (val != null) {
	                        props.put(dbcpKey, val);                    }
	                }
	            }
	            

	    		//Create the datasource
	            datasource = parent.getContext().createDataSource(props);
	            
	        }
	        catch(Throwable ex){
	            // Any failure while building the properties or the DataSource faults the
	            // datasource without returning, so the validation sleep time below is still set.
	            // datasource stays null, and runTest then returns without testing.
	            problem = ex;
	            status = DatasourceStatus.FAULTED;
	            log.error(String.format("Error creating javax.sql.DataSource for datasource \"%s\".", record.getName()), ex);
	        }
	    
	        //Time between validations, enforcing a minimum of 1000ms
	        validationSleepTime = Math.max(record.getValidationSleepTime(), 1000);
	    }
	    
	    //The internal code to test the connection
	    void runTest() {
	        if (datasource == null) //This shouldn't happen, but lets be safe
	            return;
            
	        //Lets say we are reconnecting
	        if (!DatasourceStatus.VALID.equals(status)) {
	            // Only a datasource that is not VALID shows RECONNECTING while the test runs; a
	            // VALID one keeps its status until the result is known.
	            setStatus(DatasourceStatus.RECONNECTING);
	            setProblem(null);
	        }

	        boolean dbworking = true;
	        // This local cause is separate from the field and reaches it through setProblem only
	        // after the test has finished.
	        Throwable problem = null;

			Connection con = null;
			Statement stmt = null;
			ResultSet rs = null;
	        try{
	        	// Uses getConnectionInternal, so the test connection is initialized and added to
	        	// the connection list like any other.
	        	con = getConnectionInternal();
				stmt = con.createStatement();
	            rs = stmt.executeQuery(validationQuery);
	            // An empty result counts as a failure even when the query itself succeeds.
	            if (!rs.next()) { //Require results to determine validity
	                dbworking = false;
	                problem = new Exception("Validation query failed to return any results.");
	            }

	        }catch (Exception e) {
	            log.debug("Database connection validity test failed.", e);
	            dbworking = false;
	            problem = e;
	        } finally {
				DBUtilities.close(rs);
				DBUtilities.close(con, stmt);
			}
	        
	        if (dbworking) {
	            setStatus(DatasourceStatus.VALID);
	            setProblem(null);
	        }else{
	            setProblem(problem);
	            setStatus(DatasourceStatus.FAULTED);
	        }
	    }
	    
	    //If we are in sticky mode, we stick to this datasource
	    void stick(){
	        // Other failover modes ignore the request and leave stick false.
	        if(failoverMode==DatasourceFailoverMode.STICKY)
	               stick = true;
	    }
	    
	    //Specifically unstick from sticky mode
	    void unstick(){
	        stick = false;
	    }
	    
	    boolean stuck(){
	        return stick;
	    }
	    
	
	@Override
	public SRConnection getConnection() throws SQLException {
		// Routed through the manager with this datasource instead of calling getConnectionInternal
		// directly.
		return parent.getConnectionImpl(this, null);
	}

	
	/**
	 * Returns a new connection from the underlying DataSource.  Must be closed by the caller.
	 */
	SRConnection getConnectionInternal() throws SQLException 
	{
		Connection con = datasource.getConnection();
		SRConnectionWrapper wrapper;
		try {
			// Connections are put into auto-commit before initialization, whatever state the pool
			// returned them in.
			con.setAutoCommit(true); //All connections SHOULD be in auto commit mode
			
			//Wrap in a smart connection
			wrapper = new SRConnectionWrapper(con, this);
			// If initialization throws, the wrapper is never added to the list and the raw connection
			// is closed below.
			initializeConnection(wrapper);//Initialize before the connection is added to the connection list and available for external viewing
		} catch (SQLException | RuntimeException e) {
			// On failure the raw connection is closed. An exception from close is attached as
			// suppressed to the original exception, which is then rethrown.
			try {
				con.close();
			} catch (SQLException closeEx) {
				e.addSuppressed(closeEx);
			}
			throw e;
		}
		
		//Add to our connections list so we can keep track of how many connections came from here
		connections.add(wrapper);
		
		return wrapper;
	}
	
	
	//Initializes and configures a generic SRConnection
	private void initializeConnection(SRConnection conn) throws SQLException 
	{
		// A failed initialization command also sets skipInit. After that, every new connection
		// skips both the isolation level and the commands.
		if(skipInit)
			return;

		String[] init = record.getInitializationCommands();
		int iso = record.getTransactionIsoLevel();
		
		//Set transaction isolation first
	    if (iso != Connection.TRANSACTION_NONE)
	    	conn.setTransactionIsolation(iso);
	    
	    // Commands run in order. The first one that throws stops the rest and sets skipInit, and
	    // its exception is logged, not thrown, so the connection is still returned.
	    if(init != null && init.length > 0) {
	    	try{
	    		for(String s : init)
	    			conn.runUpdateQuery(s);
	    		
	    	}catch(Exception e){
	    		log.error("Error running connection initialization command. Initialization will not be attempted again until the connection settings are modified.", e);
	    		skipInit = true;
	    	}
	    }
	}
	
	//Notify datasource that a connections has been released
	void notifyConnectionClosed(SRConnectionWrapper wrapper) 
	{
		// Lowers the count reported by getActiveConnections.
		connections.remove(wrapper);
	}

	@Override
	public DBTranslator getTranslator() {
		// Returns the delegate, which is null when the constructor returned before creating it.
		return translator;
	}


	public void setTranslator(DBTranslator value) {
		translator.update(value);
	}


	@Override
	public boolean includeSchemaInTablename() {
		return record.includeSchemaInTablename();
	}

	@Override
	public DatasourceStatus getExtendedStatus() {
		return parent.getExtendedStatus(this);
	}


	//Our failover ID, or null if there is none 
	public Long getFailoverId() {
		return record.getLongObj(DatasourceRecord.FailoverProfileId);
	}
	
	//Our failover mode
	public DatasourceFailoverMode getFailoverMode() {
		return failoverMode;
	}
	
	//The exception, or null if there was none.  Non-null means we aren't valid
	@Override
	public Throwable getProblem() {
	    return problem;
	}
	
	public String getProblemDescription() {
	    // Empty string when there is no problem; otherwise the full stack trace of the stored
	    // throwable.
	    if(problem == null)
	        return "";
	    else {
	        StringWriter sw = new StringWriter();
	        PrintWriter pw = new PrintWriter(sw);
	        problem.printStackTrace(pw);
	        return sw.toString();
	    }
	}

	@Override
	public String getName() 
	{
		return record.getName();
	}
	
	
	public long getDbId() {
	    return record.getId();
	}
	
	@Override
	public DatasourceStatus getStatus() 
	{
		return status;
	}
	
	@Override
	public StatMetric getStatistics() {
		return stats;
	}
	
	public com.codahale.metrics.Timer getTimer() {
		return timer;
	}

	@Override
	public DatasourceMetrics getMetrics() {
		// Builds a new metrics object on every call. The tracker's query list is a copy ordered
		// from longest duration to shortest.
		return new DatasourceMetrics(getTimer(), expensiveQueryTracker.getQueries());
	}

	public ExpensiveQueryTracker getExpensiveQueryTracker() {
		return expensiveQueryTracker;
	}

	@Override
	public int getMaxConnections()
	{
		// Read from the record's pool setting, not from the pool itself.
		return record.getInt(DatasourceRecord.PoolMaxActive);
	}
	
	@Override
	public int getActiveConnections() 
	{
		// Counts wrappers handed out and not yet reported closed, including a validation-test
		// connection while it is in use.
		return connections.size();
	}

	@Override
	public List<ActiveQuery> getActiveQueries() {
		List<ActiveQuery> queries = new ArrayList<>();
		// Locking the synchronized list is needed to iterate it while getConnectionInternal or
		// notifyConnectionClosed may change it.
		synchronized (connections) {
			for (SRConnectionWrapper con : connections) {
				con.addQueries(queries);
			}
		}
		return queries;
	}

	@Override
	public DatabaseVendor getVendor()
	{
		return record.getDriver().getVendor();
	}
	
	void setStatus(DatasourceStatus status) 
	{
		this.status = status;
	}
	
	void setProblem(Throwable problem) {
	    this.problem = problem;
	}

	@Override
	public String getDescription() {
		return record.getString(DatasourceRecord.Description);
	}

	@Override
	public JDBCDriver getDriver() {
		return record.getDriver();
	}
	
	@Override
	public String getValidationQuery() 
	{
		return validationQuery;
	}
	
	public long getDriverId(){
	    return driverId;
	}
	
	public long getValidationSleepTime() {
	    return validationSleepTime;
	}
	
	public void setValidationSleepTime(long validationSleepTime) {
	    this.validationSleepTime = validationSleepTime;
	}
	
	public Logger getLog() {
	    return log;
	}
	
	public Logger getLogSelects() {
	    return logSelects;
	}
	
	public Logger getLogUpdates() {
	    return logUpdates;
	}
	
	public long getSlowQueryLogThreshold() {
	    return slowQueryLogThreshold;
	}

	public void shutdown() {
		// Removes the throughput gauge first, then cancels each statement that a tracked
		// connection reports as active, then stops the tracker's eviction schedule. The
		// connections themselves stay in the list.
		parent.getContext().getMetricHistoryManager().unregisterMetric(throughputGaugeName);
		synchronized (connections) {
			for (SRConnectionWrapper conn : connections) {
				List<ActiveQuery> queries = new ArrayList<>();
				conn.addQueries(queries);
				for (ActiveQuery query : queries) {
					conn.cancelStatement(query.getStatementId());
				}
			}
		}
		expensiveQueryTracker.shutdown();
	}


	@Override
	public void cancelStatement(UUID statementId) {
		synchronized (connections) {
			for (SRConnectionWrapper conn : connections) {
				// Stops at the first connection that reports the statement; an unknown id cancels
				// nothing.
				boolean found = conn.cancelStatement(statementId);
				if (found)
					break;
			}
		}
	}



	//Delegate so the underlying translator can be swapped out
	protected static class DBTranslatorDelegate implements DBTranslator {
		
		/**
		 * Not final, so update can replace the translator that every forwarded call uses.
		 */
		private DBTranslator internal;
		
		public DBTranslatorDelegate(DBTranslator internal) {
			this.internal = internal;
		}
		
		//For updating if we modify the datasource
		public void update(DBTranslator t) {
			// Later calls on this same delegate go to the new translator.
			internal = t;
		}
		
		@Override
		public String applyLimit(String query, Integer limit) {
			return internal.applyLimit(query, limit);
		}

		@Override
		public List<String> getAlterCommand(String tableName, ColumnList columns) {
			return internal.getAlterCommand(tableName, columns);
		}

		@Override
		public String getColumnQuoteChar() {
			return internal.getColumnQuoteChar();
		}

		@Override
		public List<String> getCreateCommand(String tableName, ColumnList columns) {
			return internal.getCreateCommand(tableName, columns);
		}

		@Override
		public String getCreateIndexCommand(String tableName, Column column) {
			return internal.getCreateIndexCommand(tableName, column);
		}

		@Override
		public String getCurrentTimeQuery() {
			return internal.getCurrentTimeQuery();
		}

		@Override
		public String getFetchKeyQuery(String tableName, String columnName) {
			return internal.getFetchKeyQuery(tableName, columnName);
		}

		@Override
		public boolean isSupportsRGK() {
			return internal.isSupportsRGK();
		}

		@Override
		public String getTableListFilter() {
			return internal.getTableListFilter();
		}
	}
}
