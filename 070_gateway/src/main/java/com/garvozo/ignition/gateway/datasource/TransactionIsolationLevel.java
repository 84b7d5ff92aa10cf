/*
 * Maps the isolation levels a user can pick to the matching java.sql.Connection constants, each
 * with a localized display name.
 */
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.sql.Connection;
import java.util.Locale;

/**
 * "Enum" of transaction isolation levels, the kind of thing you can display in a dropdown
 */
public enum TransactionIsolationLevel implements Localized {
    /**
     * DEFAULT carries TRANSACTION_NONE rather than one of the real isolation levels.
     */
    DEFAULT(Connection.TRANSACTION_NONE),
    READ_UNCOMMITTED(Connection.TRANSACTION_READ_UNCOMMITTED),
    READ_COMMITTED(Connection.TRANSACTION_READ_COMMITTED),
    READ_REPEATABLE_READ(Connection.TRANSACTION_REPEATABLE_READ),
    SERIALIZABLE(Connection.TRANSACTION_SERIALIZABLE);

    private final int val;

    TransactionIsolationLevel(int level) {
        val = level;
    }

    public int getValue() {
        return val;
    }

    @Override
    public String toString(Locale locale) {
        // The bundle key is built from the constant name, e.g.
        // DatasourceRecord.TransactionIsolationLevel.SERIALIZABLE.
        return BundleUtil.i18n(locale, "DatasourceRecord.TransactionIsolationLevel." + name());
    }
}
