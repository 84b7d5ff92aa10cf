package com.garvozo.ignition.gateway.sqltags.history.query.loaders;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.sqltags.history.STHTables;
import com.garvozo.ignition.gateway.sqltags.history.processing.ConnectionProvider;
import com.garvozo.ignition.gateway.sqltags.history.query.SCExecMap;
import com.garvozo.ignition.gateway.sqltags.history.query.SCExecRecord;
import com.garvozo.ignition.gateway.sqltags.history.storage.HistoricalInfoMap;
import com.garvozo.ignition.gateway.sqltags.history.storage.HistoricalTagInfo;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Generic class for interacting with the standard tag history storage engine. Opens connections as
 * necessary and provides access to some generic methods
 */
public class DatasourceHistoryInterface {

	// The ids of the historical driver. We cache these on load, so if a new driver is created and written to
	// this connection, we'll need to reset this. The array contains the system id in position 0, and possibly
	// the provider id in position 1, though not necessarily (old systems/drivers)
	private int[] driverIdCache = null;
	// The provider id, if specified. Only set if present
	private int providerId = -1;

	private Set<Integer> exemptSCIdCache = null;

	// The system and provider names - always assumed to be in lower case
	private final String systemName;
	private final String providerName;
	private final String queryId;

	private final Logger logger;
	private final ConnectionProvider<SRConnection> connProv;

	/**
	 * Create the interface.
	 * @param connProv Connection provider
	 * @param systemName Name of the history connection's data source
	 * @param providerName Name of the storage provider to restrict history to. May be null for all providers.
	 * @param queryId For debugging - an id to distinguish what call is being tracked.
	 * @param logName Name of the logger to use for logging query messages
	 */
	public DatasourceHistoryInterface(final ConnectionProvider<SRConnection> connProv,
									  final String systemName, final String providerName,
									  final String queryId, final String logName ) {
		this.systemName = systemName == null ? null : systemName.toLowerCase();
		this.providerName = providerName == null ? null : providerName.toLowerCase();
		this.queryId = queryId;
		this.logger = LogManager.getLogger(logName);
		this.connProv = connProv;
	}

	public String getSystemName() {
		return systemName;
	}

	public String getProviderName() {
		return providerName;
	}

	protected Logger getLogger() {
		return logger;
	}

	protected String getQueryId() {
		return queryId;
	}

	/**
	 * Shortcut for our commonly used method. Creates and handles a potentially store-and-forward connection.
	 * Must be closed by the caller by using the SRConnection.close() method or Gateway DBUtility
	 * @return The connection
	 * @throws SQLException If error occurs opening the connection
	 */
	protected SRConnection getConnection() throws SQLException {
		return this.connProv.getConnection();
	}

	/**
	 * Internal method. Loads and caches the historical driver ids for this system and provider, if not
	 * already loaded. Throws an exception with a friendly message if the driver tables cannot be queried.
	 * @throws Exception If the driver cannot presently be accessed
	 */
	protected void maybeLoadIds() throws Exception {
		// The ids are loaded only once per instance. After that this guard always returns, so
		// drivers added later are not seen by this instance.
		if( this.driverIdCache != null )
			return;

		// First try the current query
		String query = this.connProv.prepareQuery( STHTables.DRIVERS.queryProvidersForSystem_v2() );
		SRConnection conn = null;
		// Assumes the v2 table layout. This is set to 1 only when the v2 query fails and the v1
		// query succeeds.
		int version = 2;
		try {
			conn = getConnection();
			Dataset res;
			try {
				if( getLogger().isTraceEnabled() )
					getLogger().trace(String.format("(id=%s) Loading driver ids: %s [%s]", getQueryId(), query, getSystemName() ));
				res = conn.runPrepQuery( query, new Object[]{getSystemName()} );
			} catch( final Exception e1 ) {
				// Maybe we're using v1?
				try {
					res = conn.runPrepQuery( this.connProv.prepareQuery( STHTables.DRIVERS.queryProvidersForSystem_v1() ),
							new Object[]{getSystemName()} );
					version = 1;
				} catch( final Exception e2 ) {
					throw new Exception("Error executing tag history query. Please verify that the connection is available, " +
							"and that tag history is being stored to it.", e2);
				}
			}

			// Load up the id
			if( version == 1 ) {
				// A v1 layout has no provider column, so the cache holds only the system id in
				// slot 0. It stays -1 if no row is found.
				this.driverIdCache = new int[1];
				this.driverIdCache[0] = -1;
			} else if( providerName != null ) {
				// With a named provider the cache is exactly [system id, provider id]. Each slot
				// stays -1 when no matching row is found, and that -1 is still bound as a driver
				// id in later queries.
				this.driverIdCache = new int[2];
				this.driverIdCache[0] = -1;
				this.driverIdCache[1] = -1;
			} else {
				// With no provider named, there is one slot per row: slot 0 for the system row,
				// and the provider rows from slot 1 onward (one more slot is added when needed).
				// If no row has a blank provider name,
				// slot 0 keeps the default 0.
				this.driverIdCache = new int[res.getRowCount()];
			}

			// Starts at 1 because slot 0 is kept for the row with no provider name, which is the
			// system id.
			int x = 1;
			for( int r = 0; res != null && r < res.getRowCount(); r++ ) {
				final int id = TypeUtilities.toInteger( res.getValueAt(r, 0) );
				// Column 2 holds the provider name and is read only for v2 results.
				final String provName = version > 1 ? TypeUtilities.toString( res.getValueAt(r,2) ) : null;

				// For v1, we only expect one, and there is no provider name associated (older databases have no column)
				if( version == 1 || StringUtils.isBlank(provName) ) {
					// A row with a blank provider name is the system driver. For v1 every row
					// lands here, so the last row read wins.
					this.driverIdCache[0] = id;
				} else if( providerName == null || provName.equalsIgnoreCase( providerName ) ) {
					// Otherwise, check the provider - if the caller wants them all, all things are good. If they
					// want a specific one, then check which one we hit - may not be the first depending on DB order.
					if( x == this.driverIdCache.length )
						this.driverIdCache = Arrays.copyOf( this.driverIdCache, x + 1 );
					this.driverIdCache[x++] = id;
					// Only a named provider fills providerId, so with no provider named,
					// getProviderId always returns -1.
					if( providerName != null )
						this.providerId = id;
				}
			}
		} finally {
			// Closes the connection even when both query versions fail.
			DBUtilities.close(conn);
		}
	}

