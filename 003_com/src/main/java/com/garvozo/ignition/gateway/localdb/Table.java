/*
 * Models one database table's schema (name, columns, primary key, foreign keys and sequence names)
 * and turns it into SQL DDL. A Table is filled from one of three sources: record metadata, the
 * JDBC metadata of a live database under schema PUBLIC, or another Table being copied into this
 * dialect. It then emits a CREATE statement, a follow-up list of constraint, sequence and index
 * statements, or two phases of ALTER statements that move an existing table, passed as the
 * argument, to this one. Subclasses must supply sequence lookup and may override quoting, type
 * mapping, literal conversion and the sqlDefinition_ hooks. The inner key and column classes are
 * non-static, so their DDL uses the owning table's dialect.
 */
package com.garvozo.ignition.gateway.localdb;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.sql.DataSource;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldReference;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

import static java.sql.Types.VARCHAR;
import static java.util.Locale.ENGLISH;
import static fenmevik.dataset.SGeneratorMode.SSEQUENCE;

public abstract class Table {

    /**
     * Upper-cased with the ENGLISH locale by the metadata and DataSource builders, copied as-is
     * from another table, and kept exactly as given by buildNew.
     */
    protected String name;

    /**
     * Kept in source order. Column equality compares only names, case-insensitively, so list
     * removeAll calls on these lists diff by name alone.
     */
    protected List<Column> columns = new ArrayList<>();

    /**
     * Null after buildNew, or when the database reports no primary key. buildFor(meta) always sets
     * it, though its column list may be empty.
     */
    protected PrimaryKey pk;

    protected List<ForeignKey> fks = new ArrayList<>();

    protected List<String> sequences = new ArrayList<>();

    /**
     * Only buildFor(String, DataSource) sets this; every other builder leaves it false.
     */
    boolean tableExists = false;

    public boolean tableExists() {
        return tableExists;
    }

    /**
     * Copies another table's definition. pk and the foreign key objects are rebuilt for this
     * dialect, and each column is copied, which turns its default into a query literal for this
     * dialect.
     */
    public Table buildFor(Table other) {
        this.name = other.name;
        this.pk = (other.pk == null) ? null : new PrimaryKey(other.pk.constraintName, new ArrayList<>(other.pk.columns));
        // Keys and sequences are appended, so calling this on a table that already has keys or
        // sequences merges the two lists.
        for (ForeignKey fk : other.fks) {
            ForeignKey copy = new ForeignKey(fk.constraintName, fk.remoteTableName);
            // The FKPair objects themselves are shared between the two tables; only the list
            // holding them is new.
            copy.pairs.addAll(fk.pairs);
            this.fks.add(copy);
        }
        this.sequences.addAll(other.sequences);

        for (Column c : other.columns) {
            this.columns.add(new Column(c));
        }

        return this;
    }

    /**
     * Build this table data based on the specified meta
     * @param meta The SRecordMeta to inspect for meta data
     * @return this
     */
    public Table buildFor(SRecordMeta<? extends SRecordInstance> meta) {
        this.name = meta.getTableName().toUpperCase(ENGLISH);
        // Uses the meta's primary key fields and names the constraint PK_<TABLE>.
        this.pk = new PrimaryKey(meta);

        for (SFieldMeta fld : meta.getFieldMetas()) {
            // Reference fields become foreign keys and add no column here; every other field is
            // cast to a scalar and becomes a column.
            if (!(fld instanceof SFieldReference)) {
                SFieldScalar scalar = (SFieldScalar)fld;
                columns.add(new Column(scalar));

                if (scalar.getGeneratorMode() == SSEQUENCE) {
                    // The first element of the generator parameters is taken as the sequence name
                    // and upper-cased.
                    sequences.add(((String)scalar.getGeneratorParameter()[0]).toUpperCase(ENGLISH));
                }
            } else {
                fks.add(new ForeignKey((SFieldReference)fld));
            }
        }

        return this;
    }

