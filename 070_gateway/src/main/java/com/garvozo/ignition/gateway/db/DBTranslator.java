package com.garvozo.ignition.gateway.db;

import com.garvozo.ignition.common.db.schema.Column;
import com.garvozo.ignition.gateway.db.schema.ColumnList;

import java.util.List;

/**
 * Translates generic table, index and query definitions into database-specific SQL.
 *
 */
public interface DBTranslator {

    /**
     * This method is called to obtain a list of statements that will create a given table.
     * @param tableName the name of the table to create
     * @param columnList a list of columns to be placed inside the table definition
     * @return a list of strings that represent the commands to create the given table
     */
    List<String> getCreateCommand(String tableName, ColumnList columnList);

    /**
     * This method is called to get a list of statements that will alter a given table
     * @param tableName the name of the table to check for alterations
     * @param columnList a list of columns that need to be applied to the table
     * @return the alter commands that will need to occur. An empty list is returned if
     * no alterations need to occur
     */
    List<String> getAlterCommand(String tableName, ColumnList columnList);

    /**
     * This method is called to obtain a single statement that will create an index on the given column.
     * @param table the name of the table to create the index on
     * @param column the column to create the index on
     * @return an SQL string that can create an index from a generic code.
     */
    String getCreateIndexCommand(String table, Column column);

    /**
     * Some databases have completely insane ways of applying limits. This method can (if overridden) be used to
     * mutate a generic "SELECT * FROM <table>" into a specifically formatted limit enabled query.
     * @param query the base query that needs to be processed
     * @param limit the number of results to return
     * @return a query string that has the appropriate number of limit keywords applied to it.
     */
    String applyLimit(String query, Integer limit);

    /**
     * Method to get the native current time function for the database. If none exists, then return null
     */
    String getCurrentTimeQuery();

    /**
     * The character simple to use to quote columns. Most of them use
     * the " double quote but some systems need [ ] or ` ... use whatever
     * is the most-likely usage here.
     */
    String getColumnQuoteChar();

    boolean isSupportsRGK();

    String getFetchKeyQuery(String table, String schema);

    String getTableListFilter();

    /**
     * If this translator class supports native boolean data types, this value should be 'true'.
     * This value defaults to 'false'.
     * @return whether or not this translator supports a native 'boolean' datatype.
     */
    default boolean usesNativeBooleanType() {
        return false;
    }

    /**
     * A collection of Tokens that is used to communicate with these translator objects
     */
    class Tokens {

        public static final String TABLE_NAME = "{tablename}";
        public static final String INDEX_NAME = "{indexname}";
        public static final String PRIMARY_KEY = "{primarykey}";
        public static final String PRIMARY_KEY_DEF = "{primarykeydef}";
        public static final String AUTO_INC = "{autoincdef}";
        public static final String ALTER_DEF = "{alterdef}";
        public static final String CREATION_DEF = "{creationdef}";
        public static final String COLUMN_NAME = "{columnname}";
        public static final String DATA_TYPE = "{type}";
        public static final String LIMIT = "{limit}";

    }

}
