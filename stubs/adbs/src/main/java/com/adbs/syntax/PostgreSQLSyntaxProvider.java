// Stand-in for com.adbs.syntax.PostgreSQLSyntaxProvider (commercial SQL query builder, no registry serves it): the PostgreSQL SQL dialect.
package com.adbs.syntax;

/**
 * The PostgreSQL dialect: quotes identifiers with "" and knows its own keywords besides the standard ones.
 */
public class PostgreSQLSyntaxProvider extends BaseSyntaxProvider {

    public PostgreSQLSyntaxProvider() {
        super("LIMIT", "OFFSET", "ILIKE", "RETURNING", "OVER", "PARTITION", "LATERAL");
    }
}
