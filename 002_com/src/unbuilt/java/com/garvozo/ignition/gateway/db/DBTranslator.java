/*
 * Declares the database-specific SQL text that callers need: table creation and alteration, index
 * creation, row limits, current time, generated-key reads and column quoting. The nested Tokens
 * class holds the brace-delimited placeholders that implementations substitute into their
 * tokenized SQL templates.
 */
package com.garvozo.ignition.gateway.db;

import com.garvozo.ignition.common.db.schema.Column;
import com.garvozo.ignition.gateway.db.schema.ColumnList;

import java.util.List;

public interface DBTranslator {
    
    String getFetchKeyQuery(String tableName, String columnName);

    String getTableListFilter();

    /**
     * Returns a list because one table may need several statements, such as a separate sequence or
     * trigger for an auto-increment column.
     */
    List<String> getCreateCommand(String tableName, ColumnList colList);

    List<String> getAlterCommand(String table, ColumnList additions);

    String getCreateIndexCommand(String tableName, Column actCol);

    String applyLimit(String query, Integer limit);

    String getCurrentTimeQuery();

    String getColumnQuoteChar();

    boolean isSupportsRGK();

    /**
     * Placeholders are replaced as literal text, not as patterns, so each must appear in a
     * template exactly as written here.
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