    /**
     * Opens a connection that the try-with-resources closes. When the table is not found, the
     * columns, keys and sequences keep whatever they held before, which on a fresh instance means
     * empty lists and a null pk.
     */
    public Table buildFor(String tableName, DataSource db) throws SQLException {
        tableName = tableName.toUpperCase(ENGLISH);

        this.name = tableName;

        try (Connection con = db.getConnection()) {
            DatabaseMetaData metadata = con.getMetaData();
            if (findTable(tableName, metadata)) {
                tableExists = true;

                // Each lookup replaces the corresponding field rather than appending to it, unlike
                // the other builders.
                columns = findColumns(tableName, metadata);
                pk = findPrimaryKey(tableName, metadata);
                fks = findForeignKeys(tableName, metadata);
                sequences = findSequences(tableName, con);
            } else {
                tableExists = false;
            }
        }

        return this;
    }

    protected abstract List<String> findSequences(String tableName, Connection con) throws SQLException;

    /**
     * Sets only the name, without upper-casing; columns and keys stay empty and pk stays null.
     */
    public Table buildNew(String name) {
        this.name = name;

        return this;
    }

    /**
     * Get the string used to quote column names. By default this is the same as {@link #qc()}.
     */
    public String colQC() {
        return qc();
    }

    /**
     * Get the string used to quote tables and other database primitives. By default this is empty.
     */
    public String qc() {
        return "";
    }

    /**
     * Can this table perform an alter on the given table?
     * @param existingTable The current table
     * @return true if this table can perform ALTER
     */
    public boolean canAlterFrom(Table existingTable) {
        return true;
    }

    /**
     * When false, phase 2 skips primary key and foreign key changes and UNIQUE additions, and
     * getConstraintDdl skips UNIQUE additions.
     */
    protected boolean supportsConstraintModification() {
        return true;
    }

    /**
     * Calculate a string representing an INSERT INTO ... SELECT command that can be used
     * to copy data from another table into this table
     * @param originalTable The original table we want to read data from. Columns should match up
     * @param sourceName The name of the source to read data from. This is usually either the name of the original table
     *                   or the temporary table to read data from.
     * @return A command in the form of INSERT INTO tablename(...cols...) SELECT ... cols ... FROM ...sourceName...
     */
    public String getTransferCommand(Table originalTable, String sourceName) {
        // Only columns present in both tables are listed, in the original table's order, spelled
        // as this table names them. Example: original A,B,C and this table B,C,D give "INSERT INTO
        // T(B,C) SELECT B,C FROM src" with the default empty quote.
        StringBuilder columnList = new StringBuilder();
        for (Column thatCol : originalTable.getColumns()) {
            Column thisCol = findColumn(thatCol.name);
            if (thisCol != null) {
                columnList.append(colQC()).append(thisCol.getName()).append(colQC()).append(",");
            }
        }

        // get rid of trailing comma
        if (columnList.length() > 0) columnList.setLength(columnList.length() - 1);

        return String.format("INSERT INTO %s(%s) SELECT %s FROM %s", getTableName(), columnList.toString(), columnList.toString(), sourceName);
    }

    private static boolean findTable(String tableName, DatabaseMetaData metadata) throws SQLException {
        // Catalog null, schema PUBLIC and any table type; the table counts as present if at least
        // one row comes back.
        try (ResultSet rs = metadata.getTables(null, "PUBLIC", tableName, null)) {
            return rs.next();
        }
    }

    /**
     * Linear, case-insensitive search that returns the first column with that name, or null if
     * none matches.
     */
    public Column findColumn(String name) {
        for (Column col : columns) {
            if (col.name.equalsIgnoreCase(name)) {
                return col;
            }
        }

        return null;
    }

