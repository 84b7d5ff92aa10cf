// Stand-in for com.adbs.syntax.SQL2003SyntaxProvider (commercial SQL query builder, no registry serves it): the SQL2003 SQL dialect.
package com.adbs.syntax;

/**
 * The SQL2003 dialect: quotes identifiers with "" and knows its own keywords besides the standard ones.
 */
public class SQL2003SyntaxProvider extends BaseSyntaxProvider {

    public SQL2003SyntaxProvider() {
        super("CHECK", "CONSTRAINT", "DEFAULT", "FOREIGN", "PRIMARY", "REFERENCES", "UNIQUE", "MERGE", "OVER", "PARTITION", "ROWS", "FETCH", "FIRST", "NEXT", "ONLY");
    }
}
