// Stand-in for com.adbs.ast.ParsingException (commercial SQL query builder, no registry serves it): text that cannot be parsed.
package com.adbs.ast;

/**
 * Text could not be parsed.
 */
public class ParsingException extends RuntimeException {

    public ParsingException(String message) {
        super(message);
    }

    public ParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
