/*
 * Holds columns of values bound for one table and turns them into a single INSERT. Records with
 * the same signature are merged through groupData, which appends the other record's rows column by
 * column. For caching, the record is its own schema: getValueData splits off one serializable
 * value per column, and createData rebuilds a record from such an array. storeToConnection builds
 * the query once, inlining literal columns and using parameters for value columns, then binds each
 * row and either batches or executes it.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A set of column values to be inserted into a single table.
 * Includes optimized grouping and serialization.
 */
public class BasicHistoricalRecord implements DatasourceData, CacheOptimizedData, CacheOptimizedSchema, GroupableData {
    private static final long serialVersionUID = -4407636738476845719L;

    /**
     * Column order fixes the position of each value in a row, in the signature and in the value
     * array. The list also serves as the lock that addRow and getDataCount synchronize on.
     */
    private List<HistoricalColumn> columns = new ArrayList<>();
    private String tableName, loggerName;

    @Override
    public HistoryFlavor getFlavor() {
        return FLAVOR;
    }

    public BasicHistoricalRecord() {
    }

    public BasicHistoricalRecord(String tableName, String loggerName) {
        this.tableName = tableName;
        this.loggerName = loggerName;
    }

    public List<HistoricalColumn> getColumns() {
        return columns;
    }

    public void addColumn(HistoricalColumn column) {
        columns.add(column);
    }

    public void addColumn(String name) {
        addColumn(new ValueHistoricalColumn(name));
    }

    public void addColumn(String name, TagValue value) {
        addColumn(new ValueHistoricalColumn(name, value));
    }


    public boolean quoteColumnNames() {
        return true;

    }


    /**
     * Adds data to the end of the table.  Will throw an exception if the data
     * is an invalid length.
     *
     * @param rowData row of data to add- must be the same length as the number of columns.
     */
    public void addRow(List<Object> rowData) {
        // The size check runs before the lock is taken, so a wrong-length row leaves every column
        // untouched.
        if (rowData.size() != columns.size()) {
            throw new IllegalArgumentException("Bounds of row data must match number of columns.");
        }

        synchronized (columns) {
            for (int i = 0; i < rowData.size(); i++) {
                columns.get(i).addValue(rowData.get(i));
            }
        }

    }

    /**
     * Gets the number of rows in this table.
     */
    public int getDataCount() {
        // The result is the largest row count of any column. A literal column reports 1, so a
        // literal column next to a value column with 3 rows gives 3. With no columns, the -1 start
        // gives 1, while columns that all report 0 give 0.
        int rowCnt = -1;
        synchronized (columns) {
            for (HistoricalColumn c : columns) {
                if (c.getRowCount() > rowCnt) {
                    rowCnt = c.getRowCount();
                }
            }
            return rowCnt < 0 ? 1 : rowCnt;
        }
    }

    @Override
    public String getLoggerName() {
        return loggerName;
    }

    /**
     * Sets the logger name for this table data.
     */
    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    /**
     * The name of the table to insert into.
     * This property is also used as part of the signature of this record.
     */
    public String getTablename() {
        return tableName;
    }

    public void setTablename(String value) {
        this.tableName = value;
    }

    @Override
    public CacheOptimizedSchema getSchema() {
        return this;
    }

    @Override
    public String getSignature() {
        // A table "Hist" with columns "A" and "B" gives "hist{a,b}". Lowercasing makes grouping
        // ignore case in the table and column names.
        StringBuilder ret = new StringBuilder();
        ret.append(getTablename()).append("{");

        for (int i = 0; i < getColumns().size(); i++) {
            if (i > 0) {
                ret.append(",");
            }
            ret.append(getColumns().get(i).getName());
        }
        ret.append("}");

        return ret.toString().toLowerCase();
    }

    @Override
    public Object getValueData() {
        // The array has one entry per column in column order, which is the layout createData
        // expects back.
        List<HistoricalColumn> cols = getColumns();
        Object[] data = new Object[cols.size()];
        for (int i = 0; i < cols.size(); i++) {
            data[i] = cols.get(i).getSerializableValue();
        }
        return data;
    }

