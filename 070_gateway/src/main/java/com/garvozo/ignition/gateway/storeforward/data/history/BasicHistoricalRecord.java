package com.garvozo.ignition.gateway.storeforward.data.history;

import com.google.protobuf.InvalidProtocolBufferException;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.history.encoding.HistoricalRecordProto.BasicHistoricalRecordPB;
import com.garvozo.ignition.gateway.storeforward.SubSystemIdentifiers;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.flavor.DefaultPersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.serialization.DeserializationContext;
import com.garvozo.ignition.gateway.storeforward.serialization.PersistentSerializer;
import com.garvozo.ignition.gateway.storeforward.serialization.SerializationContext;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.DeserializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.SerializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.util.HistorySerializerHelper;
import com.garvozo.ignition.gateway.storeforward.sinks.HistoricalRecordSink;
import com.garvozo.ignition.gateway.storeforward.sinks.annotations.DataSinkBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The default implementation of a historical record that will be sent to be inserted in the datasource indicated.
 */
@DataSinkBinding(value = HistoricalRecordSink.class, reflectionPossible = true)
public class BasicHistoricalRecord implements PersistentData {
    /**
     * The persistent flavor that indicates the bytes, json, jelement, pb pair when serializing this class.
     */
    public static final PersistentFlavor<BasicHistoricalRecord> FLAVOR =
        new DefaultPersistentFlavor<>("historical_record", new LocalizedString("PersistentFlavor.HistoricalRecord"),
                                      new BasicHistoricalRecord.Serializer(), SubSystemIdentifiers.DATASOURCE,
                                      BasicHistoricalRecord.class);

    /**
     * The columns in this record. While multiple inserts will have the same record, their actual data will be stored in
     * the columns.
     */
    protected final List<HistoricalColumn> columns = new ArrayList<>();
    /**
     * The name of the table within the database the data will be inserted to.
     */
    protected String tableName;
    /**
     * This is the unique name of this particular logger.
     */
    protected String loggerName;

    /**
     * Creates a new record with the supplied table, and logger name.
     *
     * @param tableName  the name of the table the columns in this record will be inserted to
     * @param loggerName the name of the logger that created this record
     */
    public BasicHistoricalRecord(String tableName, String loggerName) {
        this.tableName = tableName;
        this.loggerName = loggerName;
    }

    /**
     * Creates a new historical record with the same signature, but a defensive copy is completed, so the other record
     * can still be manipulated without affecting this copy.
     *
     * @param other the record be copied.
     */
    public BasicHistoricalRecord(BasicHistoricalRecord other) {
        this.tableName = other.tableName;
        this.loggerName = other.loggerName;

        // Deep clone the columns so this copy does not share data with the other record.
        this.columns.addAll(other.columns.stream().map(HistoricalColumn::copy).toList());
    }

    @Override
    public @NonNull PersistentFlavor<? extends BasicHistoricalRecord> getFlavor() {
        return FLAVOR;
    }

    public List<HistoricalColumn> getColumns() {
        // Returns a snapshot copy taken under the columns lock, so callers can iterate it while
        // other threads add rows; edits to the returned list never reach this record, though the
        // column objects themselves are shared.
        synchronized (columns) {
            return new ArrayList<>(columns);
        }
    }

    public void addColumn(HistoricalColumn column) {
        // Every access to the column list locks on the list itself; any new code that reads or
        // changes columns must take the same lock or risk a concurrent modification.
        synchronized (columns) {
            this.columns.add(column);
        }
    }

    /**
     * Adds a column to this record with the supplied name. The value will be a {@link ValueHistoricalColumn}.
     *
     * @param name the name of the column
     */
    public void addColumn(String name) {
        this.addColumn(new ValueHistoricalColumn(name));
    }

    /**
     * Adds a column to this record with the supplied name. The value will be a QualifiedValue.
     *
     * @param name  the name of the column
     * @param value the value to insert into the datasource; its underlying value is stored as the first row.
     */
    public void addColumn(String name, QualifiedValue value) {
        this.addColumn(new ValueHistoricalColumn(name, value));
    }

    /**
     * Adds data to the provided columns. The row information must match the quantity and ordering of columns.
     * Otherwise, an {@link IllegalArgumentException} will be thrown.
     * <br>
     * The order of the values matches the order of the columns. For example, if the columns are
     * <code>List.of(new ValueHistoricalColumn("source"), new ValueHistoricalColumn("event_time"))</code>, then the
     * values must be <code>List.of("[tbd]tag", 10_000L);</code>
     *
     * @param rowData the data to be inserted into this record.
     */
    public void addRow(List<Object> rowData) {
        synchronized (columns) {
            // first check to see if the actual data size is equal to the column size
            if (rowData.size() != columns.size()) {
                throw new IllegalArgumentException("Bounds of row data must match number of columns.");
            }

            // Values are matched to columns by position only; swapping the order of the row data
            // stores each value in the wrong column without any error.
            IntStream.range(0, rowData.size()).forEach(i -> columns.get(i).addValue(rowData.get(i)));
        }
    }

