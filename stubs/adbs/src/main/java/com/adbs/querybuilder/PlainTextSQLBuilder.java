// Stand-in for com.adbs.querybuilder.PlainTextSQLBuilder (commercial SQL query builder, no registry serves it): the SQL text of a query builder's query.
package com.adbs.querybuilder;

import com.adbs.ast.KeywordFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the SQL text of the query in a {@link QueryBuilder}, its keywords written in the keyword
 * format, and tells its listeners of each change; SQL set on it goes to the query builder.
 */
public class PlainTextSQLBuilder {

    private final List<SQLUpdatedEventListener> listeners = new ArrayList<>();
    private final Runnable builderListener = this::fireUpdated;
    private QueryBuilder queryBuilder;
    private KeywordFormat keywordFormat = KeywordFormat.AsIs;

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        if (this.queryBuilder != null) {
            this.queryBuilder.removeSQLListener(builderListener);
        }
        this.queryBuilder = queryBuilder;
        if (queryBuilder != null) {
            queryBuilder.addSQLListener(builderListener);
        }
    }

    public KeywordFormat getKeywordFormat() {
        return keywordFormat;
    }

    public void setKeywordFormat(KeywordFormat keywordFormat) {
        this.keywordFormat = keywordFormat == null ? KeywordFormat.AsIs : keywordFormat;
        fireUpdated();
    }

    /**
     * @return the query's SQL, with keywords in the keyword format (as typed where it does not
     * parse); empty without a query builder
     */
    public String getSQL() {
        if (queryBuilder == null) {
            return "";
        }
        String sql = queryBuilder.getSQL();
        try {
            return SqlText.mapKeywords(sql, queryBuilder.getSyntaxProvider(), keywordFormat::apply);
        } catch (QueryBuilderException e) {
            return sql;
        }
    }

    /**
     * Gives the query builder a query.
     *
     * @throws QueryBuilderException if it does not parse in the builder's dialect
     */
    public void setSQL(String sql) {
        if (queryBuilder == null) {
            throw new QueryBuilderException("No query builder to take the SQL");
        }
        queryBuilder.setSQL(sql);
    }

    public void addSQLUpdatedEventListener(SQLUpdatedEventListener l) {
        listeners.add(l);
    }

    public void removeSQLUpdatedEventListener(SQLUpdatedEventListener l) {
        listeners.remove(l);
    }

    private void fireUpdated() {
        SQLUpdatedEvent event = new SQLUpdatedEvent(this);
        for (SQLUpdatedEventListener l : new ArrayList<>(listeners)) {
            l.sqlUpdatedEventOccurred(event);
        }
    }
}
