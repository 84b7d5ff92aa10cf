/*
 * Reads log events back out of a SQLite database and turns a LogQueryConfig into parameterized
 * SQL. After initialize points the data source at an existing file, query runs up to four
 * statements on one connection. These are an optional count, a page of events ordered newest
 * first, and then the properties and exception stack lines for the event id range that page
 * covered. Those properties and lines are attached to the LogEvent objects through an id map. Each
 * query builder returns a pair of SQL text and a parameter list whose order must match the
 * placeholders, and buildPrepStatement binds them. The reading methods hold the read side of
 * dbLock and log failures instead of throwing them.
 */
package com.garvozo.ignition.gateway.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.db.names.TableName;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.logging.LogEvent;
import com.garvozo.ignition.common.logging.LogQueryConfig;
import com.garvozo.ignition.common.logging.LogQueryConfig.PropertyFilter;
import com.garvozo.ignition.common.logging.LogResults;
import com.garvozo.ignition.common.util.FileNamingHelper;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.logging.SQLiteAppender;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.util.file.Files;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteDataSource;

public class SQLiteAppenderReader {

	Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * Set only by initialize, so initialize must run before any method that opens a connection.
	 */
	SQLiteDataSource sqliteDS;
	
	/**
	 * Each reading method takes only the read side around its connection work, so several reads
	 * may run at the same time.
	 */
	ReentrantReadWriteLock dbLock = new ReentrantReadWriteLock();
	
	/**
	 * A missing path throws FileNotFoundException and leaves the data source unset.
	 */
	public void initialize(String path) throws Exception {
		File f = new File(path);
		if (!f.exists()) {
			throw new FileNotFoundException(path);
		}
		sqliteDS = new SQLiteDataSource();
		sqliteDS.setUrl("jdbc:sqlite:" + path);
		configureDBLock();
	}

	/**
	 * Failures here are logged and swallowed, so initialize still succeeds when the appender
	 * instance or its lock cannot be reached.
	 */
	protected void configureDBLock() {
		try{
			SQLiteAppender.getInstance().getLock();
			log.debug("Shared appender lock successfully located.");
		}
		catch(Exception e) {
			log.error("Error configuring log reader lock. Should not greatly affect gateway performance.", e);
		}
	}
	
	protected Connection getConnection() throws Exception {
		return sqliteDS.getConnection();
	}
	
	/**
	 * Elapsed time covers executeQuery only and is logged at trace level together with the SQL
	 * text.
	 */
	protected ResultSet execute(Statement s, String query) throws Exception {
		long start = System.currentTimeMillis();
		ResultSet r = s.executeQuery(query);
		if (log.isTraceEnabled()) {
			log.trace("Executed log query in {} ms: {}", (System.currentTimeMillis() - start), query);
		}
		return r;
	}
	
	/**
	 * The nanoTime difference divided by 1,000,000 gives whole milliseconds, so 2,500,000 ns logs
	 * as 2 ms. The query argument is used only for the trace message.
	 */
	protected ResultSet executePrepStatement(PreparedStatement s, String query) throws SQLException {
		long start = System.nanoTime();
		ResultSet r = s.executeQuery();
		
		if( log.isTraceEnabled())
			log.trace("Executed log query in {} ms: {}", (System.nanoTime()-start)/1000000, query);
		
		return r;
	}
	
	/**
	 * Given a full sql query and its potential parameters, builds a prepared statement that is ready to execute.
	 * 
	 * NOTE: The ORDER of the parameters is critical, they are input in the order that the '?'s appear in the query.
	 */
	protected PreparedStatement buildPrepStatement(Connection c, Pair<String, List<Object>> queryWithParams) throws IllegalArgumentException, SQLException{
		String query = queryWithParams.getKey();
		List<Object> params = queryWithParams.getValue();
		
		try{
			PreparedStatement prepStatement = c.prepareStatement(query);
			
			// JDBC parameter indexes start at 1, and each bound value advances the index, so the
			// nth list entry fills the nth placeholder.
			int paramNum = 1;
			for( Object param : params) {
				// Only Long, Integer and String values can be bound, and any other type aborts the
				// build with IllegalArgumentException.
				if (param instanceof Long){
					prepStatement.setLong(paramNum, (Long) param);
					paramNum++;
				}
				else if( param instanceof Integer || param.getClass().equals(int.class)) {
					prepStatement.setInt(paramNum, (int)param);
					paramNum++;
				}
				else if(param instanceof String){
					prepStatement.setString(paramNum, (String)param);
					paramNum++;
				}
				else {
					throw new IllegalArgumentException("Unknown parameter type provided when querying logs.");
				}
			}
			
			return prepStatement;
		}
		catch(SQLException sqlEx) {
			// Driver errors are rethrown wrapped, with the original kept as the cause.
			throw new SQLException("Unable to build a valid query with the parameters provided.", sqlEx);
		}
	}
	
