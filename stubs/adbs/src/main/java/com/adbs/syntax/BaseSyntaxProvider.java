// Stand-in for com.adbs.syntax.BaseSyntaxProvider (commercial SQL query builder, no registry serves it): the SQL dialect a query is built in.
package com.adbs.syntax;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * An SQL dialect: its keywords (those of standard SQL and the dialect's own) and how it quotes
 * identifiers.
 */
public abstract class BaseSyntaxProvider {

    private static final String[] STANDARD_KEYWORDS = {
        "ALL", "AND", "ANY", "AS", "ASC", "BETWEEN", "BY", "CASE", "CROSS", "DELETE", "DESC", "DISTINCT",
        "ELSE", "END", "EXCEPT", "EXISTS", "FROM", "FULL", "GROUP", "HAVING", "IN", "INNER", "INSERT",
        "INTERSECT", "INTO", "IS", "JOIN", "LEFT", "LIKE", "NOT", "NULL", "ON", "OR", "ORDER", "OUTER",
        "RIGHT", "SELECT", "SET", "THEN", "UNION", "UPDATE", "VALUES", "WHEN", "WHERE", "WITH",
        "COUNT", "SUM", "AVG", "MIN", "MAX", "CAST", "COALESCE"
    };

    private final Set<String> keywords = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    protected BaseSyntaxProvider(String... dialectKeywords) {
        keywords.addAll(Set.of(STANDARD_KEYWORDS));
        keywords.addAll(Set.of(dialectKeywords));
    }

    /**
     * @return the dialect's name
     */
    public String getSyntaxName() {
        return getClass().getSimpleName().replace("SyntaxProvider", "");
    }

    public boolean isKeyword(String word) {
        return keywords.contains(word);
    }

    public Set<String> getKeywords() {
        return java.util.Collections.unmodifiableSet(keywords);
    }

    /**
     * @return the character that opens a quoted identifier
     */
    public char getQuoteBegin() {
        return '"';
    }

    /**
     * @return the character that closes a quoted identifier
     */
    public char getQuoteEnd() {
        return '"';
    }

    /**
     * @return the identifier as written in a query: quoted when it is not a plain name or is a
     * keyword
     */
    public String quoteIdentifier(String identifier) {
        boolean plain = !identifier.isEmpty() && (Character.isLetter(identifier.charAt(0)) || identifier.charAt(0) == '_');
        for (int i = 0; plain && i < identifier.length(); i++) {
            char c = identifier.charAt(i);
            plain = Character.isLetterOrDigit(c) || c == '_';
        }
        if (plain && !isKeyword(identifier.toUpperCase(Locale.ROOT))) {
            return identifier;
        }
        return getQuoteBegin() + identifier + getQuoteEnd();
    }

    @Override
    public String toString() {
        return getSyntaxName();
    }
}
