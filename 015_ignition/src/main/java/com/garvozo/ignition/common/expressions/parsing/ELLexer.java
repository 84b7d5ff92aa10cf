/*
 * Turns a character stream into java_cup Symbols, one token per next_token call, each carrying the
 * 1-based line and column of its first character as left and right. next_token skips whitespace
 * and comments, records the start position, and picks number, string, bound-value, word or
 * operator scanning from the first character. All scanning goes through peek and read, which give
 * one character of lookahead through peeked and keep line and column current. A second slot,
 * pushedBack, lets a slash be returned after the character following it has been peeked. Lexical
 * errors are thrown as IllegalArgumentException with the position.
 */
package com.garvozo.ignition.common.expressions.parsing;

import java.io.IOException;
import java.io.Reader;
import java.util.Locale;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;

/**
 * Splits expression language text into the tokens of {@link TokenCodes} for {@link ELParser}.
 * <ul>
 *     <li>Whitespace and comments ({@code // ...} to the end of the line, {@code /* ... *&#47;}) are skipped.</li>
 *     <li>Numbers: integers ({@code 42}, {@code 0x2A}) are longs; numbers with a fraction or exponent are doubles.</li>
 *     <li>Strings are quoted with {@code "} or {@code '}; a backslash escapes the quote, the backslash and
 *     {@code n}, {@code r}, {@code t}, {@code b}, {@code f} and {@code uXXXX}.</li>
 *     <li>A bound value is a path in braces, e.g. {@code {[default]Folder/Tag}}; its text is the token value.</li>
 *     <li>{@code true}, {@code false} and {@code null} are constants; {@code and}, {@code or}, {@code not},
 *     {@code like} and {@code xor} are operators, ignoring case. Other words are identifiers (function names);
 *     they may contain dots.</li>
 *     <li>Operators: {@code + - * / % ^ = == != <> < > <= >= && || ! & | ~ << >>} and {@code , ( ) [ ]}.</li>
 * </ul>
 * The lexer keeps track of line and column for error messages.
 */
public class ELLexer implements Scanner {

    private final Reader in;
    /**
     * -2 marks an empty lookahead, since -1 already means end of input.
     */
    private int peeked = -2;
    private int line = 1;
    /**
     * Characters read on the current line, so the next character is at column + 1.
     */
    private int column = 0;
    private int tokenLine;
    private int tokenColumn;

    public ELLexer(Reader in) {
        this.in = in;
    }

    /**
     * @return the line (1-based) of the token last returned
     */
    public int getLine() {
        return tokenLine;
    }

    /**
     * @return the column (1-based) of the token last returned
     */
    public int getColumn() {
        return tokenColumn;
    }

    /**
     * Reports a syntax error at the given token by throwing an {@link IllegalArgumentException} that names the token
     * and its position.
     */
    public void errMsg(String message, Symbol info) {
        // Symbols made by this lexer carry the line in left and the column in right; a symbol
        // without a position falls back to the last token returned.
        int errLine = info != null && info.left > 0 ? info.left : tokenLine;
        int errColumn = info != null && info.right > 0 ? info.right : tokenColumn;
        throw new IllegalArgumentException(String.format(
            "Syntax error on token: %s (Line %d, Char %d)", message, errLine, errColumn));
    }

