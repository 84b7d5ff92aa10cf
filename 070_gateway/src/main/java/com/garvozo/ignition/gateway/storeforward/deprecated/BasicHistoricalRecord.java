/*
 * Legacy record of rows bound for one database table, stored column-wise: each HistoricalColumn
 * holds its values by row index, and addRow spreads a row across the columns in order. The record
 * is its own cache schema: getValueData packs each column's serializable value into an Object[],
 * and createData rebuilds a record with copied columns from such an array. storeToConnection runs
 * the INSERT built by getQuery, binding one parameter per value column for each row. Records with
 * the same lower-cased signature share a group id, groupData appends one record's rows to another,
 * and upgrade converts to the current record type.
 */
package com.garvozo.ignition.gateway.storeforward.deprecated;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.PersistentDataBundle;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A container for data that needs to be saved to a datasource.
 */
@Deprecated(since = "8.3.0")
public class BasicHistoricalRecord implements DatasourceData, CacheOptimizedData, CacheOptimizedSchema, GroupableData {

    /**
     * Fixed so that previously serialized records still deserialize; changing it breaks reading
     * them.
     */
    private static final long serialVersionUID = -4407636738476845719L;

    public static final Pair<String, String> LEGACY_CLASS_PATH = Pair.of(
        "com.garvozo.ignition.gateway.history.BasicHistoricalRecord",
        BasicHistoricalRecord.class.getName());

    /**
     * Type id "__datasourcedata__" with subtype "record"; one instance is shared by every record.
     */
    public static final HistoricalRecordFlavor FLAVOR = new HistoricalRecordFlavor();

    /**
     * Column order fixes row positions, the order of "?" placeholders and bound parameters, and
     * the positions in getValueData's array; the list is also the lock used by addRow and
     * getDataCount.
     */
    private final List<HistoricalColumn> columns = new ArrayList<>();
    private String tableName;
    private String loggerName;

    /**
     * Leaves the table and logger names null; createData uses it and then sets only the table
     * name.
     */
    public BasicHistoricalRecord() {

    }

    public BasicHistoricalRecord(String tableName, String loggerName) {
        this.tableName = tableName;
        this.loggerName = loggerName;
    }

    @Override
    public HistoryFlavor getFlavor() {
        return FLAVOR;
    }


    /**
     * Returns the internal list itself, so columns added through it become part of this record.
     */
    public List<HistoricalColumn> getColumns() {
        return columns;
    }

    public void addColumn(HistoricalColumn column) {
        columns.add(column);
    }

    public void addColumn(String name) {
        addColumn(new ValueHistoricalColumn(name));
    }

    public void addColumn(String name, QualifiedValue value) {
        addColumn(new ValueHistoricalColumn(name, value));
    }

    /**
     * Returns true; a subclass can override it to make getQuery emit bare column names.
     */
    public boolean quoteColumnNames() {
        return true;
    }

    public void addRow(List<Object> rowData) {
        // The size check runs before any column is touched: a two-value row for three columns
        // throws and leaves every column unchanged.
        if (rowData.size() != columns.size()) {
            throw new IllegalArgumentException("Bounds of row data must match number of columns.");
        }
        synchronized (columns) {
            for (int i = 0; i < rowData.size(); i++) {
                columns.get(i).addValue(rowData.get(i));
            }
        }
    }