    /**
     * Works in two passes. The first builds a Column per metadata row, with name and type
     * upper-cased and COLUMN_DEF kept as the raw string from the driver. The second reads every
     * index (unique=false, approximate=true) to set the indexed and unique flags.
     */
    private List<Column> findColumns(String tableName, DatabaseMetaData metadata) throws SQLException {
        List<Column> cols = new ArrayList<>();

        try (ResultSet rs = metadata.getColumns(null, "PUBLIC", tableName, null)) {
            while (rs.next()) {
                String colName = rs.getString("COLUMN_NAME").toUpperCase(ENGLISH);
                String typeName = rs.getString("TYPE_NAME").toUpperCase(ENGLISH);
                // Only an exact "NO" marks the column NOT NULL, so an empty or unknown answer
                // counts as nullable.
                boolean notNull = "NO".equals(rs.getString("IS_NULLABLE"));
                String defaultValue = rs.getString("COLUMN_DEF");

                cols.add(new Column(
                                colName,
                                typeName,
                                notNull,
                                defaultValue
                        )
                );
            }


            try (ResultSet rs2 = metadata.getIndexInfo(null, "PUBLIC", tableName, false, true)) {
                while (rs2.next())  {
                    // Rows whose column name is null or does not match a read column are skipped,
                    // along with their index name.
                    Column col = find(cols, rs2.getString("COLUMN_NAME"));
                    if (col == null) continue;

                    // Only an index named TABLE_COLUMN_IDX marks the column as indexed. This is
                    // the name getIndexName and phase 2 generate, so an index created under any
                    // other name leaves the flag false. Example: table USERS, column EMAIL gives
                    // USERS_EMAIL_IDX.
                    String desiredIndexName = (tableName + "_" + col.name + "_IDX").toUpperCase(ENGLISH);
                    String indexName = rs2.getString("INDEX_NAME");
                    if (indexName.toUpperCase(ENGLISH).equals(desiredIndexName)) {
                        col.indexed = true;
                    }
                    // Any unique index listed for a column marks it as unique.
                    if (!rs2.getBoolean("NON_UNIQUE")) {
                        col.unique = true;
                    }
                }
            }
        }

        return cols;
    }

    private Column find(List<Column> cols, String colName) {
        // Null list or name yields null, and columns without a name are passed over.
        if (cols == null || colName == null) return null;
        colName = colName.toLowerCase();

        for (Column c : cols) {
            if (c.name == null) continue;

            if (c.name.equalsIgnoreCase(colName)) {
                return c;
            }
        }

        return null;
    }

    /**
     * Column names are kept in the order the driver returns them and are not upper-cased;
     * PrimaryKey.equals compares them ignoring case. The constraint name comes from the last row.
     * No rows, or a null PK_NAME, yields null.
     */
    private PrimaryKey findPrimaryKey(String tableName, DatabaseMetaData metadata) throws SQLException {
        try (ResultSet rs = metadata.getPrimaryKeys(null, "PUBLIC", tableName)) {
            List<String> cols = new ArrayList<>();
            String pkName = null;

            while (rs.next()) {
                pkName = rs.getString("PK_NAME");
                cols.add(rs.getString("COLUMN_NAME"));
            }
            if (pkName == null) {
                return null;
            } else {
                return new PrimaryKey(pkName, cols);
            }
        }
    }

    /**
     * Groups rows by FK_NAME. The first row of a name creates the key with its PKTABLE_NAME, and
     * every row adds one column pair tagged with KEY_SEQ. Example: rows for FK_A arriving with
     * sequences 2 then 1 end up as pairs ordered 1, 2 after the sort. The returned list follows
     * HashMap iteration order.
     */
    private List<ForeignKey> findForeignKeys(String tableName, DatabaseMetaData metadata) throws SQLException {
        Map<String, ForeignKey> map = new HashMap<>();

        try (ResultSet rs = metadata.getImportedKeys(null, "PUBLIC", tableName)) {
            while (rs.next()) {
                String fkName = rs.getString("FK_NAME");
                if (!map.containsKey(fkName)) {
                    map.put(fkName, new ForeignKey(fkName, rs.getString("PKTABLE_NAME")));
                }
                map.get(fkName).pairs.add(new FKPair(
                        rs.getString("FKCOLUMN_NAME"),
                        rs.getString("PKCOLUMN_NAME"),
                        rs.getInt("KEY_SEQ")));
            }
        }

        for (ForeignKey fk : map.values()) {
            Collections.sort(fk.pairs);
        }

        return new ArrayList<>(map.values());
    }

    public String getTableName() {
        return name;
    }