    /**
     * @return a readable description of a token code, e.g. "')'" for {@link TokenCodes#RPAREN}
     */
    public static String translateTokenCode(int code) {
        // UMINUS prints as "'-'", like MINUS, and any code not listed prints as "token" followed
        // by its number.
        return switch (code) {
            case TokenCodes.EOF -> "end of expression";
            case TokenCodes.error -> "error";
            case TokenCodes.NULL_CONST -> "'null'";
            case TokenCodes.BOOL_CONST -> "boolean";
            case TokenCodes.LONG_CONST -> "integer";
            case TokenCodes.DOUBLE_CONST -> "number";
            case TokenCodes.STRING_CONST -> "string";
            case TokenCodes.BOUND_CONST -> "bound value";
            case TokenCodes.IDENTIFIER -> "identifier";
            case TokenCodes.COMMA -> "','";
            case TokenCodes.LPAREN -> "'('";
            case TokenCodes.RPAREN -> "')'";
            case TokenCodes.OR -> "'||'";
            case TokenCodes.AND -> "'&&'";
            case TokenCodes.PLUS -> "'+'";
            case TokenCodes.MINUS, TokenCodes.UMINUS -> "'-'";
            case TokenCodes.MULT -> "'*'";
            case TokenCodes.DIVIDE -> "'/'";
            case TokenCodes.MOD -> "'%'";
            case TokenCodes.POW -> "'^'";
            case TokenCodes.NOT -> "'!'";
            case TokenCodes.GREATER -> "'>'";
            case TokenCodes.LESS -> "'<'";
            case TokenCodes.EQUAL -> "'='";
            case TokenCodes.NOTEQUAL -> "'!='";
            case TokenCodes.GT_EQ -> "'>='";
            case TokenCodes.LT_EQ -> "'<='";
            case TokenCodes.LIKE -> "'like'";
            case TokenCodes.LBRACKET -> "'['";
            case TokenCodes.RBRACKET -> "']'";
            case TokenCodes.BITAND -> "'&'";
            case TokenCodes.BITOR -> "'|'";
            case TokenCodes.BITXOR -> "'xor'";
            case TokenCodes.BITNOT -> "'~'";
            case TokenCodes.LSHIFT -> "'<<'";
            case TokenCodes.RSHIFT -> "'>>'";
            default -> "token " + code;
        };
    }

    @Override
    public Symbol next_token() throws IOException {
        skipWhitespaceAndComments();
        tokenLine = line;
        // Taken after skipping, so the position is that of the token's first character.
        tokenColumn = column + 1;

        int c = read();
        if (c == -1) {
            return symbol(TokenCodes.EOF, null);
        }
        char ch = (char) c;

        // A dot starts a number only before a digit, so ".5" is a number while a lone "." falls to
        // the unexpected-character error.
        if (Character.isDigit(ch) || (ch == '.' && isDigit(peek()))) {
            return number(ch);
        }
        if (ch == '"' || ch == '\'') {
            return symbol(TokenCodes.STRING_CONST, string(ch));
        }
        if (ch == '{') {
            return symbol(TokenCodes.BOUND_CONST, bound());
        }
        // Digits may follow in word, but cannot start a word because they are taken as numbers
        // above.
        if (Character.isLetter(ch) || ch == '_' || ch == '$') {
            return word(ch);
        }

        switch (ch) {
            case ',': return symbol(TokenCodes.COMMA, null);
            case '(': return symbol(TokenCodes.LPAREN, null);
            case ')': return symbol(TokenCodes.RPAREN, null);
            case '[': return symbol(TokenCodes.LBRACKET, null);
            case ']': return symbol(TokenCodes.RBRACKET, null);
            case '+': return symbol(TokenCodes.PLUS, null);
            case '-': return symbol(TokenCodes.MINUS, null);
            case '*': return symbol(TokenCodes.MULT, null);
            case '/': return symbol(TokenCodes.DIVIDE, null);
            case '%': return symbol(TokenCodes.MOD, null);
            case '^': return symbol(TokenCodes.POW, null);
            case '~': return symbol(TokenCodes.BITNOT, null);
            case '=':
                // "=" and "==" give the same token.
                consumeIf('=');
                return symbol(TokenCodes.EQUAL, null);
            case '!':
                return symbol(consumeIf('=') ? TokenCodes.NOTEQUAL : TokenCodes.NOT, null);
            case '<':
                // Checked in the order "<=", "<>" (another spelling of not-equal), "<<", then
                // plain "<". At most two characters are taken, so "<<=" gives LSHIFT then EQUAL.
                if (consumeIf('=')) {
                    return symbol(TokenCodes.LT_EQ, null);
                } else if (consumeIf('>')) {
                    return symbol(TokenCodes.NOTEQUAL, null);
                } else if (consumeIf('<')) {
                    return symbol(TokenCodes.LSHIFT, null);
                }
                return symbol(TokenCodes.LESS, null);
            case '>':
                if (consumeIf('=')) {
                    return symbol(TokenCodes.GT_EQ, null);
                } else if (consumeIf('>')) {
                    return symbol(TokenCodes.RSHIFT, null);
                }
                return symbol(TokenCodes.GREATER, null);
            case '&':
                // "&&" and "||" give the same tokens as the words and/or; a single & or | is
                // bitwise.
                return symbol(consumeIf('&') ? TokenCodes.AND : TokenCodes.BITAND, null);
            case '|':
                return symbol(consumeIf('|') ? TokenCodes.OR : TokenCodes.BITOR, null);
            default:
                throw new IllegalArgumentException(String.format(
                    "Unexpected character '%s' (Line %d, Char %d)", ch, tokenLine, tokenColumn));
        }
    }