	/**
	 * Returns a log query result meeting the specifications given by the parameter.
	 * @param filter - the log query configuration to apply.
	 * @return A LogResults containing some results and potentially an estimate for the number of total results.
	 */
	public LogResults query(LogQueryConfig filter) {
		// eventMap indexes by event_id the same LogEvent objects that events holds. The later
		// property and exception passes update them in place while events keeps the newest-first
		// order.
		Map<Integer,LogEvent> eventMap = new HashMap<Integer,LogEvent>();
		List<LogEvent> events = new ArrayList<LogEvent>();
		
		// Stays 0 unless an estimate is requested for the first page.
		int estimate = 0;
		
		if(log.isDebugEnabled()){
			log.debug("Read hold count: " + dbLock.getReadHoldCount() + ", Read lock count: " + dbLock.getReadLockCount());
		}
		
		// The lock is taken before the try block, so the unlock in finally runs only once the lock
		// is held.
		dbLock.readLock().lock();
		try {
			Pair<String, List<Object>> queryWithParams = null;
			try (Connection c = getConnection() ) {				
				queryWithParams = createCountQuery(filter);
				try(PreparedStatement countQuery = buildPrepStatement(c, queryWithParams)){
					
					// The count runs only when an estimate is wanted and the offset is 0, so
					// offset 50 skips it and returns an estimate of 0. The statement is prepared
					// in either case.
					if(filter.getEstimateTotalSize() && filter.getOffset() == 0){
						try(ResultSet rs = executePrepStatement(countQuery, queryWithParams.getKey())) {
							if(rs != null && rs.next()){
								estimate = rs.getInt(1);
							}
						}
					}
				}
				
				// -1 means no rows have been seen yet, which relies on stored event ids being
				// non-negative.
				int minId = -1, maxId = -1;
				queryWithParams = createEventQuery(filter);
				try(PreparedStatement eventQuery = buildPrepStatement(c, queryWithParams);
						ResultSet rs = executePrepStatement(eventQuery, queryWithParams.getKey())) {
					while (rs != null && rs.next()) {
						LogEvent evt = eventFromRS(rs);
						Integer evtId = rs.getInt("event_id");
						events.add(evt);
						eventMap.put(evtId,evt);
						
						if (minId < 0 || evtId < minId) {
							minId = evtId;
						}
						if (maxId < 0 || evtId > maxId) {
							maxId = evtId;
						}
					}
				}
				
				// With no matching events minId stays -1, and both follow-up queries are skipped.
				if (minId >= 0) {
					queryWithParams = createEventQueryTwo(filter, minId, maxId);
					try(PreparedStatement eventQueryTwo = buildPrepStatement(c, queryWithParams);
						ResultSet rs = executePrepStatement(eventQueryTwo, queryWithParams.getKey())){
						
						while (rs!=null && rs.next()) {
							Integer evtId = rs.getInt("event_id");
							String key = rs.getString("mapped_key");
							String val = rs.getString("mapped_value");
	
							LogEvent e = eventMap.get(evtId);
							// Property rows for ids inside the range but not on this page find no
							// map entry and are dropped, as are rows with blank keys.
							if (e != null && !StringUtils.isBlank(key)) {
								e.getProperties().put(key, val);
							}
						}
					}
					
					// One more query for exceptions
					queryWithParams = createExceptionQuery(filter, minId, maxId);
					try(PreparedStatement exceptionQuery = buildPrepStatement(c, queryWithParams)){
						// curId and curStack collect the trace lines of one event, and a change of
						// event_id hands the finished stack to its event. All rows of one event
						// must therefore arrive one after another.
						int curId = -1;
						List<String> curStack = new ArrayList<String>();
						try(ResultSet rs = executePrepStatement(exceptionQuery, queryWithParams.getKey())){
							while (rs != null && rs.next()) {
								Integer evtId = rs.getInt("event_id");
								String line = rs.getString("trace_line");
								
								if (curId != evtId && curId >= 0) {
									LogEvent e = eventMap.get(curId);
									if (e != null) {
										e.setException(curStack.toArray(new String[curStack.size()]));
									}
									curStack.clear();
								}
								curId = evtId;
								curStack.add(line);						
							}
						}
						// The last event's lines are not handed over inside the loop, so they are
						// attached here. Rows for ids 7, 7, 9 give event 7 two lines in the loop
						// and event 9 one line here.
						if (curId >= 0 && curStack.size() > 0) {
							LogEvent e = eventMap.get(curId);
							if (e != null) {
								e.setException(curStack.toArray(new String[curStack.size()]));
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			// Any failure is logged, and the events gathered so far are returned with the current
			// estimate. Callers see partial or empty results instead of an exception.
			log.error("Error executing query against logs database.", e);
		}
		finally{
			dbLock.readLock().unlock();
		}

		return new LogResults(events, estimate);
	}
	
	/**
	 * Builds a count over the same FROM and WHERE as createEventQuery, with no ORDER BY or LIMIT,
	 * so it counts all matches rather than one page. Property values come before the where values
	 * because the property subquery comes first in the SQL.
	 */
	private Pair<String, List<Object>> createCountQuery(LogQueryConfig filter) {
		StringBuilder queryBuilder = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		
		//TODO: There is some redundancy here, count query could be computed easily with the where clause of the
		//other two queries and some slight modifications.
		
		// Count query
		queryBuilder.append("SELECT count(le.event_id) ");
		queryBuilder.append("FROM ");
		queryBuilder.append(TableName.LOGGING_EVENT);
		queryBuilder.append(" le");
		
		// A subquery aliased p keeps the property rows that match any one filter. The where clause
		// then joins it on p.event_id = le.event_id.
		if( filter.getPropertyFilters().size() > 0){//Add property conditions
			queryBuilder.append(", (SELECT * FROM ");
			queryBuilder.append(TableName.LOGGING_EVENT_PROPERTY);
			queryBuilder.append(" WHERE ");
			
			for( PropertyFilter propertyFilter : filter.getPropertyFilters()){
				queryBuilder.append("(mapped_key=?");
				params.add(propertyFilter.getKey());
				
				// A value of "*" matches the key with any value, so only the key is bound. Filters
				// a=* and b=x give (mapped_key=?) OR (mapped_key=? AND (mapped_value=?)) with
				// params a, b, x.
				if( propertyFilter.getValue().equals("*")){
					queryBuilder.append(")");
				}
				else { 
					queryBuilder.append(" AND (mapped_value=?))");
					params.add(propertyFilter.getValue());
				}
				
				// The filter's position decides whether OR follows it, so OR goes between filters
				// and never after the last one.
				if( filter.getPropertyFilters().indexOf(propertyFilter) < filter.getPropertyFilters().size()-1){
					queryBuilder.append(" OR ");
				}
			}
			
			queryBuilder.append(") AS p");//Conditions added successfully 
		}
		
		Pair<String, List<Object>> where = whereClauseForFilter(filter, true);
		queryBuilder.append(where.getKey());
		params.addAll(where.getValue());
		
		if(log.isDebugEnabled()){
			log.debug("Count query: " + queryBuilder.toString());
		}

		return new ImmutablePair<String, List<Object>>(queryBuilder.toString(), params);
	}
	
	/**
	 * Parameter order follows the SQL: property filter values first, then where values, then limit
	 * and offset.
	 */
	private Pair<String, List<Object>> createEventQuery(LogQueryConfig filter) {
		StringBuilder queryBuilder = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		
		// First query to collect the result set for logging events
		queryBuilder.append("SELECT le.* FROM ");
		queryBuilder.append(TableName.LOGGING_EVENT);
		queryBuilder.append(" le");
		
		if( filter.getPropertyFilters().size() > 0){//Add property conditions
			queryBuilder.append(", (SELECT * FROM ");
			queryBuilder.append(TableName.LOGGING_EVENT_PROPERTY);
			queryBuilder.append(" WHERE ");
			
			for( PropertyFilter propertyFilter : filter.getPropertyFilters()){
				queryBuilder.append("(mapped_key=?");
				params.add(propertyFilter.getKey());
				
				if( propertyFilter.getValue().equals("*")){
					queryBuilder.append(")");
				}
				else { 
					queryBuilder.append(" AND (mapped_value=?))");
					params.add(propertyFilter.getValue());
				}
				
				if( filter.getPropertyFilters().indexOf(propertyFilter) < filter.getPropertyFilters().size()-1){
					queryBuilder.append(" OR ");
				}
			}
			
			queryBuilder.append(") AS p");//Conditions added successfully 
		}
		
		Pair<String, List<Object>> wherePair = whereClauseForFilter(filter, true);
		
		queryBuilder.append(wherePair.getKey());
		params.addAll(wherePair.getValue());
		
		queryBuilder.append(" ORDER BY le.timestmp DESC ");
		// Newest-first order makes LIMIT and OFFSET page back through time from the latest event.
		Pair<String, List<Object>> limitPair = limitClauseForFilter(filter);
		queryBuilder.append(limitPair.getKey());
		params.addAll(limitPair.getValue());
		
		if(log.isDebugEnabled()){
			log.debug("Event query one: " + queryBuilder.toString());
		}
		
		return new ImmutablePair<String, List<Object>>(queryBuilder.toString(), params);
	}
	
	/**
	 * Selects property rows whose event passes the same where filters and lies between minId and
	 * maxId inclusive. The where values come first, then the two range bounds, then the property
	 * filter values, matching their places in the SQL.
	 */
	private Pair<String, List<Object>> createEventQueryTwo(LogQueryConfig filter, int minId, int maxId){
		StringBuilder queryBuilder = new StringBuilder();
		
		Pair<String, List<Object>> wherePair = whereClauseForFilter(filter, true);
		String whereClause = wherePair.getKey();
		List<Object> params = wherePair.getValue();
		
		
		// Second query to collect all the properties related to the event ids found in the first query.
		// Event ids are limited to the range found by the first query; ids outside the
		// result set are skipped when the properties are mapped to events.
		queryBuilder.append("SELECT p.event_id AS event_id, p.mapped_key AS mapped_key, p.mapped_value AS mapped_value ");
		queryBuilder.append("FROM ");
		queryBuilder.append(TableName.LOGGING_EVENT_PROPERTY);
		queryBuilder.append(" p ");
		queryBuilder.append("WHERE p.event_id in (");
		queryBuilder.append("SELECT le.event_id ");
		queryBuilder.append("FROM ");
		queryBuilder.append(TableName.LOGGING_EVENT);
		queryBuilder.append(" le ");
		
		// The range condition is joined with AND when the filters already produced a WHERE, and
		// starts one when they did not.
		if(StringUtils.isBlank(whereClause)){//Start building the where clause
			whereClause = " WHERE ";
		}else{
			whereClause = whereClause + " AND "; //Previous where clause stays, condition added
		}
		
		whereClause = whereClause + "(le.event_id >= ? and le.event_id <= ?)";
		params.add(minId);
		params.add(maxId);
			
		queryBuilder.append(whereClause);
		queryBuilder.append(")");
		
		// These conditions limit which property rows come back, not which events match. With
		// filters set, an event receives only its properties that match a filter.
		if( filter.getPropertyFilters().size() > 0){//Add property conditions
			
			queryBuilder.append(" AND (");
			
			for( PropertyFilter propertyFilter : filter.getPropertyFilters()){
				queryBuilder.append("(mapped_key = ?");
				params.add(propertyFilter.getKey());
				
				if( propertyFilter.getValue().equals("*")){
					queryBuilder.append(")");
				}else { 
					queryBuilder.append(" AND (mapped_value = ?))");
					params.add(propertyFilter.getValue());
				}
				
				if( filter.getPropertyFilters().indexOf(propertyFilter) < filter.getPropertyFilters().size()-1){
					queryBuilder.append(" OR ");
				}else {
					// The last filter closes the parenthesis that was opened by " AND (".
					queryBuilder.append(")");
				}
			}
		}
		
		if(log.isDebugEnabled()){
			log.debug("Event query two: " + queryBuilder.toString());
		}
		
		return new ImmutablePair<String, List<Object>>(queryBuilder.toString(), params);
	}
	
	/**
	 * Uses the where clause without the p.event_id equality term, because this query has no p in
	 * its FROM. Property filters become an IN subquery on event_id instead.
	 */
	private Pair<String, List<Object>> createExceptionQuery(LogQueryConfig filter, int minId, int maxId){
		StringBuilder queryBuilder = new StringBuilder();
		
		Pair<String, List<Object>> wherePair = whereClauseForFilter(filter, false);
		String whereClause = wherePair.getKey();
		List<Object> params = wherePair.getValue();
		
		// Third query to collect all the exception details related to the event ids found in the first query.
		// Event ids are limited to the range found by the first query; ids outside the
		// result set are skipped when the stack traces are mapped to events.
		queryBuilder.append("SELECT e.event_id AS event_id, e.i AS i, e.trace_line AS trace_line ");
		queryBuilder.append("FROM ");
		queryBuilder.append(TableName.LOGGING_EVENT_EXCEPTION);
		queryBuilder.append(" e ");
		queryBuilder.append("WHERE e.event_id IN (");
		queryBuilder.append("SELECT le.event_id FROM ");
		queryBuilder.append(TableName.LOGGING_EVENT);
		queryBuilder.append(" le ");		
		if(filter.getPropertyFilters().size() > 0){//Add property conditions
			queryBuilder.append("WHERE le.event_id IN (");
			queryBuilder.append("SELECT p.event_id ");
			queryBuilder.append("FROM ");
			queryBuilder.append(TableName.LOGGING_EVENT_PROPERTY);
			queryBuilder.append(" p WHERE ");
			
			for( PropertyFilter propertyFilter : filter.getPropertyFilters()){
				queryBuilder.append("(mapped_key = ?");
				params.add(propertyFilter.getKey());
				
				if( propertyFilter.getValue().equals("*")){
					queryBuilder.append(")");
				}else { 
					queryBuilder.append(" AND (mapped_value = ?))");
					params.add(propertyFilter.getValue());
				}
				
				if( filter.getPropertyFilters().indexOf(propertyFilter) < filter.getPropertyFilters().size()-1){
					queryBuilder.append(" OR ");
				}
			}
			
			//Close property clause
			queryBuilder.append(") AND ");
		}
		else{
			// Without property filters only the keyword is appended, and the where conditions,
			// stripped of their own WHERE, follow it.
			queryBuilder.append("WHERE");
		}
		
		// The WHERE keyword has already been appended above, so only the conditions are kept
		whereClause = whereClause.replace("WHERE", "");
		// The id range bounds are always the last two parameters, so min 10 and max 25 bind after
		// every filter value.
		whereClause = whereClause + " AND (le.event_id >= ? AND le.event_id <= ?)";
		params.add(minId);
		params.add(maxId);
		
		queryBuilder.append(whereClause);
		queryBuilder.append(")");
		
		if( log.isDebugEnabled() ){
			log.debug("Exception Query: " + queryBuilder.toString());
		}
		
		return new ImmutablePair<String, List<Object>>(queryBuilder.toString(), params);
	}
	
	protected String generateSourceLocation(String fileName, String className, String method, String line) {
		if (StringUtils.isBlank(fileName) && StringUtils.isBlank(className) && StringUtils.isBlank(method) && StringUtils.isBlank(line)) {
			return null;
		}
		return String.format("%s#%s() (%s:%s)", 
				StringUtils.defaultIfBlank(className, "unknown"), StringUtils.defaultIfBlank(method, "unknown"), 
				StringUtils.defaultIfBlank(fileName, "unknown"), StringUtils.defaultIfBlank(line, "unknown"));
	}
	
	/**
	 * Reads only the current row, and the caller advances the cursor. query fills in properties
	 * and exception lines separately.
	 */
	protected LogEvent eventFromRS(ResultSet rs) throws Exception {
		LogEvent ret = new LogEvent();
		ret.setLoggerName(rs.getString("logger_name"));
		ret.setMessage(rs.getString("formatted_message"));
		// The stored integer goes through logback's Level.toLevel and is then mapped to the common
		// Level type.
		ret.setLevel(com.garvozo.ignition.common.logging.Level.from(Level.toLevel(rs.getInt("level_int"))));
		ret.setTimestamp(rs.getLong("timestmp"));
		ret.setMarker(rs.getString("marker"));
		ret.setSourceLocation(generateSourceLocation(rs.getString("caller_filename"), 
				rs.getString("caller_class"),rs.getString("caller_method"), rs.getString("caller_line")));
		return ret;
	}
	
	/**
	 * Builds an OR of LIKE tests with one placeholder per value, turning * into the SQL %
	 * wildcard. ["com.*", "app"] gives (col LIKE ? OR col LIKE ?) with params com.% and app.
	 * Callers here pass only non-empty lists.
	 */
	protected Pair<String, List<Object>> stringList(String column, List<String> values) {
	    StringBuffer buf = new StringBuffer();
	    List<Object> params = new ArrayList<Object>();
	    buf.append("(");
	    for (int i=0; i<values.size(); i++) {
	        buf.append(column).append(" LIKE ?");
			params.add(values.get(i).replace("*", "%"));
	        if (i < values.size() -1) {
	            buf.append(" OR ");
	        }
	    }
	    buf.append(")");
	    return new ImmutablePair<String, List<Object>>(buf.toString(), params);
	}

    /**
     * Joins every active filter with AND and keeps the parameters in the same order. The level
     * test is always added, so the result always begins with WHERE.
     */
    protected Pair<String, List<Object>> whereClauseForFilter(LogQueryConfig filter, boolean addEqualityClause) {
		List<String> clauses = new ArrayList<String>();
		List<Object> params = new ArrayList<Object>();
		boolean filterProps = filter.getPropertyFilters().size() > 0;
		boolean searchTerms = filter.getSearchTerms().size() > 0;
		
		// The join term is wanted only by callers whose FROM includes the p subquery.
		if (filterProps && addEqualityClause) {
			clauses.add("p.event_id = le.event_id");
		}
		
		/// ADD CONDITION FOR TIME LIMIT ////
		if (filter.getStartTime() < 0) {
			// A negative start time is an offset back from now, so -60000 binds the current time
			// minus one minute. In that case any end time is ignored.
			clauses.add("le.timestmp >= ?");
			params.add(System.currentTimeMillis() + filter.getStartTime());
		}
		else if (filter.getStartTime() > 0 && filter.getEndTime() > 0) {
			// A positive start and end give a half-open range that includes the start and excludes
			// the end.
			clauses.add("le.timestmp >= ? AND le.timestmp < ?");
			params.add(filter.getStartTime());
			params.add(filter.getEndTime());
		}
		else if (filter.getStartTime() > 0) {
			clauses.add("le.timestmp >= ?");
			params.add(filter.getStartTime());
		}
		else if (filter.getEndTime() > 0) {
			clauses.add("le.timestmp < ?");
			params.add(filter.getEndTime());
		}
		
		/// ADD CONDITION FOR ALLOWED LOGGERS ///
		if( ! filter.getAllowedLoggers().isEmpty()) {
			Pair<String, List<Object>> allowedLoggers = stringList("le.logger_name", filter.getAllowedLoggers());
			clauses.add(allowedLoggers.getKey());
			params.addAll(allowedLoggers.getValue());
		}
		
		/// ADD CONDITION FOR ALLOWED MARKERS ///
		if( ! filter.getAllowedMarkers().isEmpty()) {
			Pair<String, List<Object>> allowedMarkers = stringList("le.marker", filter.getAllowedMarkers());
			clauses.add(allowedMarkers.getKey());
			params.addAll(allowedMarkers.getValue());
		}
		
		/// ADD CONDITION FOR MINIMUM LEVEL ////
		clauses.add("le.level_int >= ?");
		// A missing minimum level binds 0 as the lower bound.
		params.add(filter.getMinLevel() == null ? 0 : filter.getMinLevel().toLogback().toInt());
		
		/// ADD CONDITION FOR SEARCH TERMS ////
		if (searchTerms) {
			StringBuilder clause = new StringBuilder();
			// Each term is tested against all three columns, column by column, wrapped as %term%.
			// Two terms a and b give six placeholders in the order logger a, logger b, thread a,
			// thread b, message a, message b.
			List<String> comparedColumns = Arrays.asList(new String[]{"le.logger_name", "le.thread_name", "le.formatted_message"});
			clause.append("(");
			for(String colName : comparedColumns){
				for(String term : filter.getSearchTerms()){
					clause.append(colName).append(" LIKE ? OR ");
					params.add(String.format("%%%s%%", term));
				}
			}
			clause.setLength(clause.length() - 4);//"- 4" strips the trailing " OR "
			clause.append(")");
			String retClause = clause.toString();//Wrap the whole thing in parenthesis, since it is an OR.

			clauses.add(retClause);
		}
		
		StringBuffer buf = new StringBuffer();
	    for (int i=0; i<clauses.size(); i++) {
	        buf.append(clauses.get(i));
	        if (i < clauses.size() -1) {
	            buf.append(" AND ");
	        }
	    }
	    
	    String ret = buf.toString();
		String whereClause = StringUtils.isBlank(ret)?"":(" WHERE " + ret);
		return new ImmutablePair<String, List<Object>>(whereClause, params);
	}
	
	/**
	 * LIMIT is emitted only for a positive limit, and OFFSET only together with it. Limit 50 with
	 * offset 100 gives LIMIT ? OFFSET ? with params 50 and 100, while an offset without a limit is
	 * dropped.
	 */
	protected Pair<String, List<Object>> limitClauseForFilter(LogQueryConfig filter) {
	    String ret = "";
	    List<Object> params = new ArrayList<Object>();
	    if (filter.getLimit() > 0) {
	        ret = "LIMIT ?";
	        params.add(filter.getLimit());
	        if (filter.getOffset() > 0) {
	            ret += " OFFSET ?";
	            params.add(filter.getOffset());
	        }
	    }
	    return new ImmutablePair<String, List<Object>>(ret, params);
	}
	
	
	/**
	 * Grab a list of the known logging properties.
	 * 
	 * 
	 * @return multimap of logging properties. Key is the property name, value is possible values.
	 */
	@Nonnull
	protected Multimap<String, String> queryForKnownProperties() {
		// HashMultimap keeps each key and value pair once, so repeated properties across events
		// collapse to distinct values per key. After a failure the map may be partial or empty.
		Multimap<String, String> propMap = HashMultimap.create();
		
		dbLock.readLock().lock();
		try {
			try (Connection c = getConnection()) {
				try (Statement s = c.createStatement()) {
					// A plain statement is enough here because the query takes no parameters and
					// reads the whole property table.
					String query = "SELECT mapped_key, mapped_value FROM logging_event_property";
					try (ResultSet logProps = execute(s, query)) {
						
						while (logProps.next()) {
							String key = logProps.getString("mapped_key");
							String value = logProps.getString("mapped_value");
							propMap.put(key, value);
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Error executing log property query against logs database.", e);
		}
		finally{
			dbLock.readLock().unlock();
		}
		
		return propMap;
	}
	
	/**
	 * Creates a clone of the logs db and returns that File representation.
	 * 
	 * @param context
	 * @return an {@link File} representation of the logs db clone or <code>null</code> if error.
	 */
	@Nullable
	protected File cloneLogsDb(GatewayContext context) {
		File tempDir = context.getSystemManager().getTempDir();
		File clone = null;
		
		dbLock.readLock().lock();
		try {
			try (Connection c = getConnection()) {
				try (Statement s = c.createStatement()) {
					// Clones go in a log_dumps folder inside the gateway temp dir, named like
					// gateway_platform_logs_yyyyMMdd-HHmm.idb.
					File tempLogsDir = new File(tempDir.getCanonicalPath() + File.separator + "log_dumps");
					Files.mkdirs(tempLogsDir);
					
					String formattedDate = new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date());
					String gatewayName = context.getSystemProperties().getSystemName();
					// The system name is cleaned before it becomes part of the file name.
					String cleanGatewayName = FileNamingHelper.stripIllegalCharacters(gatewayName);
					String clonePath = new StringBuilder(tempLogsDir.getCanonicalPath())
							.append(File.separator).append(cleanGatewayName)
							.append("_").append(BundleUtil.get().getPlatformName())
							.append("_logs_").append(formattedDate)
							.append(".idb")
							.toString();
					
					//create the clone db file; quotes are doubled to keep the path a single SQL literal
					s.executeUpdate("backup to '" + clonePath.replace("'", "''") + "'");
		
					// The clone is set only after the backup statement returns, so any failure
					// makes the method return null. Doubling quotes turns a path such as a'b into
					// a''b inside the SQL literal.
					clone = new File(clonePath);
				}
			}
		} catch (Exception e) {
			log.error("Error executing log database clone.", e);
		}
		finally{
			dbLock.readLock().unlock();
		}
		
		return clone;
	}
}
