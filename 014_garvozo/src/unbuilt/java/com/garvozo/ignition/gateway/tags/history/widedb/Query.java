package com.garvozo.ignition.gateway.tags.history.widedb;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.db.schema.TableType;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.query.AbstractHistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.IndexedQualifiedValue;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads one "wide" table in which each requested path is a column of the same row, sharing one
 * timestamp column and an optional integer key column filter.
 */
public class Query extends AbstractHistoryQueryExecutor {

  /**
   * Query built for value lookup.
   */
  private static enum QueryType {Seed, Post, Data}

  GatewayContext context;

  String datasource;

  WideDbHistoryProvider.QueryDetails queryDetails;

  Reader reader;

  /**
   * Number of value columns; set in startReadingData from the column nodes, and the result set
   * holds colCount value columns followed by the timestamp.
   */
  int colCount;

  /**
   * Zero-based index of the timestamp column, always equal to colCount because buildQuery appends
   * it after every value column.
   */
  int dateCol;

  /**
   * Timestamp of the current row, shared by every value read from that row.
   */
  Date rowTS;

  boolean streaming = false;

  public Query(GatewayContext context, String datasource, WideDbHistoryProvider.QueryDetails details,
               List<ColumnQueryDefinition> columns, QueryController controller, LoggerEx logger) {
    super(controller, columns, logger);
    this.context = context;
    this.datasource = datasource;
    queryDetails = details;
  }

  public boolean isStreaming() {
    return streaming;
  }

  public void setStreaming(boolean streaming) {
    this.streaming = streaming;
  }

  /**
   * Builds the query for the given query type.
   * @param queryType Seed, Post, or Data
   * @param paths List of paths to request.
   * @param tsCol Name of the timestamp column
   * @param translator DBTranslator for the historian datasource.
   */
  protected String buildQuery(QueryType queryType, List<QualifiedPath> paths, String tsCol,
                              DBTranslator translator) throws IllegalArgumentException {
    // An empty quote character leaves identifiers unquoted, so column names are then spliced in as
    // given.
    String quote = translator.getColumnQuoteChar();
    String ts = quoteIdentifier(tsCol, quote);
    StringBuilder query = new StringBuilder();
    query.append("SELECT ");
    // Column order here must match getColumnNodes(), since readers map result column i to node i.
    for (QualifiedPath path : paths) {
      String column = path.getPathComponent(WideDbHistoryProvider.COLUMN);
      if (StringUtils.isBlank(column)) {
        throw new IllegalArgumentException(String.format("Path '%s' does not have a column name specified.", path));
      }
      query.append(quoteIdentifier(column, quote)).append(",");
    }
    query.append(ts);
    // The table name is appended unquoted, unlike the column names; startReadingData checks it
    // against the datasource table list first.
    query.append(" FROM ").append(queryDetails.getTable()).append(" WHERE ");
    // Seed takes the newest row before the start, Post the oldest row after the end, and Data the
    // rows from the start up to but not including the end, so a row exactly on the end is never
    // returned.
    switch (queryType) {
      case Seed:
        query.append(ts).append(" < ?");
        break;
      case Post:
        query.append(ts).append(" > ?");
        break;
      default:
        query.append(ts).append(" >= ? and ").append(ts).append(" < ?");
        break;
    }

    if (queryDetails.hasKeyCol()) {
      query.append(" AND ").append(quoteIdentifier(queryDetails.getKeyCol(), quote)).append(" = ?");
    }

    // Seed sorts descending so that the one-row limit picks the row nearest the start; the others
    // sort ascending.
    query.append(" ORDER BY ").append(ts).append(" ").append((queryType == QueryType.Seed) ? "DESC" : "ASC");

    String q = query.toString();
    if (queryType == QueryType.Seed || queryType == QueryType.Post) {
      q = translator.applyLimit(q, 1);
    }
    return q;
  }

  /**
   * Doubles any embedded quote character, so a name such as a"b with quote " becomes "a""b".
   */
  private static String quoteIdentifier(String name, String quote) {
    if (StringUtils.isEmpty(quote)) {
      return name;
    }
    return quote + StringUtils.replace(name, quote, quote + quote) + quote;
  }

  /**
   * Reads Seed or Post values and returns them as List<IndexedQualifiedValue> with
   * value date set to the corresponding row date.
   */
  protected List<IndexedQualifiedValue> readBoundaryValue(QueryType qt, Datasource ds, String query,
                                                          Integer keyVal) throws Exception {
    long start = System.currentTimeMillis();
    getLogger().tracef("(id=%s) Starting %s query: %s", getController().getQueryId(), qt, query);

    // Boundary reads never stream; the whole result is buffered and the database objects are
    // closed in start().
    Reader reader = readData(qt, ds, query, keyVal, false);
    List<IndexedQualifiedValue> values;
    try {
      values = reader.getAllValues();
    } finally {
      reader.close();
    }

    getLogger().tracef("(id=%s) Finished %s query in %s, results=%s", getController().getQueryId(), qt,
                       FormatUtil.formatDurationSince(start), values);
    return values;
  }

