// Stand-in for com.adbs.syntax.MSSQLSyntaxProvider (commercial SQL query builder, no registry serves it): the MSSQL SQL dialect.
package com.adbs.syntax;

/**
 * The MSSQL dialect: quotes identifiers with [] and knows its own keywords besides the standard ones.
 */
public class MSSQLSyntaxProvider extends BaseSyntaxProvider {

    public MSSQLSyntaxProvider() {
        super("TOP", "PERCENT", "NOLOCK", "PIVOT", "UNPIVOT", "OVER", "PARTITION", "OFFSET", "FETCH", "APPLY");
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
