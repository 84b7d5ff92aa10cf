// Stand-in for com.adbs.syntax.SQL92SyntaxProvider (commercial SQL query builder, no registry serves it): the SQL92 SQL dialect.
package com.adbs.syntax;

/**
 * The SQL92 dialect: quotes identifiers with "" and knows its own keywords besides the standard ones.
 */
public class SQL92SyntaxProvider extends BaseSyntaxProvider {

    public SQL92SyntaxProvider() {
        super("CHECK", "CONSTRAINT", "DEFAULT", "FOREIGN", "PRIMARY", "REFERENCES", "UNIQUE");
    }
}