	/**
	 * Get this system's historical id.
	 * @return The id, or -1 if it does not exist
	 * @throws Exception if the query fails
	 */
	public int getSystemId() throws Exception {
		maybeLoadIds();
		// An empty array, from a v2 result with no rows and no provider named, reports -1 rather
		// than failing on index 0.
		return this.driverIdCache == null || this.driverIdCache.length == 0 ? -1 : this.driverIdCache[0];
	}

	/**
	 * Get this provider's historical id.
	 * @return The id, or -1 if it does not exist
	 * @throws Exception if the query fails
	 */
	public int getProviderId() throws Exception {
		maybeLoadIds();
		return this.providerId;
	}

	/**
	 * Get all scan class ids that are exempt from processing - as in, none of the data should be considered
	 * reliable
	 * @return the set of exempt scan class ids, or null if the driver ids could not be loaded
	 * @throws Exception If a query fails
	 */
	protected Set<Integer> getExemptSCIds() throws Exception {
		if( this.exemptSCIdCache == null ) {
			maybeLoadIds();

			if( this.driverIdCache == null )
				return null;

			// The placeholder count depends on the number of driver ids. The params below must be
			// the "_exempt_" marker first, then every driver id in cache order.
			final String query = this.connProv.prepareQuery( STHTables.SCINFO.querySCIDForDriverIds( this.driverIdCache.length ) );
			SRConnection conn = null;
			int[] ret = null;
			try {
				conn = getConnection();
				final Object[] params = new Object[this.driverIdCache.length + 1];
				params[0] = "_exempt_";
				for( int i = 0; i < this.driverIdCache.length; i++ )
					params[i+1] = this.driverIdCache[i];

				final Dataset res = conn.runPrepQuery( query, params );
				if( res != null && res.getRowCount() > 0 ) {
					ret = new int[res.getRowCount()];
					for( int i = 0; i < res.getRowCount(); i++ ) {
						ret[i] = TypeUtilities.toInteger( res.getValueAt(i, 0) );
					}
				} else {
					ret = new int[0];
				}
			} finally {
				DBUtilities.close(conn, null);
			}
			// The set is cached even when empty, so the query runs at most once per instance.
			this.exemptSCIdCache = new HashSet<>();
			if( ret != null )
				for( int i = 0; i < ret.length; i++ )
					this.exemptSCIdCache.add(ret[i]);
		}
		return this.exemptSCIdCache;
	}

	/**
	 * Return whether the supplied id has been marked as unreliable in this historical database
	 * @param id The scan class id
	 * @return true if it displays nothing but bad qualities
	 * @throws Exception If a query fails
	 */
	protected boolean isScanClassExempt(final int id) throws Exception {
		final Set<Integer> exids = getExemptSCIds();
		return exids != null && exids.contains(id);
	}

