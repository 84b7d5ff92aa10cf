// Part of the stand-in for the commercial SQL query builder (com.adbs.querybuilder, no registry serves it): reads SQL text in a dialect.
package com.adbs.querybuilder;

import com.adbs.syntax.BaseSyntaxProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Splits SQL text into its tokens in a dialect: string literals ('...'), identifiers quoted the
 * dialect's way or in double quotes, comments, words, and single other characters.
 */
final class SqlText {

    enum Kind { WORD, STRING, QUOTED, COMMENT, SPACE, OTHER }

    record Token(Kind kind, String text, int start) {
    }

    private SqlText() {
    }

    /**
     * @throws QueryBuilderException if a string, quoted identifier or comment is not closed, a
     *                               parenthesis is unmatched, or a quote character of another
     *                               dialect is used
     */
    static List<Token> tokens(String sql, BaseSyntaxProvider syntax) {
        List<Token> tokens = new ArrayList<>();
        int depth = 0;
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                while (i < n && Character.isWhitespace(sql.charAt(i))) {
                    i++;
                }
                tokens.add(new Token(Kind.SPACE, sql.substring(start, i), start));
            } else if (c == '\'') {
                i++;
                while (true) {
                    if (i >= n) {
                        throw new QueryBuilderException("String literal at " + start + " is not closed");
                    }
                    if (sql.charAt(i) == '\'') {
                        if (i + 1 < n && sql.charAt(i + 1) == '\'') {
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    i++;
                }
                tokens.add(new Token(Kind.STRING, sql.substring(start, i), start));
            } else if (c == syntax.getQuoteBegin() || c == '"') {
                int end = sql.indexOf(c == '"' ? '"' : syntax.getQuoteEnd(), i + 1);
                if (end < 0) {
                    throw new QueryBuilderException("Quoted identifier at " + start + " is not closed");
                }
                i = end + 1;
                tokens.add(new Token(Kind.QUOTED, sql.substring(start, i), start));
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                while (i < n && sql.charAt(i) != '\n') {
                    i++;
                }
                tokens.add(new Token(Kind.COMMENT, sql.substring(start, i), start));
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                if (end < 0) {
                    throw new QueryBuilderException("Comment at " + start + " is not closed");
                }
                i = end + 2;
                tokens.add(new Token(Kind.COMMENT, sql.substring(start, i), start));
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$') {
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_@#$".indexOf(sql.charAt(i)) >= 0)) {
                    i++;
                }
                tokens.add(new Token(Kind.WORD, sql.substring(start, i), start));
            } else {
                if (c == '[' || c == ']' || c == '`') {
                    throw new QueryBuilderException("'" + c + "' at " + start + " is not valid in the "
                        + syntax.getSyntaxName() + " syntax");
                }
                if (c == '(') {
                    depth++;
                } else if (c == ')' && --depth < 0) {
                    throw new QueryBuilderException("')' at " + start + " has no matching '('");
                }
                i++;
                tokens.add(new Token(Kind.OTHER, String.valueOf(c), start));
            }
        }
        if (depth > 0) {
            throw new QueryBuilderException("A '(' is not closed");
        }
        return tokens;
    }

    /**
     * @return the text with every keyword of the dialect rewritten
     */
    static String mapKeywords(String sql, BaseSyntaxProvider syntax, UnaryOperator<String> keyword) {
        StringBuilder out = new StringBuilder(sql.length());
        for (Token t : tokens(sql, syntax)) {
            out.append(t.kind() == Kind.WORD && syntax.isKeyword(t.text()) ? keyword.apply(t.text()) : t.text());
        }
        return out.toString();
    }

    /**
     * @return the parts of the query joined by top-level UNION (or EXCEPT, INTERSECT): each as
     * {start, end} offsets
     */
    static List<int[]> unionParts(String sql, BaseSyntaxProvider syntax) {
        List<int[]> parts = new ArrayList<>();
        int depth = 0;
        int partStart = 0;
        for (Token t : tokens(sql, syntax)) {
            if (t.kind() == Kind.OTHER) {
                depth += t.text().equals("(") ? 1 : t.text().equals(")") ? -1 : 0;
            } else if (t.kind() == Kind.WORD && depth == 0 && (t.text().equalsIgnoreCase("UNION")
                || t.text().equalsIgnoreCase("EXCEPT") || t.text().equalsIgnoreCase("INTERSECT"))) {
                parts.add(new int[]{partStart, t.start()});
                partStart = t.start() + t.text().length();
            }
        }
        parts.add(new int[]{partStart, sql.length()});
        return parts;
    }

    /**
     * @return the names of the tables a part of the query reads (after FROM and JOIN)
     */
    static List<String> tables(String sql, BaseSyntaxProvider syntax) {
        List<String> tables = new ArrayList<>();
        List<Token> tokens = tokens(sql, syntax).stream()
            .filter(t -> t.kind() != Kind.SPACE && t.kind() != Kind.COMMENT).toList();
        for (int i = 0; i + 1 < tokens.size(); i++) {
            Token t = tokens.get(i);
            if (t.kind() == Kind.WORD && (t.text().equalsIgnoreCase("FROM") || t.text().equalsIgnoreCase("JOIN"))) {
                StringBuilder name = new StringBuilder();
                int j = i + 1;
                while (j < tokens.size() && (tokens.get(j).kind() == Kind.WORD || tokens.get(j).kind() == Kind.QUOTED
                    || tokens.get(j).text().equals("."))) {
                    if (tokens.get(j).kind() == Kind.WORD && syntax.isKeyword(tokens.get(j).text())) {
                        break;
                    }
                    name.append(tokens.get(j).text());
                    j++;
                    if (j < tokens.size() && !tokens.get(j).text().equals(".") && !tokens.get(j - 1).text().equals(".")) {
                        break;
                    }
                }
                if (name.length() > 0) {
                    tables.add(name.toString());
                }
            }
        }
        return tables;
    }
}
