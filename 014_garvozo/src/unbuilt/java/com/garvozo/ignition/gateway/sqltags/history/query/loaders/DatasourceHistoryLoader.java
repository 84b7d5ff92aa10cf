package com.garvozo.ignition.gateway.sqltags.history.query.loaders;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.TimelineList;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.STHTables;
import com.garvozo.ignition.gateway.sqltags.history.partitions.BasicDatasourcePartitionManager;
import com.garvozo.ignition.gateway.sqltags.history.partitions.Partition;
import com.garvozo.ignition.gateway.sqltags.history.processing.GatewayContextConnectionProvider;
import com.garvozo.ignition.gateway.sqltags.history.query.BlockMode;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValueGroup;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.IdentifiedHistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.RawTagValue;
import com.garvozo.ignition.gateway.sqltags.history.query.SCExecMap;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.DSHistoryColumn;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.DSRawHistoryColumn;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.HistoryColumn;
import com.garvozo.ignition.gateway.sqltags.history.storage.HistoricalInfoMap;
import com.garvozo.ignition.gateway.sqltags.history.storage.HistoricalTagInfo;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * A value loader that handles finding appropriate values in various partitions of a datasource.
 * 
 */
public class DatasourceHistoryLoader extends AbstractHistoryLoader<Integer> {
    private final GatewayContext context;

	// Currently active set of scan class
	// executions for this loader.
	private SCExecMap scExecMap;
	
	/**
	 * One id can feed several columns, since several columns may share a path. Path keys are
	 * always lower-cased.
	 */
	private final Multimap<Integer, Integer> idToPos = HashMultimap.create();
	private final Multimap<String, Integer> tagIdSet = HashMultimap.create();
	private final Map<Integer, HistoricalTagInfo> idToInfo = new HashMap<Integer, HistoricalTagInfo>();
	private final List<HistoricalTagInfo> tagInfos = new ArrayList<HistoricalTagInfo>();
	/**
	 * getIdsForPostQuery's early break depends on this order.
	 */
	private boolean tagInfoSorted = false;
	
	// Data that drives reading
	private List<Partition> partitionList = null;
	/**
	 * Starts at -1 because advancePartition pre-increments before indexing.
	 */
	private int currentPartition = -1;
    private long lastPartitionTime = 0;
	/**
	 * Nonzero only in Defined block mode.
	 */
	private long queryWindowSize = 0;
	
	private BasicDatasourcePartitionManager pMgr;
	private final DatasourceHistoryInterface dsInterface;
	private final String logName; // The logger name
	private final QueryCache qCache;
	private final String datasource;
	
	/**
	 * Create a new DataSourceHistoryLoader which will load historical values for the specified 
	 * set of columns.
	 *
     * @param context a gateway context
	 * @param controller A query-controller implementation. Controller passed in as part of the query set.
	 * @param colDefs The columns loaded by this loader.
	 * @param datasource The name of the datasource we'll be querying data from for this loader.
	 * @param systemName The name of the tag-history system we'll be reading data from for this loader.
	 * @param providerName the name of the tag provider for the system we're reading from.
	 */
	public DatasourceHistoryLoader(GatewayContext context, QueryController controller, List<ColumnQueryDefinition> colDefs, String datasource, String systemName, String providerName) {
		super(controller);
        this.context = context;
		this.logName = "History.SQLTags.DataLoader." + datasource + "_Loader";
		this.datasource = datasource;
        Datasource ds = context.getDatasourceManager().getDatasource(datasource);
        // The quote character is null when the datasource or its translator is unknown.
        qCache = new QueryCache(ds != null && ds.getTranslator() != null ? ds.getTranslator().getColumnQuoteChar() : null);
		dsInterface = new DatasourceHistoryInterface(new GatewayContextConnectionProvider(context, datasource), systemName, providerName, controller.getQueryId(), logName);
		for (ColumnQueryDefinition col : colDefs) {
			registerColumn(col);
		}
	}

	@Override
	protected String getLoggerName() {
		return logName;
	}

	protected QueryCache getQueryCache() {
		return qCache;
	}

	/**
	 * Returns a query string with columns and values escaped
	 * according to the translator associated with this loader's datasource.
	 * 
	 * @param tagids How many times to include the tagid query clause. This is dependent on the number of tags being queried.
	 */
	protected String getReadQuery(int tagids, String partitionName, boolean includeVType) {
		StringBuilder query = new StringBuilder();
		// The select order is fixed: tagid, intvalue, floatvalue, stringvalue, datevalue, t_stamp,
		// dataintegrity and, when included, vtype. getValueFromRS reads these by index 1 to 8, so
		// reordering here breaks value decoding. The $name$ markers are quoted by the QueryCache
		// with the datasource translator's quote character.
		query.append("SELECT $").append("tagid").append("$,");
		query.append("$").append("intvalue").append("$,$").append("floatvalue").append("$,$");
		query.append("stringvalue").append("$,$").append("datevalue").append("$,$");
		query.append("t_stamp").append("$,$").append("dataintegrity").append("$");
		if (includeVType) {
			query.append(",$").append("vtype").append("$");
		}
		query.append(" FROM ").append(partitionName).append(" WHERE ");
		query.append("$").append("t_stamp").append("$>=? and $").append("t_stamp").append("$<=? and (");
		// One OR term per id. For tagids=3 this gives ($tagid$=? OR $tagid$=? OR $tagid$=?).
		// advancePartition binds start, end and then exactly one id per term, so the count passed
		// in must equal the ids bound.
		for (int i = 0; i < tagids; i++) {
			query.append("$").append("tagid").append("$=?");
			if (i < tagids - 1) {
				query.append(" OR ");
			}
		}
		// Finish off the clause
		query.append(")");
		if (getController().getQueryParameters().getQueryFlags().hasFlag(64)) {
			query.append(" AND $").append("dataintegrity").append("$=192");
		}
		// Ascending t_stamp order is what readPreProcessedSet relies on when it groups
		// neighbouring rows by time gap.
		query.append(" ORDER BY ");
		query.append("$").append("t_stamp").append("$ ASC");
		if (includeVType) {
			query.append(",$").append("vtype").append("$ DESC");
		}
		return getQueryCache().getQuery(null, query.toString());
	}

