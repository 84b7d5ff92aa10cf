/*
 * Stores table rows column by column: each HistoricalColumn keeps one column's values for every
 * row, and addRow spreads a row's values over the columns in order. The signature, which is the
 * table name plus the lowercased column names, also serves as the group id, so groupData appends
 * rows from records bound for the same table and columns. storeToConnection turns the record into
 * one parameterized INSERT, run once per row or as a batch. getValueData and createData pass
 * column values through an Object[] for caching, and the nested flavor writes and reads the record
 * as record, row and col XML elements.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.xmlserialization.simple.Element;
import com.garvozo.ignition.common.xmlserialization.simple.SimpleXMLReader;
import com.garvozo.ignition.common.xmlserialization.simple.SimpleXMLWriter;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;

/**
 * class for storing data related to basic (table) record structure data. It is a simple implementation
 * of {@link DatasourceData}, and records with the same signature can be grouped so their rows are
 * stored together.
 */
public class BasicHistoricalRecord implements DatasourceData, CacheOptimizedData, CacheOptimizedSchema, GroupableData {

    /**
     * Shared by every instance; its type id is the one DatasourceData uses.
     */
    public static final HistoricalRecordFlavor FLAVOR = new HistoricalRecordFlavor();

    private static final long serialVersionUID = -4407636738476845719L;

    /**
     * This list is also the lock for addRow and getDataCount. getColumns hands out this same list,
     * so edits made through it do not take that lock.
     */
    private List<HistoricalColumn> columns = new ArrayList<HistoricalColumn>();

    private String tableName;

    private String loggerName;

    /**
     * default constructor, just creates an empty set of columns.
     */
    public BasicHistoricalRecord() {
    }

    /**
     * creates a record to store to the specified table, with the specified logger name, if present.
     */
    public BasicHistoricalRecord(String tableName, String loggerName) {
        super();
        this.tableName = tableName;
        this.loggerName = loggerName;
    }

    public HistoryFlavor getFlavor() {
        return FLAVOR;
    }

    /**
     * @return a live reference to the list of columns in this record
     */
    public List<HistoricalColumn> getColumns() {
        return this.columns;
    }

    /**
     * add a new column to this record
     *
     * @param column the column to add.
     */
    public void addColumn(HistoricalColumn column) {
        this.columns.add(column);
    }

    /**
     * convenience method for adding a null value column
     *
     * @param name the name of the column to add.
     */
    public void addColumn(String name) {
        addColumn(new ValueHistoricalColumn(name));
    }

    /**
     * convenience method for adding a valued column to the record.
     *
     * @param name  the column name
     * @param value the value
     */
    public void addColumn(String name, QualifiedValue value) {
        addColumn(new ValueHistoricalColumn(name, value));
    }

    /**
     * might be overridden in subclasses that need to allow non-standard column naming.
     *
     * @return whether to quote column names in the generated sql.
     */
    public boolean quoteColumnNames() {
        // When false, getQuery puts an empty string instead of the translator's quote character
        // around column names.
        return true;
    }

    /**
     * function for adding a new row of values to this data
     *
     * @param rowData the row data- must match number of columns
     */
    public void addRow(List<Object> rowData) {
        // Value i goes to column i, so the list must follow getColumns order; for example, columns
        // [t_stamp, value] take [ts, 42]. A size mismatch throws IllegalArgumentException and adds
        // nothing.
        if (rowData.size() != columns.size())
            throw new IllegalArgumentException("Bounds of row data must match number of columns.");

        // Held while adding, so concurrent addRow calls cannot interleave values of different rows
        // across the columns.
        synchronized (columns) {
            for (int i = 0; i < rowData.size(); i++)
                columns.get(i).addValue(rowData.get(i));
        }
    }

