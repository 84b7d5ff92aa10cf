// Stand-in for com.adbs.syntax.MySQLSyntaxProvider (commercial SQL query builder, no registry serves it): the MySQL SQL dialect.
package com.adbs.syntax;

/**
 * The MySQL dialect: quotes identifiers with `` and knows its own keywords besides the standard ones.
 */
public class MySQLSyntaxProvider extends BaseSyntaxProvider {

    public MySQLSyntaxProvider() {
        super("LIMIT", "OFFSET", "REGEXP", "STRAIGHT_JOIN", "IGNORE", "REPLACE", "DUAL");
    }

    @Override
    public char getQuoteBegin() {
        return '`';
    }

    @Override
    public char getQuoteEnd() {
        return '`';
    }
}