	/**
	 * Return a column by its index in the list. Here for convenience.
	 * @param pos The column to return.
	 * @return The column at the position.
	 */
	protected DSHistoryColumn getColumnAt(int pos) {
		return (DSHistoryColumn)getColumnNodes().get(pos);
	}

	/**
	 * Apply the scan class execution map so that columns can properly calculate what
	 * to store at what time.
	 * 
	 * @param map
	 */
	protected void setScanClassRecordMap(SCExecMap map) {
		scExecMap = map;
		for (HistoryNode n : getColumnNodes()) {
			// Strictly only for ds columns.
			if (n instanceof DSHistoryColumn)
			((DSHistoryColumn)n).setScanClassExecutionMap(scExecMap);
		}
	}

	/**
	 * Returns the predicted time between values in this history loader. On the datasource, it is effectively the
	 * polling rate of the fastest scanner.
	 *
	 * @return the polling time of the fastest scan class in this recorder. Defaults to -1 if it could not be determined.
	 */
	@Override
	public int getEffectiveWindowSizeMS() {
		// Stays -1 when scan class records were not read or could not be loaded.
		return scExecMap == null ? -1 : scExecMap.getFastestRate();
	}

	/**
	 * Create a map of lower-cased tag paths to the ids that should be included in the
	 * seed or post query. Post queries include only compressed tags.
	 * 
     * @param post if true, return ids for post values, if false, return ids for seed values
     * @return The tag paths and their ids included in this query.
	 */
	protected Multimap<String, Integer> getSeedIdMap(boolean post) {
		Collection<Integer> ids = (post) ? getIdsForPostQuery(getEndTime()) : 
			getIdsForTime(getStartTime(), 0, false);
		Multimap<String, Integer> ret = HashMultimap.create();
		for (Integer id : ids) {
			// Ids come from tagInfos, which is always filled together with idToInfo, so the lookup
			// finds an entry.
			HistoricalTagInfo ti = idToInfo.get(id);
			// Keys are lower-cased to match tagIdSet and getPathPositions.
			ret.put(ti.getTagPath().toLowerCase(), id);
		}
		return ret;
	}

	/**
	 * Returns the data type associated with the passed-in tag-id.
	 * 
	 * @param tagId The tag id whose data type is being queried.
	 */
	protected DataTypeClass getDataTypeForTag(Integer tagId) {
		// Throws NullPointerException for an unregistered id.
		return idToInfo.get(tagId).getDType();
	}
	
	/**
	 * Returns the data type associated with the column the passed-in
	 * tag id is being read to. This will be the data type associated
	 * with the tag at the given time, but is potentially different from 
	 * the physical data type of the underlying tag.
	 * 
	 * @param tagId The tag id whose column data type is being queried.
	 * @return The column data type.
	 */
	protected DataTypeClass getDataTypeForTagColumn(Integer tagId) {
		// Registration gives each column the data type of the last info registered for its path.
		// For ids of older tag versions this can differ from getDataTypeForTag, which is why the
		// value readers coerce. Every position of an id carries the same type, so taking the first
		// one is enough. Throws if the id has no position.
		return getColumnAt(idToPos.get(tagId).iterator().next()).getDataType();
	}

	/**
	 * On-demand sort of the tag info list by retired time, earliest first.
	 * Tags that have not been retired are put at the end.
	 */
	protected void maybeSortTagInfo() {
		if (!tagInfoSorted) {
			// Treat a retired time of 0 (not retired) as infinity.
			Collections.sort(tagInfos, new Comparator<HistoricalTagInfo>() {

				@Override
				public int compare(HistoricalTagInfo o1, HistoricalTagInfo o2) {
					// Retired time 0 means still active and sorts last. The long difference is
					// reduced to its sign rather than cast to int, since a difference such as
					// Long.MAX_VALUE minus a timestamp does not fit in an int.
					long r1, r2;
					r1 = (o1.getRetiredTime() == 0) ? Long.MAX_VALUE : o1.getRetiredTime();
					r2 = (o2.getRetiredTime() == 0) ? Long.MAX_VALUE : o2.getRetiredTime();
					long res = r1 - r2;
					if (res == 0) {
						return 0;
					}
					return res < 0 ? -1 : 1;
				}
			});
			tagInfoSorted = true;
		}
	}

