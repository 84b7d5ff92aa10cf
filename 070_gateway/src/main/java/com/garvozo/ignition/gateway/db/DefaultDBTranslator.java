package com.garvozo.ignition.gateway.db;

import com.garvozo.ignition.common.db.schema.Column;
import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.config.DbTranslatorResource;
import com.garvozo.ignition.gateway.db.schema.ColumnList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstracts database specific translations. This implementation is suitable for most DBs, due to its defaults (which
 * are mysql based).
 *
 */
public class DefaultDBTranslator implements DBTranslator {

    /** Query used to create a table. */
    protected String createTable;

    /**
     * Statement used to simulate auto incrementing functionality. '{tablename}' = table name
     * '{columnname}' = name of column which is being incremented.
     */
    protected String createAISequence;

    /**
     * Trigger definition, used in conjunction with createAISequence. Simulates auto inc column functionality. '{tablename}'
     * = table name '{columnname}' = name of column which is being incremented.
     */
    protected String createAITrigger;

    /**
     * Query used to create an index on a table. Token's for this query: <p>
     * '{tablename}' - table name '{indexname}' - name of the index '{columnname}' - name of the column on which to index
     */
    protected String createIndex;

    /**
     * Defines the text used for an auto inc. column definition For Example: MySQL has AUTO_INCREMENT FIELD so it is
     * defined as {type} AUTO_INCREMENT; where {type} wil be replaced with the dataType, during table creation.
     */
    protected String autoIncTypeDef;

    /**
     * Not all DB's support limits in queries, but most have some form of limit indicator. This value is defined for DB's
     * that support it. For example MySQL has Limit, and so this is defined LIMIT {limit}, where {limit} will be replaced
     * with the value of limit in the query.
     */
    protected String limitDef;

    /**
     * Indicates where in a query the limit definition is placed. Ex: MySQL has LIMIT at the back (Back).
     */
    protected LimitPosition limitPos;

    /* ===============  Store Queries ===============  */

    /** Used to alter a table by adding an additional column to it. */
    protected String alterTable;

    /**
     * Defines the text used for each added column in an alter table statement; {columnname} and {type} are replaced with
     * the column name and its data type.
     */
    protected String alterColumnDef;

    /** Defines the primary key column. */
    protected String primaryKeyDef;

    /** Query used to read the DB's current time. */
    protected String currentTimeQuery;

    /** String used to define or indicate a column in a query. */
    protected String columnQuoteChar;

    /** Indicates whether a given driver can support retrieving generated keys. */
    protected boolean supportsRgk;

    /** Query used to read the generated key value. */
    protected String readGKQuery;

    /** String used to filter tables. */
    protected String tableListFilter;

    /**
     * Used by getShortendName; names must come out shorter than this value.
     */
    protected int maxIdentifierLength = 30;

    /**
     * Map which maps our dataType to the appropriate type name, for the DB in which we are connected to. When translating
     * for a specific DB this is one of the most important parts.
     */
    protected Map<DataType, String> typeMap;

    private String limitKeyword;

    /**
     * Default constructor, which initializes the queries to their default values. Tables are defined using the mysql
     * definitions.
     */
    public DefaultDBTranslator() {
        /* ===============  Config Queries ===============  */
        // Columns::  tablename, creationdef, primarykeydef
        createTable = String.format("CREATE TABLE %s (%s%s)", "{tablename}", "{creationdef}", "{primarykeydef}");

        // Empty templates mean getCreateCommand adds no sequence or trigger statements.
        createAISequence = "";
        createAITrigger = "";

        // Columns:: tablename, alterdef (single token)
        alterTable = String.format("ALTER TABLE %s %s", "{tablename}", "{alterdef}");
        // Columns:: columnname, type
        alterColumnDef = String.format("ADD COLUMN %s %s", "{columnname}", "{type}");

        // Columns:: type(single token define these in subclass.)
        autoIncTypeDef = String.format("%s NOT NULL AUTO_INCREMENT", "{type}");

        // columname
        primaryKeyDef = String.format("PRIMARY KEY (%s)", "{columnname}");


        // mysql: LIMIT {limit}
        limitDef = String.format("LIMIT %s", "{limit}");

        // Set directly because this constructor fills limitDef itself; it must agree with the text
        // before {limit} in limitDef.
        limitKeyword = "LIMIT";

        // mysql: BACK
        limitPos = LimitPosition.Back;

        /* ============== Index Query using the three tokens =============== */
        // mysql: CREATE INDEX [indexname] ON [tablename](columnname)
        createIndex = String.format("CREATE INDEX %s ON %s(%s)", "{indexname}", "{tablename}", "{columnname}");

        /* =============== Store Queries =============== */
        // mysql: SELECT CURRENT_TIMESTAMP
        currentTimeQuery = "SELECT CURRENT_TIMESTAMP";

        // mysql: ''
        columnQuoteChar = "";

        // readGKQuery stays null here, so getFetchKeyQuery returns null for this configuration.
        supportsRgk = true;
        /* ===============  Misc. ===============  */
        typeMap = createTypeMap();
    }

