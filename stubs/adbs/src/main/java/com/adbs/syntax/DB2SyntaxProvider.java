// Stand-in for com.adbs.syntax.DB2SyntaxProvider (commercial SQL query builder, no registry serves it): the DB2 SQL dialect.
package com.adbs.syntax;

/**
 * The DB2 dialect: quotes identifiers with "" and knows its own keywords besides the standard ones.
 */
public class DB2SyntaxProvider extends BaseSyntaxProvider {

    public DB2SyntaxProvider() {
        super("FETCH", "FIRST", "ROWS", "ONLY", "OVER", "PARTITION");
    }
}