    public int getDataCount() {
        // Takes the largest row count of any column. Starting at -1 means a record with no columns
        // reports 1 row, while columns holding no values report 0. For example, columns with 3 and
        // 5 values give 5.
        int rowCnt = -1;
        synchronized (columns) {
            for (HistoricalColumn c : columns) {
                if (c.getRowCount() > rowCnt)
                    rowCnt = c.getRowCount();
            }
            return rowCnt < 0 ? 1 : rowCnt;
        }
    }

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
        this.tableName = value;
    }

    public CacheOptimizedSchema getSchema() {
        return this;
    }

    @Override
    public String getSignature() {
        // For example, table "Hist" with columns "T_Stamp" and "Value" gives
        // "hist{t_stamp,value}"; letter case is dropped, but column order counts.
        StringBuilder ret = new StringBuilder();
        ret.append(getTablename()).append("{");

        for (int i = 0; i < getColumns().size(); i++) {
            if (i > 0)
                ret.append(",");

            ret.append(getColumns().get(i).getName());
        }

        ret.append("}");
        return ret.toString().toLowerCase();
    }

    public Object getValueData() {
        // Produces one serializable value per column, in column order, which is the layout
        // createData checks and reads back.
        List<HistoricalColumn> cols = getColumns();
        Object[] data = new Object[cols.size()];
        for (int i = 0; i < cols.size(); i++) {
            data[i] = cols.get(i).getSerializableValue();
        }
        return data;
    }

    /**
     * Builds a new record from this schema plus an Object[] produced by getValueData. The table
     * name carries over, but the logger name stays unset.
     */
    public HistoricalData createData(Object valueData) throws Exception {
        BasicHistoricalRecord ret = new BasicHistoricalRecord();
        Object[] rawData = null;
        // Anything other than an Object[], including null, is rejected, and so is an array whose
        // length differs from the column count.
        if (valueData == null || !Object[].class.isAssignableFrom(valueData.getClass()))
            throw new IllegalArgumentException("NULL or invalid data passed into record schema.");

        rawData = (Object[]) valueData;
        if (getColumns().size() != (rawData == null ? 0 : rawData.length))
            throw new IllegalArgumentException("Provided data does not match columns of record.");

        ret.setTablename(getTablename());
        for (int i = 0; i < getColumns().size(); i++) {
            HistoricalColumn c = getColumns().get(i);
            // just do a quick copy
            HistoricalColumn copy = c.copy();
            if (ValueHistoricalColumn.class.isAssignableFrom(copy.getClass())) {
                ((ValueHistoricalColumn) copy).setSerializableValue(rawData[i]);
            }
            ret.getColumns().add(copy);
        }
        return ret;
    }


    /**
     * Equal to the signature, so only records with the same table and the same column names in the
     * same order group together.
     */
    public String getGroupId() {
        return getSignature();
    }

    /**
     * Appends every row of the other record to this one by column index and returns this; the
     * other record is left as it is. A record with a different column count makes addRow throw.
     */
    public GroupableData groupData(GroupableData other) {
        if (!(other instanceof BasicHistoricalRecord))
            throw new IllegalArgumentException("The provided data cannot be grouped to this data- it is a different type.");

        BasicHistoricalRecord otherRec = (BasicHistoricalRecord) other;
        List<HistoricalColumn> otherCols = otherRec.getColumns();

        for (int row = 0; row < otherRec.getDataCount(); row++) {
            Object[] data = new Object[otherCols.size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = otherCols.get(i).getValue(row);
            }
            this.addRow(Arrays.asList(data));
        }

        return this;
    }


    /**
     * @return whether to batch the inserts of the rows in this record instead of executing one row at a time.
     */
    protected boolean useBatching() {
        return true;
    }

    /**
     * Prepares the statement from getQuery, then for each row binds only the non-literal columns
     * to 1-based parameters, because literals are already written into the SQL. For example,
     * columns a (value), b (literal) and c (value) give parameter 1 from a and parameter 2 from c.
     */
    public void storeToConnection(SRConnection conn) throws Exception {
        PreparedStatement stmt = null;
        try {
            String query = getQuery(conn.getParentDatasource().getTranslator());
            stmt = conn.prepareStatement(query);
            for (int row = 0; row < getDataCount(); row++) {
                int param = 1;
                for (int i = 0; i < getColumns().size(); i++) {
                    HistoricalColumn col = getColumns().get(i);
                    if (col instanceof LiteralHistoricalColumn)
                        continue;
                    Object val = col.getValue(row);
                    stmt.setObject(param++, val);
                }
                // With batching, each row is queued and all rows are sent once after the loop;
                // otherwise each row runs as soon as it is bound.
                if (useBatching())
                    stmt.addBatch();
                else
                    stmt.execute();
            }

            if (useBatching())
                stmt.executeBatch();
        } finally {
            // Close failures are swallowed so they neither hide an earlier exception nor fail a
            // store that has already run.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ignored) {
                }
            }
        }
    }


    /**
     * Value columns get a placeholder and literal columns get their text. For example, with quote
     * char " and value columns a and b on table t, the result is INSERT INTO t("a","b")
     * VALUES(?,?); the table name is not quoted.
     */
    protected String getQuery(DBTranslator translator) {
        StringBuffer colList = new StringBuffer();
        StringBuffer valList = new StringBuffer();
        String qc = quoteColumnNames() ? translator.getColumnQuoteChar() : "";
        for (int i = 0; i < getColumns().size(); i++) {
            if (i > 0) {
                colList.append(",");
                valList.append(",");
            }

            HistoricalColumn col = getColumns().get(i);
            colList.append(qc).append(col.getName()).append(qc);
            if (col instanceof LiteralHistoricalColumn)
                valList.append(((LiteralHistoricalColumn) col).getValue());
            else if (col instanceof ValueHistoricalColumn)
                valList.append("?");
        }

        return String.format("INSERT INTO %s(%s) VALUES(%s)", getTablename(), colList.toString(), valList.toString());
    }

    /**
     * Shares the type id of DatasourceData and passes "record" as its second argument.
     */
    protected static class HistoricalRecordFlavor extends HistoryFlavor {

        public HistoricalRecordFlavor() {
            super(DatasourceData.FLAVOR.typeId(), "record", null);
        }

        /**
         * Writes one record element carrying the table name, one row element per data row, and for
         * each column a col element. Each col holds the column name, the value's class name (empty
         * for null) and the encoded value; Col.getValue uses the class name to coerce the value
         * back.
         */
        @Override
        public void writeToXml(SimpleXMLWriter writer, HistoricalData data) throws Exception {
            BasicHistoricalRecord r = (BasicHistoricalRecord) data;

            writer.startElement("record", "table", r.getTablename());
            for (int row = 0; row < r.getDataCount(); row++) {
                writer.startElement("row");

                for (HistoricalColumn c : r.getColumns()) {
                    Object v = c.getValue(row);
                    writer.writeElement("col", Arrays.asList("name", c.getName(), "type",
                            v == null ? "" : v.getClass().getName()), writer.encodeValue(v));
                }
                writer.endElement();
            }

            writer.endElement();
        }

        public SimpleXMLReader<HistoricalData> getXmlImportHandler(GatewayContext context) {
            return new HistoricalRecordXmlReader();
        }

    }

    protected static class HistoricalRecordXmlReader extends HistoricalDataXmlReader {

        public HistoricalRecordXmlReader() {
            super();
        }

        /**
         * Registers these element classes so the record, row and col tags written by writeToXml
         * map onto them.
         */
        @Override
        protected void initializeMappings() {
            // add our subclasses to the mapping
            super.initializeMappings();
            elemTypeDictionary.put("record", Record.class);
            elemTypeDictionary.put("row", Row.class);
            elemTypeDictionary.put("col", Col.class);
        }

        /**
         * Gathers the rows and the union of column names seen in any row, then builds the record
         * in getValue.
         */
        protected static class Record extends Element {

            List<Row> rows = new ArrayList<Row>();

            Set<String> colNames = new HashSet<String>();

            String tableName;

            public Record() {
            }

            public void addChild(Element child) throws Exception {
                // Children are assumed to be rows; any other element throws ClassCastException.
                Row r = (Row) child;
                this.colNames.addAll(r.colToVal.keySet()); // just add any column names we see
                rows.add((Row) child);
            }

            public void setAttributes(Attributes attr) throws Exception {
                this.tableName = attr.getValue("table");
            }

            /**
             * Column order comes from iterating a HashSet, so it can differ from the written
             * order. The names list is built once so the columns and each row's values line up,
             * and a row without some column gets null there.
             */
            @Override
            public Object getValue() {
                BasicHistoricalRecord r = new BasicHistoricalRecord(this.tableName, null);

                // build a column list
                List<String> names = new ArrayList<String>(colNames);
                for (String n : names)
                    r.addColumn(n);

                for (Row row : rows) {
                    List<Object> data = new ArrayList<Object>();
                    for (String n : names)
                        data.add(row.colToVal.get(n));
                    r.addRow(data);
                }

                return r;
            }
        }

        protected static class Row extends Element {

            /**
             * If one row repeats a col name, only the last value is kept.
             */
            Map<String, Object> colToVal = new HashMap<String, Object>();

            public Row() {
            }

            public void addChild(Element child) throws Exception {
                Col c = (Col) child;
                this.colToVal.put(c.getName(), c.getValue());
            }

        }

        protected static class Col extends Element {

            private String name;

            private String type;

            private String raw;

            public Col() {
            }

            public void setAttributes(Attributes attr) throws Exception {
                this.name = attr.getValue("name");
                this.type = attr.getValue("type");
            }

            public String getName() {
                return name;
            }

            public void setRawValue(String value) throws Exception {
                this.raw = value;
            }

            /**
             * Blank text gives null. With no usable type, including a class that fails to load
             * (which is logged), the raw string is returned; otherwise TypeUtilities.coerce
             * converts the text.
             */
            @Override
            public Object getValue() {
                if (StringUtils.isBlank(this.raw))
                    return null;

                Class c = null;

                try {
                    c = StringUtils.isBlank(this.type) ? null : Class.forName(this.type);
                } catch (Exception e) {
                    LoggerFactory.getLogger(this.getClass()).error(String.format("Error locating type '%s'", this.type), e);
                }

                return c == null ? this.raw : TypeUtilities.coerce(this.raw, c);
            }

            public void addChild(Element child) throws Exception {
            }
        }
    }


}