    /**
     * Constructs a DefaultDBTranslator object using default values, apart from those described or customized in the
     * provided type map.
     *
     * @param tMap application specific DB->DataType map
     */
    public DefaultDBTranslator(Map<DataType, String> tMap) {
        // Runs the default constructor first, so every template keeps its default and only the
        // type map is replaced.
        this();
        typeMap = tMap;
    }

    public DefaultDBTranslator(String cTable, String cAISeq, String cAITrig, String cNdx, String autoInc, String lDef, LimitPosition lPos,
                               String aTable, String aTableColumn, String pKey, String qCurTime, Map<DataType, String> tMap, String colQuoteChar,
                               boolean supportsRgk, String fetchRgkQuery, String tableListFilter) {
        this.createTable = cTable;
        this.createAISequence = cAISeq;
        this.createAITrigger = cAITrig;
        this.createIndex = cNdx;
        this.autoIncTypeDef = autoInc;
        this.limitDef = lDef;
        this.limitPos = lPos;
        this.alterTable = aTable;
        this.alterColumnDef = aTableColumn;
        this.primaryKeyDef = pKey;
        this.currentTimeQuery = qCurTime;
        this.typeMap = tMap;

        // The keyword is the limit definition with its placeholder removed and trimmed, e.g.
        // "LIMIT {limit}" gives "LIMIT". applyLimit uses it to detect queries that already have a
        // limit. A null limitDef leaves the keyword null.
        this.limitKeyword = replaceToken(limitDef, "{limit}", "");
        if (limitKeyword != null) {
            limitKeyword = limitKeyword.trim();
        }

        this.columnQuoteChar = colQuoteChar;
        this.tableListFilter = tableListFilter;
        this.supportsRgk = supportsRgk;
        this.readGKQuery = fetchRgkQuery;
    }

    /**
     * constructs a DefaultDBTranslator object using provided values.
     *
     * @param resource db translation data resource
     */
    public DefaultDBTranslator(DbTranslatorResource resource) {
        this.createTable = resource.getCreateTable();
        this.createAISequence = resource.getCreateAutoIncSequence();
        this.createAITrigger = resource.getCreateAutoIncTrigger();
        this.createIndex = resource.getCreateIndex();
        this.autoIncTypeDef = resource.getAutoIncTypeDef();
        this.limitDef = resource.getLimit();
        this.limitPos = resource.getLimitClausePosition();
        this.alterTable = resource.getAlterTable();
        this.alterColumnDef = resource.getAlterTableColumnDef();
        this.primaryKeyDef = resource.getPrimaryKeyDef();
        this.currentTimeQuery = resource.getCurrentTimeQuery();

        // Only the listed data types get an entry; any other type falls back through
        // getDataTypeKeyword.
        this.typeMap = new EnumMap<>(DataType.class);

        typeMap.put(DataType.Boolean, resource.getBoolType());
        typeMap.put(DataType.Int1, resource.getI1Type());
        typeMap.put(DataType.Int2, resource.getI2Type());
        typeMap.put(DataType.Int4, resource.getI4Type());
        typeMap.put(DataType.Int8, resource.getI8Type());

        typeMap.put(DataType.DateTime, resource.getDatetimeType());
        typeMap.put(DataType.Float4, resource.getR4Type());
        typeMap.put(DataType.Float8, resource.getR8Type());
        typeMap.put(DataType.String, resource.getStringType());
        typeMap.put(DataType.DataSet, resource.getBlobType());
        typeMap.put(DataType.Text, resource.getTextType());

        // Same derivation as in the field-based constructor: the placeholder is removed and the
        // rest trimmed.
        this.limitKeyword = replaceToken(limitDef, "{limit}", "");
        if (limitKeyword != null) {
            limitKeyword = limitKeyword.trim();
        }

        this.columnQuoteChar = resource.getColumnQuoteChar();
        this.tableListFilter = resource.getTableListFilter();
        this.supportsRgk = resource.getSupportsRGK();
        this.readGKQuery = resource.getFetchKeyQuery();
    }