    /**
     * Get a list of ALTER ... DROP and ALTER ... ADD commands to migrate the table schema from the
     * original table. This gets the first tasks of dropping columns and adding columns. The work is
     * split so that things are dropped and columns added first, then indexes and constraints that
     * depend on those actions are handled afterwards.
     *
     * @param existing A table that represents the table that needs to be altered.
     * @return A list that describes the commands to execute to migrate the table schema.
     */
    public List<String> getPhase1AlterDdl(Table existing) {
        // Columns are diffed by name only, so a column kept under the same name with a changed
        // type, nullability or default yields no statement. Example: existing ID,NAME,OLD and this
        // table ID,NAME,NEW give a DROP COLUMN OLD followed by an ADD COLUMN NEW. All drops are
        // listed before any adds.
        List<String> cmds = new ArrayList<>();

        List<Column> toRemove = new ArrayList<>(existing.columns);
        toRemove.removeAll(this.columns);

        List<Column> toAdd = new ArrayList<>(this.columns);
        toAdd.removeAll(existing.columns);

        String alter = "ALTER TABLE " + qc() + existing.name.toUpperCase(ENGLISH) + qc() + " ";
        // When the dialect cannot drop columns, columns missing from this table stay in the
        // database.
        if (supportsDropColumn()) {
            for (Column c : toRemove) {
                cmds.add(alter + "DROP COLUMN " + colQC() + c.name.toUpperCase(ENGLISH) + colQC());
            }
        }

        for (Column c : toAdd) {
            // The added column belongs to this table, so its DDL is rendered with this table's
            // dialect.
            cmds.add(alter + "ADD COLUMN " + c.toString());
        }

        return cmds;
    }

    /**
     * Get the second set of DDL statements after {@link #getPhase1AlterDdl(Table)}: sequences,
     * constraints and indexes. These are separate because they may rely on columns being created
     * first. A perfect example of this would be adding a primary key.
     *
     * @param existing A table that represents the original table that needs to be altered.
     * @return A list that describes the commands to execute to finish migrating the table schema.
     */
    public List<String> getPhase2AlterDdl(Table existing) {
        // Sequence names are diffed by exact string equality, and only missing ones are created;
        // none are dropped. this.pk is dereferenced without a null check, so this table must hold
        // a PrimaryKey object, as buildFor(meta) always provides.
        List<String> cmds = new ArrayList<>();

        String alter = "ALTER TABLE " + qc() + existing.name.toUpperCase(ENGLISH) + qc() + " ";
        List<String> seqsToAdd = new ArrayList<>(this.sequences);
        seqsToAdd.removeAll(existing.sequences);
        for (String s : seqsToAdd) {
            cmds.add(sqlDefinition_CreateSequence(s, this.name));
        }

        if (supportsConstraintModification()) {
            //
            // Re-build primary key if needed
            //
            if (!pk.equals(existing.pk)) {
                if (existing.pk != null) {
                    // The old key is dropped by its own constraint name before the new one is
                    // added. No ADD follows when the desired key has no columns.
                    cmds.add(alter + "DROP CONSTRAINT " + qc() + existing.pk.constraintName + qc());
                }
                if (!pk.columns.isEmpty()) {
                    cmds.add(alter + "ADD " + pk.toString());
                }
            }

            //
            // Re-build foreign keys if needed
            //
            List<ForeignKey> toRemove = new ArrayList<>(existing.fks);
            // ForeignKey.equals compares the remote table and the ordered column pairs but not the
            // constraint name, so a key that is only renamed produces no statements. Drops are
            // emitted before adds.
            toRemove.removeAll(this.fks);

            List<ForeignKey> toAdd = new ArrayList<>(this.fks);
            toAdd.removeAll(existing.fks);

            for (ForeignKey fk : toRemove) {
                cmds.add(alter + "DROP CONSTRAINT " + qc() + fk.constraintName.toUpperCase(ENGLISH) + qc());
            }

            for (ForeignKey fk : toAdd) {
                cmds.add(alter + "ADD " + fk.toString());
            }
        }

        //
        // Create or drop indexes and add unique constraints where they changed
        //
        for (Column thisCol : columns) {
            Column thatCol = existing.findColumn(thisCol.name);
            String indexName = (this.name + "_" + thisCol.name + "_IDX").toUpperCase(ENGLISH);
            if (thisCol.indexed && (thatCol == null || !thatCol.indexed)) {
                // new indexed column added
                cmds.add(sqlDefinition_CreateIndex(indexName, this.name, thisCol.name));
            } else if (!thisCol.indexed && thatCol != null && thatCol.indexed){
                // old indexed column removed
                cmds.add(sqlDefinition_DropIndex(indexName));
            }

            // Uniqueness is only ever added here; a column that stops being unique produces no
            // statement.
            if (supportsConstraintModification() && thisCol.unique && (thatCol == null || !thatCol.unique)) {
                // new unique column
                cmds.add(alter + "ADD UNIQUE (" + thisCol.name + ")");
            }
        }

        return cmds;
    }

    protected String sqlDefinition_Table() {
        // Inserted between CREATE and the table name by getTableCreateDdl.
        return "TABLE";
    }