	/**
	 * Get all ids that existed and were enabled within a
	 * time-frame window [start, end].
	 * 
	 * @param start the start time of the range to query
	 * @param end the end time of the range to query
     * @param compressedOnly if true, return compressed tags only
	 * @return A set of ids, containing ids that were created before {@code end} and retired at or after {@code start}.
	 */
	protected Set<Integer> getIdsForTime(long start, long end, boolean compressedOnly) {
		maybeSortTagInfo();
		Set<Integer> ret = new HashSet<Integer>();
		for (HistoricalTagInfo ti : tagInfos) {
			if (compressedOnly && ti.getQueryMode() != InterpolationMode.Analog_Compressed) {
				continue;
			}
			long tiRetired = (ti.getRetiredTime() == 0) ? Long.MAX_VALUE : ti.getRetiredTime(); 
			// An end of 0 is a sentinel for a point query. A tag created at 100 and retired at 200
			// matches start 100 through 200 inclusive.
			if (end == 0) {
				// Without an end bound, only include tags whose created/retired period
				// contains the start time.
				if (ti.getCreatedTime() <= start && tiRetired >= start) {
					ret.add(ti.getId());
				}
				continue;
			}
			// The parameters here are inclusive-inclusive. Queries for [t1, t2] and [t2, t3] will hit appropriate on boundaries.
			if (ti.getCreatedTime() <= end && tiRetired >= start) {
				ret.add(ti.getId());
			}
		}
		return ret;
	}
	
	
	/**
	 * Returns the ids of compressed tags that should be included in the post-value query.
	 * 
	 * @param end The end of the query timeframe.
	 * @return A set of tag ids.
	 */
	protected Set<Integer> getIdsForPostQuery(long end) {
		Set<Integer> ret = new HashSet<Integer>();
		maybeSortTagInfo();
		for (HistoricalTagInfo ti : tagInfos) {
			if (ti.getQueryMode() != InterpolationMode.Analog_Compressed) {
				continue;
			}
			long tiRetired = (ti.getRetiredTime() == 0) ? Long.MAX_VALUE : ti.getRetiredTime();
			// The loop stops at the first compressed info, in retired-time order, that was created
			// after end. That id is included and no later info is examined.
			if (ti.getCreatedTime() > end) {
				ret.add(ti.getId());
				// Since they will be sorted, break and return immediately.
				break;
			}
			if (tiRetired >= end) {
				ret.add(ti.getId());
			}
		}
		return ret;
	}
	
	/**
	 * Given a path, register a list of information indexed under that path.
	 * @param path A path for the information {@code infos} is associated with.
	 * @param infos A list of info objects.
	 */
	protected void registerTagInformation(String path, List<HistoricalTagInfo> infos) {
		Collections.sort(infos);
		if (getLogger().isDebugEnabled()) {
			getLogger().debug(String.format("(id=%s) Tag info loaded for '%s'. Values: %s", getQueryId(), path, infos.toString()));
		}
		String key = path.toLowerCase();
		// Regardless of what the tag info actually points at, all *columns* that have /tagPath
        // as their ID set will receive the same updates below.
        Collection<Integer> colPos = getPathPositions(key);
		// The exception is caught by setupHistoryLoader, which marks the loader errored.
		if (colPos == null || colPos.isEmpty()) {
			throw new IllegalArgumentException(String.format("Cannot register info for tag, path '%s' not found.", path));
		}
		
		TimelineList<InterpolationMode> interpModeTimeline = new TimelineList<InterpolationMode>();
		TimelineList<Integer> scanClassTimeline = new TimelineList<Integer>();
		// The timelines grow with each info, and the same objects are set on every column. After
		// the loop, columns hold the full history for the path, and their data type is that of the
		// last info in sorted order.
		for (HistoricalTagInfo ti : infos) {
			long retired = ti.getRetiredTime(); 
			interpModeTimeline.add(ti.getCreatedTime(), (retired == 0) ? Long.MAX_VALUE : retired, ti.getQueryMode());
			scanClassTimeline.add(ti.getCreatedTime(), (retired == 0) ? Long.MAX_VALUE : retired, ti.getSCID());
			// First register the info with the built-up look-up structures
			Integer id = ti.getId();
			idToInfo.put(id, ti);
			tagIdSet.put(key, id);
			tagInfos.add(ti);
			for (Integer pos : colPos) {
		        DSHistoryColumn col = getColumnAt(pos);
		        col.setInterpolationModeTimeline(interpModeTimeline);
		        col.setScanClassIdTimeline(scanClassTimeline);
				idToPos.put(id, pos);
				col.setDataType(ti.getDType());
			}
		}
	}

	
	/**
	 * Register a tag. This is similar to using {@link #registerTagInformation(String, List)} 
	 * only it is called *during* query processing, regardless of whether it has been called before or not.
	 * It is used to update the data-type associated with any column.
	 * 
	 * @param path The path associated with the id being registered.
	 * @param id The id beginning registered.
	 * @param dType The data type of values to be read from this tag.
	 * @param queryMode The interpolation mode of values to be read from this tag.
	 * @param scid The scan class associated with this tag id.
	 */
	protected void registerTagForPath(String path, Integer id, DataTypeClass dType, InterpolationMode queryMode, Integer scid) {
		if (getLogger().isTraceEnabled()) {
			getLogger().trace(String.format("(id=%s) Tag info loaded for '%s'. Id: %d, Data type: %s, Query mode: %s, Scanclass id: %d", getQueryId(), path, 
					id, dType.name(), queryMode.name(), scid));
		}
		String key = path.toLowerCase();
		Collection<Integer> pathPos = getPathPositions(key);
		if (pathPos == null || pathPos.isEmpty()) {
			throw new IllegalArgumentException(String.format("Cannot register info for tag, path '%s' not found. Tried to register id '%d' for tag.", path, id));
		}
		for (Integer pos : pathPos) {
			// Unlike registerTagInformation, this leaves the interpolation and scan class
			// timelines untouched.
			idToPos.put(id, pos);
			getColumnAt(pos).setDataType(dType);
		}
		HistoricalTagInfo info = new HistoricalTagInfo();
		info.setSCID(scid);
		info.setDType(dType);
		info.setId(id);
		info.setQueryMode(queryMode);
		idToInfo.put(id, info);
		tagInfos.add(info);
		tagIdSet.put(key, id);
	}

	
	@Override
	protected HistoryNode createColumn(QueryController controller, ColumnQueryDefinition column) {
		HistoryNode node;
		// A block size of zero or less produces raw columns. Otherwise aggregating columns are
		// created.
		if (controller.getBlockSize() <= 0) {
			node = new DSRawHistoryColumn(column.getColumnName());
		} else {
			HistoryColumn hCol = new HistoryColumn(column.getColumnName(), getLogger());
			hCol.setQueryController(controller);
			hCol.setAggregationMode(column.getAggregate());
			node = hCol;
		}
		return node;
	}
	
