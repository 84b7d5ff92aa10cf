/*
 * Encodes gateway, designer and client scopes as bit flags that combine with OR, parses and prints
 * them as letter codes, and holds one process-wide scope set by init. getGlobalScope throws until
 * init has run, because the field starts at -1.
 */
package com.garvozo.ignition.common.model;

import com.garvozo.ignition.common.BundleUtil;

import java.util.Locale;

public final class ApplicationScope {
    public static final int NONE = 0x00;
    public static final int GATEWAY = 0x01;
    public static final int DESIGNER = 0x02;
    public static final int CLIENT = 0x04;
    public static final int ALL = 0x07;

    /**
     * Null gives NONE, and "A" and "N" count only as whole-string codes; otherwise each letter
     * sets its bit wherever it appears, e.g. "gd" gives GATEWAY|DESIGNER = 3, and unknown letters
     * add nothing.
     */
    public static int parseScope(String s) {
        if (s == null) {
            return NONE;
        }

        s = s.toUpperCase();

        if ("A".equals(s)) {
            return ALL;
        } else if ("N".equals(s)) {
            return NONE;
        }

        int mask = 0;
        mask |= s.contains("G") ? GATEWAY : 0;
        mask |= s.contains("C") ? CLIENT : 0;
        mask |= s.contains("D") ? DESIGNER : 0;

        return mask;
    }

    private static volatile int globalScope = -1;

    public static void init(int globalScope) {
        ApplicationScope.globalScope = globalScope;
    }

    public static int getGlobalScope() {
        if (globalScope == -1) {
            throw new IllegalStateException("Scope has not been defined.");
        } else {
            return globalScope;
        }
    }

    public static String getScopePrefix() {
        // Only a single-bit scope gets a name; combinations such as 3, or -1 before init, fall
        // through to "unknown".
        switch (globalScope) {
            case GATEWAY:
                return "gateway";
            case DESIGNER:
                return "designer";
            case CLIENT:
                return "client";
        }

        return "unknown";
    }

    public static boolean isGateway(int scope) {
        return (scope & GATEWAY) == GATEWAY;
    }

    public static boolean isClient(int scope) {
        return (scope & CLIENT) == CLIENT;
    }

    public static boolean isDesigner(int scope) {
        return (scope & DESIGNER) == DESIGNER;
    }

    public static String toString(int scope) {
        return toString(Integer.valueOf(scope), Locale.getDefault());
    }

    public static String toString(Integer scope, Locale locale) {
        if (scope == null)
            return "n/a";
        // Only single scopes are looked up in the resource bundle; e.g. 3 gives "Unk (3)".
        if (scope == 4) {
            return BundleUtil.get().getStringLenient(locale, "client.name");
        } else if (scope == 2) {
            return BundleUtil.get().getStringLenient(locale, "designer.name");
        } else if (scope == 1) {
            return BundleUtil.get().getStringLenient(locale, "gateway.name");
        }
        return String.format("Unk (%d)", scope);
    }

    public static String toCode(int scope) {
        String code = "";
        if (isClient(scope))
            code += "C";
        if (isDesigner(scope))
            code += "D";
        if (isGateway(scope))
            code += "G";

        // Letters are appended in C, D, G order, so all three bits (7) collapse to "A"; 0 gives an
        // empty string.
        if ("CDG".equals(code)) {
            code = "A";
        }

        return code;
    }

    private ApplicationScope() {}
}
