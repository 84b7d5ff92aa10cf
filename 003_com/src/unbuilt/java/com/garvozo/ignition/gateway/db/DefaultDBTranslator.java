package com.garvozo.ignition.gateway.db;

import com.garvozo.ignition.common.db.schema.Column;
import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.db.schema.ColumnList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The default SQL creation.
 */
public class DefaultDBTranslator implements DBTranslator {
    /**
     * Each template below holds brace tokens such as {tablename} that replaceToken swaps in
     * literally; a template left null makes the matching command null rather than failing.
     */
    protected String createTable;
    protected String createAISequence;
    protected String createAITrigger;
    protected String createIndex;
    protected String autoIncTypeDef;
    protected String limitDef;
    protected LimitPosition limitPos;
    protected String alterTable;
    protected String alterColumnDef;
    protected String primaryKeyDef;
    protected String currentTimeQuery;
    protected String columnQuoteChar;
    protected boolean supportsRgk;
    protected String readGKQuery;
    protected String tableListFilter;

    protected int maxIdentifierLength = 30;

    protected EnumMap<DataType, String> typeMap;
    
    private transient String limitKeyword;

    public DefaultDBTranslator() {
        createTable = String.format("CREATE TABLE %s (%s%s)", "{tablename}", "{creationdef}", "{primarykeydef}");
        createAISequence = "";
        createAITrigger = "";
        alterTable = String.format("ALTER TABLE %s %s", "{tablename}", "{alterdef}");
        alterColumnDef = String.format("ADD COLUMN %s %s", "{columnname}", "{type}");
        autoIncTypeDef = String.format("%s NOT NULL AUTO_INCREMENT",  "{type}");
        primaryKeyDef = String.format("PRIMARY KEY (%s)", "{columnname}");
        limitDef = String.format("LIMIT %s", "{limit}");
        limitKeyword = "LIMIT";
        limitPos = LimitPosition.Back;
        createIndex = String.format("CREATE INDEX %s ON %s(%s)", "{indexname}", "{tablename}", "{columnname}");
        currentTimeQuery = "SELECT CURRENT_TIMESTAMP";
        columnQuoteChar = "";
        supportsRgk = true;
        typeMap = createTypeMap();
    }

    public DefaultDBTranslator(EnumMap<DataType, String> tMap) {
        this();
        typeMap = tMap;
    }

    /**
     * Constructor.
     * @param lPos - Where to place the limit in a SQL statement?
     * @param colQuoteChar - Column Quotation Character(s)
     */
    public DefaultDBTranslator(String cTable, String cAISeq, String cAITrig, String cNdx, String autoInc,
            String lDef, LimitPosition lPos, String aTable, String aTableColumn, String pKey, String qCurTime,
            EnumMap<DataType, String> tMap, String colQuoteChar, boolean supportsRgk, String fetchRgkQuery,
            String tableListFilter) { 
        createTable = cTable;
        createAISequence = cAISeq;
        createAITrigger = cAITrig;
        createIndex = cNdx;
        autoIncTypeDef = autoInc;
        limitDef = lDef;
        limitPos = lPos;
        alterTable = aTable;
        alterColumnDef = aTableColumn;
        primaryKeyDef = pKey;
        currentTimeQuery = qCurTime;
        typeMap = tMap;
        // The keyword is the limit template with its value token removed, e.g. "LIMIT {limit}"
        // gives "LIMIT"; applyLimit uses it to skip queries that already carry a limit.
        limitKeyword = replaceToken(limitDef, "{limit}", "");
        if (limitKeyword != null) {
            limitKeyword = limitKeyword.trim();
        }
        columnQuoteChar = colQuoteChar;
        this.tableListFilter = tableListFilter;
        this.supportsRgk=supportsRgk;
        readGKQuery = fetchRgkQuery;
    }
    