	/**
	 * Load tag information for all requested tag paths. Will only return those tag paths found.
	 * This method can be expensive.
	 *
	 * @param tagPaths Known tag paths to load information for
	 * @return a mapping of all historical tag info, ordered by retired timestamp, newest first
	 * @throws Exception if a db error occurs
	 */
	protected HistoricalInfoMap loadTagInfo(final Collection<String> tagPaths, final long startTime, final long endTime) throws Exception {
		final long opStart = System.currentTimeMillis();
		final HistoricalInfoMap tagInfoMap = new HistoricalInfoMap();

		maybeLoadIds();

		SRConnection conn = null;
		PreparedStatement stmt = null;
		final StringBuilder query = new StringBuilder();
		String sQuery = null;

		final Set<Integer> scanClassIdSet = new HashSet<>();

		query.append("SELECT a.$").append("id").append("$," + "a.$").append("tagpath").append("$," + "a.$")
				.append("datatype").append("$," + "a.$").append("scid").append("$," + "a.$")
				.append("querymode").append("$," + "a.$").append("created").append("$," + "a.$")
				.append("retired");

		query.append("$ FROM ").append("sqlth_te").append(" a,")
				.append("sqlth_scinfo");

		query.append(" b WHERE (");
		// One "tagpath=?" placeholder per path. The values are bound in the same iteration order
		// further down.
		if( tagPaths.size() > 0 ) {
			for( int i = 0; i < tagPaths.size(); i++ ) {
				query.append("a.$").append("tagpath").append("$=?");
				if( i < tagPaths.size() - 1 )
					query.append(" OR ");
			}
		} else { // If there are no paths, don't return all possible tags
			// An empty path list yields a condition that never matches, instead of dropping the
			// filter and returning every tag.
			query.append("1=0");
		}
		query.append(") AND (");
		// AND binds tighter than OR. Rows with scid 0 match without a scan class join or a driver
		// check, and all other rows must join to a scan class owned by one of the cached driver
		// ids.
		query.append("a.$").append("scid").append("$=0 OR ")
				.append("a.$").append("scid").append("$=b.$").append("id")
				.append("$ AND ");

		query.append("(");
		for( int i = 0; i < this.driverIdCache.length; i++ ) {
			query.append("b.$").append("drvid").append("$=?");
			if( i < this.driverIdCache.length - 1 )
				query.append(" OR ");
		}
		query.append(")");
		query.append(")");
		// The range filter below compares each row with the last one kept for the same path. That
		// only works if rows arrive with the newest retired time first.
		query.append(" ORDER BY a.$").append("retired").append("$ DESC"); // important

		int totalCount = 0;

		try {
			sQuery = this.connProv.prepareQuery( query.toString() );
			conn = getConnection();
			stmt = conn.prepareStatement( sQuery );
			// Parameters are bound in query text order: every tag path first, then every driver
			// id.
			int j = 1;
			for( final String p : tagPaths )
				stmt.setString(j++, p );
			for( int i = 0; i < this.driverIdCache.length; i++ )
				stmt.setInt(j++, this.driverIdCache[i] );

			if( logger.isTraceEnabled() )
				logger.trace(String.format("(id=%s) Loading tag information: [%s],[%s,%s]", getQueryId(), sQuery, tagPaths.toString(), Arrays.toString(this.driverIdCache) ));

			final ResultSet rs = stmt.executeQuery();

			while( rs.next() ) {
				totalCount++;
				final HistoricalTagInfo ti = new HistoricalTagInfo();
				ti.setId( rs.getInt(1) );
				ti.setTagPath(rs.getString(2) );
				ti.setDType( DataTypeClass.getTypeForValue( rs.getInt(3)) );
				ti.setSCID( rs.getInt(4) );
				ti.setQueryMode( InterpolationMode.getTypeForValue( rs.getInt(5)) );
				ti.setCreatedTime( rs.getLong(6) );
				ti.setRetiredTime( rs.getLong(7));

				scanClassIdSet.add(ti.getSCID());
				HistoricalInfoMap.HistoricalInfo list = tagInfoMap.get(ti.getTagPath());
				if( list == null ) {
					list = HistoricalInfoMap.createNewInfo();
					tagInfoMap.put(ti.getTagPath(), list);
				}

				// Filter out ones that are obviously outside of range:
				// tags that have no creation date and are retired before our start
				// tags that have a creation date but were retired before our start
				boolean addItem = false;
				// A tag with a creation time is kept if it is still active, if it was retired
				// after the start, or if the entries kept so far for the path reach past the
				// start.
				if( ti.getCreatedTime() > 0 ) {
					if( ti.getRetiredTime() == 0 || list.getMaxTime() > startTime || ti.getRetiredTime() > startTime )
						addItem = true;
				} else {
					// A tag without a creation time is considered only if it is active or was
					// retired after the start.
					if( ti.getRetiredTime() == 0 || ti.getRetiredTime() > startTime ) {
						// If there's any tags that exist in the list, and the newest tag has a created value
						// that is before our start, then we can skip this tag - it is irrelevant.
						if( list.size() > 0 ) {
							// This is the entry read just before this one, so it has a newer
							// retired time.
							final HistoricalTagInfo prev = list.get(list.size() - 1);
							if( prev.getCreatedTime() == 0 || prev.getCreatedTime() > startTime ) {
								// Calculate our own retired time from the created time of the tag after us.
								if( ti.getCreatedTime() == 0 && ti.getRetiredTime() == 0 )
									ti.setRetiredTime( prev.getCreatedTime() );

								addItem = true;
							}
						} else {
							addItem = true;
						}
					}
				}
				if( addItem )
					list.add(ti);
			}
		} finally {
			DBUtilities.close(conn, stmt);
		}

		if( logger.isDebugEnabled() )
			logger.debug(String.format("(id=%s) Tag information took %s to load. Registered %d ids for %d tag paths.", getQueryId(),
					FormatUtil.formatDurationSince(opStart), totalCount, tagInfoMap.size() ));


		return tagInfoMap;
	}