    private Symbol symbol(int code, Object value) {
        return new Symbol(code, tokenLine, tokenColumn, value);
    }

    private Symbol number(char first) throws IOException {
        StringBuilder sb = new StringBuilder().append(first);
        // "0x2A" reads the hex digits "2A" and yields 42; "0x" with no hex digit after it is an
        // error.
        if (first == '0' && (peek() == 'x' || peek() == 'X')) {
            read();
            // The '0' already collected is dropped so that only the hex digits are parsed.
            sb.setLength(0);
            while (isHexDigit(peek())) {
                sb.append((char) read());
            }
            if (sb.isEmpty()) {
                throw new IllegalArgumentException(String.format(
                    "Invalid hexadecimal number (Line %d, Char %d)", tokenLine, tokenColumn));
            }
            // Parsed unsigned so that all 16 hex digits fit: "0xFFFFFFFFFFFFFFFF" gives -1.
            // Seventeen or more digits make parseUnsignedLong throw NumberFormatException, which
            // is not wrapped with a position.
            return symbol(TokenCodes.LONG_CONST, Long.parseUnsignedLong(sb.toString(), 16));
        }

        // A leading dot, as in ".5", makes the number a double from the start.
        boolean isDouble = first == '.';
        while (isDigit(peek())) {
            sb.append((char) read());
        }
        // Only the first dot belongs to the number: "1.2.3" scans as 1.2 followed by .3.
        if (!isDouble && peek() == '.') {
            isDouble = true;
            sb.append((char) read());
            while (isDigit(peek())) {
                sb.append((char) read());
            }
        } else if (isDouble) {
            while (isDigit(peek())) {
                sb.append((char) read());
            }
        }
        // An exponent makes even "1e3" a double (1000.0); a bare "1e" fails to parse and raises
        // the invalid-number error.
        if (peek() == 'e' || peek() == 'E') {
            isDouble = true;
            sb.append((char) read());
            if (peek() == '+' || peek() == '-') {
                sb.append((char) read());
            }
            while (isDigit(peek())) {
                sb.append((char) read());
            }
        }

        String text = sb.toString();
        try {
            if (isDouble) {
                return symbol(TokenCodes.DOUBLE_CONST, Double.parseDouble(text));
            }
            try {
                return symbol(TokenCodes.LONG_CONST, Long.parseLong(text));
            } catch (NumberFormatException tooLarge) {
                // An integer too large for a long becomes a double, e.g. "99999999999999999999"
                // gives 1.0E20.
                return symbol(TokenCodes.DOUBLE_CONST, Double.parseDouble(text));
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format(
                "Invalid number '%s' (Line %d, Char %d)", text, tokenLine, tokenColumn), e);
        }
    }

