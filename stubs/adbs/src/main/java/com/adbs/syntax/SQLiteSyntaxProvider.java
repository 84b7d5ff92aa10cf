// Stand-in for com.adbs.syntax.SQLiteSyntaxProvider (commercial SQL query builder, no registry serves it): the SQLite SQL dialect.
package com.adbs.syntax;

/**
 * The SQLite dialect: quotes identifiers with "" and knows its own keywords besides the standard ones.
 */
public class SQLiteSyntaxProvider extends BaseSyntaxProvider {

    public SQLiteSyntaxProvider() {
        super("LIMIT", "OFFSET", "GLOB", "REGEXP", "INDEXED");
    }
}