	/**
	 * Load all scan class execution information for the supplied scan class ids, for the supplied range
	 * @param scids Scan class ids
	 * @param start Time range starts here
	 * @param end Time range ends here
	 * @return A map of scan class execution records, or null if no scan class ids were supplied
	 */
	public SCExecMap loadSCExecRecords( final Set<Integer> scids, final long start, final long end ) throws Exception {
		final long opStart = System.currentTimeMillis();

		if( scids == null || scids.size() == 0 ) {
			getLogger().warn(String.format("(id=%s) No scan class information found for tags. All returned data will be bad quality.", getQueryId() ));
			return null;
		}

		final SCExecMap scMap = new SCExecMap();
		boolean dontquery = false;

		// If any of the records are found on the set of exempt SCids, those are unreliable. Add them now.
		Set<Integer> exemptSCIDs = getExemptSCIds();
		int exemptHits = 0;
		if( exemptSCIDs != null && exemptSCIDs.size() > 0 ) {
			for( final int exemptSCID : exemptSCIDs ) {
				if( scids.contains(exemptSCID) ) {
					final SCExecRecord record = new SCExecRecord();
					// An exempt scan class gets a single record spanning 0 to Long.MAX_VALUE, so
					// every time falls inside it. The rate is Integer.MAX_VALUE.
					record.addRecord( 0L, Long.MAX_VALUE, Integer.MAX_VALUE);
					scMap.put(exemptSCID, record);
					exemptHits++;
				}
			}
		}
		// scids is a set, so the hit count equals its size only when every requested id is exempt.
		// In that case the query would have an empty OR list and is skipped.
		if( scids.size() == exemptHits ) // skip . Everything has been found on the exempt list, we're fine
			dontquery = true;


		if( !dontquery ) {
			final StringBuilder query = new StringBuilder();

			query.append("SELECT $").append("scid").append("$,$" + "")
					.append("start_time").append("$,$").append("end_time")
					.append("$,$").append("rate");

			query.append("$ FROM ").append("sqlth_sce")
					.append(" WHERE $").append("start_time")
					.append("$<=? AND $").append("end_time")
					.append("$>=? AND (");
			// Exempt ids are left out here. The binding loop below must use the same test so that
			// the placeholder count and the bound values line up.
			int i = 0;
			for( final int id : scids ) {
				if( !isScanClassExempt(id) ) {
					if( i > 0 )
						query.append(" OR ");
					query.append("$").append("scid").append("$=?");
					i++;
				}
			}
			query.append(") ");

			query.append("ORDER BY $").append("start_time").append("$ ASC");

			SRConnection conn = null;
			PreparedStatement stmt = null;
			try {
				final String sQuery = this.connProv.prepareQuery(query.toString() );
				conn = getConnection();
				stmt = conn.prepareStatement(sQuery);

				int j = 1;
				// The test is start_time <= end and end_time >= start, which selects every record
				// overlapping the range. For example, with a range of 100 to 200, a record from 50
				// to 120 is included.
				stmt.setLong(j++, end);
				stmt.setLong(j++, start);
				for( final int id : scids )
					if( !isScanClassExempt(id) )
						stmt.setInt(j++, id);

				final ResultSet rs = stmt.executeQuery();

				while( rs.next() ) {
					// Records arrive sorted by start time, so each scan class's records are added
					// in time order.
					final Integer id = rs.getInt(1);
					final Long s = rs.getLong(2);
					final Long e = rs.getLong(3);
					final Integer rate = rs.getInt(4);
					SCExecRecord record = scMap.get(id);
					if( record == null ) {
						record = new SCExecRecord();
						scMap.put(id, record);
					}
					record.addRecord(s, e, rate);
				}

			} finally {
				DBUtilities.close(conn, stmt);
			}
		}

		if( getLogger().isDebugEnabled() )
			getLogger().debug(String.format("(id=%s) Scan class execution records took %s to load.", getQueryId(),
				FormatUtil.formatDurationSince(opStart)));

		return scMap;
	}

