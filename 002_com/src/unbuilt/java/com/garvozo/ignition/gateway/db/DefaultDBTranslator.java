package com.garvozo.ignition.gateway.db;

import com.garvozo.ignition.common.db.schema.Column;
import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.db.schema.ColumnList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

public class DefaultDBTranslator implements DBTranslator {

    /**
     * Tokenized def for creating a table; includes the creationDef and primaryKeyDef as
     * subsections.
     */
    protected String createTable = String.format("CREATE TABLE %s (%s%s)", Tokens.TABLE_NAME, Tokens.CREATION_DEF, Tokens.PRIMARY_KEY_DEF);

    /**
     * The def for creating a table's auto-increment sequence. May be null or empty to indicate a skip
     * (substitutes in {tablename} and {columnname})
     */
    protected String createAISequence = "";
    protected String createAITrigger = "";



    /**
     * Tokenized def for creating an index. The {indexname}, {tablename} and {columnname} subsections must be
     * replaced to make this valid.
     */
    protected String createIndex;


    /**
     * Tokenized def for creating an automatically incrementing numeric (integer) column_list. This is used
     * in place of the column's default type so that data types and not-null can be accounted for.
     */
    protected String autoIncTypeDef;


    /**
     * The SQL keyword for limiting the return on a query. Include the {limit} token to indicate where the value belongs.
     */
    protected String limitDef;

    protected LimitPosition limitPos;

    /**
     * Tokenized def for altering a table. Both the ALTER_DEF and TABLE_NAME tokens must be replaced, where
     * ALTER_DEF is built from alterColumnDef for each column.
     */
    protected String alterTable;

    /**
     * The SQL def for adding a column. The tokens are replaced with the column name and type.
     * This is embedded in the table-altering def and meant to be used in a repeated manner.
     */
    protected String alterColumnDef;

    /**
     * The SQL def for a table's primary key, if any. Include the COLUMN_NAME token to indicate where the primary
     * key columns should be listed.
     */
    protected String primaryKeyDef;

    /**
     * Query used to fetch the current time.
     */
    protected String currentTimeQuery;

    /**
     * Query used to read a new generated key from a table.
     */
    protected String readGKQuery;

    /**
     * The maximum length identifiers can be for the jdbc driver
     */
    protected int maxIdentifierLength = 30;

    /**
     * If this is configured, columns will be quoted in columns lists and alter/add queries.
     */
    protected String columnQuoteChar;

    /**
     * Filter query string on name column of table metadata query
     */
    protected String tableListFilter;

    protected boolean supportsRGK = true;

    private final EnumMap<DataType, String> typeMap;
    private transient String limitKeyword;

    /**
     * Creates a default DB translator with generic SQL definitions.
     */
    public DefaultDBTranslator() {
        // This constructor leaves readGKQuery and tableListFilter null, so getFetchKeyQuery
        // returns null for a default translator.
        this.createAISequence = "";
        this.createAITrigger = "";
        this.alterTable = String.format("ALTER TABLE %s %s", Tokens.TABLE_NAME, Tokens.ALTER_DEF);
        this.alterColumnDef = String.format("ADD COLUMN %s %s", Tokens.COLUMN_NAME, Tokens.DATA_TYPE);
        this.autoIncTypeDef = String.format("%s NOT NULL AUTO_INCREMENT", Tokens.DATA_TYPE);
        this.primaryKeyDef = String.format("PRIMARY KEY (%s)", Tokens.COLUMN_NAME);
        this.limitDef = String.format("LIMIT %s", Tokens.LIMIT);
        this.limitKeyword = "LIMIT";
        this.limitPos = LimitPosition.Back;
        this.createIndex = String.format("CREATE INDEX %s ON %s(%s)", Tokens.INDEX_NAME, Tokens.TABLE_NAME, Tokens.COLUMN_NAME);
        this.currentTimeQuery = "SELECT CURRENT_TIMESTAMP";
        this.columnQuoteChar = "";
        this.supportsRGK = true;
        typeMap = createTypeMap();
    }