	@Override
	protected long loadValue(IdentifiedHistoricalValue<Integer> value) {
		long ts = value.getTimestamp();
		if (getLogger().isTraceEnabled()) {
			getLogger().trace(String.format("(id=%s) Loaded value %s", getController().getQueryId(), value));
		}

		// Values fan out to every column using the id. Ids with no position are dropped, because
		// the multimap returns an empty collection for them.
		for (Integer pos : idToPos.get(value.getTagID())) {
			DSHistoryColumn col = getColumnAt(pos);
			col.updateValue(value);
		}
		return ts;
	}

	/**
	 * Initialize this loader. Also determines whether or not to read seed values.
	 */
	@Override
	public void initialize() throws Exception {
		super.initialize();
		// Do other init below.
		int retSize = getController().getQueryParameters().getReturnSize();
		BlockMode blockMode = BlockMode.getForReturnSize(retSize);
		Flags flags = getController().getQueryParameters().getQueryFlags();
		// Scan class records are read unless flag 4 is set. Seeds are forced by flag 16, otherwise
		// read for non-raw block modes unless flag 1 is set. Flag 32 turns them off in every case.
		boolean readSCE = !flags.hasFlag(4);
		// Enable or disable seed value loading based on block style. Will only occur automatically for non-raw Datasets.
		// if the user hasn't specified a value for it in the QueryParameters.
		boolean readSeed = (flags.hasFlag(16)) ||
				(
					(blockMode != BlockMode.Raw && !getController().getQueryParameters().getQueryFlags().hasFlag(1))
				);
		
		// Turn off the seed values if we're doing a proc call. Not allowed in proc mode.
		if (flags.hasFlag(32)) readSeed = false;
		// If we're defined mode, calculate what the windows size for query should be.
		if (blockMode == BlockMode.Defined) {
			// Integer division. For one hour (3600000 ms) and retSize 60, each window is 60000 ms.
			queryWindowSize = (endTime - startTime) / (retSize);
		} else {
			queryWindowSize = 0;
		}
		
		int systemId = dsInterface.getSystemId();
		// Returns before pMgr is created, so the loader is left errored with no partition manager.
		if (systemId < 0) {
			LogUtil.logOncePerMinute(getLogger(), Level.ERROR, Level.DEBUG, String.format("%sNo information could be found for historical system '%s'. " +
					"Please verify that the system is correctly storing data to the specified database ('%s').", 
					getLogger().isDebugEnabled() ? "(id=" + getQueryId() + ") " : "", dsInterface.getSystemName(), datasource));
			setErrored(DataQuality.NOT_FOUND);
			return;
		}
		pMgr = new BasicDatasourcePartitionManager(context, getQueryId(), datasource, systemId);
		if (getLogger().isDebugEnabled()) {
			getLogger().debug(String.format("(id=%s) Initializing history loader. Data source: '%s' System: '%s'  Read seed values: '%s' Read SCE: '%s'", 
					getQueryId(), datasource, dsInterface.getSystemName(), Boolean.toString(readSeed), Boolean.toString(readSCE)));
		}
		setupHistoryLoader(readSeed, readSCE);
	}

	/**
	 * Sets up the seed values for this history loader.
	 * @param readSeedValues if seed values should be read into the loader.
	 * @param readSCE if scan class records should be read into the loader.
	 */
	protected void setupHistoryLoader(boolean readSeedValues, boolean readSCE) {
		HistoricalInfoMap tagInfoMap = null;
		try {
			tagInfoMap = dsInterface.loadTagInfo(getTagPaths(), getStartTime(), getEndTime());
		
			if (tagInfoMap.size() == 0) {
				LogUtil.logOncePerMinute(getLogger(), Level.ERROR, Level.DEBUG, 
						String.format("%sNo historical tag information could be found for any of the specified paths. Check that paths are correct. Paths: %s", 
								getLogger().isDebugEnabled() ? "(id=" + getQueryId() + ") " : "", getTagPaths()));
				setErrored(DataQuality.NOT_FOUND);
				return;
			}
			
			for (Map.Entry<String, HistoricalInfoMap.HistoricalInfo> e : tagInfoMap.entrySet()) {
				registerTagInformation(e.getKey(), e.getValue());
			}
			
			Set<Integer> scanClassIdSet = tagInfoMap.getScanClassIdSet();
			// Tag info must be registered first, because the seed and post queries select ids from
			// tagInfos and decode rows through idToInfo and idToPos.
			setSeedValues(readSeedValues ? readSeedValues() : null);
			setPostValues(readCompletionValues());
	
			SCExecMap scMap = null;
			if (readSCE) {
				// Scan class records are loaded from the earliest seed timestamp, so executions
				// before the query start that cover the seed value are included.
				IdentifiedHistoricalValue<Integer> first = (getSeedValues() != null && !getSeedValues().isEmpty()) ? getSeedValues().first() : null;
				scMap = dsInterface.loadSCExecRecords(scanClassIdSet, (first == null) ? 
						getStartTime() : first.getTimestamp(), getEndTime());
				if (scMap != null) {
					setScanClassRecordMap(scMap);
				}
			}
		} catch (Exception e) {
			// Any failure, including an unknown path during registration, marks the loader errored
			// and leaves the remaining steps undone.
			getLogger().error(String.format("(id=%s) Error occurred while loading tag information.", getQueryId()), e);
			setErrored(DataQuality.TAG_EXEC_ERROR);
		}
	}

