// Stand-in for com.adbs.syntax.UniversalSyntaxProvider (commercial SQL query builder, no registry serves it): the Universal SQL dialect.
package com.adbs.syntax;

/**
 * The Universal dialect: quotes identifiers with "" and knows its own keywords besides the standard ones.
 */
public class UniversalSyntaxProvider extends BaseSyntaxProvider {

    public UniversalSyntaxProvider() {
        super("TOP", "LIMIT", "OFFSET", "OVER", "PARTITION", "FETCH");
    }
}
