/*
 * Holds six shared SystemIdentifier constants, each built once from a fixed string key when the
 * class loads.
 */
package com.garvozo.ignition.gateway.storeforward;

import com.garvozo.ignition.common.SystemIdentifier;

/**
 * <strong>Implementation Detail:</strong>
 * System identifiers for various module systems to utilize the Gateway Store and Forward system.
 *
 *
 */
@SuppressWarnings("unused")
public final class SubSystemIdentifiers {

    /**
     * Each key follows the same pattern: the prefix SystemIdentifier, a dot, then a capitalized
     * name.
     */
    public static final SystemIdentifier ALARMING = new SystemIdentifier("SystemIdentifier.Alarming");
    public static final SystemIdentifier AUDITING = new SystemIdentifier("SystemIdentifier.Auditing");
    public static final SystemIdentifier DATASOURCE = new SystemIdentifier("SystemIdentifier.Datasource");
    public static final SystemIdentifier SECS_GEM = new SystemIdentifier("SystemIdentifier.SecsGem");
    public static final SystemIdentifier TAG_HISTORY = new SystemIdentifier("SystemIdentifier.TagHistory");
    public static final SystemIdentifier TRANSACTION_GROUPS = new SystemIdentifier("SystemIdentifier.TransactionGroups");

    /**
     * The private, empty constructor stops any instance from being created, so the class is used
     * only through its static constants.
     */
    private SubSystemIdentifiers() {

    }

}
