// Stand-in for com.adbs.syntax.InformixSyntaxProvider (commercial SQL query builder, no registry serves it): the Informix SQL dialect.
package com.adbs.syntax;

/**
 * The Informix dialect: quotes identifiers with "" and knows its own keywords besides the standard ones.
 */
public class InformixSyntaxProvider extends BaseSyntaxProvider {

    public InformixSyntaxProvider() {
        super("FIRST", "SKIP", "MATCHES", "OUTER");
    }
}