	/**
	 * Extract a raw value from a query result set and update internal structure.
	 * 
	 * @param rs A result set that is open and needs to be read from.
	 * @return A RawTagValue read from the current row in {@code rs}.
	 * @throws Exception if there is an error.
	 */
	protected RawTagValue getValueFromRS(ResultSet rs) throws Exception {
		RawTagValue ret = new RawTagValue();
		Integer tagId = rs.getInt(1);
		if (tagId != null) {
			DataTypeClass readType = getDataTypeForTag(tagId);
			DataTypeClass colType = getDataTypeForTagColumn(tagId);
			
			ret.setTagID(tagId);
			switch (readType) {
			case Integer:
				ret.setValue(rs.getLong(2));
				if (ret.getValue() == null) {
					ret.setValue(0);
				}
				break;
			case Float:
				ret.setValue(rs.getDouble(3));
				if (ret.getValue() == null) {
					ret.setValue(0.0);
				}
				break;
			case String:
				ret.setValue(rs.getString(4));
				break;
			case DateTime:
				ret.setValue(rs.getTimestamp(5));
				break;
			default :
				ret.setValue(null);
				break;
			}
			// When the stored type differs from the column type, the value is converted to the
			// column type, and a null in a numeric column is replaced by a zero.
			if (readType != colType) {
				// This will ensure that no values are set as null. As long as
				// the column is a numeric type, at least.
				if (ret.getValue() == null && (colType == DataTypeClass.Integer || colType == DataTypeClass.Float)) {
					// These also cover a history type inconsistency. Where the actual value is a boolean
					// and not a long or double. For these, we don't know if the value was actually true or not.
					// But having it false-y is somewhat safer than just having it as a NULL value.
					ret.setValue((colType == DataTypeClass.Integer ) ? (double).0 : 0.0);
				} else {
					ret.setValue(TypeUtilities.coerceNullSafe(ret.getValue(), colType.getJavaType()));
				}
			}
		
			ret.setQuality(DataQuality.getQualityFor(rs.getInt(7)));
			ret.setTimestamp(rs.getLong(6));
			// Column 8 is selected only when the partition has a block size, as in getReadQuery.
			if ((curPar != null && curPar.getBlockSize() > 0)) {
				ret.setValueType(rs.getInt(8));
			}
			return ret;
		}
		return null;
	}
	
	protected RawTagValue getValueFromDS(Dataset ds, int rowId) throws Exception {
		// A limit-1 query with no rows yields null here.
		if (ds == null || rowId >= ds.getRowCount()) {
			return null;
		}
		RawTagValue ret = new RawTagValue();
		// Columns are read zero-based, in the same order as getReadQuery's select list.
		Integer tagId = TypeUtilities.toInteger(ds.getValueAt(rowId, 0));
		if (tagId != null) {
			ret.setTagID(tagId);
			DataTypeClass readType = getDataTypeForTag(tagId);
			DataTypeClass colType = getDataTypeForTagColumn(tagId);
			
			switch (readType) {
			case Integer:
				ret.setValue(TypeUtilities.toLong(ds.getValueAt(rowId, 1)));
				break;
			case Float:
				ret.setValue(TypeUtilities.toDouble(ds.getValueAt(rowId, 2)));
				break;
			case String:
				ret.setValue(TypeUtilities.toString(ds.getValueAt(rowId, 3)));
				break;
			case DateTime:
				ret.setValue(ds.getValueAt(rowId, 4));
				break;
			default :
				ret.setValue(null);
				break;
			}
			if (readType != colType) {
				ret.setValue(TypeUtilities.coerceNullSafe(ret.getValue(), colType.getJavaType()));
			}
			ret.setQuality(DataQuality.getQualityFor(TypeUtilities.toInteger(ds.getValueAt(rowId, 6)).intValue()));
			ret.setTimestamp(TypeUtilities.toLong(ds.getValueAt(rowId, 5)));
			return ret;
		}
		return null;
	}
	
	/**
	 * Read seed values for the tags returned by {@link #getSeedIdMap(boolean)}. <P>
	 * 
	 * Searches up to two partitions older than the query start time, stopping once
	 * a value has been found for every tag path.
	 * @return a list of the seed values loaded from the database.
	 * @throws Exception if the values could not be read.
	 */
	@SuppressWarnings("resource")
	protected SortedSet<RawTagValue> readSeedValues() throws Exception {
		long startTime = getStartTime();
		long opStart = System.currentTimeMillis();
		// Look for seed values within 2 partitions, this should suffice for
		// almost all cases. Unless there are particularly unlucky short
		// partitions in data set.
		String readQuery = getQueryCache().getQuery("read_seed_vals", STHTables.TAGVALUES.queryReadSeedValue());
		// At most two partitions older than the start time are searched.
		List<Partition> partitions = pMgr.getOlderPartitions(startTime, 0, 2);
		Multimap<String, Integer> toReadSet = getSeedIdMap(false);
		// Counts id entries, not paths, so it can exceed the number of values that can be found.
		int expectedCnt = toReadSet.size();
		SortedSet<RawTagValue> retVal = runSpecialValueQuery(readQuery, startTime, partitions, toReadSet);
		
		if (getLogger().isDebugEnabled()) {
			getLogger().debug(String.format("(id=%s) Loaded %d of %d seed values in %s. Values: %s", getQueryId(), 
					retVal.size(), expectedCnt, FormatUtil.formatDurationSince(opStart), retVal.toString()));
		}
		return retVal;
	}

