// Stand-in for com.adbs.ast.KeywordFormat (commercial SQL query builder, no registry serves it): the letter case of SQL keywords in generated text.
package com.adbs.ast;

import java.util.Locale;

/**
 * How SQL keywords are written in generated SQL text.
 */
public enum KeywordFormat {
    UpperCase,
    LowerCase,
    /** as they were typed */
    AsIs;

    public String apply(String keyword) {
        return switch (this) {
            case UpperCase -> keyword.toUpperCase(Locale.ROOT);
            case LowerCase -> keyword.toLowerCase(Locale.ROOT);
            case AsIs -> keyword;
        };
    }
}
