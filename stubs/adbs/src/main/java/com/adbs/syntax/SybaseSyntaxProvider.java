// Stand-in for com.adbs.syntax.SybaseSyntaxProvider (commercial SQL query builder, no registry serves it): the Sybase SQL dialect.
package com.adbs.syntax;

/**
 * The Sybase dialect: quotes identifiers with [] and knows its own keywords besides the standard ones.
 */
public class SybaseSyntaxProvider extends BaseSyntaxProvider {

    public SybaseSyntaxProvider() {
        super("TOP", "HOLDLOCK", "NOHOLDLOCK");
    }

    @Override
    public char getQuoteBegin() {
        return '[';
    }

    @Override
    public char getQuoteEnd() {
        return ']';
    }
}