    /**
     * Unlike the default constructor, typeMap is taken as given and never filled from
     * createTypeMap, so a null tMap fails on the first type lookup.
     */
    public DefaultDBTranslator(String cTable, String cAISeq, String cAITrig, String cNdx, String autoInc, String lDef
            , LimitPosition lPos, String aTable, String aTableColumn, String pKey, String qCurTime, EnumMap<DataType, String> tMap
            , String colQuoteChar, boolean supportsRGK, String fetchRGKQuery, String tableListFilter) {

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

        typeMap = tMap;

        // Derives the bare keyword from limitDef, e.g. "LIMIT {limit}" becomes "LIMIT"; a null lDef
        // leaves it null, and applyLimit then passes queries back unchanged.
        limitKeyword = replaceToken(limitDef, Tokens.LIMIT, "");
        if (limitKeyword != null) {
            limitKeyword = limitKeyword.trim();
        }

        this.columnQuoteChar = colQuoteChar;
        this.tableListFilter = tableListFilter;
        this.supportsRGK = supportsRGK;
        this.readGKQuery = fetchRGKQuery;

    }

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
        return ret;
    }

    public String getCurrentTimeQuery() {
        return currentTimeQuery;
    }

    public String quoteColumn(Column col) {
        return col == null ? null : quoteColumn(col.getName());
    }

    public String quoteColumn(String col) {
        // An empty quote string still goes through format and leaves the name unchanged.
        if (columnQuoteChar == null) {
            return col;
        } else {
            return String.format("%s%s%s", columnQuoteChar, col, columnQuoteChar);
        }
    }

    /**
     * Returns a list of all the commands that should be run to create a table with the given name and columns in this
     * database. Multiple commands should be generated if, for example, certain column properties require
     * separate commands (ie auto-inc columns in Sql Server). Tokens (defined as opening and closing curly braces,
     * ie "{token}") may be used, though there are a fixed set of tokens that will be replaced.
     *
     * @param tableName the name of the table to create
     * @param columns   the custom/meta/whatever columns to create
     * @return the list of SQL commands to execute
     */
    public List<String> getCreateCommand(String tableName, ColumnList columns) {
        List<String> ret = new ArrayList<String>(3);
        Column aiCol = columns.getAutoIncrement();
        String creationDef = getCreationDef(columns);

        // the primary key columns are joined with commas, each quoted with the column quote char
        List<Column> primaryKeyCols = columns.getPrimaryKey();


        // this string will get a comma added to it if nonzero length
        String primaryKey = "";
        // Each key column is quoted and followed by a comma, e.g. a and b give "a,b,", trimmed
        // below to "a,b".
        for (Column c : primaryKeyCols) {
            primaryKey += quoteColumn(c.getName());
            primaryKey += ',';
        }
        // remove trailing comma, if any exists
        if (!primaryKey.equals(""))
            primaryKey = primaryKey.substring(0, primaryKey.length() - 1);
        // With no key columns the def collapses to an empty string, so no PRIMARY KEY clause or
        // leading comma is emitted.
        primaryKey = getSpecialtyDef(primaryKey, this.primaryKeyDef, Tokens.COLUMN_NAME);

        // create the table def
        String cmd = replaceToken(createTable, Tokens.TABLE_NAME, tableName);
        cmd = replaceToken(cmd, Tokens.CREATION_DEF, creationDef);
        // The comma is added here because creationDef has no trailing separator after its last
        // column.
        cmd = replaceToken(cmd, Tokens.PRIMARY_KEY_DEF, primaryKey.length() > 0 ? "," + primaryKey : "");
        ret.add(cmd);

        // add the auto-increment command
        if (aiCol != null && createAISequence != null && createAISequence.length() > 0) {
            cmd = replaceToken(createAISequence, Tokens.TABLE_NAME, tableName);
            cmd = getSpecialtyDef(quoteColumn(columns.getAutoIncrement()), cmd, Tokens.COLUMN_NAME);
            ret.add(cmd);
        }

        // add the auto-increment trigger command
        if (aiCol != null && createAITrigger != null && createAITrigger.length() > 0) {
            cmd = replaceToken(createAITrigger, Tokens.TABLE_NAME, tableName);
            cmd = getSpecialtyDef(quoteColumn(columns.getAutoIncrement()), cmd, Tokens.COLUMN_NAME);
            ret.add(cmd);
        }

        return ret;
    }

    /**
     * Applies this db's limit syntax to the query. If a limit cannot be
     * applied in any smart way, returns the original query.
     *
     * @param query the query to limit
     * @param limit a positive number of results
     * @return the modified query
     */
    public String applyLimit(String query, Integer limit) {
        if (query == null)
            return null;

        // the DB has no limit definition or the query already contains the limit keyword, leave it as is
        if (limitKeyword == null || query.toLowerCase().contains(limitKeyword.toLowerCase()))
            return query;

        // Limit must be non-null; a null Integer throws here.
        String limitTxt = replaceToken(limitDef, Tokens.LIMIT, limit.toString());

        if (limitPos == LimitPosition.Front) {
            //place the limit clause at the front of the query
            if (query.toLowerCase().startsWith("select distinct")) {
                // Skips the 15 characters of "select distinct" and re-emits it in upper case;
                // limitTxt carries no trailing space, so limitDef must end with one or the next
                // token is glued on.
                return "SELECT DISTINCT " + limitTxt + query.substring(15);
            } else if (query.toLowerCase().startsWith("select")) {
                return "SELECT " + limitTxt + query.substring(6);
            }
        } else if (limitPos == LimitPosition.Back) {
            return String.format("%s %s", query, limitTxt);
        } else if (limitPos == LimitPosition.Where) {
            //place the limit clause into the query just after the WHERE operator
            int whereNdx = query.toLowerCase().indexOf("where ");
            if (whereNdx > 0) {
                // Keeps "where " (6 characters) and inserts the limit as the first condition, e.g.
                // "... WHERE a=1" becomes "... WHERE {limitTxt} AND a=1".
                return String.format("%s %s AND %s", query.substring(0, whereNdx + 6), limitTxt, query.substring(whereNdx + 6));
            } else {
                int orderNdx = query.toLowerCase().indexOf("order by");
                int groupNdx = query.toLowerCase().indexOf("group by");
                if (groupNdx > 0) {
                    orderNdx = groupNdx;
                }

                if (orderNdx > 0) {
                    return String.format("%s WHERE %s %s", query.substring(0, orderNdx), limitTxt, query.substring(orderNdx));
                } else {
                    return String.format("%s WHERE %s", query, limitTxt);
                }
            }

        }

        // Also reached when Front is set but the query does not start with select, or limitPos is
        // null.
        return query;
    }

    /**
     * Returns the commands used to alter a table to have the additional columns specified.
     * A single ALTER statement adding all of the columns is generated.
     *
     * @param tableName the name of the table to alter
     * @param columns   the list of columns to add to the table
     * @return the commands(s) that must be run to perform the alter
     */
    public List<String> getAlterCommand(String tableName, ColumnList columns) {
        List<String> ret = new ArrayList<String>();

        // build some of the alter definition now so we don't have to repeat as much
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);

            buf.append(replaceToken(
                    replaceToken(alterColumnDef, Tokens.COLUMN_NAME, quoteColumn(c.getName())), Tokens.DATA_TYPE, getDataTypeKeyword(c.getDataType())
            ));

            if (i < columns.size() - 1)
                buf.append(", ");
        }

        String altTbl = replaceToken(alterTable, Tokens.TABLE_NAME, tableName);
        altTbl = replaceToken(altTbl, Tokens.ALTER_DEF, buf.toString());
        // Always exactly one statement; an empty column list yields an ALTER with an empty
        // definition.
        ret.add(0, altTbl);

        return ret;
    }

    public String getCreateIndexCommand(String tableName, Column column) {
        String cmd = replaceToken(createIndex, Tokens.TABLE_NAME, tableName);
        // Index name is table + column + "ndx", shortened to fit maxIdentifierLength and then
        // quoted like a column.
        cmd = replaceToken(cmd, Tokens.INDEX_NAME, quoteColumn(getShortendName(tableName + column.getName() + "ndx")));
        cmd = replaceToken(cmd, Tokens.COLUMN_NAME, quoteColumn(column.getName()));
        return cmd;
    }

    /**
     * Returns a modified name for a certain index/table/column combination
     *
     * @param name the base name
     * @return the name, with underscores and characters from the middle removed if it is too long
     */
    protected String getShortendName(String name) {
        // Names strictly shorter than the limit pass through unchanged with underscores kept.
        if (name.length() < maxIdentifierLength)
            return name;
        String temp = name.replaceAll("_", "");
        // With the default 30 and a 40-character name: toRemove = 11, firstEnd = 20 - 5 + 1 = 16,
        // and the cut drops 12 characters, giving 28.
        int toRemove = temp.length() + 1 - maxIdentifierLength;
        if (toRemove <= 0) {
            return temp;
        } else {
            int firstEnd = temp.length() / 2 - toRemove / 2 + 1;
            temp = temp.substring(0, firstEnd) + temp.substring(firstEnd + toRemove + 1);
            return temp;
        }
    }

    /**
     * Returns a SQL definition string that represents the custom column_list columns specified by the
     * user.
     *
     * @param columns the list of the table's columns
     * @return a fully-formed SQL def for the given column list
     */
    protected String getCreationDef(ColumnList columns) {
        StringBuilder buf = new StringBuilder();

        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);

            buf.append(quoteColumn(c.getName())).append(" ");
            // Auto-increment columns take the full autoIncTypeDef, which supplies its own NOT
            // NULL, so the NotNull property is not applied to them.
            if (c.containsProperty(ColumnProperty.AutoIncrement)) {
                buf.append(replaceToken(autoIncTypeDef, Tokens.DATA_TYPE, getDataTypeKeyword(c.getDataType())));
            } else {
                buf.append(getDataTypeKeyword(c.getDataType()));
                if (c.containsProperty(ColumnProperty.NotNull)) {
                    buf.append(" NOT NULL");
                }
            }
            if (i < columns.size() - 1) {
                buf.append(",");
            }
        }

        return buf.toString();
    }

    /**
     * Returns an SQL def string that makes use of a variable amount of columns defined in the list
     * of columns. These options are not related to the actual table columns in any way (ie auto-incrementing
     * columns have additional properties in their SQL def), so this method ensures a proper def for them.
     * This method will delegate to replaceToken to put the tokenValue into the definition. If the tokenValue is null
     * or empty, an empty string is returned.
     *
     * @param tokenValue - a string value associated with a token
     * @param definiton  - a string definition associated with the tokenValue
     * @param token      - a string token. The method uses the token to find the token in the definition to replace
     *                   tokenValue.
     * @return a tokenized implementation of the formatString def
     * @see #replaceToken(String, String, String)
     */
    protected String getSpecialtyDef(String tokenValue, String definiton, String token) {
        // Empty or null values yield an empty string rather than a template with an unfilled
        // token.
        if (tokenValue != null && !tokenValue.equals(""))
            return replaceToken(definiton, token, tokenValue);
        return "";
    }

    /**
     * This method will return null if the source is null. This method will have no effect on the source string
     * if the token is not found. Otherwise every occurrence of the token in the source string is replaced
     * with the value string.
     *
     * @param source - the source string that will be returned in a tokenized implementation
     * @param token  - the token to be replaced
     * @param value  - the value for the token to be replaced with
     * @return a tokenized implemetation of the source string
     */
    protected String replaceToken(String source, String token, String value) {
        if (source == null)
            return null;

        return source.replace(token, value);
    }

    /**
     * Tokens and values are paired by index; value must be at least as long as tokens.
     */
    protected String replaceTokens(String source, List<String> tokens, List<String> value) {
        String ret = source;
        for (int i = 0; i < tokens.size(); i++) {
            ret = replaceToken(ret, tokens.get(i), value.get(i));
        }
        return ret;
    }

    /**
     * Returns a string for use in SQL commands that represents the specified data
     * type. By default this will return a VARCHAR(255) value, which should be added
     * to the typeMap for each translator or overridden in these cases.
     *
     * @param type the data type to convert
     * @return the keyword to use in SQL strings
     */
    protected String getDataTypeKeyword(DataType type) {
        // Types absent from the map fall back to upper-case VARCHAR(255).
        if (typeMap.containsKey(type)) {
            return typeMap.get(type);
        } else {
            return "VARCHAR(255)"; //default type
        }
    }

    public String getColumnQuoteChar() {
        // Never returns null, so callers can concatenate it directly.
        return columnQuoteChar == null ? "" : columnQuoteChar;
    }

    public String getFetchKeyQuery(String tableName, String columnName) {
        // Unlike quoteColumn, this quotes with the null-safe char, so a null quote char gives an
        // unquoted name.
        return replaceTokens(readGKQuery, Arrays.asList(Tokens.TABLE_NAME, Tokens.COLUMN_NAME), Arrays.asList(tableName, getColumnQuoteChar() + columnName + getColumnQuoteChar()));
    }

    public boolean isSupportsRGK() {
        return supportsRGK;
    }

    @Override
    public String getTableListFilter() {
        return tableListFilter;
    }
}