    /**
     * Returns a string that indicates this structure's signature based on the columns in this historical record. This
     * is meant to reflect the table name, and its columns in a similar structure as an SQL statement. The returned
     * string will be
     *
     * <pre>
     *     {@code
     *      [tableName]{[column 1 name],[column 2 name],...}
     *     }
     * </pre>
     * <p>
     * It will be lowercase to prevent potential mismatches.
     *
     * @return a lowercase signature string indicating the structure of this historical record.
     */
    public String getStructureSignature() {
        // The signature is built from names alone, so two records with the same table and column
        // names but different column kinds, such as literal and value columns, still count as
        // matching. Example: table "Events" with columns "source" and "t_stamp" gives
        // "events{source,t_stamp}".
        var value = tableName + "{" + this.getColumnCommaSeparated("") + "}";
        return value.toLowerCase();
    }

    /**
     * Gets the number of values currently cached within the columns. The max value is used because some columns may
     * represent data that occurs only once.
     *
     * @return the max <code>rowCount</code> in the <code>columns</code> or 1.
     */
    @Override
    public int getDataCount() {
        synchronized (columns) {
            // An empty record reports 1, not 0, and a record whose columns hold 0, 1 and 3 values
            // reports 3; counting callers such as PersistentDataUtil.size depend on this maximum.
            return columns.stream().mapToInt(HistoricalColumn::getRowCount).max().orElse(1);
        }
    }

