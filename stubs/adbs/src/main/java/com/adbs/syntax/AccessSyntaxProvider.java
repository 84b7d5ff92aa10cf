// Stand-in for com.adbs.syntax.AccessSyntaxProvider (commercial SQL query builder, no registry serves it): the Access SQL dialect.
package com.adbs.syntax;

/**
 * The Access dialect: quotes identifiers with [] and knows its own keywords besides the standard ones.
 */
public class AccessSyntaxProvider extends BaseSyntaxProvider {

    public AccessSyntaxProvider() {
        super("TOP", "PERCENT", "TRANSFORM", "PIVOT", "IIF");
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
