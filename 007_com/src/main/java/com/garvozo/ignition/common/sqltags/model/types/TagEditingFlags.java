/*
 * Defines single-bit masks for what an editor may do with a tag, plus four preset Flags bundles
 * built from those masks. None of the presets hold SUPPORTS_VALUE_EDIT,
 * SUPPORTS_EXPRESSION_OPC_WRITEBACK or SUPPORTS_EXPRESSION_MODES, so a tag type that needs them
 * adds them itself.
 */
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.util.Flags;

public class TagEditingFlags {
    /**
     * Each mask takes its own bit, so masks combine without colliding. A new mask needs a bit not
     * already taken here, the next free one above these being 0x00008000.
     */
    public static final int CAN_EDIT = 0x00000004;
    public static final int CAN_CREATE = 0x00000008;
    public static final int SUPPORTS_VALUE_EDIT = 0x00000010;
    public static final int SUPPORTS_ALERTING = 0x00000020;
    public static final int SUPPORTS_HISTORY = 0x00000040;
    public static final int SUPPORTS_SCALING = 0x00000080;
    public static final int SUPPORTS_EXPRESSIONS = 0x00000100;
    public static final int SUPPORTS_METAINFO = 0x00000200;
    public static final int SUPPORTS_PERMISSIONS = 0x00000400;
    public static final int CAN_RENAME = 0x00000800;
    public static final int SUPPORTS_EXPRESSION_OPC_WRITEBACK = 0x00001000;
    public static final int SUPPORTS_EXPRESSION_MODES = 0x00002000;
    public static final int SUPPORTS_STATISTICS = 0x00004000;

    public static final Flags STANDARD_VALUE =
        new Flags(CAN_EDIT,
            CAN_CREATE,
            SUPPORTS_ALERTING,
            SUPPORTS_HISTORY,
            SUPPORTS_SCALING,
            SUPPORTS_STATISTICS,
            SUPPORTS_METAINFO,
            SUPPORTS_PERMISSIONS,
            CAN_RENAME);

    /**
     * The same masks as STANDARD_VALUE plus SUPPORTS_EXPRESSIONS.
     */
    public static final Flags STANDARD_EXPRESSION =
        new Flags(CAN_EDIT,
            CAN_CREATE,
            SUPPORTS_ALERTING,
            SUPPORTS_EXPRESSIONS,
            SUPPORTS_HISTORY,
            SUPPORTS_SCALING,
            SUPPORTS_STATISTICS,
            SUPPORTS_METAINFO,
            SUPPORTS_PERMISSIONS,
            CAN_RENAME);

    /**
     * Like STANDARD_VALUE but without CAN_CREATE and CAN_RENAME.
     */
    public static final Flags STANDARD_STATUS =
        new Flags(CAN_EDIT,
            SUPPORTS_ALERTING,
            SUPPORTS_HISTORY,
            SUPPORTS_SCALING,
            SUPPORTS_STATISTICS,
            SUPPORTS_METAINFO,
            SUPPORTS_PERMISSIONS);

    /**
     * Like STANDARD_VALUE but without SUPPORTS_SCALING.
     */
    public static final Flags DERIVED_TAG =
        new Flags(CAN_EDIT,
            CAN_CREATE,
            SUPPORTS_ALERTING,
            SUPPORTS_HISTORY,
            SUPPORTS_STATISTICS,
            SUPPORTS_METAINFO,
            SUPPORTS_PERMISSIONS,
            CAN_RENAME);
}