    /**
     * Create the default data type mapping.
     * @return map containing the type map.
     */
    protected EnumMap<DataType, String> createTypeMap() {
        EnumMap<DataType, String> ret = new EnumMap<DataType, String>(DataType.class);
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
    
    /* (non-Javadoc)
     * @see com.garvozo.ignition.gateway.db.DBTranslator#getCurrentTimeQuery()
     */
    @Override
    public String getCurrentTimeQuery() {
        return currentTimeQuery;
    }
    
    
    /**
     * Surround column name with quotes.
     * @param col to attempt to quote.
     * @return quoted column name or non quoted name if quotes are not supported.
     */
    public String quoteColumn(final Column col) {
        return col == null ? null : quoteColumn(col.getName());
    }
    
    
    /**
     * Surround column name with quotes.
     * @param col to attempt to quote.
     * @return quoted column name or non quoted name if quotes are not supported.
     */
    public String quoteColumn(final String col) {
        if (columnQuoteChar == null) {
            return col;
        }
        return String.format("%s%s%s", columnQuoteChar, col, columnQuoteChar);
    }
    
    
    /* (non-Javadoc)
     * @see com.garvozo.ignition.gateway.db.DBTranslator#getCreateCommand(java.lang.String, ColumnList)
     */
    @Override
    public List<String> getCreateCommand(final String tableName, final ColumnList columns) {
        List<String> ret = new ArrayList<String>(3);
        
        Column aiCol = columns.getAutoIncrement();
        
        String creationDef = getCreationDef(columns);
        
        List<Column> primaryKeyCols =  columns.getPrimaryKey();
        
        String primaryKey = "";
       
        for (Column c : primaryKeyCols) {
            // Key columns are joined in list order; the trailing comma is removed below.
            primaryKey += quoteColumn(c.getName());
            primaryKey += ",";
        }
    
        if (!primaryKey.equals("")) {
            primaryKey = primaryKey.substring(0, primaryKey.length()-1);
        }
        // No primary key columns gives an empty definition, and then no ",PRIMARY KEY(...)" is
        // added to the CREATE TABLE.
        primaryKey = getSpecialtyDef(primaryKey, primaryKeyDef, "{columnname}");
        
        String cmd = replaceToken(createTable, "{tablename}", tableName);
        cmd = replaceToken(cmd, "{creationdef}", creationDef);
        
        cmd = replaceToken(cmd, "{primarykeydef}", 
                StringUtils.isBlank(primaryKey)?"":"," + primaryKey);
        ret.add(cmd);

        // Sequence and trigger commands run only when a column is auto-increment and the dialect
        // gives a non-empty template; they follow the CREATE TABLE in the returned order because
        // they refer to the table.
        if (aiCol != null && createAISequence != null && createAISequence.length() > 0) {
            cmd = replaceToken(createAISequence, "{tablename}", tableName);
            cmd = getSpecialtyDef(quoteColumn(columns.getAutoIncrement()), cmd, "{columnname}");
            ret.add(cmd);
        }

        if (aiCol != null && createAITrigger != null && createAITrigger.length() > 0) {
            cmd = replaceToken(createAITrigger, "{tablename}", tableName);
            cmd = getSpecialtyDef(quoteColumn(columns.getAutoIncrement()), cmd, "{columnname}");
            ret.add(cmd);
        }
                
        return ret;
    }

    /* (non-Javadoc)
     * @see com.garvozo.ignition.gateway.db.DBTranslator#applyLimit(java.lang.String, java.lang.Integer)
     */
    @Override
    public String applyLimit(final String query, final Integer limit) {
        if (query == null) {
            return null;
        }
        // Match is case-insensitive and anywhere in the text, so a column or literal containing
        // the keyword also makes the query come back unchanged, as does a null keyword (no limit
        // definition). A null limit throws just below.
        if (limitKeyword == null || query.toLowerCase().contains(limitKeyword.toLowerCase())) {
            return query;
        } 
        String limitTxt = replaceToken(limitDef, "{limit}", limit.toString());
        if (limitPos == LimitPosition.Front) {
            if (query.toLowerCase().startsWith("select distinct")) {
                // 15 is the length of "select distinct", so the limit text goes right after
                // DISTINCT and the rest of the query follows it unchanged.
                return "SELECT DISTINCT " + limitTxt + query.substring(15);
            }
            if (query.toLowerCase().startsWith("select")) {
                // 6 is the length of "select". A Front query not starting with select falls
                // through and comes back without a limit.
                return "SELECT " + limitTxt + query.substring(6);
            }
            
        } else if (limitPos == LimitPosition.Back) {
            return String.format("%s %s", query, limitTxt);
        } else if (limitPos == LimitPosition.Where) {
            // The first "where " is used, even one inside a subquery, and must not be at index 0.
            // For "SELECT a FROM t WHERE x=1" the limit is put just after "WHERE " and joined to
            // the old condition with AND.
            int whereNdx = query.toLowerCase().indexOf("where ");
            if (whereNdx > 0) {
                   return String.format("%s %s AND %s", query.substring(0, whereNdx+6), limitTxt, query.substring(whereNdx+6));
            }
            int orderNdx = query.toLowerCase().indexOf("group by");
            if (orderNdx < 0) {
                orderNdx = query.toLowerCase().indexOf("order by");
            }
            // With no WHERE, a new WHERE clause goes before GROUP BY, else before ORDER BY, so
            // that grouping and ordering stay last.
            if (orderNdx > 0) {
                return String.format("%s WHERE %s %s", query.substring(0, orderNdx), limitTxt, query.substring(orderNdx));
            }
            return String.format("%s WHERE %s", query, limitTxt);
        } else if (limitPos == LimitPosition.Wrap) {
            // The inner query becomes a derived table with no alias, and the limit text is its
            // outer WHERE condition.
            return String.format("SELECT * FROM (%s) WHERE %s", query, limitTxt);
        }
        return query;
    }

    /* (non-Javadoc)
     * @see com.garvozo.ignition.gateway.db.DBTranslator#getAlterCommand(java.lang.String, ColumnList)
     */
    @Override
    public List<String> getAlterCommand(final String tableName, final ColumnList columns) {
        List<String> ret = new ArrayList<String>();
        
        StringBuilder buf = new StringBuilder();
        for(int i=0;i<columns.size();i++) {
            Column c = columns.get(i);
            // All columns go into one ALTER statement, separated by ", ", each built from the
            // add-column template.
            buf.append(replaceToken(replaceToken(alterColumnDef, "{columnname}", quoteColumn(c.getName())), "{type}", getDataTypeKeyword(c.getDataType())));
            
            if ( i < columns.size()-1 ) {
                buf.append(", ");
            }
        }
        
        String altTbl = replaceToken(alterTable, "{tablename}", tableName);
        altTbl = replaceToken(altTbl, "{alterdef}", buf.toString());
        ret.add(0, altTbl);
                
        return ret;
    }

    /* (non-Javadoc)
     * @see com.garvozo.ignition.gateway.db.DBTranslator#getCreateIndexCommand(java.lang.String, com.garvozo.ignition.common.db.schema.Column)
     */
    @Override
    public String getCreateIndexCommand(final String tableName, final Column columns) {

        String cmd = replaceToken(createIndex, "{tablename}", tableName );
        cmd = replaceToken(cmd, "{indexname}", quoteColumn(getShortendName(tableName + columns.getName() + "ndx")));
        cmd = replaceToken(cmd, "{columnname}", quoteColumn(columns.getName()));        
        return cmd;
    }
    
    /**
     * Shorten a name so that it fits within the maximum identifier length.
     * @param name
     * @return short name
     */
    protected String getShortendName(final String name) {
        
        // Names shorter than the limit are kept; one exactly at the limit still goes through
        // shortening.
        if (name.length() < maxIdentifierLength) { return name; }
        String temp = name.replaceAll("_", "");
        
        // The +1 aims one character below the limit. E.g. limit 30 and 40 characters after
        // dropping underscores gives toRemove 11 and firstEnd 20 - 5 + 1 = 16; toRemove + 1 = 12
        // characters are cut from the middle, leaving 28.
        int toRemove = temp.length()+1 - maxIdentifierLength;
        if (toRemove <= 0) { return temp; }
        
        // The cut is centred so both the table part at the front and the column and "ndx" part at
        // the end stay in the name.
        int firstEnd = (temp.length()/2) - (toRemove/2) + 1;
        temp = temp.substring(0, firstEnd) + temp.substring(firstEnd+toRemove+1);
        
        return temp;
    }
    
    
    /**
     * Create the definitions for each column - this does not contain the primary key definition.
     * @param columns
     */
    protected String getCreationDef(final ColumnList columns) {
        StringBuilder buf = new StringBuilder();

        // add column defs
        for (int i=0;i<columns.size();i++) {

            Column c = columns.get(i);
            buf.append(quoteColumn(c.getName())).append(" ");

            // An auto-increment column gets its type from the auto-increment template and no
            // separate NOT NULL, since the default template already has one.
            if (c.containsProperty(ColumnProperty.AutoIncrement)) {
                buf.append(replaceToken(autoIncTypeDef, "{type}", getDataTypeKeyword(c.getDataType())));
            } else {
                buf.append(getDataTypeKeyword(c.getDataType()));
                if (c.containsProperty(ColumnProperty.NotNull))  {
                    buf.append(" NOT NULL");
                }
            }
            if (i < columns.size()-1) {
                buf.append(",");
            }
        }
        return buf.toString();
    }
    
    
    /**
     * Generate specialized definitions for the columns - this is a helper function.
     * @param tokenVal - The actual name which will replace the token.
     * @param definition - The parameterized SQL statement ready for format string replacement.
     * @param token - The parameter to replace.
     * @return formatted string.
     */
    protected String getSpecialtyDef(final String tokenVal, final String definition, final String token) {
        String ret = "";
        
        // A null or empty value gives an empty string, not the template with the token still in
        // it.
        if (tokenVal != null && !tokenVal.equals("")) {
            ret = replaceToken(definition, token, tokenVal);
        }
        
        return ret;
    }    
        
    
    /**
     * Replace a token in the source with a value.
     * @param source to in which to search for the token value - format string.
     * @param token to find string that will be replaced by the value.
     * @param value to replace the token.
     * @return A new string with the replaced token.
     */
    protected String replaceToken(final String source, final String token, final String value) {
        if ( source == null ) { return null; }
        return source.replace(token, value);
    }
    
    /**
     * Replace a series of tokens in the source with corresponding values.
     * @param source to search for the token values - format string.
     * @param tokens to replace in the source.
     * @param value to replace the tokens.
     * @return A new string with the replaced tokens.
     */
    protected String replaceTokens(final String source, final List<String> tokens, final List<String> value) {
        String ret = source;
        // Tokens and values pair by index, so the value list must be at least as long as the token
        // list.
        for (int i =0;i<tokens.size();i++) {
         ret = replaceToken(ret, tokens.get(i), value.get(i));
        }
        return ret;
    }
    
    
    /**
     * Get the SQL data type keyword for the enumeration value.
     * @param type
     * @return the ignition SQL data type keyword.
     */
    protected String getDataTypeKeyword(final DataType type) {
    	String ret = typeMap.get(type);
    	// not found, look for string:
    	if (StringUtils.isBlank(ret)) {
    		ret = typeMap.get(DataType.String);
    	}
    	// still not found - just make a varchar:
    	if (!StringUtils.isBlank(ret)) {
    		return ret;
    	} 
        return "VARCHAR(255)";
    }

    /**
     * Return a character or set of characters which quote column names in queries.
     */
	@Override
    public String getColumnQuoteChar() {
        // A null quote character becomes empty here, while quoteColumn returns the name unquoted
        // in that case.
        return columnQuoteChar==null?"":columnQuoteChar;
    }

	/**
	 * Build the query that reads the generated key for the given table and column.
	 * 
	 * @param tableName The table to read the key from
	 * @param columnName The name of the column that contains the key
	 * @return the query to read the key
	 */
	@Override
	public String getFetchKeyQuery(String tableName, String columnName) {
        // The column name is quoted here and the table name is not; a null query template gives a
        // null result.
        return replaceTokens(readGKQuery,
        		Arrays.asList(new String[]{"{tablename}", "{columnname}"}),
        		Arrays.asList(new String[]{tableName, getColumnQuoteChar()+ columnName + getColumnQuoteChar()})
        );
    }

    /**
     * @return whether retrieval of generated keys is supported
     */
	@Override
	public boolean isSupportsRGK() {
		return this.supportsRgk;
	}

	/** Filter used when listing tables. */
	@Override
	public String getTableListFilter() {
		return tableListFilter;
	}

}
