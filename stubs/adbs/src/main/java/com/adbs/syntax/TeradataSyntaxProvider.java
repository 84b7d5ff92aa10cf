// Stand-in for com.adbs.syntax.TeradataSyntaxProvider (commercial SQL query builder, no registry serves it): the Teradata SQL dialect.
package com.adbs.syntax;

/**
 * The Teradata dialect: quotes identifiers with "" and knows its own keywords besides the standard ones.
 */
public class TeradataSyntaxProvider extends BaseSyntaxProvider {

    public TeradataSyntaxProvider() {
        super("TOP", "SAMPLE", "QUALIFY", "SEL");
    }
}