	/**
	 * Read boundary values for the tags returned by {@link #getSeedIdMap(boolean)}.
	 * @return a list of the completing values loaded from the database or, failing that, from the realtime tags.
	 */
	@SuppressWarnings("resource")
	protected SortedSet<RawTagValue> readCompletionValues() throws Exception {
		long queryTime = getEndTime();
		long opStart = System.currentTimeMillis();
		// This multimap is consumed by runSpecialValueQuery. Afterwards it holds only the paths
		// with no stored post value.
		Multimap<String, Integer> toReadSet = getSeedIdMap(true);
		String readQuery = getQueryCache().getQuery("read_post_vals", STHTables.TAGVALUES.queryReadPostValue());
		// Post values are searched only in the partition containing the end time. With no such
		// partition, every path falls through to the realtime read.
		Partition partition = pMgr.getPartition(queryTime, 0);
		// Passing a null partition to run special query will cause it to return no values.
		int expectedCnt = toReadSet.size();
		SortedSet<RawTagValue> retVal = runSpecialValueQuery(readQuery, queryTime, (partition == null ? null : Arrays.asList(partition)), toReadSet);
		
		if (getLogger().isDebugEnabled()) {
			getLogger().debug(String.format("(id=%s) Loaded %d of %d post values in %s. Values: %s", getQueryId(), 
					retVal.size(), expectedCnt, FormatUtil.formatDurationSince(opStart), retVal.toString()));
		}
		
		// If the leftover toReadSet isn't empty, read from the real-time manager.
		// However, we may have multiple ids that read from the same tag, this is fine,
		// as they will get deduped when given to the column.
		if (!toReadSet.keySet().isEmpty()) {
			// Realtime tags are read only when the history system is this gateway's own system
			// (names compared case-insensitively) and a provider name is set.
			if (!TypeUtilities.equalsIgnoreCase(dsInterface.getSystemName(), context.getSystemProperties().getSystemName()) || StringUtils.isBlank(dsInterface.getProviderName())) {
				if (getLogger().isDebugEnabled()) {
					getLogger().debug(String.format("(id=%s) Could not locate %d post-values for system='%s', provider='%s'", 
							getQueryId(), toReadSet.size(), dsInterface.getSystemName(), dsInterface.getProviderName()));
				}
				return retVal;
			}
			try {
				opStart = System.currentTimeMillis();
				// We have a bunch of tag-paths that need to get read in. Send them to the tag-manager for readings.
				int found = 0;
				// First build our parsed tag-paths.
				Map<TagPath, Integer> tpIdMap = new HashMap<TagPath, Integer>();
				List<TagPath> tpToRead = new ArrayList<TagPath>();
				// There may be dups, not duplicate removal code for these that is efficient right now. We rely on
				// primitive duplication detection like this because the Multimap means that there will never be 
				// more than n-duplicates running rampant where n is the number of columns that use a tag and simple
				// overwriting of ID+tp values works well.
				for (String p : toReadSet.keySet()) {
					// One id is kept per path. A later identical TagPath just overwrites its map
					// entry.
					TagPath tp = TagPathParser.parseSafe(dsInterface.getProviderName(), p);
					// Take the first id from the map.
					Iterator<Integer> itr = toReadSet.get(p).iterator();
					if (itr.hasNext()) {
						tpIdMap.put(tp, itr.next());
						tpToRead.add(tp);
					}
				}
				if (tpToRead.size() > 0) {
					List<QualifiedValue> vals = context.getTagManager().read(tpToRead);
					QualifiedValue qv;
					DataQuality q;
					Integer tagId;
					DataTypeClass c;
					Object v;
					RawTagValue tv;
					// Results are matched to ids by index, so vals and tpToRead must stay in the
					// same order.
					for (int i = 0; i < vals.size(); i++) {
						tagId = tpIdMap.get(tpToRead.get(i));
						qv = vals.get(i);
						q = DataQuality.getQualityFor(qv.getQuality());
						c = getDataTypeForTagColumn(tagId);
						v = TypeUtilities.coerce(qv.getValue(), c.getJavaType());
						// Good realtime values are marked as provisional, to indicate
						// that they came from the realtime tags rather than history.
						if (q == DataQuality.GOOD_DATA) {
							// Good realtime values are kept distinguishable from stored history.
							q = DataQuality.GOOD_PROVISIONAL;
						}
						tv = new RawTagValue(tagId, v, q, qv.getTimestamp().getTime(), c);
						retVal.add(tv);
						found++;
					}
				}
				// Even if we don't find anything return all the new looked up values.
				if (getLogger().isDebugEnabled()) {
					getLogger().debug(
							String.format("(id=%s) Loaded %d realtime post-values in %s", getQueryId(), found, FormatUtil.formatDurationSince(opStart)));
				}
			} catch (Exception e) {
				// A realtime read failure is logged only, and the database values found so far are
				// still returned.
				getLogger().error(String.format("(id=%s) Error executing real-time read for query post-bounding values.", getQueryId()), e);
			}
		}
		return retVal;
	}
	
	
	@SuppressWarnings("resource")
	protected SortedSet<RawTagValue> runSpecialValueQuery(String query, Long timeParam, List<Partition> partitions, Multimap<String, Integer> toReadSet) throws Exception {
		SortedSet<RawTagValue> retVal = new TreeSet<RawTagValue>();
		SRConnection conn = null;
		boolean noSeed = false;
		Set<String> beenReadSet = new HashSet<String>();
		// Nothing to read or nowhere to read from gives an empty set without opening a connection.
		if (partitions == null || partitions.size() == 0 || toReadSet == null || toReadSet.size() == 0) {
			return retVal;
		}
		try {
			conn = context.getDatasourceManager().getConnection(datasource);
			if (partitions != null && partitions.size() > 0) {
				// Since we're storing a map to keep from putting duplicate seed queries in
				// the query we have to carefully control for whether the partitions should
				// be queried at all or not. Can't assume that if partition, say,
				// 4 ended up having data for a given tag, so if partition 5's tags were entered into
				// the set we can quit.
				for (int i = 0; i < partitions.size() && toReadSet.size() > 0; i++) {
                    Partition tempPart = partitions.get(i);
					if (tempPart != null) {
						noSeed = tempPart.getFlags().hasFlag(1);
                        if (getLogger().isDebugEnabled()) {
                            if (noSeed) {
                                getLogger().debug(String.format("(id=%s) The partition '%s' does not allow seed value queries.", getQueryId(), tempPart.getName()));
                            } else {
                                getLogger().debug(String.format("(id=%s) Running special value query against table: %s", getQueryId(), tempPart.getName()));
                            }
                        }
						// The first partition flagged 1 stops the search and returns what was
						// found so far, even if later partitions remain.
						if (noSeed) {
							return retVal;
						}
						for (String key : toReadSet.keySet()) {
							// Now read the remaining seed references.
							Collection<Integer> idSet = toReadSet.get(key);
							// Each path gets its own limit-1 query with all of its ids as
							// parameters and the time last. For ids {12, 15}, the repeat gives
							// ",?,?", the placeholder list is "?,?" and the parameters are [12,
							// 15, timeParam]. The query text takes the partition name and then the
							// placeholder list.
							Object[] paramVals = new Object[idSet.size() + 1];
							int j;
							String sQuery;
							String paramList = StringUtils.repeat(",?", idSet.size());
		                    sQuery = String.format(query, tempPart.getName(), paramList.substring(1));
							j = 0;
							for (Integer id : idSet) {
								paramVals[j++] = id;
							}
							// Add the timestamp param.
							paramVals[j] = timeParam;
							// A query is run for *every* path that needs to be read
							// regardless of how many tags share the common path.
							if (getLogger().isTraceEnabled()) {
								getLogger().trace(String.format("(id=%s) Running seed value query: %s [%s]", getQueryId(), sQuery, Arrays.toString(paramVals)));
							}
							Dataset val = conn.runPrepLimitQuery(sQuery, 1, paramVals);
							RawTagValue temp = getValueFromDS(val, 0);
							if (temp != null) {
								retVal.add(temp);
								beenReadSet.add(key);
							}
						}
						// Found paths are removed only after the key loop. Removing them during
						// iteration over keySet would fail. Removal also mutates the caller's
						// multimap, which is how readCompletionValues learns what is still
						// missing.
						if (beenReadSet.size() > 0) {
							for (String k : beenReadSet) {
								toReadSet.removeAll(k);
							}
							beenReadSet.clear();
						}
					}
				}
			}
		} finally {
			DBUtilities.close(conn, null);
		}
		return retVal;
	}
	