  /**
   * Sets up the correct reader object.
   * @param ds Datasource
   * @param query Assembled query
   * @param keyVal Key value
   * @param stream If true, will return StreamingReader otherwise non-streaming reader.
   */
  protected Reader readData(QueryType qt, Datasource ds, String query, Integer keyVal, final boolean stream) throws Exception {
    SRConnection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      conn = ds.getConnection();
      ps = conn.prepareStatement(query);
      int pos = 1;
      ps.setTimestamp(pos++, new Timestamp((qt == QueryType.Post) ?
          getController().getQueryEnd() : getController().getQueryStart()), Calendar.getInstance());
      if (qt == QueryType.Data) {
        ps.setTimestamp(pos++, new Timestamp(getController().getQueryEnd()), Calendar.getInstance());
      }
      if (keyVal != null) {
        ps.setInt(pos, keyVal);
      }

      rs = ps.executeQuery();
      // Assigns the reader field as well as returning it, so a boundary read also replaces the
      // field until the Data read sets it again.
      reader = (stream) ? new StreamingReader(conn, ps, rs) : new NonStreamingReader(conn, ps, rs);
      reader.start();
    } catch (Exception e) {
      DBUtilities.close(rs);
      DBUtilities.close(conn, ps);
      throw e;
    }
    return reader;
  }

  @Override
  protected List<ColumnDataType> startReadingData(List<QualifiedPath> paths) throws Exception {
    colCount = getColumnNodes().size();
    dateCol = colCount;

    Datasource ds = context.getDatasourceManager().getDatasource(datasource);
    DBTranslator translator = ds.getTranslator();

    String table = queryDetails.getTable();
    List<String> tables = context.getDatasourceManager().getMetaProvider().getTables(datasource, TableType.Table);
    // Table names are matched case-insensitively; a missing table fails before any value query is
    // built.
    if (tables == null || tables.stream().noneMatch(t -> t != null && t.equalsIgnoreCase(table))) {
      throw new IllegalArgumentException(String.format("Table '%s' was not found in datasource '%s'.", table,
                                                       datasource));
    }

    // A blank timestamp column name falls back to t_stamp.
    String tsCol = StringUtils.defaultIfBlank(queryDetails.getTsCol(), "t_stamp");

    Integer keyVal = null;
    if (queryDetails.hasKeyCol()) {
      try {
        // The key value must convert to an integer, because readData binds it with setInt.
        keyVal = TypeUtilities.toInteger(queryDetails.getKeyVal());
      } catch (ClassCastException cce) {
        throw new IllegalArgumentException(String.format("Invalid key value '%s' for column '%s'. Table historian only" +
                                                             " supports integer key columns",
                                                         queryDetails.getKeyVal(), queryDetails.getKeyCol()));
      }
    }

    //read seed and post values, if desired
    if (shouldReadBoundaryValues()) {
      setSeedValues(readBoundaryValue(QueryType.Seed, ds, buildQuery(QueryType.Seed, paths, tsCol, translator), keyVal));
      setPostValues(readBoundaryValue(QueryType.Post, ds, buildQuery(QueryType.Post, paths, tsCol, translator), keyVal));
    }

    String readQuery = buildQuery(QueryType.Data, paths, tsCol, translator);
    getLogger().debugf("(id=%s) Starting query '%s'", getController().getQueryId(), readQuery);

    // Streaming keeps the connection open until closeRead; otherwise all rows are loaded into
    // memory here.
    reader = readData(QueryType.Data, ds, readQuery, keyVal, streaming);

    return reader.getColumnTypes();
  }

  @Override
  protected void closeRead() {
    if (reader != null) {
      reader.close();
    }
  }

  @Override
  protected IndexedQualifiedValue readNextFromSource() throws Exception {
    return reader.readNext();
  }

  /**
   * A reader takes ownership of the connection, statement and result set passed to it and releases
   * them in close().
   */
  protected abstract class Reader {

    /**
     * Gets datatype for columns in resultset.
     */
    protected abstract List<ColumnDataType> getColumnTypes();

    /**
     * Start reading values (move to first value, setup data structures, etc)
     */
    protected void start() throws Exception {
    }

    /**
     * Finished reading values.
     */
    protected void close() {

    }

    /**
     * Used by Query for seed and post value reads
     */
    protected abstract List<IndexedQualifiedValue> getAllValues() throws Exception;

    /**
     * Returns the next value
     */
    protected abstract IndexedQualifiedValue readNext() throws Exception;

  }


  /**
   * Used when streaming is on. Will seek to new rows and return IndexedQualifiedValues as requested.
   */
  protected class StreamingReader extends Reader {

    SRConnection valueConn = null;
    PreparedStatement valueStmt = null;
    ResultSet valueRS = null;
    List<ColumnDataType> colTypes = new ArrayList<ColumnDataType>();
    /**
     * Starts past the last column, so the first readNext advances to the first row.
     */
    int curCol = -1;
    DataTypeClass tsDt = DataTypeClass.DateTime;

    protected StreamingReader(SRConnection conn, PreparedStatement stmt, ResultSet rs) {
      valueConn = conn;
      valueStmt = stmt;
      valueRS = rs;
    }

    @Override
    protected List<ColumnDataType> getColumnTypes() {
      return colTypes;
    }

    protected void closeDBObjects() {
      DBUtilities.close(valueRS);
      DBUtilities.close(valueConn, valueStmt);
      valueRS = null;
      valueStmt = null;
      valueConn = null;

    }

    @Override
    protected void start() throws Exception {
      if (valueRS == null) {
        throw new IllegalStateException("Query is not initialized properly, or has already been closed.");
      }

      // Setting curCol beyond colCount forces readNext to fetch a row on its first call.
      curCol = colCount + 1;

      //read col data types so we're ready to move to the 1st values as requested by the Query
      ResultSetMetaData meta = valueRS.getMetaData();
      // Skips the final column, which is the timestamp, so one type is recorded per value column.
      for (int i = 0; i < meta.getColumnCount() - 1; i++) {
        colTypes.add(ColumnDataType.create(DBUtilities.getTypeForJDBC(meta.getColumnType(i + 1))));
      }
    }

    @Override
    protected List<IndexedQualifiedValue> getAllValues() throws Exception {
      List<IndexedQualifiedValue> ret = new ArrayList<IndexedQualifiedValue>();
      IndexedQualifiedValue v = readNext();
      while (v != null) {
        ret.add(v);
        v = readNext();
      }
      return ret;

    }

    /**
     * Returns one value per call, going across the columns of a row before moving to the next row;
     * with 3 columns, six calls cover two rows and a seventh call returns null when no row
     * remains.
     */
    @Override
    protected IndexedQualifiedValue readNext() throws Exception {
      curCol++;

      if (curCol >= colCount) {
        curCol = 0;
        if (valueRS.next()) {
          // The timestamp is read once per row, before that row's first value.
          rowTS = TypeUtilities.toDate(readFromRS(dateCol));
        } else {
          return null;
        }
      }

      Object v = readFromRS(curCol);

      if (getLogger().isTraceEnabled()) {
        getLogger().tracef("(id=%s) Read value %s, rowTs=%s", getController().getQueryId(), v, rowTS);
      }

      //We set the date value on the IndexedQualifiedValue to the corresponding date col for this row.
      return new IndexedQualifiedValue(curCol, v, QualityCode.Good, rowTS);

    }

    @Override
    protected void close() {
      closeDBObjects();
    }


    //Abstracts logic to read rs values. correctly handles data timestamps (returned as dateTime or long)
    private Object readFromRS(int index) throws Exception {
      // The timestamp column has no node, so it uses tsDt rather than a node's data type.
      DataTypeClass dt = (index == dateCol) ? tsDt : getColumnNodes().get(index).getDataType();
      int col = index + 1; //correct for 1 based
      switch (dt) {
        case Float:
          return valueRS.getDouble(col);
        case Integer:
          return valueRS.getLong(col);

        case String:
          return valueRS.getString(col);

        case DateTime:
          try {
            return valueRS.getTimestamp(col, Calendar.getInstance());
          } catch (Exception e) {
            //retry date col int
            if (index == dateCol) {
              // After the first failure the timestamp column is read as a long for the rest of
              // this reader.
              tsDt = DataTypeClass.Integer;
              return valueRS.getLong(col);
            } else {
              throw e;
            }
          }

      }
      // Data types other than Float, Integer, String and DateTime come back as null.
      return null;
    }


  }


  /**
   * Slurps all data into memory and completely closes database objects. If streaming is off this is the class that is used.
   */
  protected class NonStreamingReader extends Reader {

    StreamingReader delegate;

    List<IndexedQualifiedValue> values = new ArrayList<IndexedQualifiedValue>();

    int pos = 0;

    protected NonStreamingReader(SRConnection conn, PreparedStatement stmt, ResultSet rs) {
      delegate = new StreamingReader(conn, stmt, rs);
    }

    @Override
    public List<IndexedQualifiedValue> getAllValues() {
      return values;
    }

    @Override
    protected List<ColumnDataType> getColumnTypes() {
      return delegate.getColumnTypes();
    }

    /**
     * The delegate is always closed, even when reading fails, so a non-streaming reader holds no
     * database objects once started.
     */
    @Override
    protected void start() throws Exception {
      try {
        long start = System.currentTimeMillis();
        delegate.start();
        values = delegate.getAllValues();

      } finally {
        delegate.close();
      }
    }

    @Override
    protected IndexedQualifiedValue readNext() throws Exception {
      if (pos >= values.size()) {
        return null;
      }

      return values.get(pos++);
    }


  }

}