    /**
     * The opening quote is already consumed and only the same quote character closes, so 'say
     * "hi"' is one string; line breaks inside are kept.
     */
    private String string(char quote) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            int c = read();
            if (c == -1) {
                throw new IllegalArgumentException(String.format(
                    "Unterminated string (Line %d, Char %d)", tokenLine, tokenColumn));
            }
            if (c == quote) {
                return sb.toString();
            }
            if (c == '\\') {
                int e = read();
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 'r' -> sb.append('\r');
                    case 't' -> sb.append('\t');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> {
                        StringBuilder hex = new StringBuilder();
                        for (int i = 0; i < 4 && isHexDigit(peek()); i++) {
                            hex.append((char) read());
                        }
                        if (hex.length() != 4) {
                            throw new IllegalArgumentException(String.format(
                                "Invalid unicode escape (Line %d, Char %d)", tokenLine, tokenColumn));
                        }
                        sb.append((char) Integer.parseInt(hex.toString(), 16));
                    }
                    // read gives -1 at end of input, which the switch on the int sees here.
                    case -1 -> throw new IllegalArgumentException(String.format(
                        "Unterminated string (Line %d, Char %d)", tokenLine, tokenColumn));
                    // Any other escaped character stands for itself, which covers the quotes and
                    // the backslash and also turns \q into q.
                    default -> sb.append((char) e);
                }
            } else {
                sb.append((char) c);
            }
        }
    }

    private String bound() throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            int c = read();
            if (c == -1) {
                throw new IllegalArgumentException(String.format(
                    "Unterminated bound value, missing '}' (Line %d, Char %d)", tokenLine, tokenColumn));
            }
            if (c == '}') {
                // The text up to the first '}' is taken without escapes or nesting and trimmed, so
                // "{ [default]Tag }" gives "[default]Tag".
                return sb.toString().trim();
            }
            sb.append((char) c);
        }
    }

    private Symbol word(char first) throws IOException {
        StringBuilder sb = new StringBuilder().append(first);
        while (true) {
            int p = peek();
            // Dots are part of a word, so "system.tag.read" is a single identifier.
            if (p != -1 && (Character.isLetterOrDigit((char) p) || p == '_' || p == '$' || p == '.')) {
                sb.append((char) read());
            } else {
                break;
            }
        }
        String text = sb.toString();
        // Keywords match case-insensitively, "TRUE" and "And" included, and Locale.ROOT keeps the
        // lowercasing independent of the default locale; identifiers keep their original case.
        return switch (text.toLowerCase(Locale.ROOT)) {
            case "true" -> symbol(TokenCodes.BOOL_CONST, Boolean.TRUE);
            case "false" -> symbol(TokenCodes.BOOL_CONST, Boolean.FALSE);
            case "null" -> symbol(TokenCodes.NULL_CONST, null);
            case "and" -> symbol(TokenCodes.AND, null);
            case "or" -> symbol(TokenCodes.OR, null);
            case "not" -> symbol(TokenCodes.NOT, null);
            case "like" -> symbol(TokenCodes.LIKE, null);
            case "xor" -> symbol(TokenCodes.BITXOR, null);
            default -> symbol(TokenCodes.IDENTIFIER, text);
        };
    }

    private void skipWhitespaceAndComments() throws IOException {
        while (true) {
            int p = peek();
            if (p != -1 && Character.isWhitespace((char) p)) {
                read();
            } else if (p == '/') {
                // Only a comment if the next character continues it; otherwise '/' is the division operator.
                read();
                int n = peek();
                if (n == '/') {
                    // The newline is left for the whitespace branch, which also advances line.
                    while (peek() != -1 && peek() != '\n') {
                        read();
                    }
                } else if (n == '*') {
                    read();
                    int prev = 0;
                    while (true) {
                        int c = read();
                        if (c == -1) {
                            // Reported at the current position, the end of input, not at the
                            // comment's start.
                            throw new IllegalArgumentException(String.format(
                                "Unterminated comment (Line %d, Char %d)", line, column));
                        }
                        if (prev == '*' && c == '/') {
                            break;
                        }
                        prev = c;
                    }
                } else {
                    // The slash is a division operator; the comment test has already consumed it
                    // and peeked the character after it.
                    unreadSlash();
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Puts back a '/' that turned out to be the division operator. The character after it is already peeked, so
     * the slash is held in a one-character pushback of its own.
     */
    private int pushedBack = -1;

    private void unreadSlash() {
        pushedBack = '/';
        // read counted the slash in column; undoing that lets next_token compute the slash's own
        // column, and read counts it again. In "a/b", column is 2 after the slash, 1 after this,
        // and the token is reported at column 2.
        column--;
    }

    private boolean consumeIf(char expected) throws IOException {
        if (peek() == expected) {
            read();
            return true;
        }
        return false;
    }

    private static boolean isDigit(int c) {
        // ASCII digits only, unlike the Character.isDigit test in next_token that can start a
        // number.
        return c >= '0' && c <= '9';
    }

    private static boolean isHexDigit(int c) {
        return isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    private int peek() throws IOException {
        // pushedBack comes before peeked because the slash precedes the character already peeked.
        if (pushedBack != -1) {
            return pushedBack;
        }
        if (peeked == -2) {
            peeked = in.read();
        }
        return peeked;
    }

    private int read() throws IOException {
        int c;
        if (pushedBack != -1) {
            c = pushedBack;
            pushedBack = -1;
        } else if (peeked != -2) {
            c = peeked;
            peeked = -2;
        } else {
            c = in.read();
        }
        // Only '\n' starts a new line; a '\r' counts as a column, and end of input moves neither.
        if (c == '\n') {
            line++;
            column = 0;
        } else if (c != -1) {
            column++;
        }
        return c;
    }
}