	/**
	 * These stay open across readNextFromSource calls until endReading.
	 */
	SRConnection valueConn = null;
	PreparedStatement valueStmt = null;
	ResultSet valueRS = null;
	@SuppressWarnings("resource")
	@Override
	protected void primeRead() throws Exception {
		// The partitions covering the query window. advancePartition leaves valueRS on the first
		// available row, or null if none.
		partitionList = pMgr.getPartitions(getStartTime(), getEndTime(), queryWindowSize);
		valueConn = context.getDatasourceManager().getConnection(datasource);
		advancePartition();
	}
	
	@Override
	public void endReading() {
		try {
			// valueRS may be null when no partition had rows. Close errors are ignored so that the
			// statement and connection are still released.
			valueRS.close();
		} catch (Exception ignore) {
		}
		DBUtilities.close(valueConn, valueStmt);
		valueRS = null;
		valueStmt = null;
		valueConn = null;
		super.endReading();
	}

	Partition curPar = null;
	@SuppressWarnings("resource")
	protected boolean advancePartition() throws Exception {
		while (partitionList != null && ++currentPartition < partitionList.size()) {
			curPar = partitionList.get(currentPartition);
			// Partitions ending at or before the last one read are skipped. They are already
			// covered, which matters when partitions overlap.
			if (lastPartitionTime < curPar.getEnd()) {
				// Close up the previous statement.
				DBUtilities.close(null, valueStmt);
				// Start is clamped to the partition start, then raised to the previous partition's
				// end. For a query from 1000, partition [500,2000] and lastPartitionTime 1500,
				// this reads [1500, min(queryEnd, 2000)].
				int param = 1;
				// Be sure not to read before what is contained in the partition. IE, in case the user configured reading beyond what the partition should store.
				long start = (getStartTime() < curPar.getStart()) ? curPar.getStart() : getStartTime();
				// This avoids re-reading the previous partition as the last record.
				if (lastPartitionTime > start) {
					start = lastPartitionTime;
				}
				// The end time of the user-query, limited to the partition end.
				long end = (getEndTime() > curPar.getEnd()) ? curPar.getEnd() : getEndTime();
				long opStart = System.currentTimeMillis();
				// Set before the id check so that partitions with no matching ids still count as
				// covered.
				lastPartitionTime = curPar.getEnd();
				Set<Integer> curIdSet = getIdsForTime(start, end, false);
				if (curIdSet.size() == 0) {
					if (getLogger().isDebugEnabled()) {
						getLogger().debug(String.format("(id=%s) Partition %s (masked to [%s,%s]) does not have any data for the current tag set. Will not be read.", 
								getQueryId(), curPar.getName(), new Date(start).toString(), new Date(end).toString()));
					}
					continue;
				}
				String sQuery = getReadQuery(curIdSet.size(), curPar.getName(), (curPar.getBlockSize() > 0));
				valueStmt = valueConn.prepareStatement(sQuery);
				if (getLogger().isDebugEnabled()) {
					getLogger().debug(String.format("(id=%s) Reading partition %s for %s of data [%s,%s], for %d tag ids",
							getQueryId(), curPar.getName(), FormatUtil.formatDuration(end - start), new Date(start).toString(), new Date(end).toString(), curIdSet.size()));
				}
				valueStmt.setLong(param++, start);
				valueStmt.setLong(param++, end);
				for (Integer id : curIdSet) {
					valueStmt.setInt(param++, id);
				}
				valueRS = valueStmt.executeQuery();
				if (getLogger().isDebugEnabled()) {
					getLogger().debug(String.format("(id=%s) Partition read took %s.", getQueryId(), FormatUtil.formatDurationSince(opStart)));
				}
				// Returns with the cursor on the first row. Readers consume the current row before
				// calling next(). Partitions that return no rows fall through to the next one.
				if (valueRS != null && valueRS.next()) {
					return true;
				}
				valueRS = null;
			}
		}
		// The end of the partition-list was hit.
		return false;
	}
	