    protected String sqlDefinition_CreateSequence(String sequence, String table) {
        // The base form ignores the table argument.
        return "CREATE SEQUENCE " + sequence;
    }

    protected String sqlDefinition_CreateIndex(String indexName, String tableName, String columnName) {
        return "CREATE INDEX " + indexName + " ON " + tableName + " (" + columnName + ")";
    }

    protected String sqlDefinition_DropIndex(String indexName) {
        return "DROP INDEX " + indexName + " IF EXISTS";
    }

    protected boolean supportsDropColumn() {
        return true;
    }

    public List<Column> getColumns() {
        // Returns the live list, so changes made by a caller alter this table.
        return columns;
    }

    public PrimaryKey getPrimaryKey() {
        return pk;
    }

    public List<ForeignKey> getForeignKeys() {
        return fks;
    }

    /**
     * The default is appended verbatim because it already holds a literal, or the raw COLUMN_DEF
     * text for columns read from a database. Example: EMAIL, VARCHAR(255), default 'x', not null
     * gives "EMAIL VARCHAR(255) DEFAULT 'x' NOT NULL".
     */
    protected String getColumnDdl(Column col) {
        StringBuilder sb = new StringBuilder();
        sb.append(colQC()).append(col.name).append(colQC()).append(" ");
        sb.append(col.sqlType);

        if (col.defaultValue != null) {
            sb.append(" DEFAULT ");
            sb.append(col.defaultValue);
        }

        if (col.notNull) {
            sb.append(" NOT NULL");
        }

        return sb.toString();
    }

    /**
     * Holds columns and the primary key only; foreign keys, sequences, indexes and UNIQUE
     * constraints come from getConstraintDdl. Example: "CREATE TABLE T (\n  ID INT NOT NULL,\n
     * CONSTRAINT PK_T PRIMARY KEY (ID)\n)".
     */
    public String getTableCreateDdl() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE ").append(sqlDefinition_Table()).append(" ").append(qc()).append(name).append(qc()).append(" (\n");
        for (Column column : columns) {
            sb.append("  ");
            sb.append(getColumnDdl(column));
            sb.append(",\n");
        }

        if (pk != null && !pk.columns.isEmpty()) {
            sb.append("  ");
            pk.genDdl(sb);
            sb.append(",\n");
        }

        // Every column and key line ends with ",\n", so the last two characters are cut before the
        // closing parenthesis.
        sb.delete(sb.length() - 2, sb.length());
        sb.append("\n)");

        return sb.toString();
    }

    /**
     * Same naming scheme that findColumns matches and phase 2 uses.
     */
    public String getIndexName(Column column) {
        return (this.name + "_" + column.name + "_IDX").toUpperCase(ENGLISH);
    }

    /**
     * Foreign keys come first through the hook, then sequences, then each column's index and
     * UNIQUE statements. The index and UNIQUE statements are written literally here, so overriding
     * sqlDefinition_CreateIndex or qc() does not change them.
     */
    public List<String> getConstraintDdl() {
        List<String> commands = new ArrayList<>();

        sqlDefinition_CreateForeignKeys(commands, fks);

        for (String s : sequences) {
            commands.add(sqlDefinition_CreateSequence(s, this.name));
        }

        for (Column thisCol : columns) {
            String indexName = (this.name + "_" + thisCol.name + "_IDX").toUpperCase(ENGLISH);
            if (thisCol.indexed) {
                commands.add("CREATE INDEX " + indexName + " ON " + this.name + " (" + thisCol.name + ")");
            }
            if (supportsConstraintModification() && thisCol.unique) {
                commands.add("ALTER TABLE \"" + this.name + "\" ADD UNIQUE (" + thisCol.name + ")");
            }
        }

        return commands;
    }

    /**
     * The base adds nothing, so the base getConstraintDdl emits no foreign key statements.
     */
    protected void sqlDefinition_CreateForeignKeys(List<String> commands, List<ForeignKey> fks) {
        // Implement in subclasses
    }

    /**
     * Used by the Column constructor only when the field has no SQL type override.
     */
    protected String getColumnTypeSql(SFieldScalar field) {
        return field.defaultSqlDataType();
    }

    protected String valueToQueryLiteral(Object value, SFieldScalar field) {
        return TypeUtilities.toString(value);
    }