    @Override
    public int getDataCount() {
        // The result is the largest column row count: columns with 3 and 5 rows give 5. With no
        // columns rowCnt stays -1 and the result is 1; with columns but no rows it is 0.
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

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    public String getTablename() {
        return tableName;
    }

    public void setTablename(String value) {
        tableName = value;
    }

    @Override
    public CacheOptimizedSchema getSchema() {
        return this;
    }

    @Override
    public String getSignature() {
        // For example, table "Hist" with columns "T_Stamp" and "Val" gives "hist{t_stamp,val}";
        // lower-casing makes names that differ only in case give the same signature and therefore
        // the same group id.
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
        // Holds one entry per column, each that column's whole serializable value rather than a
        // single row.
        List<HistoricalColumn> cols = getColumns();
        Object[] data = new Object[cols.size()];
        for (int i = 0; i < cols.size(); i++) {
            data[i] = cols.get(i).getSerializableValue();
        }
        return data;
    }

    @Override
    public HistoricalData createData(Object valueData) throws Exception {
        BasicHistoricalRecord ret = new BasicHistoricalRecord();
        // Accepts any array assignable to Object[], including a String[], and rejects null and
        // every other type.
        if (!(valueData != null && Object[].class.isAssignableFrom(valueData.getClass()))) {
            throw new IllegalArgumentException("NULL or invalid data passed into record schema.");
        }
        Object[] rawData = (Object[]) valueData;
        if (getColumns().size() != rawData.length) {
            throw new IllegalArgumentException("Provided data does not match columns of record.");
        }
        // Only the table name is carried over; the new record's logger name stays null.
        ret.setTablename(getTablename());
        for (int i = 0; i < getColumns().size(); i++) {
            HistoricalColumn c = getColumns().get(i);
            // The base copy creates an empty column of the same class with only the name, so a
            // value column's data comes solely from rawData and other columns are added without
            // values.
            HistoricalColumn copy = c.copy();
            if (copy instanceof ValueHistoricalColumn valCol) {
                setColumnValue(valCol, rawData[i]);
            }
            ret.getColumns().add(copy);
        }
        return ret;
    }

    private static void setColumnValue(ValueHistoricalColumn column, Object value) {
        // Nested arrays are flattened depth-first: {1, {2, 3}} adds 1, 2 and 3 to the column as
        // separate values.
        if (value instanceof Object[] valueArray) {
            Arrays.asList(valueArray).forEach(val -> setColumnValue(column, val));
        } else {
            column.addValue(value);
        }
    }

    @Override
    public String getGroupId() {
        return getSignature();
    }

    @Override
    public GroupableData groupData(GroupableData other) {
        // Each of the other record's rows is read across its columns by index and appended through
        // addRow, so its column count must equal this one's or addRow throws; this record is
        // changed and returned.
        if (!(other instanceof BasicHistoricalRecord otherRec)) {
            throw new IllegalArgumentException("The provided data cannot be grouped to this data- it is a different type.");
        }

        List<HistoricalColumn> otherCols = otherRec.getColumns();
        for (int row = 0; row < otherRec.getDataCount(); row++) {
            Object[] data = new Object[otherCols.size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = otherCols.get(i).getValue(row);
            }
            addRow(Arrays.asList(data));
        }
        return this;
    }

    // Can be turned off by overriding classes if batching is not supported by the driver
    protected boolean useBatching() {
        return true;
    }

    @Override
    public void storeToConnection(SRConnection conn) throws Exception {
        PreparedStatement stmt = null;
        try {
            // create query
            String query = getQuery(conn.getParentDatasource().getTranslator());
            stmt = conn.prepareStatement(query);

            // populate query
            for (int row = 0; row < getDataCount(); row++) {
                // Parameter numbering restarts at 1 for each row and skips literal columns, so the
                // k-th value column binds the k-th "?" built by getQuery.
                int param = 1;
                for (int i = 0; i < getColumns().size(); i++) {
                    HistoricalColumn col = getColumns().get(i);
                    if (col instanceof LiteralHistoricalColumn) {
                        continue;
                    }
                    Object val = col.getValue(row);
                    stmt.setObject(param++, val);
                }
                // With batching every row is queued and sent in one executeBatch after the loop;
                // without it each row executes immediately.
                if (useBatching()) {
                    stmt.addBatch();
                } else {
                    stmt.execute();
                }
            }

            // Execute batch if batching enabled...
            if (useBatching()) {
                stmt.executeBatch();
            }
        } finally {
            // The statement is closed even when preparing or executing throws, and an error from
            // close is discarded so it cannot replace that exception.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
        }
    }

    protected String getQuery(DBTranslator translator) {
        StringBuilder colList = new StringBuilder();
        StringBuilder valList = new StringBuilder();
        // With a translator quote char of " and value columns a and b on table hist, the query is
        // INSERT INTO hist("a","b") VALUES(?,?); the table name is not quoted.
        String qc = quoteColumnNames() ? translator.getColumnQuoteChar() : "";
        for (int i = 0; i < getColumns().size(); i++) {
            if (i > 0) {
                colList.append(",");
                valList.append(",");
            }
            HistoricalColumn col = getColumns().get(i);
            colList.append(qc).append(col.getName()).append(qc);
            // storeToConnection binds no parameter for a literal column.
            if (col instanceof LiteralHistoricalColumn) {
                valList.append(((LiteralHistoricalColumn) col).getValue());
            } else if (col instanceof ValueHistoricalColumn) {
                valList.append("?");
            }
        }
        return String.format("INSERT INTO %s(%s) VALUES(%s)", getTablename(), colList, valList);
    }

    @Override
    public PersistentDataBundle<?> upgrade(String engineId) {
        // Builds the current record type with the same table and logger names, then upgrades each
        // column in order.
        var bhr = new com.garvozo.ignition.gateway.storeforward.data.history.BasicHistoricalRecord(getTablename(), getLoggerName());

        getColumns().forEach(col -> bhr.addColumn(col.upgrade()));

        // The upgraded record is wrapped in a bundle under a storage key built from engineId.
        return PersistentDataBundle.of(StorageKey.repeated(engineId), bhr);
    }

    protected static class HistoricalRecordFlavor extends HistoryFlavor {

        public HistoricalRecordFlavor() {
            // Has no description key, and its toString is "__datasourcedata__/record".
            super("__datasourcedata__", "record", null);
        }
    }
}
