// Stand-in for com.adbs.querybuilder.QueryBuilderException (commercial SQL query builder, no registry serves it): the query builder cannot take a query.
package com.adbs.querybuilder;

/**
 * The query builder could not take a query (its SQL does not parse in the current dialect).
 */
public class QueryBuilderException extends RuntimeException {

    public QueryBuilderException(String message) {
        super(message);
    }
}
