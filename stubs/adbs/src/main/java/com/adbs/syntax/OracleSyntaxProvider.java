// Stand-in for com.adbs.syntax.OracleSyntaxProvider (commercial SQL query builder, no registry serves it): the Oracle SQL dialect.
package com.adbs.syntax;

/**
 * The Oracle dialect: quotes identifiers with "" and knows its own keywords besides the standard ones.
 */
public class OracleSyntaxProvider extends BaseSyntaxProvider {

    public OracleSyntaxProvider() {
        super("ROWNUM", "CONNECT", "PRIOR", "START", "MINUS", "DUAL", "FETCH", "OFFSET", "OVER", "PARTITION");
    }
}
