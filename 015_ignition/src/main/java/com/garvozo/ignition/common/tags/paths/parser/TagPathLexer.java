package com.garvozo.ignition.common.tags.paths.parser;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits a tag path string into {@link TagPathComponent}s for {@link TagPathParser}:
 * <ul>
 * <li>a bracketed source at the very start, such as "[default]", is one SOURCE token holding the
 * text between the brackets;</li>
 * <li>a bracketed part anywhere else, such as "[2]", is an ARRAY_INDEX token holding the brackets
 * too;</li>
 * <li>"/" is a PATH_SEPARATOR;</li>
 * <li>".." at the start of a path part is REL_DIR_UP, and any other "." is a
 * PROPERTY_SEPARATOR;</li>
 * <li>any other run of characters is an IDENTIFIER.</li>
 * </ul>
 * A lexer may be reused for another input through {@link #yyreset(Reader)}.
 */
public class TagPathLexer {

    private Reader in;
    private int lookahead = -2;
    private boolean started;
    private TagPathComponent.Type lastType;

    public TagPathLexer(Reader in) {
        this.in = in;
    }

    /**
     * Starts over on a new input.
     */
    public void yyreset(Reader reader) throws IOException {
        this.in = reader;
        this.lookahead = -2;
        this.started = false;
        this.lastType = null;
    }

    /**
     * @return the next component, or null at the end of the input.
     * @throws TagPathFormatException if a bracket is not closed
     */
    public TagPathComponent yylex() throws IOException {
        int c = peek();
        if (c < 0) {
            return null;
        }
        TagPathComponent ret;
        if (c == '[') {
            next();
            String inside = readUntilClose();
            ret = started
                ? new TagPathComponent(TagPathComponent.Type.ARRAY_INDEX, "[" + inside + "]")
                : new TagPathComponent(TagPathComponent.Type.SOURCE, inside);
        } else if (c == '/') {
            next();
            ret = new TagPathComponent(TagPathComponent.Type.PATH_SEPARATOR, "/");
        } else if (c == '.') {
            next();
            boolean partStart = lastType == null
                || lastType == TagPathComponent.Type.SOURCE
                || lastType == TagPathComponent.Type.PATH_SEPARATOR;
            if (partStart && peek() == '.') {
                next();
                ret = new TagPathComponent(TagPathComponent.Type.REL_DIR_UP, "..");
            } else {
                ret = new TagPathComponent(TagPathComponent.Type.PROPERTY_SEPARATOR);
            }
        } else {
            StringBuilder sb = new StringBuilder();
            while ((c = peek()) >= 0 && c != '/' && c != '.' && c != '[') {
                sb.append((char) next());
            }
            ret = new TagPathComponent(TagPathComponent.Type.IDENTIFIER, sb.toString());
        }
        started = true;
        lastType = ret.getType();
        return ret;
    }

    private String readUntilClose() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = next()) >= 0) {
            if (c == ']') {
                return sb.toString();
            }
            sb.append((char) c);
        }
        throw new TagPathFormatException("Missing ']' in tag path");
    }

    private int peek() throws IOException {
        if (lookahead == -2) {
            lookahead = in == null ? -1 : in.read();
        }
        return lookahead;
    }

    private int next() throws IOException {
        int c = peek();
        lookahead = -2;
        return c;
    }
}