    /**
     * Creates the default type map. When deriving from this class override this to ensure all data types used are
     * defined as desired.
     */
    protected EnumMap<DataType, String> createTypeMap() {
        EnumMap<DataType, String> ret = new EnumMap<>(DataType.class);

        ret.put(DataType.Boolean, "int");
        ret.put(DataType.Int1, "int");
        ret.put(DataType.Int2, "int");
        ret.put(DataType.Int4, "int");
        ret.put(DataType.Int8, "bigint");
        ret.put(DataType.DateTime, "datetime");
        ret.put(DataType.Float4, "float");
        ret.put(DataType.Float8, "double");
        ret.put(DataType.String, "varchar(255)");
        ret.put(DataType.DataSet, "varbinary");
        ret.put(DataType.Text, "text");

        return ret;
    }

    @Override
    public String getCurrentTimeQuery() {
        return currentTimeQuery;
    }

    /**
     * Whether the given column type name denotes a native boolean type, i.e. starts with "bool", ignoring case and
     * surrounding whitespace.
     */
    public static boolean isNativeBooleanType(String columnType) {
        // StringUtils handles null, so a null type name gives false.
        return StringUtils.startsWithIgnoreCase(StringUtils.trim(columnType), "bool");
    }

    /**
     * {@code true} when the translator is non-null and maps {@code DataType.Boolean} to a native boolean type.
     */
    public static boolean usesNativeBooleanType(DBTranslator translator) {
        return translator != null && translator.usesNativeBooleanType();
    }

    @Override
    public boolean usesNativeBooleanType() {
        // The check uses the resolved keyword, so a Boolean mapping that falls back to the String
        // type counts as non-native.
        return isNativeBooleanType(getDataTypeKeyword(DataType.Boolean));
    }

