/*
 * A checked SQLException with a fixed message, raised when a SQL operation needs a database
 * translator that cannot be found.
 */
package com.garvozo.ignition.gateway.db;

import java.sql.SQLException;

public class TranslatorNotFoundException extends SQLException {

    public TranslatorNotFoundException() {
        super("Attempted to perform a SQL operation that requires a database " +
            "translator, and the translator could not be found.");
    }
}
