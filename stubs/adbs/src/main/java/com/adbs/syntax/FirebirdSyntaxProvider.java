// Stand-in for com.adbs.syntax.FirebirdSyntaxProvider (commercial SQL query builder, no registry serves it): the Firebird SQL dialect.
package com.adbs.syntax;

/**
 * The Firebird dialect: quotes identifiers with "" and knows its own keywords besides the standard ones.
 */
public class FirebirdSyntaxProvider extends BaseSyntaxProvider {

    public FirebirdSyntaxProvider() {
        super("FIRST", "SKIP", "ROWS", "CONTAINING", "STARTING");
    }
}