    /**
     * Used when copying a column, where the default is a string and only the column type is known;
     * the other overload serves defaults taken from field metadata.
     */
    protected String valueToQueryLiteral(Object value, String columnType) {
        return TypeUtilities.toString(value);
    }

    public List<String> getPhase1Transfer(Table originalTable) {
        // Both transfer hooks return an immutable empty list in the base class.
        return Collections.emptyList();
    }

    public List<String> getPhase2Transfer(Table originalTable) {
        return Collections.emptyList();
    }

    /**
     * Holds its column list by reference, so changes to a list passed to the constructor show
     * through here.
     */
    public class PrimaryKey {
        String constraintName;
        List<String> columns;

        PrimaryKey(String constraintName, List<String> columns) {
            this.constraintName = constraintName;
            this.columns = columns;
        }

        PrimaryKey(SRecordMeta<? extends SRecordInstance> meta) {
            this.constraintName = "PK_" + meta.getTableName().toUpperCase(ENGLISH);
            this.columns = new ArrayList<>();
            for (SFieldScalar fld : meta.getPrimaryKeys()) {
                columns.add(fld.getColumnName().toUpperCase(ENGLISH));
            }
        }

        StringBuilder genDdl(StringBuilder sb) {
            // Example with the default empty quote: PK_T over A and B gives "CONSTRAINT PK_T
            // PRIMARY KEY (A, B)".
            sb.append("CONSTRAINT ").append(qc()).append(constraintName).append(qc()).append(" PRIMARY KEY (");
            for (int i = 0; i < columns.size(); i++) {
                sb.append(qc()).append(columns.get(i)).append(qc());
                if (i < columns.size() - 1) {
                    sb.append(", ");
                }
            }
            return sb.append(")");
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            genDdl(sb);
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof PrimaryKey) {
                List<String> theirColumns = ((PrimaryKey) o).columns;
                if (this.columns.size() != theirColumns.size()) return false;

                Set<String> theirSet = new HashSet<>();
                for (String s : theirColumns) {
                    theirSet.add(stripQuotes(s).toLowerCase());
                }

                for (String s : this.columns) {
                    if (!theirSet.contains(stripQuotes(s).toLowerCase())) {
                        return false;
                    }
                }

                return true;
            } else {
                return false;
            }
        }