	@Override
	protected IdentifiedHistoricalValue<Integer> readNextFromSource() throws Exception {
		IdentifiedHistoricalValue<Integer> ret;
		if (valueRS != null) {
			ret = (usingPreProcessed()) ? readPreProcessedSet() : readSingle();
			// While pushBack holds a row, the cursor already points at it, so advancing would lose
			// a row. Once the result set is exhausted, the next partition is opened. A null
			// valueRS ends reading.
			if (pushBack == null && !valueRS.next()) {
				if (!advancePartition()) {
					valueRS = null;
				}
			}
		} else {
			ret = null;
		}
		return ret;
	}
	

	protected boolean usingPreProcessed() {
		return (curPar != null && curPar.getBlockSize() > 0);
	}

	IdentifiedHistoricalValue<Integer> pushBack = null;
	protected IdentifiedHistoricalValue<Integer> readPreProcessedSet() throws Exception {
		IdentifiedHistoricalValue<Integer> ret = null, temp = null, lastVal = null;
		int cnt = 0;
		do {
			// A group holds rows of one tag id, each no more than half the partition block size
			// after the previous row. With a block size of 60000 ms, a gap of 30000 ms joins the
			// group and 30001 ms does not. The row that breaks a group is kept in pushBack and
			// becomes the first row of the next call.
			temp = (pushBack != null) ? pushBack : getValueFromRS(valueRS);
			pushBack = null;
			if (lastVal != null && (!Objects.equals(temp.getTagID(), lastVal.getTagID()) ||
				(temp.getTimestamp() - lastVal.getTimestamp() > curPar.getBlockSize() / 2))) {
					// push it back and return the results.
					// This check only works if the rows come back ordered by t_stamp
					// if it doesn't then this code might need some work to sort the
					// incoming rows based on something.
					pushBack = temp;
			} else {
				ret = updatePreProcSet(ret, temp);
				cnt++;
			}
			lastVal = temp;
		// Not interested in reading the entire partition here.
		} while (pushBack == null && cnt < 5 && valueRS.next());
		return ret;
	}
	
	
	protected IdentifiedHistoricalValue<Integer> updatePreProcSet(IdentifiedHistoricalValue<Integer> curVal, IdentifiedHistoricalValue<Integer> newVal) {	
		// A single row is returned unwrapped. A group is created only when a second row joins.
		if (curVal == null) return newVal;
		PreprocessedHistoryGroup grp;
		if (curVal instanceof PreprocessedHistoryGroup) {
			grp = (PreprocessedHistoryGroup)curVal;
		} else {
			grp = PreprocessedHistoryGroup.createFrom(curVal);
		}
		grp.addValue(newVal);
		return grp;
	}

	
	protected IdentifiedHistoricalValue<Integer> readSingle() throws Exception {
		IdentifiedHistoricalValue<Integer> ret;
		ret = (pushBack != null) ? pushBack : getValueFromRS(valueRS);
		pushBack = null;
		return ret;
	}

	
	/**
	 * The group reports its first value's id, value, quality, timestamp and type. The rest are
	 * reached through get(ndx).
	 */
	protected static class PreprocessedHistoryGroup implements HistoricalValueGroup<IdentifiedHistoricalValue<Integer>>, IdentifiedHistoricalValue<Integer> {
		/**
		 * The values held by this record.
		 */
		@SuppressWarnings("unchecked")
		IdentifiedHistoricalValue<Integer>[] values = new IdentifiedHistoricalValue[5];
		
		public PreprocessedHistoryGroup() {
		
		}
		
		public static PreprocessedHistoryGroup createFrom(IdentifiedHistoricalValue<Integer> value) {
			PreprocessedHistoryGroup ret = new PreprocessedHistoryGroup();
			ret.addValue(value);
			return ret;
		}

		@Override
		public Integer getTagID() {
			return values[0].getTagID();
		}
		
		public void addValue(IdentifiedHistoricalValue<Integer> v) {
			int pos = length();
			// Capacity is 5 and length counts up to the first empty slot, so values must be added
			// contiguously.
			if (pos > values.length - 1) {
				throw new RuntimeException("Historical group is already full, cannot add addtional value.");
			}
			values[pos] = v;
		}

		@Override
		public Object getValue() {
			return values[0].getValue();
		}

		@Override
		public DataQuality getQuality() {
			return values[0].getQuality();
		}

		@Override
		public long getTimestamp() {
			return values[0].getTimestamp();
		}

		@Override
		public DataTypeClass getDataType() {
			return values[0].getDataType();
		}

		@Override
		public int getFlags() {
			return 0;
		}

		@Override
		public int compareTo(HistoricalValue o) {
			if (o == null) return 1;
			long dT = getTimestamp() - o.getTimestamp();
			if (dT == 0) {
				// equals is not overridden, so distinct groups at the same timestamp compare as -1
				// and are both kept in a sorted set.
				return (equals(o)) ? 0 : -1;
			} else if (dT < 0) {
				return -1;
			}
			return 1;
		}

		@Override
		public int length() {
			for (int i = 0; i < values.length; i++) {
				if (values[i] == null) return i;
			}
			return values.length;
		}

		@Override
		public IdentifiedHistoricalValue<Integer> get(int ndx) {
			return values[ndx];
		}
	}
}