    /**
     * Queries {@code probeSql} and reports for each result column whether its declared type is a native boolean, keyed
     * by lower-case column name.
     *
     * <p>The query goes in a savepoint when the connection is inside a transaction, so a failure does not abort the
     * enclosing transaction. On any SQL error an empty map is returned.
     */
    public static Map<String, Boolean> probeNativeBooleanColumns(Connection con, String probeSql, LoggerEx log) {
        Savepoint savepoint = null;
        try {
            // A savepoint is only possible, and only needed, when auto-commit is off. In
            // auto-commit mode a failed probe touches no other work.
            boolean inTransaction = !con.getAutoCommit();
            if (inTransaction) {
                savepoint = con.setSavepoint();
            }
            Map<String, Boolean> types = new HashMap<>();
            try (PreparedStatement ps = con.prepareStatement(probeSql);
                    ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Keys are lower-cased with Locale.ROOT so the result does not depend on the
                    // default locale's case rules. If two columns have the same lower-case name,
                    // the later one wins.
                    types.put(meta.getColumnName(i).toLowerCase(Locale.ROOT),
                            isNativeBooleanType(meta.getColumnTypeName(i)));
                }
            }
            return Collections.unmodifiableMap(types);
        } catch (SQLException e) {
            // Rolls back only the probe's own work, so the enclosing transaction can still be used
            // after a failed probe.
            rollbackToSavepoint(con, savepoint, log);
            log.debug("Unable to resolve column types via [" + probeSql + "]; using the translator mapping.", e);
            // An empty map means the column types could not be read; the caller keeps the
            // translator's own mapping.
            return Map.of();
        }
    }

    private static void rollbackToSavepoint(Connection con, Savepoint savepoint, LoggerEx log) {
        // No savepoint was taken, either because auto-commit was on or because the failure
        // happened before one was set, so there is nothing to roll back.
        if (savepoint == null) {
            return;
        }
        try {
            con.rollback(savepoint);
        } catch (SQLException e) {
            log.debug("Unable to roll back the column-type probe savepoint.", e);
        }
    }

    /** Whether the exception or any exception chained to it has SQL state 42804 (datatype mismatch). */
    public static boolean isColumnTypeMismatch(SQLException e) {
        // SQLState 42804 may sit on a chained exception rather than the first one, so the chain
        // from getNextException is walked; getCause is not checked.
        for (SQLException current = e; current != null; current = current.getNextException()) {
            if ("42804".equals(current.getSQLState())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the name of the column, quoted for use in database queries. Null if column is null
     */
    public String quoteColumn(Column col) {
        return col == null ? null : quoteColumn(col.getName());
    }

    public String quoteColumn(String col) {
        // A null quote character leaves the name unquoted; an empty one gives the same text.
        if (columnQuoteChar == null) {
            return col;
        } else {
            return String.format("%s%s%s", columnQuoteChar, col, columnQuoteChar);
        }
    }

    /**
     * Return a list of commands to create a table with the given name and columnList.
     *
     * @param tableName a string
     * @param columns a column list
     * @return a string list of sql statements
     */
    @Override
    public List<String> getCreateCommand(String tableName, ColumnList columns) {
        List<String> ret = new ArrayList<>(3);
        Column aiCol = columns.getAutoIncrement();

        String creationDef = getCreationDef(columns);

        List<Column> primaryKeyCols = columns.getPrimaryKey();

        // Quoted key column names are joined with commas, and the trailing comma is then dropped,
        // e.g. "a,b,".
        String primaryKey = "";
        for (Column c : primaryKeyCols) {
            primaryKey += quoteColumn(c.getName());
            primaryKey += ",";
        }
        if (!primaryKey.isEmpty()) {
            primaryKey = primaryKey.substring(0, primaryKey.length() - 1);
        }
        // getSpecialtyDef gives "" when there are no key columns, so the table gets no primary key
        // clause.
        primaryKey = getSpecialtyDef(primaryKey, primaryKeyDef, "{columnname}");

        String cmd = replaceToken(createTable, "{tablename}", tableName);
        cmd = replaceToken(cmd, "{creationdef}", creationDef);
        // creationDef has no trailing comma, so the separating comma goes in front of the key
        // clause, and only when that clause exists.
        cmd = replaceToken(cmd, "{primarykeydef}", StringUtils.isBlank(primaryKey) ? "" : "," + primaryKey);

        ret.add(cmd);

        // The sequence and trigger statements are added only when there is an auto-increment
        // column and the template is non-empty. The MySQL defaults are empty, because
        // AUTO_INCREMENT sits in the column definition itself.
        if (aiCol != null && createAISequence != null && !createAISequence.isEmpty()) {
            cmd = replaceToken(createAISequence, "{tablename}", tableName);
            cmd = getSpecialtyDef(quoteColumn(columns.getAutoIncrement()), cmd, "{columnname}");

            ret.add(cmd);
        }

        if (aiCol != null && createAITrigger != null && !createAITrigger.isEmpty()) {
            cmd = replaceToken(createAITrigger, "{tablename}", tableName);
            cmd = getSpecialtyDef(quoteColumn(columns.getAutoIncrement()), cmd, "{columnname}");
            ret.add(cmd);
        }

        return ret;
    }

    /**
     * Returns the query with the limit applied, dependant on the limitDef and limitPos of this translator.
     *
     * @param query the query to modify with each limit implementation
     * @param limit the limit used to modify the query
     * @return the query with the limit applied, or unchanged if it already contains the limit keyword
     */
    @Override
    public String applyLimit(String query, Integer limit) {
        if (query == null) {
            return null;
        }
        // if the DB has no limit definition or the query already has limit, we pass back the query
        if (limitKeyword == null || query.toLowerCase().contains(limitKeyword.toLowerCase())) {
            return query;
        }

        // limit must be non-null once the query needs a limit added.
        String limitTxt = replaceToken(limitDef, "{limit}", limit.toString());

        if (limitPos == LimitPosition.Front) {
            if (query.toLowerCase().startsWith("select distinct")) {
                // 15 is the length of "select distinct", so the rest of the query is kept after
                // the inserted limit text; a query that starts with neither prefix falls through
                // and comes back unchanged.
                return "SELECT DISTINCT " + limitTxt + query.substring(15);
            } else if (query.toLowerCase().startsWith("select")) {
                // 6 is the length of "select".
                return "SELECT " + limitTxt + query.substring(6);
            }
        } else if (limitPos == LimitPosition.Back) {
            return String.format("%s %s", query, limitTxt);
        } else if (limitPos == LimitPosition.Where) {
            // The search includes the trailing space, and ndx + 6 is just past "where ", so the
            // limit is put first in the existing condition and joined to it with AND.
            int ndx = query.toLowerCase().indexOf("where ");
            if (ndx > 0) {
                return String.format("%s %s AND %s", query.substring(0, ndx + 6), limitTxt, query.substring(ndx + 6));
            }
            // With no WHERE, a new one is placed before GROUP BY, else before ORDER BY, so those
            // still come last; without either, WHERE and the limit go at the end.
            ndx = query.toLowerCase().indexOf("group by");
            if (ndx < 0) {
                ndx = query.toLowerCase().indexOf("order by");
            }
            if (ndx > 0) {
                return String.format("%s WHERE %s %s", query.substring(0, ndx), limitTxt, query.substring(ndx));
            } else {
                return String.format("%s WHERE %s", query, limitTxt);
            }
        } else if (limitPos == LimitPosition.Wrap) {
            // Wrap places the whole query in a subselect and filters the outer select with the
            // limit text.
            return String.format("SELECT * FROM (%s) WHERE %s", query, limitTxt);
        }
        return query;
    }

    /**
     * Used in alter table implementations. Substitutions: {@code {columnname}} and {@code {type}} in
     * {@code alterColumnDef} for each column, {@code {tablename}} and {@code {alterdef}} in {@code alterTable}.
     *
     * @param tableName table name
     * @param columns the columns added in alter
     * @return returns an exectuable statement
     */
    @Override
    public List<String> getAlterCommand(String tableName, ColumnList columns) {
        List<String> ret = new ArrayList<>();

        // All added columns go into a single ALTER statement, separated by ", ", e.g. "ALTER TABLE
        // t ADD COLUMN a int, ADD COLUMN b text".
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);
            buf.append(replaceToken(replaceToken(alterColumnDef, "{columnname}", quoteColumn(c.getName())), "{type}",
                    getDataTypeKeyword(c.getDataType())));
            if (i < (columns.size() - 1)) {
                buf.append(", ");
            }
        }

        String altTbl = replaceToken(alterTable, "{tablename}", tableName);
        altTbl = replaceToken(altTbl, "{alterdef}", buf.toString());
        ret.add(0, altTbl);
        return ret;
    }

    @Override
    public String getCreateIndexCommand(String tableName, Column column) {
        String cmd = replaceToken(createIndex, "{tablename}", tableName);
        // The index name is table name + column name + "ndx", shortened to fit the identifier
        // limit and quoted like a column.
        cmd = replaceToken(cmd, "{indexname}", quoteColumn(getShortendName(tableName + column.getName() + "ndx")));
        cmd = replaceToken(cmd, "{columnname}", quoteColumn(column.getName()));

        return cmd;
    }

    /**
     * Provided for databases which take fewer characters in identifiers than 'name' has.<br> Removes all underscores.<br>
     * Then if name is still larger than max characters, removes middle characters.<br> Uses the definition that the
     * length of an identifier is <i>Length of Characters + 1</i>.
     *
     */
    protected String getShortendName(String name) {
        // Names already shorter than the maximum are returned unchanged, underscores included.
        if (name.length() < maxIdentifierLength) {
            return name;
        } else {
            // get rid of underscores
            String temp = name.replaceAll("_", "");

            // Identifier length is counted as characters + 1. With the default maximum of 30 and a
            // 40-character name without underscores, toRemove = 41 - 30 = 11.
            int toRemove = (temp.length() + 1) - maxIdentifierLength;
            // Removing underscores alone may be enough, and then nothing more is cut.
            if (toRemove <= 0) {
                return temp;
            }

            // remove from approx. the middle portion
            int firstEnd = (temp.length() / 2) - (toRemove / 2) + 1;
            temp = temp.substring(0, firstEnd) + temp.substring(firstEnd + toRemove + 1);
            return temp;
        }
    }

    /**
     * Creates the column list, based on the columnList, for creating the table. One line.
     */
    protected String getCreationDef(ColumnList columns) {
        StringBuilder buf = new StringBuilder();

        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);
            buf.append(quoteColumn(c.getName())).append(" ");

            // The auto-increment template supplies its own constraints, so the NotNull property is
            // applied only to other columns.
            if (c.containsProperty(ColumnProperty.AutoIncrement)) {
                buf.append(replaceToken(autoIncTypeDef, "{type}", getDataTypeKeyword(c.getDataType())));

            } else {
                buf.append(getDataTypeKeyword(c.getDataType()));
                if (c.containsProperty(ColumnProperty.NotNull)) {
                    buf.append(" NOT NULL");
                }
            }
            // Columns are separated by "," with no trailing comma; the primary key clause adds its
            // own leading comma.
            if (i < (columns.size() - 1)) {
                buf.append(",");
            }
        }

        return buf.toString();
    }

    /**
     * ------------> Utility / Common <------------
     */

    /**
     * Returns empty string if <B>tokenVal</B> is null or empty, otherwise returns <B>definition</B> with
     * <B>tokenVal</B> in place of <B>token</B>.
     */
    protected String getSpecialtyDef(String tokenVal, String definition, String token) {
        // An empty token value removes the whole clause rather than leaving the placeholder in
        // place.
        return (tokenVal == null || tokenVal.isEmpty()) ? "" : replaceToken(definition, token, tokenVal);
    }

    /**
     * Replaces every instance of token with value. Returns null if source is null.
     */
    protected String replaceToken(String source, String token, String value) {
        if (source == null) {
            return null;
        }

        // Every occurrence is replaced, not just the first.
        return source.replace(token, value);
    }

    /** Calls replaceToken for each token with the value at the same index. */
    protected String replaceTokens(String source, List<String> tokens, List<String> value) {
        String ret = source;
        // tokens and values are matched by index, so value needs at least as many entries as
        // tokens.
        for (int i = 0; i < tokens.size(); i++) {
            ret = replaceToken(ret, tokens.get(i), value.get(i));
        }

        return ret;
    }

    /**
     * Returns the type name for the data type from the type map, falling back to the String type. <p>If neither is
     * defined, VARCHAR(255).
     */
    protected String getDataTypeKeyword(DataType type) {
        String ret = typeMap.get(type);
        // A blank or missing mapping falls back to the String type, and then to VARCHAR(255), so a
        // column always gets a type name.
        if (StringUtils.isBlank(ret)) {
            ret = typeMap.get(DataType.String);
        }

        if (!StringUtils.isBlank(ret)) {
            return ret;
        } else {
            return "VARCHAR(255)";
        }
    }

    /**
     * Returns the string that delimits the columns in a query.
     */
    @Override
    public String getColumnQuoteChar() {
        // Callers always get a non-null string.
        return columnQuoteChar == null ? "" : columnQuoteChar;
    }

    /**
     * Returns the statement used to read the generated key value.
     */
    @Override
    public String getFetchKeyQuery(String tableName, String columnName) {
        // The column is wrapped in the non-null quote character; the table name is inserted as
        // given.
        return replaceTokens(readGKQuery, Arrays.asList("{tablename}", "{columnname}"),
                Arrays.asList(tableName, getColumnQuoteChar() + columnName + getColumnQuoteChar()));
    }

    @Override
    public boolean isSupportsRGK() {
        return supportsRgk;
    }

    /**
     * String used to filter tables.
     */
    @Override
    public String getTableListFilter() {
        return tableListFilter;
    }
}