        private String stripQuotes(String c) {
            // Each end is checked on its own, so both "\"ID\"" and "\"ID" become ID.
            int s = c.startsWith("\"") ? 1 : 0;
            int e = c.endsWith("\"") ? 1 : 0;
            if (s + e > 0) {
                return c.substring(s, c.length() - e);
            } else {
                return c;
            }
        }
    }

    public class ForeignKey {
        String constraintName;
        String remoteTableName;

        List<FKPair> pairs = new ArrayList<>();

        ForeignKey(String constraintName, String remoteTableName) {
            this.constraintName = constraintName;
            this.remoteTableName = remoteTableName;
        }

        /**
         * Named FK_<TABLE>_<FIELD>. Pairs take sequence numbers 0, 1, 2 and so on in the order of
         * the field's foreign key metas, each matched to its referenced primary key column.
         */
        ForeignKey(SFieldReference<?> fldRef) {
            this.constraintName = "FK_" + fldRef.getRecordMeta().getTableName().toUpperCase(ENGLISH) +
                    "_" + fldRef.getFieldName().toUpperCase(ENGLISH);
            this.remoteTableName = fldRef.getReferencedRecordMeta().getTableName().toUpperCase(ENGLISH);

            for (SFieldScalar fk : fldRef.getForeignKeyMetas()) {
                SFieldScalar pk = fldRef.getPrimaryKeyForForegnKey(fk);

                pairs.add(new FKPair(
                        fk.getColumnName().toUpperCase(ENGLISH),
                        pk.getColumnName().toUpperCase(ENGLISH),
                        pairs.size()));
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ForeignKey) {
                ForeignKey other = (ForeignKey) o;

                // Pairs are compared in list order by column names only, ignoring their sequence
                // numbers.
                return this.remoteTableName.equalsIgnoreCase(other.remoteTableName) && this.pairs.equals(other.pairs);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            genDdl(sb);

            return sb.toString();
        }

        public StringBuilder genDdl(StringBuilder sb) {
            // Example: FK_ORDERS_CUSTOMER on CUSTOMER_ID referencing CUSTOMERS.ID gives
            // "CONSTRAINT FK_ORDERS_CUSTOMER FOREIGN KEY (CUSTOMER_ID) REFERENCES CUSTOMERS (ID)".
            sb.append("CONSTRAINT ").append(qc()).append(constraintName).append(qc()).append(" FOREIGN KEY (");
            for (int i = 0; i < pairs.size(); i++) {
                sb.append(qc()).append(pairs.get(i).fkCol).append(qc());
                if (i < pairs.size() - 1) {
                    sb.append(", ");
                }
            }

            sb.append(") REFERENCES ").append(qc()).append(remoteTableName).append(qc()).append(" (");
            for (int i = 0; i < pairs.size(); i++) {
                sb.append(qc()).append(pairs.get(i).pkCol).append(qc());
                if (i < pairs.size() - 1) {
                    sb.append(", ");
                }
            }
            sb.append(")");

            return sb;
        }
    }

    /**
     * The sequence number drives sorting only; equality looks at the two column names,
     * case-insensitively.
     */
    private static class FKPair implements Comparable<FKPair>{
        String fkCol;
        String pkCol;
        int seq;

        FKPair(String fkCol, String pkCol, int seq) {
            this.fkCol = fkCol;
            this.pkCol = pkCol;
            this.seq = seq;
        }

        @Override
        public int compareTo(FKPair o) {
            return Integer.compare(seq, o.seq);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof FKPair) {
                FKPair other = (FKPair) o;
                return fkCol.equalsIgnoreCase(other.fkCol) && pkCol.equalsIgnoreCase(other.pkCol);
            } else {
                return false;
            }
        }
    }

    /**
     * Non-static, so toString and the constructors use the owning table's getColumnDdl, type
     * mapping and literal conversion.
     */
    public class Column {
        public String name;
        public String sqlType;
        public boolean notNull = false;
        public boolean indexed = false;
        public boolean unique = false;
        public String defaultValue = null;

        public Column(Column copy) {
            this.name = copy.name;
            this.sqlType = copy.sqlType;
            this.notNull = copy.notNull;
            this.indexed = copy.indexed;
            this.unique = copy.unique;
            // The source default, already a literal or raw database text, is passed again through
            // this dialect's conversion using the column's type.
            this.defaultValue = (copy.defaultValue == null) ? null : Table.this.valueToQueryLiteral(copy.defaultValue, copy.sqlType);
        }

        Column(String name, String sqlType, boolean notNull, String defaultValue) {
            this.name = name;
            this.sqlType = sqlType;
            this.notNull = notNull;
            this.defaultValue = defaultValue;
        }

        Column(SFieldScalar field) {
            this.name = field.getColumnName().toUpperCase(ENGLISH);
            if (field.sqlDataTypeOverride != null) {
                this.sqlType = field.sqlDataTypeOverride.toUpperCase(ENGLISH);
            } else {
                this.sqlType = Table.this.getColumnTypeSql(field);
            }
            // Primary key fields are always NOT NULL, whether or not they are marked mandatory.
            this.notNull = field.isPrimary() || field.isMandatory();
            Object val = field.getUserProperty(PersistentRecord.DEFAULT_VALUE);

            // Byte arrays and Supplier values yield no SQL default; the column's default stays
            // null.
            if (val == null || val instanceof byte[] || val instanceof Supplier) {
                // no SQL default is generated for these values
            } else if (val instanceof String || field.javaSqlType() == VARCHAR) {
                this.defaultValue = "'" + val.toString() + "'";
            } else if (val.getClass().isEnum()) {
                // Example: an enum constant RED on a non-VARCHAR field gives 'RED'.
                this.defaultValue = "'" + ((Enum<?>)val).name() + "'";
            } else {
                this.defaultValue = Table.this.valueToQueryLiteral(val, field);
            }

            // Only Boolean.TRUE sets either flag; any other property value leaves it false.
            this.indexed = Boolean.TRUE.equals(field.getUserProperty(PersistentRecord.INDEXED));
            this.unique = Boolean.TRUE.equals(field.getUserProperty(PersistentRecord.UNIQUE));
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return getColumnDdl(this);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o instanceof Column) {
                // Only names are compared, case-insensitively, which is what the column diff in
                // phase 1 relies on.
                return this.name.equalsIgnoreCase(((Column) o).name);
            } else {
                return false;
            }
        }
    }
}