    public HistoricalData createData(Object valueData) throws Exception {
        // The new record gets this record's table name and copies of its columns. Its logger name
        // is left unset.
        BasicHistoricalRecord ret = new BasicHistoricalRecord();

        Object[] rawData = null;
        if (valueData == null || !(Object[].class.isAssignableFrom(valueData.getClass()))) {
            throw new IllegalArgumentException("NULL or invalid data passed into record schema.");
        } else {
            rawData = (Object[]) valueData;
        }

        if (getColumns().size() != (rawData == null ? 0 : rawData.length)) {
            throw new IllegalArgumentException("Provided data does not match columns of record.");
        }

        ret.setTablename(getTablename());
        for (int i = 0; i < getColumns().size(); i++) {
            HistoricalColumn c = getColumns().get(i);

            // copy brings over the column name and, for literal columns, the literal value. Only
            // value columns then receive the cached entry at the same index.
            HistoricalColumn copy = c.copy();
            if (ValueHistoricalColumn.class.isAssignableFrom(copy.getClass())) {
                ((ValueHistoricalColumn) copy).setSerializableValue(rawData[i]);
            }
            ret.getColumns().add(copy);
        }

        return ret;
    }

    /**
     * Only records with the same lowercased table and column names share a group.
     */
    @Override
    public String getGroupId() {
        return getSignature();
    }

    @Override
    public void groupData(GroupableData other) {
        if (!(other instanceof BasicHistoricalRecord)) {
            throw new IllegalArgumentException("The provided data cannot be grouped to this data- it is a different type.");
        }

        BasicHistoricalRecord otherRec = (BasicHistoricalRecord) other;
        List<HistoricalColumn> otherCols = otherRec.getColumns();

        // Values are read by position, so the other record must list its columns in the same
        // order, and addRow throws if the column counts differ. For every row index, a literal
        // column returns its single value.
        for (int row = 0; row < otherRec.getDataCount(); row++) {
            Object[] data = new Object[otherCols.size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = otherCols.get(i).getValue(row);
            }
            addRow(Arrays.asList(data));
        }
    }

    /**
     * Subclasses can return false so that each row is executed on its own instead of being sent in
     * one batch.
     */
    protected boolean useBatching() {
        return true;
    }

    @Override
    public void storeToConnection(SRConnection conn) throws Exception {
        PreparedStatement stmt = null;
        try {
            String query = getQuery(conn.getParentDatasource().getTranslator());
            stmt = conn.prepareStatement(query);

            for (int row = 0; row < getDataCount(); row++) {
                // JDBC parameter indexes start at 1. Skipped columns take no index, which keeps
                // the numbering in step with the '?' placeholders from getQuery.
                int param = 1;
                for (int i = 0; i < getColumns().size(); i++) {
                    HistoricalColumn col = getColumns().get(i);
                    if (col instanceof LiteralHistoricalColumn || !(col instanceof ValueHistoricalColumn)) {
                        continue;
                    }
                    Object val = col.getValue(row);
                    stmt.setObject(param++, val);
                }

                if (useBatching()) {
                    stmt.addBatch();
                } else {
                    stmt.execute();
                }
            }

            if (useBatching()) {
                stmt.executeBatch();
            }

        } finally {
            // Errors on close are swallowed so they cannot replace an exception thrown in the try.
            // The connection itself is left open for the caller.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * For table t, a value column a and a literal column b holding CURRENT_TIMESTAMP, with a quote
     * char of ", the result is INSERT INTO t("a","b") VALUES(?,CURRENT_TIMESTAMP). A null literal
     * is appended by StringBuffer as the text null.
     */
    protected String getQuery(DBTranslator translator) {
        StringBuffer colList = new StringBuffer();
        StringBuffer valList = new StringBuffer();
        // Quoting is on here. A subclass can override quoteColumnNames to insert bare names.
        String qc = quoteColumnNames() ? translator.getColumnQuoteChar() : "";

        for (int i = 0; i < getColumns().size(); i++) {
            if (i > 0) {
                colList.append(",");
                valList.append(",");
            }
            HistoricalColumn col = getColumns().get(i);
            colList.append(qc).append(col.getName()).append(qc);

            if (col instanceof LiteralHistoricalColumn) {
                valList.append(((LiteralHistoricalColumn) col).getValue());

            } else if (col instanceof ValueHistoricalColumn) {
                valList.append("?");

            }
        }
        return String.format("INSERT INTO %s(%s) VALUES(%s)", getTablename(), colList.toString(), valList.toString());

    }

}