    public String getLoggerName() {
        return loggerName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Attempts to coalesce data from the provided historical record into this record.
     *
     * @param other the historical record whose data should be copied into this record. Because this is coalescing, the
     *              other record does <b><u>not</u></b> need to be cleared.
     * @return a reference to itself
     * @throws IllegalArgumentException if the provided record is not the same structurally as this one.
     */
    public BasicHistoricalRecord coalesce(BasicHistoricalRecord other) {
        // Records are only merged when their signatures match, because doCoalesce copies values by
        // column position.
        if (this.isInvalidSignature(other)) {
            throw new IllegalArgumentException("The provided data cannot be coalesced into this record. They have " +
                                               "non-matching signatures!");
        }

        return this.doCoalesce(other);
    }

    /**
     * Attempts to coalesce a list of historical records into this one.
     *
     * @param other a non-null list of historical records that should be flattened into one historical record. Because
     *              this is coalescing, the historical records do <b><u>not</u></b> need to be cleared.
     * @return a reference to itself
     * @throws IllegalArgumentException if any of the records do not have matching signatures with this historical
     *     record.
     */
    public BasicHistoricalRecord coalesce(List<BasicHistoricalRecord> other) {
        // Every record is checked before any is merged, so a single mismatch throws and leaves
        // this record unchanged rather than partly coalesced.
        var invalidSignature = other.stream().anyMatch(this::isInvalidSignature);
        if (invalidSignature) {
            throw new IllegalArgumentException("The provided data cannot be coalesced into this record. Not all " +
                                               "historical records provided have matching signature!");
        }

        // Coalescing this record with itself would add rows to the same list while it is being
        // read, because doCoalesce reads the source columns without a lock.
        other.forEach(this::doCoalesce);

        return this;
    }

    private BasicHistoricalRecord doCoalesce(BasicHistoricalRecord other) {
        // The other record's column list is read directly, without taking its lock, so the other
        // record must not be changing while it is being coalesced.
        var otherCols = other.columns;
        // Rows run up to the other record's largest column count, so a column that holds fewer
        // values than that maximum, such as a literal column, is read at rows past its own count;
        // what that read returns depends on the column type.
        IntStream.range(0, other.getDataCount()).forEach(row -> {
            // create a list of all the column values for this row
            var data = otherCols.stream().map(column -> column.getValue(row)).toList();

            // add this row to this historical record
            this.addRow(data);
        });

        return this;
    }

    private boolean isInvalidSignature(BasicHistoricalRecord historicalRecord) {
        // Signatures are already lowercased, so ignoring case here adds no further tolerance.
        return !getStructureSignature().equalsIgnoreCase(historicalRecord.getStructureSignature());
    }

    private String getColumnCommaSeparated(String columnQuoteCharacter) {
        synchronized (columns) {
            // The quote string is placed on both sides of every name; passing an empty string
            // gives bare names, which is how the signature is built.
            return columns.stream().map(column -> columnQuoteCharacter + column.getName() + columnQuoteCharacter)
                          .collect(Collectors.joining(","));
        }
    }

    public String getQuery(DBTranslator translator) {
        List<String> valList;
        synchronized (columns) {
            // literal columns are written inline, value columns become parameter placeholders.
            valList = columns.stream().map(column -> {
                // Literal column values are placed directly into the SQL text, so only value
                // columns are bound as "?" parameters, and parameter order follows the order of
                // the value columns.
                if (column instanceof LiteralHistoricalColumn literalColumn) {
                    return literalColumn.getValue();
                } else if (column instanceof ValueHistoricalColumn) {
                    return "?";
                }

                // A column of any other kind adds an empty entry, which still produces a comma in
                // the VALUES list.
                return "";
            }).toList();
        }

        var columnsString = this.getColumnCommaSeparated(translator.getColumnQuoteChar());
        // Example: table "events" with value columns a and b and a double-quote character gives
        // INSERT INTO events("a","b") VALUES(?,?). The table name itself is not quoted.
        return String.format("INSERT INTO %s(%s) VALUES(%s)", tableName, columnsString, String.join(",", valList));
    }

    @Override
    public String toString() {
        return "BasicHistoricalRecord{" +
               "columns=" +
               columns +
               ", tableName='" +
               tableName +
               '\'' +
               ", loggerName='" +
               loggerName +
               '\'' +
               '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BasicHistoricalRecord that)) return false;
        return Objects.equals(columns, that.columns) && Objects.equals(tableName, that.tableName) && Objects.equals(
            loggerName, that.loggerName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(columns, tableName, loggerName);
    }

    private static class Serializer
        implements PersistentSerializer<BasicHistoricalRecord, BasicHistoricalRecordPB> {
        @Override
        public byte[] toBytes(BasicHistoricalRecord data, @Nullable SerializationContext context) {
            return HistorySerializerHelper.historicalRecordToProto(data).toByteArray();
        }

        @Override
        public String toJson(BasicHistoricalRecord data, @Nullable SerializationContext context)
            throws SerializeException {
            try {
                return HistorySerializerHelper.historicalRecordToJson(data);
            } catch (InvalidProtocolBufferException e) {
                throw new SerializeException("Unable to convert '%s' into a Json string!".formatted(
                    getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public JsonElement toJsonElement(BasicHistoricalRecord data, @Nullable SerializationContext context)
            throws SerializeException {
            try {
                // Builds the JSON string first and then parses it, so this produces the same
                // content as toJson.
                return JsonParser.parseString(HistorySerializerHelper.historicalRecordToJson(data));
            } catch (InvalidProtocolBufferException e) {
                throw new SerializeException("Unable to convert '%s' into a JsonElement!".formatted(
                    getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public BasicHistoricalRecordPB toProtoMessage(BasicHistoricalRecord data, @Nullable SerializationContext context) {
            return HistorySerializerHelper.historicalRecordToProto(data);
        }

        @Override
        public BasicHistoricalRecord fromBytes(byte[] bytes, @Nullable DeserializationContext context)
            throws DeserializeException {
            try {
                return HistorySerializerHelper.protoToHistoricalRecord(BasicHistoricalRecordPB.parseFrom(bytes));
            } catch (Exception e) {
                throw new DeserializeException("Unable to create a '%s' from the provided bytes!".formatted(
                    getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public BasicHistoricalRecord fromJson(String json, @Nullable DeserializationContext context)
            throws DeserializeException {
            try {
                return HistorySerializerHelper.jsonToHistoricalRecord(json);
            } catch (InvalidProtocolBufferException e) {
                throw new DeserializeException("Unable to create a '%s' from the provided Json string!".formatted(
                    getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public BasicHistoricalRecord fromJsonElement(JsonElement jsonElement, @Nullable DeserializationContext context)
            throws DeserializeException {
            try {
                return HistorySerializerHelper.jsonToHistoricalRecord(jsonElement.toString());
            } catch (InvalidProtocolBufferException e) {
                throw new DeserializeException("Unable to create a '%s' from the provided JsonElement!".formatted(
                    getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public BasicHistoricalRecord fromProtoMessage(BasicHistoricalRecordPB message, @Nullable DeserializationContext context) {
            return HistorySerializerHelper.protoToHistoricalRecord(message);
        }

        @Override
        public @NonNull Class<BasicHistoricalRecord> getCompatibleClass() {
            return BasicHistoricalRecord.class;
        }
    }
}