	/**
	 * Loads the histogram for all provided paths, within the provided time range
	 * @param tagPaths Tags to load histogram info for
	 * @param start Time range begin
	 * @param end Time range end
	 * @return a set of timelines containing the histogram information
	 * @throws Exception on a db error
	 */
	public TimelineSet loadDataHistogram(final Collection<String> tagPaths, final long start, final long end) throws Exception {
		return new TimelineSet(loadTagGoodQualityTimelines(tagPaths, start, end).values());
	}

	/**
	 * Loads the good quality timelines for the specific tag paths.
	 * @param tagPaths Tags to load histogram info for
	 * @param start Time range begin
	 * @param end Time range end
	 * @return a timeline for each tag path found. Tags that do not exist are not included.
	 * @throws Exception on a db error
	 */
	protected Map<String, Timeline> loadTagGoodQualityTimelines(final Collection<String> tagPaths,
																final long start, final long end) throws Exception {

		final Map<String, Timeline> tagTimes = new HashMap<>();

		final HistoricalInfoMap tagInfo = loadTagInfo(tagPaths, start, end);
		// Only scan classes referenced by the loaded tag info are queried.
		final SCExecMap scMap = loadSCExecRecords(tagInfo.getScanClassIdSet(), start, end);

		// For each tag, build a list of timelines
		for( final Map.Entry<String, HistoricalInfoMap.HistoricalInfo> e : tagInfo.entrySet() ) {
			final Timeline segments = new Timeline();
			tagTimes.put(e.getKey(), segments);
			// From the list of tag infos, build the list of good time segments (which is possibly empty)
			// by walking forward from the start and jumping ahead past each section of bad quality.

			for( final HistoricalTagInfo ti : e.getValue() ) {

				// Clip the tag's lifetime to the requested range
				final long tagstart = Math.max(ti.getCreatedTime(), start);
				// A retired time of 0 means the tag is still active, so its end is bounded only by
				// the requested end.
				final long tagend = Math.min(ti.getRetiredTime() == 0 ? Long.MAX_VALUE : ti.getRetiredTime(), end);

				// For each tag, check each of its record segments to see if it is "bad"
				// Once a bad record is found, add the "good" segment that was just jumped over
				// then find the next good record and repeat
				long loopStart = tagstart;
				long loopEnd = tagend;
				// A tag whose scan class has no execution record gets no good segments, though it
				// still appears with an empty timeline.
				final SCExecRecord screc = scMap.get(ti.getSCID());
				// If no record is found, then throw out this tag
				if( screc != null ) {
					// Each pass either adds a segment and moves past its end, or forces the loop
					// to finish, so the loop always terminates.
					while (loopStart < end) {
						// Skip past any bad section, but not before the tag's start
						loopStart = Math.max(tagstart, screc.badUntil(loopStart));

						// And look for the end
						loopEnd = Math.min(tagend, screc.goodUntil(loopStart));

						// And add the good segment. Setting the loop start forwards by one helps it find the next
						// bad segment.  If we didn't move forward by one and we are set to the same time as a bad
						// segment, then we can find ourself in an infinite loop.
						if (loopStart < loopEnd) {
							segments.addSegment(loopStart, loopEnd);
							// Moving past the segment end by one keeps badUntil from returning the
							// same time again and looping forever.
							loopStart = loopEnd + 1;
						} else {
							// When no good time remains before the tag's end, this ends the walk
							// for this tag info.
							loopStart = end; // End this while loop
						}
					}
				}
			}

			// Segments from several tag infos of one path are added newest entry first, so they
			// are sorted into time order here.
			segments.sort();
		}

		if( getLogger().isDebugEnabled() )
			getLogger().debug("Loaded histogram timeline: " + tagTimes.toString());

		return tagTimes;
	}
}
