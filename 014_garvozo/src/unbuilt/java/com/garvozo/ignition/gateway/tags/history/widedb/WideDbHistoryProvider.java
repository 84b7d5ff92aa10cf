/*
 * Serves read-only tag history from database tables in which each requested column is a tag and a
 * timestamp column orders the rows. createQuery groups the requested paths by the table, timestamp
 * column, key column and key value parsed from each path, builds one Query per group, and joins
 * them into one aggregate executor. browse walks the datasource in two levels: first its tables,
 * then the columns of one table, with each level added to the path as a named component. Storage
 * is not offered: the status information sets allowsStorage to false, density queries return null,
 * and annotation queries return an empty list.
 */
package com.garvozo.ignition.gateway.tags.history.widedb;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.db.schema.Column;
import com.garvozo.ignition.common.db.schema.Table;
import com.garvozo.ignition.common.db.schema.TableType;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.AggregationSet;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.OperationAggregator;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProviderInformation;
import com.garvozo.ignition.gateway.sqltags.history.query.AggregateHistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class WideDbHistoryProvider implements TagHistoryProvider {

  /**
   * These path component keys are read by QueryDetails.createFrom and by Query, and browse uses
   * TABLE and COLUMN to build paths.
   */
  public static final String TABLE = "table";

  public static final String TIMESTAMP = "timestamp";

  public static final String COLUMN = "column";

  public static final String KEY_COLUMN = "keycolumn";

  public static final String KEY_VALUE = "keyvalue";

  GatewayContext context;

  String name;

  String datasource;

  LoggerEx logger;

  /**
   * This sublogger is handed to every Query, so query tracing is kept apart from the provider's
   * own log lines.
   */
  LoggerEx queryLogger;

  public WideDbHistoryProvider(GatewayContext context, String name, String datasource) {

    this.context = context;
    this.name = name;
    this.datasource = datasource;

    // Tags each log line with the profile name through the logging context, so output from several
    // providers can be told apart.
    logger = LoggerEx.newBuilder()
        .mdcContext(
            "profile", name
        )
        .build("tags.history.query.widetable");

    queryLogger = logger.createSubLogger("loader");


  }

  @Override
  public void startup() {
    logger.infof("Table historian '%s' started.", name);
  }

  @Override
  public void shutdown() {
    logger.infof("Table historian '%s' stopped.", name);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public List<Aggregate> getAvailableAggregates() {
    return AggregationFunctionRegistry.get().getAvailableAggregates();
  }

  @Override
  public ProfileStatus getStatus() {
    // Always reports RUNNING; the datasource is not checked here.
    return ProfileStatus.RUNNING;
  }

  @Override
  public TagHistoryProviderInformation getStatusInformation() {
    return TagHistoryProviderInformation.newBuilder()
        .name(getName())
        .allowsStorage(false)
        .build();
  }

  @Override
  public HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> paths, QueryController controller) {

    // Each definition is keyed by its QueryDetails, and definitions with equal details share one
    // group. For example, two paths with table=a and no key fall into one group and one Query,
    // while a path with table=b gets its own group.
    OperationAggregator<ColumnQueryDefinition, QueryDetails, HistoryNode> oppAgg =
        new OperationAggregator<ColumnQueryDefinition, QueryDetails, HistoryNode>();

    oppAgg.put(paths, QueryDetails::createFrom);

    List<HistoryQueryExecutor> executors = new ArrayList<HistoryQueryExecutor>();

    // Only a single group streams rows from an open result set. With two or more groups, each
    // Query reads all of its rows into memory and closes its connection before values are
    // returned.
    boolean stream = (oppAgg.getKeys().size() == 1); //when > 1 just slurp to memory.
    for (AggregationSet<ColumnQueryDefinition, QueryDetails, HistoryNode> aggSet : oppAgg) {
      Query q = new Query(context, datasource, aggSet.getKey(), aggSet.getValues(), controller, queryLogger);
      q.setStreaming(stream);
      executors.add(q);
      // The group's results are the Query's column nodes; oppAgg.getResults() passes them to the
      // aggregate executor.
      aggSet.setResults(new ArrayList<HistoryNode>(q.getColumnNodes()));


    }

    logger.debugf("(id=%s) Created %d queries for %d paths. Query details: %s",
        controller.getQueryId(), executors.size(), paths.size(), oppAgg.getKeys());

    return AggregateHistoryQueryExecutor.create(executors, oppAgg.getResults());

  }

  @Override
  public Results<Result> browse(QualifiedPath root, BrowseFilter filter) {

    logger.debugf("Browse, root=%s", root);

    List<Result> results = new ArrayList<Result>();
    try {
      // When a table is named, each of its columns becomes a result typed "tag" with a COLUMN
      // component. Otherwise every table becomes a result with a TABLE component. Tables are
      // created with true and columns with false.
      if (root.hasPathComponent(TABLE)) {

        Table t = context.getDatasourceManager().getMetaProvider()
            .getTableInfo(datasource, root.getPathComponent(TABLE), TableType.Table);

        // Any exception thrown in this block is logged and returned as an Error_Exception result
        // that carries its message.
        for (Column c : t.getColumns()) {
          BasicResult r = new BasicResult(root.extend(COLUMN, c.getName()), false);
          r.setType("tag");
          results.add(r);
        }

      } else {
        List<String> tables = context.getDatasourceManager().getMetaProvider().getTables(datasource, TableType.Table);
        for (String t : tables) {
          results.add(new BasicResult(root.extend(TABLE, t), true));
        }
      }
    } catch (Exception e) {
      logger.errorf("Error browsing datasource '%s'", datasource, e);
      return Results.error(QualityCode.Error_Exception.derive(e.getMessage()));
    }


    return Results.of(results);
  }

  @Override
  public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception {
    // Returns null rather than an empty timeline.
    return null;
  }

  /**
   * Returns an empty list for every request, so this provider never supplies annotations.
   */
  public List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter,
                                           String queryId) throws Exception {
    return Collections.emptyList();
  }


  /**
   * Action params in a QualifiedPath are parsed into one of these when it is created.
   */
  public static class QueryDetails {

    private String table;

    private String tsCol;

    private String keyCol;

    private String keyVal;

    private QueryDetails(String table, String tsCol, String keyCol, String keyVal) {
      this.table = table;
      this.tsCol = tsCol;
      this.keyCol = keyCol;
      this.keyVal = keyVal;
    }

    /**
     * A missing component becomes "" rather than null, so equals can call String.equals on every
     * field. Query then uses "t_stamp" when tsCol is blank.
     */
    protected static QueryDetails createFrom(ColumnQueryDefinition definition) {
      QualifiedPath path = definition.getPath();

      return new QueryDetails(
          path.getPathComponentOrElse(WideDbHistoryProvider.TABLE, ""),
          path.getPathComponentOrElse(WideDbHistoryProvider.TIMESTAMP, ""),
          path.getPathComponentOrElse(WideDbHistoryProvider.KEY_COLUMN, ""),
          path.getPathComponentOrElse(WideDbHistoryProvider.KEY_VALUE, "")
      );
    }

    public String getTable() {
      return table;
    }

    public String getTsCol() {
      return tsCol;
    }

    /**
     * A key column that is empty or only whitespace means rows are not filtered by key.
     */
    public boolean hasKeyCol() {
      return !StringUtils.isBlank(keyCol);
    }

    public String getKeyCol() {
      return keyCol;
    }


    public String getKeyVal() {
      return keyVal;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      QueryDetails that = (QueryDetails) o;
      // All four fields decide equality, and so decide grouping in createQuery. Two paths that
      // differ only in keyVal become two separate Queries.
      return table.equals(that.table) && tsCol.equals(that.tsCol) && keyCol.equals(that.keyCol) && keyVal.equals(that.keyVal);
    }

    @Override
    public int hashCode() {
      return Objects.hash(table, tsCol, keyCol, keyVal);
    }

    @Override
    public String toString() {
      // This text appears in the debug line that createQuery logs.
      final StringBuffer sb = new StringBuffer("QueryDetails{");
      sb.append("table='").append(table).append('\'');
      sb.append(", tsCol='").append(tsCol).append('\'');
      sb.append(", keyCol='").append(keyCol).append('\'');
      sb.append(", keyVal='").append(keyVal).append('\'');
      sb.append('}');
      return sb.toString();
    }
  }


}
